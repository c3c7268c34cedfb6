// Stand-in for the android-rss library (org.mcsoxford.rss), written here because that library is
// not served.
package org.mcsoxford.rss;

public class RSSItem {

	private final String title;

	public RSSItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
