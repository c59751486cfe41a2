// Stand-in for the report framework's filter of configuration items.
package kd.bplat.scmc.report.core.tpl;

public interface IFilter<T> {

	boolean filter(T item);
}
