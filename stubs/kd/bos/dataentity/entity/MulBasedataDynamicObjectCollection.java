// Stand-in for the platform's value of a multi-select basedata field: rows carrying the picked object.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;
}
