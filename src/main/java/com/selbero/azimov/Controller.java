/*
 * Application subclass that stores itself as a process-wide singleton in onCreate and initializes
 * shared subsystems there. Static accessors hand out that instance or its application context and
 * throw until onCreate has run. Under unit tests, base-context errors are swallowed, and settings
 * and push setup are skipped. Memory callbacks trim the model and empty the file caches, and
 * handleNav turns a navigation request into a bus event.
 */
package com.selbero.azimov;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.LoaderManager;

import com.pritelor.core.model.Model;
import com.pritelor.core.model.Product;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.Util;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.factories.FavoriteFactory;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.MeetingAdapter;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.FileCache;

public class Controller extends MultiDexApplication {
	public static final String TAG ="eb.Controller";

    /**
     * Null until onCreate assigns it.
     */
    private static Controller INSTANCE = null;
    
    /**
     * Throws IllegalStateException when called before the application's onCreate.
     */
    public static Controller sharedInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Application not created yet!");
        } else {
        	return INSTANCE;
        }
    }
    
    public static Controller getInstance() {
		return sharedInstance();
    }

    public static Context getContext() {
        return sharedInstance().getApplicationContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Failures attaching the base context are rethrown in the real app and ignored only when
        // running as a unit test.
        try {
            super.attachBaseContext(base);
        } catch (RuntimeException e) {
            if (!Util.isUnitTest()) {
                throw e;
            }
        }
    }


	@Override
	public void onCreate() {
		super.onCreate();
        Context context = getApplicationContext();
		// Set before the initializers below run, so code they reach can already call
		// sharedInstance.
		INSTANCE = this;

		Rx.initialize(context);
		Log.initialize(context);

		android.util.Log.d(TAG, "onCreate");

        Nav.initialize(context);

        // initialize the model
        Model.initialize(context);

		// Settings and push registration run only in the real app.
		if(!Util.isUnitTest()){ // don't trigger these unless it's a real app
			Settings.initialize(context);

			PushServiceAdapter.getInstance().init(context);
		}
	}


	@Override
	public void onLowMemory() {
		android.util.Log.i(TAG, "CLEARING THE CACHE FROM LOW MEMORY");
		FileCache.getInstance().emptyCaches();
		super.onLowMemory();
	}
	
	@Override
	@TargetApi(14)
	public void onTrimMemory(int level) {
        // The model trims by level, but the file caches are emptied at every level.
        Model.sharedInstance().onTrimMemory(level);
		android.util.Log.i(TAG, "CLEARING THE CACHE FROM LOW MEMORY");
		FileCache.getInstance().emptyCaches();
		super.onTrimMemory(level);
	}

	/**
	 * Always returns null here, so callers must handle a missing factory.
	 */
	@Nullable
	public FavoriteFactory getFavoriteFactory(){
        return null;
    }
	
	/**
     * <b>Deprecation:</b> This should never be used again!
	 * @deprecated This should never be used again!
	 */
    @Deprecated
	public DetailsSectionFactory getDetailsSectionFactory(DataObject mDataObject, 
			DetailsView mView, LoaderManager.LoaderCallbacks<Cursor> callBack)
    {
        return Product.getInstance().getDetailsSectionFactory(mDataObject, mView, callBack);
	}
    
    public MeetingAdapter getMeetingsAdapter(){
		return null;
	}

    public void handleNav(Nav nav){
        // Wraps the navigation request in a ReplaceInfo and posts it on the bus for subscribers to
        // act on.
        ReplaceInfo info=new ReplaceInfo(nav);
        BusProvider.post(info);
    }
}
