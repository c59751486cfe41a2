// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a job that reads inputs and hands back outputs.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

/** Everything runs eagerly; commit only makes the outputs registered so far readable. */
public class JobSession {
    private final String name;
    private final Map<String, DataSet> pending = new HashMap<>();
    private final Map<String, DataSet> committed = new HashMap<>();

    public JobSession(String name) {
        this.name = name;
    }

    /** Reads the input now: a DataSetInput's rows are copied, an OrmInput is queried. */
    public DataSetX fromInput(Input input) {
        DataSet ds;
        if (input instanceof DataSetInput) {
            ds = ((DataSetInput) input).read();
        } else if (input instanceof OrmInput) {
            ds = ((OrmInput) input).read();
        } else {
            throw new IllegalArgumentException("Unsupported input: " + input);
        }
        return DataSetX.of(this, ds.getRowMeta(), DataSetX.rowsOf(ds));
    }

    /**
     * The timeout and unit are ignored here and commit returns at once; the platform's JobSession
     * commit waits for the job to finish and fails with a timeout exception instead.
     */
    public void commit(long timeout, TimeUnit unit) {
        committed.putAll(pending);
        pending.clear();
    }

    /** A fresh DataSet over an output of a committed job. */
    public DataSet readDataSet(String outputId) {
        DataSet ds = committed.get(outputId);
        if (ds == null) {
            throw new IllegalStateException("No committed output '" + outputId + "' in job " + name
                    + (pending.containsKey(outputId) ? ": commit the job first" : ""));
        }
        return ds.copy();
    }

    void register(String outputId, DataSet ds) {
        pending.put(outputId, ds);
    }

    @Override
    public String toString() {
        return "JobSession(" + name + ")";
    }
}
