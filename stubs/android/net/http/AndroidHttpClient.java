/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which the current android-all
 * no longer holds. Only what the app calls, handing on to Apache httpclient 4.5.14; like the
 * device's client it goes through the proxy that the JVM's settings (http.proxyHost/http.proxyPort)
 * name.
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
		delegate.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/**
	 * Unlike Android's AndroidHttpClient, which throws when a request runs on the main looper's
	 * thread, this stub executes on any thread.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
