// Stand-in for the report framework's transform of the report data while it is built.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

	DataSetX doTransform(DataSetX srcData);
}
