/*
 * Shows a WebView in a dialog with no title, loads the sign-in URL and watches each navigation for
 * a URL that starts with the callback prefix. A callback match goes through finish, which reads
 * oauth_problem, or else oauth_token and oauth_verifier, from the query string and then dismisses
 * the dialog. Load errors on other URLs and a user cancel also feed into report. mDone lets the
 * listener hear at most one outcome per dialog, from whichever path comes first.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A dialog showing a provider's OAuth (1.0a) sign-in page. When the page redirects to the callback
 * URL the dialog closes and reports the token and verifier, or the provider's oauth_problem.
 */
public class WebAuthDialog extends Dialog {

    public interface OnWebAuthFinishListener {
        void onWebAuthFinish(String oauthToken, String oauthVerifier);

        void onWebAuthFailed(String oauthProblem);

        void onWebAuthCanceled();
    }

    private final String mAuthUrl;
    private final String mCallbackUrl;
    private final OnWebAuthFinishListener mListener;

    /**
     * Set once the listener has been told the outcome, so it hears only one.
     */
    private boolean mDone;

    public WebAuthDialog(Activity activity, String authUrl, String callbackUrl, OnWebAuthFinishListener listener) {
        super(activity);
        mAuthUrl = authUrl;
        mCallbackUrl = callbackUrl;
        mListener = listener;

        // Has to come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout content = new FrameLayout(activity);
        final WebView webView = new WebView(activity);
        final ProgressBar progress = new ProgressBar(activity);
        content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;
        content.addView(progress, progressParams);
        // The progress bar sits centred on top of the WebView; it is shown when a page starts and
        // hidden when the page finishes.
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback URL itself after the
                // result has been taken from it.
                if (isCallback(url)) {
                    finish(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also catches a callback load that reaches page start without being overridden,
                // and stops it before reporting.
                if (isCallback(url)) {
                    view.stopLoading();
                    finish(url);
                    return;
                }
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors on the callback URL are ignored because finish handles that URL. Any
                // other error passes its description as the problem, so the listener gets
                // onWebAuthFailed.
                if (!isCallback(failingUrl)) {
                    report(null, null, description, false);
                    dismiss();
                }
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only a cancel reaches here; a dismiss after finish or after an error does not
                // call the cancel listener, and mDone blocks a second outcome anyway.
                report(null, null, null, true);
            }
        });

        // Loading begins in the constructor, before the dialog is shown.
        webView.loadUrl(mAuthUrl);
    }

    /**
     * A provider that grants at once gives the callback itself as its sign-in page.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog is shown. An auth URL that already starts with the callback
        // prefix is finished at once.
        if (isCallback(mAuthUrl)) {
            finish(mAuthUrl);
        }
    }

    private boolean isCallback(String url) {
        // A plain prefix match, so the callback with any path suffix or query string counts; a
        // null URL never does.
        return url != null && url.startsWith(mCallbackUrl);
    }

    private void finish(String callbackUrl) {
        Uri uri = Uri.parse(callbackUrl);
        // A problem parameter wins over any token in the same URL.
        String problem = uri.getQueryParameter("oauth_problem");
        if (problem != null) {
            report(null, null, problem, false);
        } else {
            report(uri.getQueryParameter("oauth_token"), uri.getQueryParameter("oauth_verifier"), null, false);
        }
        dismiss();
    }

    private void report(String token, String verifier, String problem, boolean canceled) {
        // Without a listener nothing is reported; otherwise only the first call gets through.
        if (mDone || mListener == null) {
            return;
        }
        mDone = true;
        if (canceled) {
            mListener.onWebAuthCanceled();
        } else if (problem != null) {
            mListener.onWebAuthFailed(problem);
        } else {
            mListener.onWebAuthFinish(token, verifier);
        }
    }
}
