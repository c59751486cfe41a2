// Stand-in for the sibling module's material group helper: hands on to the module's MaterialGroupHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MaterialGroupHelper {

	public static QFilter getClassifiedMaterialIdFilter(DynamicObjectCollection groups, boolean exact, DynamicObject standard) {
		return kd.macc.aca.algox.utils.MaterialGroupHelper.getClassifiedMaterialIdFilter(groups, exact, standard);
	}

	public static DataSet getClassifiedMaterialDataSet(Long standardId, List<Long> groupIds) {
		return kd.macc.aca.algox.utils.MaterialGroupHelper.getClassifiedMaterialDataSet(standardId, groupIds);
	}

	public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean exact, String longNumberField) {
		return kd.macc.aca.algox.utils.MaterialGroupHelper.getGroupFilter(groups, exact, longNumberField);
	}
}
