// Stand-in for the platform's request context: the user and org of the session, from the data file's "context".
package kd.bos.context;

import kd.bos.orm.store.DataStore;

public class RequestContext {

	/**
	 * Builds a new object on each call, unlike the platform, which returns the context bound to
	 * the current thread.
	 */
	public static RequestContext get() {
		return new RequestContext();
	}

	public static RequestContext getOrCreate() {
		return get();
	}

	public long getOrgId() {
		Long id = DataStore.get().context().getLong("orgId");
		return id == null ? 0L : id;
	}

	public long getCurrUserId() {
		Long id = DataStore.get().context().getLong("userId");
		return id == null ? 0L : id;
	}

	public String getUserId() {
		return String.valueOf(getCurrUserId());
	}
}
