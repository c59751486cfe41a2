// Stand-in for the platform's base of data entities: the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

	public abstract Object getPkValue();
}
