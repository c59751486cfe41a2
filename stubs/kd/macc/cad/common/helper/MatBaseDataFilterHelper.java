// Stand-in for the sibling module's material filter helper: hands on to the module's MatBaseDataFilterHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class MatBaseDataFilterHelper {

	public static QFilter getBaseFilter(List<Long> orgIds) {
		return kd.macc.aca.common.helper.MatBaseDataFilterHelper.getBaseFilter(orgIds);
	}
}
