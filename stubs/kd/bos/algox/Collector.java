// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: receives the rows a GroupReduceFunction emits.
package kd.bos.algox;

public interface Collector {
    /** Takes a snapshot of the row: changing it afterwards does not change the result. */
    void collect(RowX row);
}
