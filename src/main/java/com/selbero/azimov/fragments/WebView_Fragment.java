/*
 * Shows web content, inline HTML, a cached HTML page or a video inside a fragment, chosen from the
 * navigation entry in the fragment's arguments. initDataset configures the web view and then
 * either starts a login or calls load. load resolves the target URL (local asset bundle, settings
 * fallbacks, token placeholders, PDF wrapping) and passes it to prepareNewUrl or loadVideo.
 * CustomWebViewClient intercepts in-page navigation, sends mail, phone, app-scheme, PDF and video
 * links elsewhere, and adds an Authorization header when the target shares the current page's
 * https host. mUrl and mScrollPosition carry state between load, the menu and the lifecycle
 * callbacks.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.Product;
import com.pritelor.core.util.StringUtil;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.HtmlPage;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * Can run load more than once: after a login event, after a login callback, or on first setup.
 */
public class WebView_Fragment extends AzimovDialog_F {

    /**
     * Key for URI string
     */
    public static final String EXTRA_URL = "com.selbero.azimov.fragments.WebView_F.EXTRA_URL";

    public static final String EXTRA_AUTH_TOKEN = "com.selbero.azimov.fragments.WebView_F.EXTRA_AUTH_TOKEN";
    public static final String TAG = "WebView_F";
    /**
     * Each TOKEN_ name appears in a configured URL as a placeholder of the form {:name:}, which
     * load replaces with the value from getTokenValue.
     */
    private static final String TOKEN_AUTH_CUSTOM_SSO_ID = "auth.custom.sso_id";
    private static final String TOKEN_AUTH_CUSTOM_SSO_TOKEN = "auth.custom.sso_token";
    private static final String TOKEN_AUTH_CUSTOM_ACCESS_TOKEN = "auth.custom.access_token";
    private static final String TOKEN_AUTH_CUSTOM_EMAIL = "auth.custom.email";
    private static final String TOKEN_USER_ID = "user.Id";
    private static final String TOKEN_AUTH_CUSTOM_HOST = "auth.custom.host";
    private static final String TOKEN_AUTH_CUSTOM_WEB_HOST = "auth.custom.web_host";
    private static final String TOKEN_AUTH_CUSTOM_WEB_HOST_2 = "auth.custom.web_host_2";
    /**
     * The resolved URL after placeholder substitution and any rewriting. It stays null until load
     * sets it, and the browser menu item reads it when the item is clicked.
     */
    protected String mUrl;
    protected AzimovWebView mWebView;
    private ProgressBar mProgressBar;
    private VideoView mVideoView;
    /**
     * Vertical scroll offset saved in onStop and reapplied in onPageFinished. A value of 0 means
     * no scrolling is done.
     */
    private int mScrollPosition = 0;
    /**
     * The target URL is appended to this prefix as it is, with no encoding.
     */
    private final String GOOGLE_DRIVE_URL = "https://drive.google.com/viewerng/viewer?embedded=true&url=";

    /**
     * Drives the progress bar from WebView progress reports.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        /**
         * Starts at 0, so the first changed report shows the bar.
         */
        private int previousProgress;

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (!mIsFragmentPaused) {
                // A report equal to the previous one changes nothing.
                if (newProgress != previousProgress) {
                    // For reports 10, 60 and 100, the bar appears and shows 10, then shows 60,
                    // then is hidden at 100.
                    if (previousProgress == 0) {
                        // Make progress bar visible when webpage starts loading.
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (newProgress < 100) {
                        mProgressBar.setProgress(newProgress);
                    } else {
                        // Make progress bar invisible when webpage loading has finished.
                        mProgressBar.setVisibility(View.GONE);
                    }
                    previousProgress = newProgress;
                }
            } else { // Keep the progress bar hidden while the fragment is paused.
                // previousProgress is not updated here, so reports that arrive while paused are
                // not recorded.
                mProgressBar.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Handles navigation that starts inside the page. When it returns true, the WebView does not
     * load the URL itself.
     */
    protected class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after every finished page, so the saved offset applies to each later page as
            // well.
            if (mScrollPosition != 0) {
                view.scrollTo(0, mScrollPosition);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isHandled = false;

            // A mailto link is handled only when an activity is attached. Otherwise it falls
            // through to the checks below, and because c is null the method returns false.
            if (url.startsWith("mailto:")) {
                Activity a = getActivity();
                if (a != null) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = newEmailIntent(a, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    a.startActivity(i);
                    // Reloads the current page. Returning true keeps the WebView from trying to
                    // open the mailto URL.
                    view.reload();
                    return true;
                }
            }

            Uri uri = Uri.parse(url);
            Context c = getActivity();

            // When there is no activity or it is finishing, isHandled stays false and the WebView
            // loads the URL itself.
            if (c != null && !((Activity) c).isFinishing()) {
                // The order of checks matters: a .mp4 link with the app scheme counts as video and
                // never reaches the scheme branch.
                if (isVideo(url)) {
                    loadVideo(uri);
                    isHandled = true;
                } else if (uri.getScheme().equalsIgnoreCase(getString(R.string.app_url_scheme))) {
                    Util.OpenWebSite.with(getActivity(), url).open();
                    isHandled = true;
                } else if (url.startsWith("tel:")) {
                    Util.dialUri(getActivity(), getString(R.string.phone), uri);
                    isHandled = true;
                } else if (url.endsWith(".pdf") && !url.contains("drive.google.com/viewerng/viewer?")) {
                    Util.loadPdfUrl(url, getActivity());
                    isHandled = true;
                } else {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    // Keeps the URL before the host rewrite below, so the same-host check can
                    // match either the original host or the rewritten one.
                    final String requestedUrl = url;
                    // For one product, the production event host is rewritten to the lab host
                    // (debug builds) or the beta host (other builds) when the staging schedule
                    // domain is configured. In debug builds, the beta host is also rewritten to
                    // lab.
                    if (Product.sharedInstance().isGartner()) {
                        if (url.startsWith("https://events.partner.example/")) {
                            if (ConfigReader.isStagingScheduleDBDomain()) {
                                url = url.replace("https://events.partner.example/", Util.isDebugBuild() ? "https://events.lab.partner.example/" : "https://events.beta.partner.example/");
                            }
                        } else {
                            if (Util.isDebugBuild()) {
                                if (url.startsWith("https://events.beta.partner.example/")) {
                                    if (ConfigReader.isStagingScheduleDBDomain()) {
                                        url = url.replace("https://events.beta.partner.example/", "https://events.lab.partner.example/");
                                    }
                                }
                            }
                        }
                    }

                    // The external token is sent only when it is non-empty and the target is https
                    // on the same host as the current page.
                    final String extraAuthToken = Sync.getExternalToken();

                    if (!TextUtils.isEmpty(extraAuthToken) && (isSameSecureHost(url, view.getUrl()) || isSameSecureHost(requestedUrl, view.getUrl()))) {
                        final String finalUrl = url;
                        final long expires = Sync.getExternalTokenExpire();
                        // expires is compared with the clock in milliseconds. A zero value skips
                        // the refresh, and the refresh applies only to one product.
                        if (expires != 0l && expires < System.currentTimeMillis() && Product.sharedInstance().isGartner()) {
                            // The page loads after authenticate finishes whether or not it
                            // succeeded, because the success flag is not checked.
                            Product.sharedInstance().getAttendeeApi().authenticate(getActivity(), false, new OnFinishListener() {
                                @Override
                                public void onFinish(Boolean success) {
                                    // The WebView is used only on the UI thread, and the callback
                                    // may arrive on another thread.
                                    Util.runOnUiThread(WebView_Fragment.this, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the token again so the header carries the
                                            // value stored by authenticate, not the stale one.
                                            String extraAuthToken = Sync.getExternalToken();
                                            Map<String, String> extraHeaders = new HashMap<>();
                                            extraHeaders.put("Authorization", extraAuthToken);
                                            view.loadUrl(finalUrl, extraHeaders);
                                        }
                                    });
                                }
                            });
                        } else {
                            Map<String, String> extraHeaders = new HashMap<>();
                            extraHeaders.put("Authorization", extraAuthToken);
                            view.loadUrl(url, extraHeaders);
                        }
                    } else {
                        view.loadUrl(url);
                    }

                    // Every URL that reaches this branch is loaded by this code, and returning
                    // true stops the default load, so the custom headers and rewrites take effect.
                    isHandled = true;
                }
            }
            return isHandled;
        }
    }

    /**
     * Returns true only when the target URL's scheme is https and its host equals the page host,
     * ignoring case. The page's own scheme is not checked, so an https target matches an http page
     * on the same host. A null pageUrl or a target without a host gives false.
     */
    private static boolean isSameSecureHost(String url, String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String pageHost = Uri.parse(pageUrl).getHost();
        return "https".equalsIgnoreCase(target.getScheme()) && target.getHost() != null
                && target.getHost().equalsIgnoreCase(pageHost);
    }

    /**
     * Puts only the URL into the arguments. initGA reads it from there.
     */
    public static WebView_Fragment getInstance(String uri) {
        WebView_Fragment fragment = new WebView_Fragment();

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, uri);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can add the browser item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // Sets the analytics page before anything is loaded.
        initGA();

        // Requires the view from onCreateView to exist already.
        mWebView = (AzimovWebView) getView().findViewById(R.id.webview);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.webview_progress);

        // The stock user agent is kept unless a non-empty one is configured.
        String agent = Settings.getString("CONFIG_USER_AGENT");

        if (!TextUtils.isEmpty(agent)) {
            mWebView.getSettings().setUserAgentString(agent);
        }

        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());

        // allow zoom
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons while keeping pinch zoom. The setter exists only from
        // API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.getSettings().setDisplayZoomControls(false);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(Settings.getBoolean("CONFIG_webview_enable_viewport", true));

        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);

        // The cache mode is chosen once, at setup: with no connection only cached content loads,
        // and a later reconnect does not change it.
        if (Settings.getBoolean("CONFIG_webview_force_offline_caching", true)) {
            if (NetworkUtil.isInternetConnected()) {
                mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
            } else {
                mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ONLY);
            }
        }

        // Gives the web view focus on press and release when it lacks focus. Returning false lets
        // the web view still handle the touch as usual.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Downloads are only logged here.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.d(TAG, "url: " + url + "\nmimetype: " + mimetype);
            }
        });

        Nav nav = getNavFromArgs();

        // When login is forced and no attendee is logged in, load is not called now. It runs from
        // onAttendeeLogin once the login event is posted.
        if (nav != null && nav.isForceLogin() && !AttendeeApi.getInstance().isLoggedIn()) {
            AttendeeApi.getInstance().login(getActivity(), null);
        } else {
            load();
        }
    }

    /**
     * Makes this fragment registered for bus events so onAttendeeLogin can receive login events.
     */
    @Override
    public boolean registerBusProviderOnResumeOnPause(){
        return true;
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin attendeeLogin) {
        load();
    }

    /**
     * Returns the substitution value for a placeholder name, or null when it is unavailable, which
     * makes load start a login. Unknown names also return null.
     */
    @Nullable
    private String getTokenValue(String tokenName) {
        String tokenValue = null;
        // The SSO id and the access token both resolve to the external user id.
        if (TOKEN_AUTH_CUSTOM_SSO_ID.equals(tokenName) || TOKEN_AUTH_CUSTOM_ACCESS_TOKEN.equals(tokenName)) {
            // Values are URL-encoded because they are inserted into a URL.
            tokenValue = StringUtil.urlEncode(Product.sharedInstance().getPrefExterUserId());
        } else if (TOKEN_AUTH_CUSTOM_EMAIL.equals(tokenName)) {
            tokenValue = StringUtil.urlEncode(Sync.getExtPreferences().get("external_user_profile_email", null));
        } else if (TOKEN_AUTH_CUSTOM_SSO_TOKEN.equals(tokenName)) {
            tokenValue = StringUtil.urlEncode(Sync.getExtPreferences().get("external_token", null));
        }  else if (TOKEN_USER_ID.equals(tokenName)) {
            long id = AttendeeApi.getInstance().getCurrentAttendeeId();
            // -1 means there is no current attendee, so null is returned and a login follows.
            if (id != -1l) {
                tokenValue = Long.toString(id);
            } else {
                tokenValue = null;
            }
        } else if (TOKEN_AUTH_CUSTOM_HOST.equals(tokenName)) {
            // Reads one of two settings keys depending on the product.
            tokenValue = Settings.getString(Product.sharedInstance().isCisco() ? "AUTH_lanyon_api" : "AUTH_custom_api_host");
        } else if (TOKEN_AUTH_CUSTOM_WEB_HOST.equals(tokenName)) {
            if(Product.sharedInstance().isCisco()) {
                tokenValue = "https://uat.registration.example/";
            }
            // The configured setting takes priority. The hardcoded host is only the default for
            // one product, and other products get a null default.
            tokenValue = Settings.getString("AUTH_custom_web_host", tokenValue);
        } else if (TOKEN_AUTH_CUSTOM_WEB_HOST_2.equals(tokenName)) {
            if(Product.sharedInstance().isCisco()) {
                tokenValue = "http://event.conference.example/";
            }
            tokenValue = Settings.getString("AUTH_custom_web_host_2", tokenValue);
        }

        return tokenValue;
    }

    /**
     * Resolves what to show from the navigation entry. Without a navigation entry nothing happens.
     */
    protected void load() {
        Nav nav = getNavFromArgs();

        if (nav != null) {

            if (nav.getOpenExternally()) {

                String url = nav.getTargetUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // The finish is posted to the view's queue so it runs after the external activity
                // has been started.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
                return;
            }

            // Hides the action bar and padding view. onPause shows the padding again and onStop
            // shows the action bar.
            if (nav.getHideActionBar()) {
                ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
                ab.hide();

                View pad = getActivity().findViewById(R.id.view_padding);

                if (pad != null) {
                    pad.setVisibility(View.GONE);
                }
            }

            // onStop sets the orientation back to sensor.
            if (nav.getForceLandscape()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            mUrl = nav.getTargetUrl();
            // A local bundle replaces the target URL only when a matching file exists under
            // assets/html, for example a bundle named agenda needs html/agenda.html.
            String queryLocalBundle = nav.getQueryBundleFilename();
            if (!TextUtils.isEmpty(queryLocalBundle)){
                try {
                    List<String> htmlArray = Arrays.asList(getResources().getAssets().list("html"));
                    //Check if file exists and if it does then load it. Otherwise load default pages.
                    if (htmlArray.contains(queryLocalBundle + ".html")){
                        mUrl = "file:///android_asset/html/" + queryLocalBundle +  ".html";
                    }
                } catch (IOException e) {
                    Log.e(this, "getFragment", e);
                }

            }

            // Fallbacks are tried in order: nav target, then the info website setting, then the
            // webvc website setting.
            if (TextUtils.isEmpty(mUrl)) {
                mUrl = Settings.getString("info_info_website_url", "");
            }

            if (TextUtils.isEmpty(mUrl)) {
                mUrl = Settings.getString("INFO_webvc_website_url", "");
            }

            if (!TextUtils.isEmpty(mUrl)) {

                // Substitutes each placeholder present. The first unavailable value stops the load
                // and starts a login. On success load runs again from the start, and on failure or
                // cancel nothing is loaded.
                for (String tokenName : new String[]{TOKEN_AUTH_CUSTOM_ACCESS_TOKEN, TOKEN_AUTH_CUSTOM_EMAIL,
                        TOKEN_AUTH_CUSTOM_HOST, TOKEN_AUTH_CUSTOM_SSO_ID, TOKEN_AUTH_CUSTOM_SSO_TOKEN, TOKEN_USER_ID, TOKEN_AUTH_CUSTOM_WEB_HOST, TOKEN_AUTH_CUSTOM_WEB_HOST_2}) {
                    String tokenStr = "{:" + tokenName + ":}";

                    // For example, a URL containing {:user.Id:} with current attendee id 42 gets
                    // 42 in its place.
                    if (mUrl.contains(tokenStr)) {
                        String value = getTokenValue(tokenName);
                        if (value == null) {
                            AttendeeApi.getInstance().login(getActivity(), new AttendeeApi.OnAttendeeActivatedListener() {
                                @Override
                                public void onAttendeeActivated(boolean wasNewUser) {
                                    Util.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            load();
                                        }
                                    });
                                }

                                @Override
                                public void onFail() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            return;
                        }
                        // replace changes every occurrence of the placeholder, not just the first.
                        mUrl = mUrl.replace(tokenStr, value);
                    }
                }

                // The wrapped URL is later matched by shouldOverrideUrlLoading's Drive check, so
                // it is not redirected to the PDF handler.
                if (mUrl.endsWith(".pdf") && Settings.getBoolean("CONFIG_webview_open_pdf_in_googledrive", true)) {
                    mUrl = GOOGLE_DRIVE_URL + mUrl;
                }

                // This branch rebuilds the URL from the nav target rather than mUrl, so
                // placeholder substitution and PDF wrapping are not used here.
                if (mUrl.contains("twitter.com")) {

                    String url = nav.getTargetUrl();

                    String kw = "twitter.com";

                    if (url.contains(kw)) {

                        // Keeps what follows twitter.com. A target ending in twitter.com/#!/name
                        // becomes the mobile host followed by //#!/name, which the next step turns
                        // into /name.
                        url = "http://mobile.twitter.com/" + url.substring(url.indexOf(kw) + kw.length());


                        if (url.contains("//#!/")) {
                            url = url.replace("//#!/", "/");
                        }

                        // This fixed user agent replaces any configured one for the rest of this
                        // web view's life.
                        String UA = "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) " + "AppleWebKit/530.17 (KHTML, like Gecko) " + "Version/4.0 Mobile Safari/530.17";

                        mWebView.getSettings().setUserAgentString(UA);
                    }

                    prepareNewUrl(url, null);

                } else {

                    // Passes mUrl through the product's URL replacer before the video check.
                    mUrl = Product.getInstance().getUrlAuthReplacer().replaceInUrl(getApplicationContext(), mUrl);

                    if (isVideo(mUrl)) {

                        loadVideo(Uri.parse(mUrl));

                    } else {

                        mWebView.backEnabled = nav.getCanGoBack();

                        // A non-empty value makes prepareNewUrl send a POST instead of a GET.
                        String post = nav.getPostData();

                        String postData = post;

                        // now post
                        prepareNewUrl(mUrl, postData);
                    }
                }

            } else if (!TextUtils.isEmpty(nav.getHtml())) {

                String html = nav.getHtml();

                // Uses the asset root as the base URL so relative references in the HTML resolve
                // to bundled assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

            } else if (nav.getHtmlPageSerial() > -1) {
                final HtmlPage page = new HtmlPage(nav.getHtmlPageSerial());
                final File file = page.getFile();
                if (file.exists()) {
                    mWebView.loadUrl(file.toURI().toString());
                } else {
                    // Fetches the HTML off the UI thread. If the content is null or writing fails,
                    // nothing is shown.
                    new Thread() {
                        @Override
                        public void run() {
                            String html = page.getHtmlContent();
                            if (html != null) {

                                // rewrite references like src="///path" to use the app URL scheme
                                html = html.replaceAll("\"\\/\\/\\/", "\"" + getString(R.string.app_url_scheme) + ":///");

                                try {
                                    FileUtil.writeInputToFile(new ByteArrayInputStream(html.getBytes("UTF-8")), file);
                                    // Loads the file only after it has been fully written.
                                    Util.runOnUiThread(WebView_Fragment.this, new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl(file.toURI().toString());
                                        }
                                    });
                                } catch (IOException e) {
                                    Log.e(TAG, "HTML", e);
                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Clearing history means back navigation cannot return to the previous page. It runs before
     * every prepareNewUrl load.
     */
    public void cleanWebview() {
        mWebView.stopLoading();
        mWebView.clearView();
        mWebView.clearHistory();
    }


    public interface OnProgressChangedListener {
        public void onProgressChanged(int progress);
    }

    @Override
    public void onPause() {

        // Undoes the padding hidden by load when the action bar was hidden.
        View pad = getActivity().findViewById(R.id.view_padding);

        if (pad != null) {
            pad.setVisibility(View.VISIBLE);
        }

        // pause the web view through reflection
        try {
            // Calls WebView.onPause through reflection. Any failure, including a null mWebView
            // before setup, is caught and ignored.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Mirrors onPause and also ignores every failure.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Null or empty post data gives a GET. Anything else is converted to bytes and sent as a POST
     * body.
     */
    public void prepareNewUrl(String url, String postData) {
        cleanWebview();
        // load url
        if (postData == null || postData.length() == 0) {
            mWebView.loadUrl(url);
        } else {
            byte[] post = EncodingUtils.getBytes(postData, "BASE64");
            // request body:
            // "key1=value1&key2=value2&key3=value3&...&keyN=valueN"
            mWebView.postUrl(url, post);
        }
    }

    /**
     * The rfc822 type limits the chooser to mail-capable apps. The address goes in as a
     * single-element array.
     */
    protected Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Checks only the suffix or the scheme prefix, case-sensitively, so a .mp4 URL with a query
     * string is not seen as video.
     */
    protected boolean isVideo(String url) {
        return (url.endsWith(".m3u8") || url.startsWith("rtsp://") || url.endsWith(".mp4"));
    }

    /**
     * Replaces the web view with the video view on a black background. The progress dialog closes
     * when playback is prepared or on error.
     */
    protected void loadVideo(Uri uri) {
        Util.hideActionBar(getActivity());
        getView().setBackgroundColor(0xff000000);

        mWebView.setVisibility(View.GONE);
        mVideoView = (VideoView) getView().findViewById(R.id.videoview);
        mVideoView.setVisibility(View.VISIBLE);

        mVideoView.setVideoURI(uri);

        MediaController mc = new MediaController(getActivity());
        mc.setAnchorView(mVideoView);

        mVideoView.setMediaController(mc);
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.initialise_video), true);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                pd.dismiss();
                mp.start();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                pd.dismiss();
                // Returning false leaves the error to VideoView's own handling.
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        // mVideoView is set only by loadVideo, so the action bar is restored here only after a
        // video was shown.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            Util.showActionBar(getActivity());
        }

        if (mWebView != null) {
            // Saved here and reapplied after the next page finishes.
            mScrollPosition = mWebView.getScrollY();
        }

        // Resets the orientation and shows the action bar unconditionally, undoing load's forced
        // landscape and hidden bar.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.show();

        super.onStop();
    }

    @Override
    protected void initGA() {
        Bundle b = getArguments();

        // The analytics page is set only when a non-empty URL argument exists. It is the project
        // id, then /Browser/, then the URL.
        if (b != null && b.containsKey(EXTRA_URL) && !TextUtils.isEmpty(b.getString(EXTRA_URL))) {
            mGAPageUri = Model.getPid() + "/Browser/" + b.getString(EXTRA_URL);
        }
    }

    /**
     * Request a new layout of the web view.
     */
    public void refresh() {
        if (mWebView != null) {
            mWebView.requestLayout();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is added only when the setting is on and mUrl is non-empty at menu creation
        // time. The click reads mUrl again, so it opens the URL as resolved then.
        if(Settings.getBoolean("CONFIG_open_in_browser_menu_option", true) && !TextUtils.isEmpty(mUrl)) {
            Drawable icon = getResources().getDrawable(R.drawable.ic_menu_chrome);
            // Tints the icon to match the action bar text color.
            Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.actionbar_textColor);

            MenuItem newMenuItem = menu.add("View in Browser");
            newMenuItem.setIcon(icon).setOnMenuItemClickListener(new  MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mUrl));
                    startActivity(browserIntent);
                    return true;
                }
            });

            // Keeps the item visible in the action bar instead of the overflow menu.
            MenuItemCompat.setShowAsAction(newMenuItem,
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS
            );
        }
    }

}
