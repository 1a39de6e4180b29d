/*
 * Builds a horizontal line with a label and a FavoriteView star for the object. The whole line
 * forwards taps to the star, so the larger target toggles the favorite. The label is the section
 * title filled with the object's values, or a configured string when that is empty.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.view.FavoriteView;

/**
 * A line with the favorite star of the object; tapping the line taps the star.
 */
public class FavoriteSection extends BaseDetailsSection {

    public FavoriteSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    /**
     * The label is on the line itself; no section title.
     */
    @Override
    protected String getSectionTitle(Context context) {
        return null;
    }

    @Override
    protected View createContent(Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        String label = fill(context, mTitle);
        // An empty filled title falls back to the SEMANTICS_details_add_favorite setting, whose
        // default is "Add to favorites".
        if (TextUtils.isEmpty(label)) {
            label = Settings.getString("SEMANTICS_details_add_favorite", "Add to favorites");
        }
        TextView text = makeText(context, label);
        // Width 0 with weight 1 lets the label take all the space the star leaves, which keeps the
        // star at the right edge.
        line.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // Declared final so the click listener below can reach it.
        final FavoriteView favoriteView = new FavoriteView(context);
        favoriteView.initFavoriteViewWith(mDataObject, mStyle, getActivity(), false);
        line.addView(favoriteView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the star's own click handling, so tapping the label acts
                // exactly like tapping the star.
                favoriteView.performClick();
            }
        });
        return line;
    }
}
