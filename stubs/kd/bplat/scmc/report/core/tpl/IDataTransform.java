// Stand-in for the report framework's transform of the finished report data.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

	DataSet doTransform(DataSet srcData);
}
