package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link in a text that opens inside the app instead of in a browser. A link tapped inside a
 * dialog opens in the browser, since the app's screen lies behind the dialog.
 */
public class InAppBrowserURLSpan extends URLSpan {

    private final boolean mInDialog;
    private final Context mContext;

    public InAppBrowserURLSpan(String url, boolean inDialog, Context context) {
        super(url);
        mInDialog = inDialog;
        mContext = context;
    }

    @Override
    public void onClick(View widget) {
        if (mInDialog) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                mContext.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Log.e("InAppBrowserURLSpan", "onClick " + getURL(), e);
            }
        } else {
            Util.OpenWebSite.with(mContext, getURL()).open();
        }
    }
}
