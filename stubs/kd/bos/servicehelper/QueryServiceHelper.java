// Stand-in for the platform's query service: reads the in-memory data store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.OrmQuery;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Map<String, Object> row : new OrmQuery(entityName, selectFields, filters).runAsMaps(orderBys)) {
			rows.add(new DynamicObject(null, row));
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The ids of the rows the filters select, each once (limit -1: all). */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
		List<Object> ids = new java.util.ArrayList<>();
		for (Object[] row : new OrmQuery(entityName, "id", filters).run(orderBys)) {
			if ((limit < 0 || ids.size() < limit) && !ids.contains(row[0])) {
				ids.add(row[0]);
			}
		}
		return ids;
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !new OrmQuery(entityName, "id", filters).run(null).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		OrmQuery query = new OrmQuery(entityName, selectFields, filters);
		return MemDataSet.of(query.aliases(), query.run(orderBys));
	}
}
