// Stand-in for the android-rss library (org.mcsoxford.rss), written here because that library is
// not served.
package org.mcsoxford.rss;

public class RSSReaderException extends Exception {

	public RSSReaderException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
