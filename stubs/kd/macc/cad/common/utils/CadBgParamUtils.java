// Stand-in for the sibling module's background parameters: cad_bgparam rows (key, value).
package kd.macc.cad.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.DataStore;

public class CadBgParamUtils {

	public static String getCadBgParamForString(String key, String defaultValue) {
		return getCadBgParamForString(null, key, defaultValue);
	}

	/** The org's value (rows with that org, or with none), else the default. */
	public static String getCadBgParamForString(Long orgId, String key, String defaultValue) {
		for (JSONObject row : DataStore.get().rows("cad_bgparam")) {
			Long org = row.getLong("org");
			if (key.equals(row.getString("key")) && (org == null || org.equals(orgId))) {
				return row.getString("value");
			}
		}
		return defaultValue;
	}

	public static int getScmParamForInt(String key, int defaultValue) {
		return Integer.parseInt(getCadBgParamForString(key, String.valueOf(defaultValue)));
	}
}
