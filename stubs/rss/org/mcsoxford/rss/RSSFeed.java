// Stand-in for the android-rss library (org.mcsoxford.rss), written here because that library is
// not served.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public List<RSSItem> getItems() {
		return items;
	}
}
