// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the DataSet the report plug-ins work on.
package kd.bos.algo;

import java.util.Iterator;

/**
 * An immutable snapshot of rows: every operation returns a new DataSet. hasNext/next walk this
 * DataSet's own cursor; iterator() starts a fresh walk over all rows.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row> {
    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** Comma-separated items "expr [as] alias". */
    DataSet select(String selectList);

    DataSet select(String[] items);

    DataSet filter(String condition);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    /** The others must have the same field count; the result keeps this DataSet's fields. */
    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    /** Items "f", "f asc", "f desc"; nulls come first ascending. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet copy();

    boolean isEmpty();

    /** Releases the DataSet's cursor; the in-memory rows hold none, so there is nothing to free. */
    default void close() {
    }
}
