// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a row-by-row transform.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** sourceRowMeta is set before getResultRowMeta and map are called; map gets a copy of each row. */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected transient RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}
