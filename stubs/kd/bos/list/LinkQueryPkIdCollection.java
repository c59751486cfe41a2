// Stand-in for the platform's ids a linked list is restricted to.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public void addLinkQueryPkId(Object pkId) {
		add(pkId);
	}
}
