/*
 * Builds one list row per tile from ProfileTileFactory, in the order given, with the tile's
 * optional icon and title colour, and a tap calls the tile's open with the hosting activity.
 */
package com.selbero.azimov.fragments;

import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.factories.ProfileTileFactory;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.BaseProfileTile;
import com.selbero.azimov.util.ViewUtil;

/**
 * The "my profile" screen ("/my_profile"): its tiles (ProfileTileFactory, CONFIG_my_profile_tile),
 * one row each, with the tile's title colour and icon; a row opens what the tile names.
 */
public class MyProfile_F extends AzimovList_F {

    @Override
    protected void initDataset() {
        MergeAdapter adapter = new MergeAdapter();
        for (ProfileTile profileTile : ProfileTileFactory.getTiles()) {
            // Every tile must be a BaseProfileTile, and any other ProfileTile fails this cast with
            // a ClassCastException.
            final BaseProfileTile tile = (BaseProfileTile) profileTile;
            ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getActivity(), tile.getTitle())
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tile.open(getActivity());
                        }
                    });
            // The icon is looked up by name among the drawables, and getIdentifier gives 0 when no
            // drawable has that name, so the row keeps its default thumbnail.
            int icon = tile.getIconResName() == null ? 0
                    : getResources().getIdentifier(tile.getIconResName(), "drawable", getActivity().getPackageName());
            if (icon != 0) {
                row.setThumbnailDefault(icon);
            }
            View view = row.getView();
            TextView title = (TextView) view.findViewById(R.id.title);
            // The colour is applied only when the tile sets one and the row layout has a title
            // view.
            if (tile.getTitleColor() != null && title != null) {
                title.setTextColor(tile.getTitleColor());
            }
            adapter.addView(view);
        }
        setListAdapter(adapter);
    }
}
