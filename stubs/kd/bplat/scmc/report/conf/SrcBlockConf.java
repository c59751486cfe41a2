// Stand-in for the report framework's source block: an entity, the path of each big-table column in it, a data filter.
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {

	private final String srcEntity;
	private final Map<String, String> colPaths = new LinkedHashMap<>();
	private QFilter dataFs;

	SrcBlockConf(JSONObject json) {
		srcEntity = json.getString("srcEntity");
		JSONObject cols = json.getJSONObject("cols");
		cols.forEach((col, path) -> colPaths.put(col, path.toString()));
		JSONArray fs = json.getJSONArray("dataFs");
		dataFs = fs == null ? null : new QFilter(fs.getString(0), fs.getString(1), fs.get(2));
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	/** Big-table column -> field path in the source entity. */
	public Map<String, String> getColPaths() {
		return colPaths;
	}

	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}
}
