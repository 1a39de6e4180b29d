package com.selbero.azimov.interfaces;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.view.FavoriteView;

/**
 * The favorite state of one object as a FavoriteView shows it: its star icon, and what a click on
 * the star does.
 */
public interface Favorite {

    /**
     * Told when the favorite state shown changed, to redraw.
     */
    interface FavoriteObserver {
        void onFavoriteStatusChanged();
    }

    DataObject getDataObject();

    FavoriteStatus getStatus();

    /**
     * @param baseName the name of the screen or list the star is shown on
     */
    void setBaseName(String baseName);

    void setObserver(FavoriteObserver observer);

    Drawable getIcon();

    boolean hasSeparator();

    /**
     * @return the click handler of the star, or null when it cannot be clicked
     */
    View.OnClickListener getOnClick(FragmentActivity activity, FavoriteView view);

    /**
     * Called for every favorite change posted on the bus; updates the view when it is about this
     * favorite's object.
     */
    void onFavouriteStatusChanged(FavoriteStatusChange change, FavoriteView view);
}
