/*
 * Immutable bundle passed to AppUtils.newHttpClientBuilder. HttpClientManager builds a new one on
 * every request with a 10000 ms connect and 20000 ms read timeout and the current session, which
 * is null before sign-in.
 */
package org.belrito.iris.http;

/** What an OkHttp client for the server is built from: base URL, session and timeouts. */
public class HttpClientConfig {
	private final String serverUrl;
	private final String session;
	private final int connectTimeoutMs;
	private final int readTimeoutMs;

	public HttpClientConfig(String serverUrl, String session, int connectTimeoutMs, int readTimeoutMs) {
		this.serverUrl = serverUrl;
		this.session = session;
		this.connectTimeoutMs = connectTimeoutMs;
		this.readTimeoutMs = readTimeoutMs;
	}

	public String getServerUrl() { return serverUrl; }
	public String getSession() { return session; }
	public int getConnectTimeoutMs() { return connectTimeoutMs; }
	public int getReadTimeoutMs() { return readTimeoutMs; }
}
