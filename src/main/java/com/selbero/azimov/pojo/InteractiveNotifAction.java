package com.selbero.azimov.pojo;

import android.view.View;

/**
 * A button of an in-app notification (crouton): its title and what a click does.
 */
public class InteractiveNotifAction {

    private final String mTitle;

    private final View.OnClickListener mOnClickListener;

    public InteractiveNotifAction(String title, View.OnClickListener onClickListener) {
        mTitle = title;
        mOnClickListener = onClickListener;
    }

    public String getTitle() {
        return mTitle;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
}
