// Stand-in for the platform's entity type of a DynamicObject: only its name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
