/*
 * Opens Call Settings from the side menu against a StandInServer and checks the HTML page the app
 * loads into its WebView with loadDataWithBaseURL. The test plays the WebView engine by calling
 * the view's WebViewClient callbacks directly: onPageStarted, then an HTTP or connection error. It
 * checks which page follows and how often the server's token and settings paths are hit.
 * settingsUrl() rewrites the URL in the held config, so it must run before open(). @Before
 * launches a fresh server and activity for each test.
 */
package org.belrito.iris;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.util.AppUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call Settings opened from the side menu against the stand-in; the test plays the WebView engine's callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebCallSettingsTest.CountingWebView.class)
public class WebCallSettingsTest {

	/** The framework's WebView shadow, counting the pages loaded from data. */
	@Implements(WebView.class)
	public static class CountingWebView extends ShadowWebView {
		/**
		 * Static, so it outlives a single test; the test that reads it resets it first.
		 */
		static int pages;

		@Override
		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Counts, then delegates, so the shadow still records the load for
			// getLastLoadDataWithBaseURL.
			pages++;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	private StandInServer server;
	private HomeScreenActivity activity;

	@Before
	public void start() {
		server = TestSupport.server("alice");
		activity = TestSupport.launch();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void showsThePageBuiltFromThePostedSettings() {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(open()).getLastLoadDataWithBaseURL();
		// The page is loaded with the settings URL as its base.
		assertEquals(server.url() + "callsettings", page.baseUrl);
		// Each fragment must appear in the built HTML: identity fields, list entries marked
		// visible or hidden, and table rows whose string values appear quoted and HTML-escaped as
		// &quot;.
		for (String s : new String[] {"\"userId\">alice<", "\"language\">" + Locale.getDefault() + "<", "\"platform\">android_Mob<",
				"<li>DoNotDisturb (visible)</li>", "<li>RemoteOffice (hidden)</li>", "<td>ringTimeoutSeconds</td><td>20<",
				"<td>showAdvanced</td><td>true<", "<td>volumeGain</td><td>1.5<", "<td>theme</td><td>&quot;light&quot;<",
				"\"X-BELRITO-PROTOCOL-VERSION\">1.0<", "\"User-Agent\">" + AppUtils.getUserAgent() + "<"}) {
			assertTrue(s, page.data.contains(s));
		}
	}

	@Test
	public void redirectsAreFollowedToTheSameHostOnly() throws Exception {
		// Two hops on the same host: a 302 to a relative path, then a 307 to the absolute settings
		// URL. hop(302, "/x") gives "redirect/302?to=%2Fx".
		settingsUrl(server.url() + hop(302, "/" + hop(307, server.url() + "callsettings")));
		assertEquals(server.url() + "callsettings", shadowOf(open()).getLastLoadDataWithBaseURL().baseUrl);
		// Leaves the settings page so the next open() can tap the row again.
		activity.onBackPressed();
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		// The numeric loopback address, with the same port, is expected to count as another host
		// even though it reaches the same server.
		settingsUrl(server.url() + hop(302, new URI("http", null, host, URI.create(server.url()).getPort(), "/callsettings", null, null).toString()));
		WebView web = open();
		// A null base URL marks the error page, which is loaded without one.
		assertNull(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(1, server.hits("callsettings")); // the error page, and the other host never asked
	}

	@Test
	public void offlineShowsNotReachablePageWithoutAToken() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline state.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(shows(open(), R.string.hub_not_reachable_error));
		// Offline, the page is shown without asking the server for a token.
		assertEquals(0, server.hits("hub/token"));
	}

	@Test
	public void authErrorsAreRetriedOnceWithAFreshTokenThenAuthFailedPage() {
		WebView web = open();
		ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
		httpError(web, 401);
		// The first 401 triggers a retry with a fresh token. A new load is detected by a new
		// record object, not equal content.
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != first);
		httpError(web, 401);
		// The second 401 gives the authentication-failed page, after two token requests in all.
		assertTrue(shows(web, R.string.hub_authentication_failed));
		assertEquals(2, server.hits("hub/token"));
		// A settings server that knows none of the hub's tokens answers the POST with 401.
		activity.onBackPressed();
		StandInServer other = StandInServer.start(0);
		settingsUrl(other.url() + "callsettings");
		// Reset just before open(), so only loads from this round are counted.
		CountingWebView.pages = 0;
		WebView again = open();
		// Waits for the first post and its retry, then keeps the looper running another second to
		// catch a third try.
		TestSupport.waitFor(() -> other.hits("callsettings") >= 2);
		long end = System.currentTimeMillis() + 1000; // room for a third try, which must not come
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		other.stop();
		assertEquals(2, other.hits("callsettings"));
		// Two more token requests than before: one for each post to this server.
		assertEquals(4, server.hits("hub/token"));
		assertNull(shadowOf(again).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(1, CountingWebView.pages); // one error page, after the retry
	}

	@Test
	public void serverAndConnectErrorsShowNotReachablePage() {
		WebView web = open();
		httpError(web, 503);
		assertTrue(shows(web, R.string.hub_not_reachable_error));
		ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
		// A connection error reported after a new page start must also give the not-reachable
		// page, as a new load.
		shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
		shadowOf(web).getWebViewClient().onReceivedError(web, request(web.getUrl()), new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
			public CharSequence getDescription() { return "refused"; }
		});
		assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());
		assertTrue(shows(web, R.string.hub_not_reachable_error));
	}

	/** Taps Call Settings in the side menu and waits until its WebView shows a page. */
	private WebView open() {
		RecyclerView menu = activity.findViewById(R.id.home_side_menu);
		// Scrolls to the last row so Call Settings is laid out, then idles once so the scroll
		// takes effect.
		menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
		TestSupport.waitFor(() -> true);
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Every laid-out row showing Call Settings is clicked.
			if (TestSupport.texts(menu.getChildAt(i)).contains("Call Settings")) {
				menu.getChildAt(i).performClick();
			}
		}
		// Waits until the WebView exists and has received a data load.
		TestSupport.waitFor(() -> {
			View web = activity.findViewById(R.id.webview);
			return web != null && shadowOf((WebView) web).getLastLoadDataWithBaseURL() != null;
		});
		return activity.findViewById(R.id.webview);
	}

	private boolean shows(WebView web, int message) {
		// The message resource takes the Call Settings title as its format argument. The page
		// holds it HTML-escaped, so the expected text is escaped too.
		String text = String.format(activity.getString(message), activity.getString(R.string.call_settings));
		return shadowOf(web).getLastLoadDataWithBaseURL().data.contains(TextUtils.htmlEncode(text));
	}

	private static String hop(int code, String to) throws Exception {
		return "redirect/" + code + "?to=" + URLEncoder.encode(to, "UTF-8");
	}

	/** Sets the config's webCallSettingsUrl (the bean has getters only: Gson fills the held instance). */
	private static void settingsUrl(String url) {
		ConfigDetailsBean config = HttpClientManager.getInstance().getConfigDetails();
		// Serializes a one-entry map to {"webCallSettingsUrl":"…"}. The InstanceCreator hands Gson
		// the existing config object, so only that field is overwritten and the rest of the config
		// stays as it was.
		new GsonBuilder().registerTypeAdapter(ConfigDetailsBean.class, (InstanceCreator<ConfigDetailsBean>) t -> config).create()
				.fromJson(new GsonBuilder().create().toJson(Collections.singletonMap("webCallSettingsUrl", url)), ConfigDetailsBean.class);
	}

	/** As the engine reports it: the page at the view's URL started, then an HTTP error for it. */
	private static void httpError(WebView web, int code) {
		// The page start is reported first, then the error for the view's current URL, in the
		// order the engine reports them.
		shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
		shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(web.getUrl()), new WebResourceResponse("text/html", "UTF-8", code, "error", null, null));
	}

	private static WebResourceRequest request(String url) {
		// A main-frame POST request with no headers that is not a redirect.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "POST"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
