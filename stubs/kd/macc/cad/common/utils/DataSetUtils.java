// Stand-in for the sibling module's DataSet utilities.
package kd.macc.cad.common.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.DataSetXHelper;

public class DataSetUtils {

	/** Unions two data sets of the same fields in any order (see the module's DataSetHelper.union). */
	public static DataSet union(DataSet first, DataSet second) {
		return DataSetHelper.union(first, second);
	}

	/** Unions two data sets of different fields (see the module's DataSetXHelper.unionIfRowDiff). */
	public static DataSet unionIfRowDiff(DataSet first, DataSet second) {
		JobSession job = new JobSession("DataSetUtils.unionIfRowDiff");
		DataSetX union = DataSetXHelper.unionIfRowDiff(job.fromInput(new DataSetInput(first)), job.fromInput(new DataSetInput(second)));
		DataSetOutput output = new DataSetOutput(union.getRowMeta());
		union.output(output);
		job.commit(1, TimeUnit.MINUTES);
		return job.readDataSet(output.getId());
	}
}
