/*
 * Turns material group selections into ORM filters and into data sets of materials with their
 * groups, always within one classification standard. Every group query goes through detailFilters.
 * detailFilters resolves group ids to long numbers and then calls getGroupFilter. getGroupFilter
 * matches a group and, unless exact, its whole sub-tree by long-number prefix. Report code joins
 * these data sets to report lines on the product through withGroup, or uses
 * getClassifiedMaterialAncestorDataSet to roll products up to the groups at one level.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类工具：物料在分类标准下的分类(bd_materialgroupdetail：物料、分类、分类标准)，
 * 分类的长编码以"."分级
 */
public class MaterialGroupHelper {

	/**
	 * Groups by long number: the given groups (rows with the long number under "longnumber"), and
	 * unless exact also their sub-groups.
	 */
	public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean exact, String longNumberField) {
		// The filter starts as null so the first group's filter is taken as it is, not OR-ed onto
		// an empty one.
		QFilter filter = null;
		for (DynamicObject group : groups) {
			String longNumber = group.getString("longnumber");
			QFilter one = new QFilter(longNumberField, "=", longNumber);
			if (!exact) {
				// For example, long number 01.02 matches 01.02 itself and, through "01.02.%", the
				// sub-groups 01.02.03 and 01.02.03.04. It does not match 01.020, because the dot
				// is part of the pattern.
				one.or(longNumberField, "like", longNumber + ".%");
			}
			// Each group adds one alternative, so a row matches when it falls under any of the
			// groups.
			filter = filter == null ? one : filter.or(one);
		}
		// An empty collection gives a filter on id -1 rather than no filter at all. An empty
		// selection therefore matches nothing instead of everything.
		return filter == null ? new QFilter("id", "=", -1L) : filter;
	}

	/** "id in" the materials classified in the standard under the picked groups (all groups when none). */
	public static QFilter getClassifiedMaterialIdFilter(DynamicObjectCollection groups, boolean exact,
			DynamicObject standard) {
		return new QFilter("id", "in", getClassifiedMaterialId(groups, exact, standard));
	}

	/** The materials classified in the standard under the picked groups (all groups when none). */
	public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean exact, DynamicObject standard) {
		List<Long> groupIds = new ArrayList<>();
		if (groups != null) {
			// These rows come from a multi-select field, so the group is read through fbasedataid.
			// getMaterialGroups reads the id from its rows directly instead.
			groups.forEach(row -> groupIds.add(row.getDynamicObject("fbasedataid").getLong("id")));
		}
		// A LinkedHashSet drops a material that appears under several picked groups and keeps the
		// order of the query.
		Set<Long> materialIds = new LinkedHashSet<>();
		// With no picked groups, detailFilters returns only the standard filter, so every material
		// classified in the standard is returned.
		for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material",
				detailFilters(standard.getLong("id"), groupIds, exact))) {
			materialIds.add(row.getLong("material"));
		}
		return materialIds;
	}

	/** The materials classified in the standard (under the groups when given): material, materialgroup, materialgroupnumber. */
	public static DataSet getClassifiedMaterialDataSet(Long standardId, List<Long> groupIds) {
		// A null group list is treated as empty, which means the whole standard. exact is false
		// here, so sub-groups of the given groups are always included.
		return QueryServiceHelper.queryDataSet("getClassifiedMaterialDataSet", "bd_materialgroupdetail",
				"material,group materialgroup,group.number materialgroupnumber",
				detailFilters(standardId, groupIds == null ? new ArrayList<>() : groupIds, false), null);
	}

	/** Each material's group in the standard under the picked groups (all groups when none): groupmaterial, materialgroup. */
	public static DataSet getMaterialGroups(Long standardId, DynamicObjectCollection pickedGroups) {
		List<Long> groupIds = new ArrayList<>();
		if (pickedGroups != null) {
			pickedGroups.forEach(group -> groupIds.add(group.getLong("id")));
		}
		// The material column is renamed to groupmaterial so that withGroup can join on it against
		// the lines' product column.
		return getClassifiedMaterialDataSet(standardId, groupIds).select("material groupmaterial,materialgroup");
	}

	/** The lines with the group (materialgroup) of their product; a line whose product has none drops out. */
	public static DataSet withGroup(DataSet lines, DataSet groups) {
		// This is a join, so a product classified under several groups of the standard yields one
		// line per group.
		return lines.join(groups).on("product", "groupmaterial")
				.select(lines.getRowMeta().getFieldNames(), new String[] { "materialgroup" }).finish();
	}

	/**
	 * Each material classified in the standard with its group's ancestor at the level (the group whose
	 * long number has that many segments): groupmaterial, materialgroup.
	 */
	public static DataSet getClassifiedMaterialAncestorDataSet(Long standardId, int level) {
		// The id -1 filter gives an empty data set that already has the result's columns. The
		// unions below can then build on it, and the method still returns those columns when no
		// group sits at the level.
		DataSet result = QueryServiceHelper.queryDataSet("getClassifiedMaterialAncestorDataSet", "bd_materialgroupdetail",
				"material groupmaterial,0L materialgroup", new QFilter[] { new QFilter("id", "=", -1L) }, null);
		for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "id,longnumber",
				new QFilter[] { new QFilter("standard", "=", standardId) })) {
			// The level is the number of dot-separated segments: 01.02 has 2, so it is kept only
			// when level is 2.
			if (group.getString("longnumber").split("\\.").length != level) {
				continue;
			}
			// The single group is wrapped in a collection so getGroupFilter can be reused.
			// Non-exact matching gathers the materials of its whole sub-tree under this ancestor.
			DynamicObjectCollection one = new DynamicObjectCollection();
			one.add(group);
			// The ancestor's id goes into the select as a long constant, so every material found
			// under it carries that id as materialgroup. This runs one query per group at the
			// level.
			result = result.union(QueryServiceHelper.queryDataSet("getClassifiedMaterialAncestorDataSet", "bd_materialgroupdetail",
					"material groupmaterial," + group.getLong("id") + "L materialgroup",
					new QFilter[] { new QFilter("standard", "=", standardId), getGroupFilter(one, false, "group.longnumber") }, null));
		}
		return result;
	}

	/**
	 * The standard filter always applies. A group filter is added only when ids are given.
	 */
	private static QFilter[] detailFilters(Long standardId, List<Long> groupIds, boolean exact) {
		QFilter standardFilter = new QFilter("standard", "=", standardId);
		if (groupIds.isEmpty()) {
			return new QFilter[] { standardFilter };
		}
		// Group ids that no longer exist leave this collection empty, so getGroupFilter returns
		// the id -1 filter and no detail row matches.
		DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup", "longnumber",
				new QFilter[] { new QFilter("id", "in", groupIds) });
		return new QFilter[] { standardFilter, getGroupFilter(groups, exact, "group.longnumber") };
	}
}
