// Stand-in for the platform's distributed DataSet API (kd.bos.algo.input), run in memory: a DataSet as a job's source.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The rows this input gives a job. */
    public DataSet read() {
        return dataSet;
    }
}
