// Stand-in for the platform's saved filter scheme of a user.
package kd.bos.entity.filter;

public class FilterScheme {

	private final boolean defaultScheme;

	public FilterScheme(boolean defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	public boolean isDefault() {
		return defaultScheme;
	}
}
