package com.selbero.azimov.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view, for texts built in code; it takes the AppCompat styling of the theme.
 */
public class AzimovTextView extends AppCompatTextView {

    public AzimovTextView(Context context) {
        super(context);
    }

    public AzimovTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
