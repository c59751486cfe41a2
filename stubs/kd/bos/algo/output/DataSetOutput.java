// Stand-in for the platform's distributed DataSet API (kd.bos.algo.output), run in memory: a named result of a job.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/** Filled by DataSetX.output; read with JobSession.readDataSet(getId()) after the job's commit. */
public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
