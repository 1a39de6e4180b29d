package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * A web view whose Back key steps back through the pages visited, while backEnabled is set.
 */
public class AzimovWebView extends WebView {

    /**
     * When false, Back leaves the page instead of going back in its history.
     */
    public boolean backEnabled = true;

    public AzimovWebView(Context context) {
        super(context);
    }

    public AzimovWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backEnabled && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
