import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
	Hooks of the connections ChatSession opens: the URL handed to Connector.open and the request
	headers of HTTP connections.
*/
public final class HandlerUI {

	/** The URL to open for a server address; surrounding blanks from the JAD are dropped. */
	public static String connectionUrl(String url) {
		return (url == null) ? null : url.trim();
	}

	/** Sets the headers that identify the client on an HTTP request. */
	public static void setRequestHeaders(HttpConnection hc) throws IOException {
		hc.setRequestProperty("User-Agent", MXit.getDeviceInfo(false, 0)
			+ " Profile/MIDP-2.0 Configuration/CLDC-1.1 Client/" + MXit.getClientVersion() + "." + MXit.getClientSubBuild());
		hc.setRequestProperty("Accept-Language", MXit.getLanguage());
	}
}
