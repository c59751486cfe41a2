// Stand-in for the platform's business data service: loads stored rows as objects.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		// selectProperties is ignored here, while the platform loads only the named properties.
		return DynamicObject.load(entityName, pk);
	}
}
