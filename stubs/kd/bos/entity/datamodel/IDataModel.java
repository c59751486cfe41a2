// Stand-in for the platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

	Object getValue(String key);

	void setValue(String key, Object value);

	DynamicObject getDataEntity();

	/**
	 * includeEntry is ignored here, unlike in the platform.
	 */
	default DynamicObject getDataEntity(boolean includeEntry) {
		return getDataEntity();
	}

	DynamicObjectType getDataEntityType();

	void beginInit();

	void endInit();
}
