package com.selbero.azimov.util;

import android.view.View;

import com.selbero.azimov.view.BottomBarView;

/**
 * Access to a screen's bottom bar.
 */
public class BottomBarUtil {

    /**
     * @return the bottom bar with that id in the view, or null when the view has none
     */
    public static BottomBarView getBottomBar(View root, int id) {
        if (root == null) {
            return null;
        }
        View view = root.findViewById(id);
        return view instanceof BottomBarView ? (BottomBarView) view : null;
    }
}
