/*
 * Colours a tab strip from four colours looked up through Theme with the strip's own context: the
 * main background, section header text, section header underline for the indicator, and divider
 * line for the underline.
 */
package com.selbero.azimov.util;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.view.PagerSlidingTabStrip;

/**
 * Styles tab strips with the theme's section header colours.
 */
public class PagerStripUtil {

    public static void stylePagerSlidingStrip(PagerSlidingTabStrip strip) {
        Context context = strip.getContext();
        strip.setBackgroundColor(Theme.getColor(context, R.color.default_main_bg));
        strip.setTextColor(Theme.getColor(context, R.color.section_header_textColor));
        strip.setIndicatorColor(Theme.getColor(context, R.color.section_header_underlineColor));
        strip.setUnderlineColor(Theme.getColor(context, R.color.divider_line));
    }
}
