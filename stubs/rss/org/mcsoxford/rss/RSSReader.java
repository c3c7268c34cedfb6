// Stand-in for the android-rss library (org.mcsoxford.rss), written here because that library is
// not served: fetches an RSS 2.0 feed and keeps its item titles.
package org.mcsoxford.rss;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSSReader {

	public RSSFeed load(String uri) throws RSSReaderException {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new RSSReaderException("HTTP " + con.getResponseCode() + " en " + uri, null);
				RSSFeed feed = new RSSFeed();
				try (InputStream in = con.getInputStream()) {
					NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("item");
					for (int i = 0; i < items.getLength(); i++)
						for (Node n = items.item(i).getFirstChild(); n != null; n = n.getNextSibling())
							if (n instanceof Element && "title".equals(n.getNodeName())) {
								// Only the first title of each item is kept; the android-rss
								// RSSItem also carries link, description and other item fields.
								feed.getItems().add(new RSSItem(n.getTextContent().trim()));
								break;
							}
				}
				return feed;
			} finally {
				con.disconnect();
			}
		} catch (RSSReaderException e) {
			throw e;
		} catch (Exception e) {
			throw new RSSReaderException("No se pudo leer " + uri + ": " + e, e);
		}
	}
}
