package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.theme.Theme;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.R;

import java.util.ArrayList;

/**
 * Special data object that represents the Top Filter / All entry in the UI ListView.
 * 
 * 
 * This is based on a serial from the database
 */
public class TopFilter extends ScheduleDBObject {
	static final private String TAG = "eb.TopFilter";
	static final private String TABLE_NAME = "top_filter";
	
	
	/**
	 * Override of create to support cache
	 */
	@Override
	@NonNull
	public DataObject createWithUid(@Nullable String uid) {
		// When a store exists, objects are cached by uid and the type name "tf", so repeated calls
		// with the same uid return the same instance. A null uid is never cached.
		Store store = getStore();
		DataObject newItemObj;
		if (store != null) {
			newItemObj = store.getCachedObject(uid, this.getDbTypeName());
			if (newItemObj == null) {
				newItemObj = new TopFilter(uid);
				if(uid != null) {
					store.setCachedObject(newItemObj);
				} else {
					//if we're getting null, we need to make sure this guy is marked hydrated
					//so that future calls to hydrate won't freak out
					newItemObj.mHydrated = true;
				}
			}
		} else {
			newItemObj = new TopFilter(uid);
		} 
		return newItemObj;
	}

	protected TopFilter(@Nullable String uid) {
		super(uid);
	}
	
	/**
	 * This is intended for use to create a special one just for the 'ALL' object 
	 */
	protected TopFilter(@NonNull String uid, @Nullable String name, @Nullable String pictureUrl){
		super(uid);
		mName = name;
		mPictureUrl = pictureUrl;
		mHydrated = true;
	}
	

	static public TopFilter initAsAllTopFilter() {
		 // "__all__" is not a database serial. The constructor marks the object hydrated, so
		 // hydrate() never looks it up.
		 return new TopFilter("__all__", Rx.s(R.string.all), KV.CONFIG_top_filter_all_picture_url());
	}
	
	@NonNull
	static public DataObject helper() {
		return helper(TopFilter.class);
	}

	@Override
	@Nullable
	public String getDbTableName() {
		return TABLE_NAME;
	}

	@Override
	@Nullable
	public String getDbTypeName() {
		return "tf";
	}

	@NonNull
	static public DataObject[] topFilters() {
		return helper().listForFilters(null, Sort.SORT_DEFAULT);
	}
	
	/**
	 * Linear scan of the default-sorted list. Returns 0 when no uid matches, which is the same as
	 * a match on the first entry.
	 */
	public static int indexOfTopFilterUid(String uid) {
		DataObject[] topFilters = topFilters();
		int topFilterIndex = 0;
		for (int i = 0; i < topFilters.length; i++) {
			if (StringUtil.nullOrEmptyEquals(topFilters[i].getUid(), uid)) {
				topFilterIndex = i;
				break;
			}
		}
		return topFilterIndex;
	}
	@Nullable
	public static String uidOfTopFilterIndex(int index) {
		String uid = null;
		DataObject[] topFilters = topFilters();
		// An index at or past the list length gives null.
		if (index < topFilters.length) {
			uid = topFilters[index].getUid(); 
		}
		return uid;
	}
	
	
	/**
	 * Load up the correct information and set the local mHydrated flag
	 * so we don't need to continue going to the database
	 */
	@Override
	protected void hydrate() {
    	if (!this.mHydrated) { 
    		// mValid starts false so it stays false when no row matches or the query throws.
    		// mHydrated is set on every path, so a failed lookup is not retried.
    		mValid = false;
    		
	    	SqliteDB db = getDb();
	    	if (db == null) {
	    		Log.e(TAG, "hydrate no db");
	    		mHydrated = true;
	    	} else {
	    		String tableName = getDbTableName();
	    		
	    		String sql = "SELECT name, color, picture_url, picture_thumb_url";	        	
	        			        	
	        	sql += " FROM " + tableName + " WHERE serial = ?";
	        			        		        		
	        	Cursor c = null;
    			try {
    				c = db.query(sql, mUid); 
    				// Only the first row is read, because serial identifies one entry.
    				if (c.moveToNext()) {
    					mName = SqliteDB.string(c, 0, null);
    					mColor = Theme.parseColor(SqliteDB.string(c, 1, null));
    					mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(c, 2, null));
    					
    					mValid = true;
    				}

    			} catch (Exception e) { 
    				Log.e(TAG, Log.currentMethodName() + " " + sql, e);
    			} finally {
    				// The cursor is closed whether or not the read succeeded. A close failure is
    				// logged, not thrown.
    				if (c != null) { try { c.close(); c = null; } catch (SQLiteException SQLe) {Log.e(TAG, Log.currentMethodName() + " close " + sql, SQLe);}}
    			}
    			mHydrated = true;
	    	} // got db
    	}
    }
	
	
	//****************
    //* Getters
    //****************
	public int getColor() {
		// Reads the value lazily, so the first getter call may hit the database.
		if (!mHydrated) {
			hydrate();
		}
		return mColor;
	}


	
	/**
     * Convenience method returning a cursor for use with layer specific implementations of filtering and section mapping.
     * Note caller is responsible for closing the cursor
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
    	Cursor c = null;
    	SqliteDB db = getDb();
    	try {
    		if (db != null) {
    			String tableName = getDbTableName();
    			
    			// Filters and params are unused, so every row of the table is listed once per
    			// serial.
    			String sql = "SELECT DISTINCT tf.serial";
    			String where = "";
    			String joins = "";
    			String fromClause = " FROM " + tableName + " AS tf";
    			String orderByClause = "";
    			
    			ArrayList<Object> params = new ArrayList<Object>();
    			
    			switch (section) {
	    			case SECTION_DEFAULT:
	    			case SECTION_NAME_INDEX:
	    			case SECTION_NAME_INDEX_FIRST_LETTER:
	    			case SECTION_ENTITY_NAME:
	    			case SECTION_WHATSON:
	    				// Every section case only logs. The query still runs unchanged, so the
	    				// caller gets unsectioned rows.
	    				Log.e(this, "Unsupported section " + section);
	    				
	    			break;
    			}
    			
    			switch (sort) {
    			case SORT_DEFAULT:	        			
    			case SORT_NAME:
    				// Serial is the last key so rows with equal sort_order and name still come
    				// back in a fixed order.
    				orderByClause += " ORDER BY tf.sort_order, tf.name COLLATE NOCASE, tf.serial";
    			break;
    			case SORT_DATE:
    			case SORT_DISTANCE:
    			case SORT_TIME_FROM_NOW:
    				// Unsupported sorts leave the ORDER BY empty, so row order is left to SQLite.
    				Log.e(this, "Unsupported sort " + sort);
    			break;
    			} 
    			
    			sql += fromClause;
    			sql += joins;
    			sql += where;
    			sql += orderByClause;
    			
    			c = db.query(sql, params);

    		} // there is a db
    		
    	} catch (Exception e) { 
    		Log.e(this, Log.currentMethodName(), e);
    	}
    	// Null when there is no db or the query throws. Otherwise the caller must close the
    	// cursor.
    	return c;
    }
	
	
	//class members
	private int mColor;
}
