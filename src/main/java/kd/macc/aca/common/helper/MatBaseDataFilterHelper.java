/*
 * Builds a create-org filter that admits the given orgs and the value 0.
 */
package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 物料基础资料过滤
 */
public class MatBaseDataFilterHelper {

	/** Materials shared by all orgs (no create org) or created by one of the orgs. */
	public static QFilter getBaseFilter(List<Long> orgIds) {
		// The list is copied, so the caller's list never receives the added 0.
		List<Long> createOrgs = new ArrayList<>(orgIds);
		createOrgs.add(0L);
		return new QFilter("createorg", "in", createOrgs);
	}
}
