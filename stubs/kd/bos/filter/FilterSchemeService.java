// Stand-in for the platform's filter scheme service.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public class FilterSchemeService {

	/** The scheme marked default, or null. */
	public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
		return schemes.stream().filter(FilterScheme::isDefault).findFirst().orElse(null);
	}
}
