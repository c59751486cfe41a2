// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a row test.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** sourceRowMeta is set before test is called; test gets a copy of each row. */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected transient RowMeta sourceRowMeta;

    public abstract boolean test(RowX row);
}
