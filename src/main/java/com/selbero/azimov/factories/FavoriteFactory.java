/*
 * Supplies the favorite-star behaviour for data objects. getInstance returns the factory set on
 * the Controller when there is one, otherwise a shared default created on first use; getFavorite
 * wraps an object in ObjectFavorite. ObjectFavorite derives its status and icon from the object's
 * favorite flag and picks a click listener: registration for events that require it, a plain
 * toggle otherwise. A toggle updates the object, the feedback for events, and posts a
 * FavoriteStatusChange, which onFavouriteStatusChanged relays to the observer when it is for the
 * same object.
 */
package com.selbero.azimov.factories;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.listeners.BaseFavoriteClickListener;
import com.selbero.azimov.listeners.RegistrationClickListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.view.FavoriteView;

/**
 * Creates the Favorite behind each star. The application may replace the factory through
 * Controller.getFavoriteFactory.
 */
public class FavoriteFactory {

    /**
     * Used only when the Controller supplies no factory.
     */
    private static FavoriteFactory sInstance;

    /**
     * Synchronized so concurrent callers can't create two defaults; the Controller's factory is
     * checked on each call, so one set later takes over at once.
     */
    public static synchronized FavoriteFactory getInstance() {
        FavoriteFactory factory = Controller.sharedInstance().getFavoriteFactory();
        if (factory != null) {
            return factory;
        }
        if (sInstance == null) {
            sInstance = new FavoriteFactory();
        }
        return sInstance;
    }

    /**
     * A new ObjectFavorite on each call; nothing is cached per object.
     */
    public Favorite getFavorite(DataObject dataObject) {
        return new ObjectFavorite(dataObject);
    }

    /**
     * A star that toggles the object in the favorites. Events that require registration are
     * registered for instead (RegistrationClickListener).
     */
    public static class ObjectFavorite implements Favorite {

        private final DataObject mDataObject;

        /**
         * Passed along in every posted change; null until setBaseName is called.
         */
        private String mBaseName;

        private FavoriteObserver mObserver;

        public ObjectFavorite(DataObject dataObject) {
            mDataObject = dataObject;
        }

        @Override
        public DataObject getDataObject() {
            return mDataObject;
        }

        @Override
        public FavoriteStatus getStatus() {
            // Read from the object on each call rather than stored.
            return mDataObject.isFavorite() ? FavoriteStatus.FAVORITED : FavoriteStatus.UNFAVORITED;
        }

        @Override
        public void setBaseName(String baseName) {
            mBaseName = baseName;
        }

        @Override
        public void setObserver(FavoriteObserver observer) {
            mObserver = observer;
        }

        @Override
        public Drawable getIcon() {
            return ContextCompat.getDrawable(Controller.getContext(),
                    getStatus() == FavoriteStatus.FAVORITED ? R.drawable.btn_favorite_1 : R.drawable.btn_favorite_0);
        }

        @Override
        public boolean hasSeparator() {
            return true;
        }

        @Override
        public View.OnClickListener getOnClick(FragmentActivity activity, FavoriteView view) {
            // Only an Event with a registration requirement above 0 goes through registration;
            // every other object, and events with 0 or less, toggle directly.
            if (mDataObject instanceof Event && mDataObject.getRegistrationRequirement() > 0) {
                return new RegistrationClickListener(this, activity, view);
            }
            return new BaseFavoriteClickListener(this, activity, view) {
                @Override
                protected void runOnClick(View v) {
                    toggle(mActivity);
                }
            };
        }

        /**
         * Adds the object to the favorites or removes it, and posts the change on the bus.
         */
        protected void toggle(FragmentActivity activity) {
            // The new state is the opposite of the current one, e.g. a favorited object is
            // removed.
            final boolean favorite = !mDataObject.isFavorite();
            if (favorite) {
                mDataObject.setFavorite(activity);
            } else {
                mDataObject.removeFavorite(activity);
            }
            // Only events also update the feedback favorites, keyed by serial.
            if (mDataObject instanceof Event) {
                EventFavorites.updateFavoriteInFeedback(mDataObject.serial(), favorite);
            }
            // Posted after the object has changed, so subscribers reading isFavorite see the new
            // state.
            BusProvider.getInstance().post(new FavoriteStatusChange(
                    favorite ? FavoriteStatus.FAVORITED : FavoriteStatus.UNFAVORITED, mDataObject, mBaseName));
        }

        @Override
        public void onFavouriteStatusChanged(FavoriteStatusChange change, FavoriteView view) {
            // Changes for other objects are ignored, as is every change while no observer is set.
            if (change.isFor(mDataObject) && mObserver != null) {
                mObserver.onFavoriteStatusChanged();
            }
        }
    }
}
