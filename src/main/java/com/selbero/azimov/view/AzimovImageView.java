package com.selbero.azimov.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The app's image view, for images built in code; it takes the AppCompat styling of the theme.
 */
public class AzimovImageView extends AppCompatImageView {

    public AzimovImageView(Context context) {
        super(context);
    }

    public AzimovImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
