// Stand-in for the sibling module's background parameters: cad_bgparam rows (key, value).
package kd.macc.cad.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.DataStore;

public class CadBgParamUtils {

	public static String getCadBgParamForString(String key, String defaultValue) {
		for (JSONObject row : DataStore.get().rows("cad_bgparam")) {
			if (key.equals(row.getString("key"))) {
				return row.getString("value");
			}
		}
		return defaultValue;
	}
}
