/*
 * Shows a call settings web page in this fragment, fetching its HTML with an authenticated POST
 * rather than letting the WebView load the URL itself. Once the view exists, initViews configures
 * the WebView and calls loadSettingsPage, which picks the URL and hands it to fetchCallSettings.
 * That method gets a hub token from SessionManager, builds a JSON body of user, device, branding
 * and config values, posts it with OkHttp, and loads the returned HTML into the WebView with the
 * request URL as its base. Network, HTTP and auth failures from either OkHttp or the WebView may
 * trigger one fresh reload, or they may replace the page with an escaped error message. The
 * retryCount counter, the loadedUrl recorded when a page starts and the callSettingsParams body
 * are shared between the network callbacks and the WebView callbacks.
 */
package org.belrito.iris.conversation;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.UCETB.Android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.SessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * This class is used to show the web call settings screen
 */
public class WebCallSettingsFragment extends BaseChatFragment {
    public static final String TAG = WebCallSettingsFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private WebView webView;
    private View rootView;
    /**
     * URL of the last page the WebView started, set in onPageStarted. The error callbacks compare
     * the failing URL to it, ignoring case, so that only failures of this page lead to a retry or
     * an error page.
     */
    private String loadedUrl;
    /**
     * Shared retry budget for every auth failure path, both OkHttp 401s and WebView auth errors. A
     * retry happens only while it reads 0, and nothing in this class resets it, so after the first
     * retry it stays at 1 or more.
     */
    private AtomicInteger retryCount = new AtomicInteger();
    /**
     * JSON body of the latest POST, rebuilt for each token received. The success callback loads
     * the response only when this is non-null.
     */
    private String callSettingsParams;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().trackScreen("Web Call Settings");
        // The options menu is enabled only when the isTablet resource is false, so on tablets the
        // fragment adds no menu items.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false; the fragment framework attaches the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews already starts loading the settings page, so the init methods after it run
        // once the fetch has begun.
        initViews(view);
        initData();
        initCallbacks();
        initState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The view lookups must come before configureWebView, and configureWebView must come before
     * loadSettingsPage. That way the clients are in place before any content or error page is
     * loaded into the WebView.
     */
    public void initViews(View rootView) {
        initToolbar();
        setToolbarTitle(getString(R.string.call_settings), null, null, null, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        webView = (WebView) rootView.findViewById(R.id.webview);
        configureWebView();
        loadSettingsPage();
    }

    private void configureWebView() {
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript and DOM storage are enabled for page scripts. Multiple-window support sends
        // window-opening requests to onCreateWindow below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);

        // Hardware layers on KitKat and newer, software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Logger.debug(TAG, "Webview->Console "
                         + "sourceId:" + cmsg.sourceId()
                         + "\nmsg:" + cmsg.message() + "\n line:" + cmsg.lineNumber());

                // Returning true marks the console message as handled once it has been logged
                // here.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(AppUtils.getAppContext());

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished, URL : " + url);
                // Hides the progress bar shown in onPageStarted or fetchCallSettings.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug(TAG, "onPageStarted : " + url);
                // Recorded so the error callbacks can tell failures of this page apart from
                // failures of subresources or of earlier pages.
                loadedUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.debug(TAG, "onReceivedSslError");
                // The default handler cancels the load on an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                Logger.debug(TAG, "onReceivedHttpAuthRequest");
                final String url = view.getUrl();
                // Reload once with a fresh token before reporting the authentication failure
                if (retryCount.get() == 0 && url != null && url.equalsIgnoreCase(loadedUrl)) {
                    retryCount.incrementAndGet();
                    loadSettingsPage();
                }
                else {
                    String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                                        AppUtils.getAppContext().getString(R.string.call_settings));
                    showErrorPage(errorMessage);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Logger.debug(TAG, "onReceivedError");
                Logger.debug(TAG, "Error Code: " + errorCode + " Description: " + description);
                final String url = view.getUrl();
                if (url != null && url.equalsIgnoreCase(loadedUrl)) {
                    boolean isAuthError = false;
                    boolean isServerError = false;
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION
                        || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        isAuthError = true;
                    }
                    else if (errorCode == WebViewClient.ERROR_CONNECT
                             || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                             || errorCode == WebViewClient.ERROR_TIMEOUT) {
                        isServerError = true;
                    }
                    if (isAuthError) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadSettingsPage();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                                                AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    }
                    else if (isServerError) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                                            AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                }
                else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                Logger.debug(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    Logger.debug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }

                Uri uri = request.getUrl();
                String url;
                if (uri != null) {
                    url = uri.toString();
                }
                else {
                    url = view.getUrl();
                }
                // A missing response counts as status 0, which matches neither branch below.
                int statusCode = (errorResponse != null) ? errorResponse.getStatusCode() : 0;
                if (url != null && url.equalsIgnoreCase(loadedUrl)) {
                    if (statusCode == 401
                        || statusCode == 403) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadSettingsPage();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                                                AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    }
                    else if (statusCode >= 500 && statusCode <= 599) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                                            AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                }
                else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.debug(TAG, "onReceivedError M");
                if (error != null) {
                    Logger.debug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                String url = view.getUrl();
                int errorCode = (error != null) ? error.getErrorCode() : 0;
                if (url != null && url.equalsIgnoreCase(loadedUrl)) {
                    boolean isAuthError = false;
                    boolean isServerError = false;
                    if (errorCode == WebViewClient.ERROR_AUTHENTICATION
                        || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                        isAuthError = true;
                    }
                    else if (errorCode == WebViewClient.ERROR_CONNECT
                             || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                             || errorCode == WebViewClient.ERROR_TIMEOUT) {
                        isServerError = true;
                    }
                    if (isAuthError) {
                        if (retryCount.get() == 0) {
                            retryCount.incrementAndGet();
                            loadSettingsPage();
                        }
                        else {
                            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_authentication_failed),
                                                                AppUtils.getAppContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    }
                    else if (isServerError) {
                        String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                                            AppUtils.getAppContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                }
                else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    /**
     * Replaces the WebView content with a minimal white page that holds the message in a
     * paragraph. Callers pass either a formatted resource string or an exception message.
     */
    public void showErrorPage(String errorMessage) {
        Logger.debug(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        // The message may carry server text, so it is escaped before going into the page
        String safeMessage = errorMessage != null ? TextUtils.htmlEncode(errorMessage) : null;
        // The message is the only variable part; the rest is fixed markup with a device-width
        // viewport.
        StringBuilder htmlData = new StringBuilder().append(
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n\n")
                                                    .append("<head>\n")
                                                    .append(
                                                            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n")
                                                    .append("<style>\n")
                                                    .append(
                                                            "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n")
                                                    .append("</style>\n")
                                                    .append("</head>\n")
                                                    .append(
                                                            "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\">")
                                                    .append("<div><p>").append(safeMessage).append(
                "</p></div>");

        // Loaded with a base URL so that '#' in the page is no URL fragment.
        webView.loadDataWithBaseURL(null, htmlData.toString(), "text/html", "UTF-8", null);
    }

    private void setProgressVisibility(int visibility) {
        // progressBar is assigned in initViews, so this must not run before that.
        progressBar.setVisibility(visibility);
    }

    public void initData() {
    }

    public void initCallbacks() {
    }

    public void initState() {
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
        // Inflates main_menu into the given toolbar, then runs onPrepareOptionsMenu on its menu so
        // it gets the same preparation as the options menu. Finally it sets the back-arrow
        // navigation icon with no click listener.
        dialog.setupToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        dialog.setupNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        // Sends toolbar item clicks through the same handler as options menu items.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setupHomeNavigation(boolean useExit, int navUpDrawable, View.OnClickListener showMenu) {
        // The host must be a HomeScreenActivity, or this cast throws ClassCastException.
        // navUpDrawable is not used; the back arrow drawable is always passed.
        HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
        homeScreenActivity.setHomeNavigation(useExit, showMenu, R.drawable.action_top_nav_arrow);
    }

    /**
     * Takes the URL from a string resource when local config is enabled, and otherwise from the
     * server config details, then starts a full fetch. Every retry path calls this method, so each
     * retry gets a new token and a new body.
     */
    private void loadSettingsPage() {
        String currentUrl;
        if (AppUtils.isLocalConfigEnabled()) {
            currentUrl = getString(R.string.webCallSettingsUrl);
        }
        else {
            currentUrl = HttpClientManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
        }
        fetchCallSettings(currentUrl);
    }

    /**
     * Without a network it shows the not-reachable page at once and sends no request. Otherwise it
     * shows the progress bar and chains the hub token request into a POST of the params to
     * currentUrl; the subscriber below handles retries, redirects and the returned HTML.
     */
    private void fetchCallSettings(final String currentUrl) {
        if (!ConnectivityChecker.getInstance().isNetworkAvailable(AppUtils.getAppContext())) {
            Logger.debug(TAG, "no internet connection");
            String errorMessage = String.format(AppUtils.getAppContext().getString(R.string.hub_not_reachable_error),
                                                AppUtils.getAppContext().getString(
                                                        R.string.call_settings));
            showErrorPage(errorMessage);
        }
        else {
            Logger.debug(TAG, "fetch login token");
            setProgressVisibility(View.VISIBLE);
            SessionManager manager = SessionManager.getInstance();
            Observable<String> observable = manager.authenticateHubUser();
            Observable<String> callSettingsDataObservable = observable.flatMap(new Func1<String, Observable<String>>() {
                @Override
                public Observable<String> call(final String authenticateToken) {
                    Observable<String> observable = null;
                    // An empty token produces no request observable, and the params are built only
                    // when a token is present.
                    if (!TextUtils.isEmpty(authenticateToken)) {
                        Logger.debug(TAG, "Hub::log authenticateHubUser token received");
                        // Kept in the field so the success callback can check it before loading
                        // the page.
                        callSettingsParams = buildSettingsParams(authenticateToken);
                        observable = Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(Subscriber<? super String> subscriber) {
                                // The PersistentCookieJar keeps cookies in a SetCookieCache and
                                // persists them through SharedPreferences under the WebView's
                                // context.
                                CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                                                                              new SharedPrefsCookiePersistor(
                                                                                      webView.getContext()));

                                final OkHttpClient.Builder builder = AppUtils.newHttpClientBuilder(HttpClientManager.getInstance().getHttpClientConfig());

                                // Redirects are followed by hand below
                                OkHttpClient httpClient = builder.cookieJar(cookieJar).followRedirects(false).build();

                                // POSTs the JSON params as UTF-8 JSON, with a protocol-version
                                // header and the app's User-Agent.
                                Request request = new Request.Builder().url(currentUrl).post(
                                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), callSettingsParams)).header("X-BELRITO-PROTOCOL-VERSION",
                                                                                                                          getString(
                                                                                                                                  R.string.x_belrito_protocol_version)).header(
                                        "User-Agent", AppUtils.getUserAgent()).build();
                                try {
                                    // execute blocks this thread until the response headers
                                    // arrive.
                                    Response response = httpClient.newCall(request).execute();

                                    if (!response.isSuccessful()) {
                                        // Only the status and headers are read from here on.
                                        response.close();
                                        // A first 401 retries through loadSettingsPage and emits
                                        // nothing on this subscriber. A later 401 ends the fetch
                                        // with the response message as the error.
                                        if (response.code() == 401) {
                                            if (retryCount.get() == 0) {
                                                retryCount.incrementAndGet();
                                                // The retry touches views: it runs on the UI thread.
                                                runOnUiThread(() -> loadSettingsPage());
                                                return;
                                            }
                                            else {
                                                subscriber.onError(new Exception(response.message()));
                                                return;
                                            }
                                        }
                                        else if (response.code() == 301 || response.code() == 302 || response.code() == 307) {
                                            final String newLocation = response.header("Location");
                                            Logger.debug(TAG, "URL Redirect " + response.code() + " new location " + newLocation);
                                            // The raw Location must differ from currentUrl, which
                                            // stops a page that redirects to itself, and it must
                                            // pass isRedirectAllowed. A missing or refused
                                            // Location falls through to the error below.
                                            if (newLocation != null && !newLocation.equalsIgnoreCase(currentUrl)
                                                && isRedirectAllowed(currentUrl, newLocation)) {
                                                // The hop starts a whole new fetch, with a new
                                                // token, a new params body and a new request. It
                                                // then returns, so this subscriber gets neither data
                                                // nor an error from this call. It fetches the
                                                // resolved target that was checked, on the UI thread.
                                                runOnUiThread(() -> fetchCallSettings(URI.create(currentUrl).resolve(newLocation).toString()));
                                                return;
                                            }
                                        }
                                        // Any other non-success response ends the fetch with its
                                        // status message as the error.
                                        subscriber.onError(new Exception(response.message()));
                                    }
                                    else {
                                        // A successful body is read whole as a string and emitted
                                        // once, followed by completion.
                                        String data = response.body().string();
                                        subscriber.onNext(data);
                                        subscriber.onCompleted();
                                    }
                                }
                                catch (IOException e) {
                                    // Connection and read failures reach the error callback with
                                    // the IOException.
                                    Logger.error(TAG, e.getMessage(), e);
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }

                    return observable;
                }
            });
            // Subscription is requested on the IO scheduler, and results are delivered on the main
            // thread, where the views are touched.
            callSettingsDataObservable = callSettingsDataObservable.subscribeOn(Schedulers.io());
            callSettingsDataObservable = callSettingsDataObservable.observeOn(AndroidSchedulers.mainThread());
            callSettingsDataObservable.subscribe(data -> runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses currentUrl as both the base URL and the history URL, so relative links
                    // and scripts resolve against the URL that was fetched. After a redirect,
                    // currentUrl is the resolved target, because each hop calls fetchCallSettings
                    // with it.
                    if (callSettingsParams != null) {
                        webView.loadDataWithBaseURL(currentUrl, data, "text/html", "UTF-8", currentUrl);
                    }
                }
            }), error -> runOnUiThread(() -> {
                // Hides the progress bar and shows the error's message; a second 401, for example,
                // shows that response's status message.
                Logger.error(TAG, error.getMessage(), error);
                setProgressVisibility(View.GONE);
                showErrorPage(error.getMessage());

            }));
        }
    }

    private static boolean isRedirectAllowed(String currentUrl, String newLocation) {
        try {
            URI current = new URI(currentUrl);
            URI target = current.resolve(newLocation);
            String host = target.getHost();
            if (host == null || !host.equalsIgnoreCase(current.getHost())) {
                return false;
            }
            String scheme = target.getScheme();
            return "https".equalsIgnoreCase(scheme)
                   || ("http".equalsIgnoreCase(scheme) && "http".equalsIgnoreCase(current.getScheme()));
        }
        catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Builds the POST body from the user id, the token with its fixed scheme prefix, the app name
     * and version, the stored phone number (empty if none), the default locale and a tablet or
     * mobile platform tag. Services, branding and config parameters are added after these. A
     * JSONException is logged, and the fields put so far are still returned.
     */
    private String buildSettingsParams(String authenticateToken) {
        JSONObject callSettingsJsonObject = new JSONObject();
        try {
            callSettingsJsonObject.put("userId", SessionManager.getInstance().getCurrentUser().getUserId());
            callSettingsJsonObject.put("authorization", "BroadWorksSSO " + authenticateToken);
            callSettingsJsonObject.put("appName", getString(R.string.internal_app_name));
            callSettingsJsonObject.put("appVersion", getString(R.string.internal_app_version));
            callSettingsJsonObject.put("deviceMobileNo", PreferenceStore.getString("uPhoneNo", ""));
            // Locale.toString gives forms such as en_US.
            callSettingsJsonObject.put("language", Locale.getDefault().toString());
            callSettingsJsonObject.put("platform", (getResources().getBoolean(R.bool.isTablet)) ? "android_Tab" : "android_Mob");
            addServices(callSettingsJsonObject);
            JSONObject branding = new JSONObject();
            // Reads the fontFamily attribute from AppTheme, and the TypedArray is recycled right
            // after the single read.
            TypedArray ta = getActivity().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            branding.put("fontStyle", ta.getString(0));
            ta.recycle();
            JSONObject fontSize = new JSONObject();
            // getDimension returns pixels, so dividing by scaledDensity sends the size in scaled
            // pixels. A 16sp dimension at a scaledDensity of 2.0 is 32px and is sent as 16.0.
            fontSize.put("RestrictiveButtonStyle",
                         getResources().getDimension(R.dimen.RestrictiveButtonStyle) / getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveLabelStyle",
                         getResources().getDimension(R.dimen.RestrictiveLabelStyle) / getResources().getDisplayMetrics().scaledDensity);
            fontSize.put("RestrictiveSmallLabelStyle",
                         getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / getResources().getDisplayMetrics().scaledDensity);
            branding.put("fontSize", fontSize);
            JSONObject color = new JSONObject();
            // Each theme color is sent in the form returned by AppUtils.getColorValue under its
            // resource name.
            color.put("PrimaryButton", AppUtils.getColorValue(R.color.PrimaryButton));
            color.put("ContentBackground", AppUtils.getColorValue(R.color.ContentBackground));
            color.put("ControlBackground", AppUtils.getColorValue(R.color.ControlBackground));
            color.put("PrimaryBackground", AppUtils.getColorValue(R.color.PrimaryBackground));
            color.put("PrimaryText", AppUtils.getColorValue(R.color.PrimaryText));
            color.put("PrimaryContentText", AppUtils.getColorValue(R.color.PrimaryContentText));
            color.put("SecondaryContentText", AppUtils.getColorValue(R.color.SecondaryContentText));
            color.put("TertiaryContentText", AppUtils.getColorValue(R.color.TertiaryContentText));
            color.put("DimmedText", AppUtils.getColorValue(R.color.DimmedText));
            color.put("Separators", AppUtils.getColorValue(R.color.Separators));
            color.put("SymbolicGreen", AppUtils.getColorValue(R.color.SymbolicGreen));
            color.put("SymbolicRed", AppUtils.getColorValue(R.color.SymbolicRed));
            branding.put("color", color);
            callSettingsJsonObject.put("branding", branding);
            // Added last, so a config parameter whose key matches an earlier field replaces that
            // field, because JSONObject.put overwrites an existing key.
            addParameters(callSettingsJsonObject);
        }
        catch (JSONException e) {
            Logger.error(TAG, "Error while create call settings param", e);
        }

        return callSettingsJsonObject.toString();
    }

    /**
     * Adds a services array of name and visibility pairs from the config details. With no config,
     * or with a null or empty list, no services key is written. An entry that fails is logged and
     * left out, and the other entries are still added.
     */
    private void addServices(JSONObject callSettingsJsonObject) {
        ConfigDetailsBean configDetailsBean = HttpClientManager.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            List<ServiceSettings> services = configDetailsBean.getServices();
            if (services != null && services.size() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (ServiceSettings serviceSettings : services) {
                        try {
                            String name = serviceSettings.getName();
                            boolean visible = serviceSettings.isVisible();
                            JSONObject serviceJson = new JSONObject();
                            serviceJson.put("name", name);
                            serviceJson.put("visible", visible);
                            jsonArray.put(serviceJson);
                        }
                        catch (JSONException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                    }
                    callSettingsJsonObject.put("services", jsonArray);
                }
                catch (JSONException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Parameters with a null value or type, or a number that does not parse, are skipped. The
     * type is matched case-insensitively, and unknown types are sent as strings.
     */
    private void addParameters(JSONObject callSettingsJsonObject) {
        ConfigDetailsBean configDetailsBean = HttpClientManager.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            List<CallSettingParameter> parameters = configDetailsBean.getParameters();
            if (parameters != null && parameters.size() > 0) {
                for (CallSettingParameter callSettingParameter : parameters) {
                    try {
                        String key = callSettingParameter.getKey();
                        String value = callSettingParameter.getValue();
                        String dataType = callSettingParameter.getType();
                        if (value != null && dataType != null) {
                            // The type is lowercased before the switch. Type Integer with value 3
                            // is put as the number 3, while value abc throws NumberFormatException
                            // and the key is left out.
                            switch (dataType.toLowerCase()) {
                                case "boolean":
                                    // parseBoolean never throws; any value other than true, in any
                                    // case, becomes false.
                                    callSettingsJsonObject.put(key, Boolean.parseBoolean(value));
                                    break;
                                case "integer":
                                    callSettingsJsonObject.put(key, Long.parseLong(value));
                                    break;
                                case "decimal":
                                    // A value that parses to NaN or infinity is rejected by
                                    // JSONObject.put with a JSONException, so it is skipped as
                                    // well.
                                    callSettingsJsonObject.put(key, Double.parseDouble(value));
                                    break;
                                default:
                                    callSettingsJsonObject.put(key, value);
                                    break;
                            }
                        }
                    }
                    catch (JSONException | NumberFormatException e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
