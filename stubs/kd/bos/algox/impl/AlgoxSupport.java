// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: how the report-framework stand-in makes and reads jobs.
package kd.bos.algox.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public final class AlgoxSupport {
    private AlgoxSupport() {
    }

    public static JobSession newJob(String name) {
        return new JobSession(name);
    }

    public static DataSetX fromDataSet(JobSession job, DataSet ds) {
        return job.fromInput(new DataSetInput(ds));
    }

    /** A DataSet with the same fields and rows; the DataSetX's job is not committed. */
    public static DataSet toDataSet(DataSetX dsx) {
        List<Object[]> rows = new ArrayList<>();
        // map runs at once, so a pass-through function reads every row
        dsx.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                Object[] values = new Object[row.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
                return row;
            }
        });
        return new MemDataSet(dsx.getRowMeta(), rows);
    }
}
