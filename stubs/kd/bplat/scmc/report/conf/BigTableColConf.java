// Stand-in for the report framework's column of the big table: key, quantity (summed) or price column.
package kd.bplat.scmc.report.conf;

import com.alibaba.fastjson.JSONObject;

public class BigTableColConf {

	private final JSONObject json;

	BigTableColConf(JSONObject json) {
		this.json = json;
	}

	public String getCol() {
		return json.getString("col");
	}

	/** "key", "qty" (summed) or "price". */
	public String getColType() {
		return json.getString("type");
	}

	/** The basedata entity a key column refers to, or null. */
	public String getEntity() {
		return json.getString("entity");
	}

	/** qty, amount or price: the kind of value a quantity column holds. */
	public String getFieldType() {
		return json.getString("fieldType");
	}

	/** A column the report keeps for its own use and does not show. */
	public boolean isHidden() {
		return json.getBooleanValue("hidden");
	}

	public String getCaption() {
		return json.getString("caption");
	}
}
