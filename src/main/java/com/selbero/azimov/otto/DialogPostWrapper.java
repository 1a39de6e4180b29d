package com.selbero.azimov.otto;

import android.support.v4.app.DialogFragment;

/**
 * Carries a dialog over the bus to the DialogController, which shows it.
 */
public class DialogPostWrapper {

    public final DialogFragment dialog;

    public DialogPostWrapper(DialogFragment dialog) {
        this.dialog = dialog;
    }
}
