package com.selbero.azimov.otto;

import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Posted on the bus to ask the DialogController to run the LinkedIn OAuth login.
 */
public class LinkedInLogin {

    private final OnFinishListener mOnFinishListener;

    public LinkedInLogin(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    public OnFinishListener getOnFinishListener() {
        return mOnFinishListener;
    }
}
