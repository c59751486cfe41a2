// Stand-in for the platform's field-changed event.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

	private final IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
