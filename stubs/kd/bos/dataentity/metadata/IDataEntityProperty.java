// Stand-in for the platform's field (property) of an entity: its key.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();
}
