/*
 * A TextView whose three constructors each call applyTheme after the superclass constructor, so
 * every instance gets the theme's default font spec on creation whenever Theme returns one.
 */
package com.pritelor.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pritelor.core.theme.Theme;
import com.pritelor.core.theme.ThemeFontSpec;

/**
 * A TextView that takes the theme's default font when one is configured.
 */
public class ThemedTextView extends TextView {

    public ThemedTextView(Context context) {
        super(context);
        applyTheme();
    }

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTheme();
    }

    private void applyTheme() {
        // isInEditMode is true in a layout editor preview, where the theme lookup is skipped.
        if (!isInEditMode()) {
            ThemeFontSpec spec = Theme.getDefaultFontSpec();
            if (spec != null) {
                spec.apply(this);
            }
        }
    }
}
