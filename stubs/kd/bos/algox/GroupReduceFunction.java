// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: turns the rows of one group into output rows.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** sourceRowMeta is set before getResultRowMeta and reduce are called; reduce gets copies of the rows. */
public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected transient RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
