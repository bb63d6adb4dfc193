/*
 * Opens a URL string as a stream of its content; the caller must close it, and a malformed string
 * throws MalformedURLException.
 */
package mpp.mpp2010;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Tool {
	/**
	 * Opens the url and returns the stream of its body.
	 */
	public static InputStream UrlToInputStream(String url) throws IOException {
		return new URL(url).openStream();
	}
}
