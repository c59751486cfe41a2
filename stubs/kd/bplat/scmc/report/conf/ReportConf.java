// Stand-in for the report framework's report configuration: the data handle, source blocks and big-table columns.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ReportConf {

	private final String handleClass;
	private final JSONArray blocks;
	private final List<BigTableColConf> bigTableColConf = new ArrayList<>();

	public ReportConf(JSONObject json) {
		handleClass = json.getString("handle");
		blocks = json.getJSONArray("srcBlocks");
		JSONArray cols = json.getJSONArray("cols");
		for (int i = 0; i < cols.size(); i++) {
			bigTableColConf.add(new BigTableColConf(cols.getJSONObject(i)));
		}
	}

	public String getHandleClass() {
		return handleClass;
	}

	/** A fresh copy of the source blocks, which a handle may change for one query. */
	public List<SrcBlockConf> getSrcBlockConf() {
		List<SrcBlockConf> list = new ArrayList<>();
		for (int i = 0; i < blocks.size(); i++) {
			list.add(new SrcBlockConf(blocks.getJSONObject(i)));
		}
		return list;
	}

	public List<BigTableColConf> getBigTableColConf() {
		return bigTableColConf;
	}
}
