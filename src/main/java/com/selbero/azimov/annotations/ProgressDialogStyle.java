package com.selbero.azimov.annotations;

import android.app.ProgressDialog;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Style of the loading dialog. Its class name is also the argument key the style is passed under.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({ProgressDialog.STYLE_SPINNER, ProgressDialog.STYLE_HORIZONTAL})
public @interface ProgressDialogStyle {
}
