/*
 * Lets the user pick a venue and sends the pick on through a local broadcast. Typing two or more
 * characters restarts the search loader with a wildcard pattern. When footfall tracking is enabled
 * and a tracking record exists within the configured time frame, the radius loader looks for
 * venues around it, widening the box a bounded number of times until enough rows come back.
 * onLoadFinished puts the rows into the list adapter. A row click or the current-location button
 * sends START_DEEP_MAP_NAVIGATION with END_ID and START_ID, or with MOVE_TO_ID in find-location
 * mode.
 */
package com.pritelor.deepmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.hdm_i.dm.android.mapcore.MapView.Vec2;
import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.List_Navigation_Activity_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Search;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

import net.sqlcipher.database.SQLiteDatabase;

public class DeepMapSearch extends List_Navigation_Activity_Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
  public static final String END_ID = "end_id";
  public static final String MOVE_TO_SEARCH = "move_to_search";
  public static final String MOVE_TO_ID = "move_to_id";
  public static final String START_ID = "start_id";

  public static final String POINT_X = "POINT_X";
  public static final String POINT_Y = "POINT_Y";

  public final static String START_DEEP_MAP_NAVIGATION = "start_deep_map_navigation";

  /**
   * -1 means not chosen yet. startNav fills endLocationId first and puts every later pick into
   * startLocationId.
   */
  private long endLocationId = -1;
  private long startLocationId = -1;

  @SuppressWarnings("unused")
  private LatLng latlng;

  private boolean findLocationMode;

  private EditText txtSearch;
  private Button bCurrentLocation;

  private static final int MIN_LENGTH = 2;
  private static final int SEARCH_LOADER = 12;
  private static final int RADIUS_LOADER = 13;
  /**
   * Multiplier for the search radius. It starts at 1, grows while too few venues are found, and is
   * set to 0 once a radius search ends; the radius code treats 0 as 1.
   */
  private int radiusSearchIteration = 1;

  /**
   * geo_id of the nearest venue from the last radius search, or -1 when none was found. The
   * current-location button only acts when this is positive.
   */
  private long currentLocationGeoId = -1;

  private CursorAdapter adapter;

  private ActionBar actionBar;
  private CharSequence oldActionBarTitle;
  private FootFallTracking mFootFallTracking;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.deep_map_search, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    showActionBar();
    setActionBarTitle();

    // get referent id that is passed as arguments
    extractArgs();

    initListView();

    initSearchText();

    if (FootFallTracking.isEnabled()) {
      bCurrentLocation = (Button) view.findViewById(R.id.ab_current_location);
      bCurrentLocation.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (currentLocationGeoId > 0) {
            startNav(currentLocationGeoId);
          }
        }
      });

      DeepMapSettings dms = DeepMapSettings.getInstance();
      int timeFrameSec = dms.getFindMeTimeFrameSec();
      int TimeIntervalSec = dms.getFindMeTimeIntervalSec();
      // timeFrameSec is widened to long before multiplying so the product cannot overflow int;
      // above 2,147,483 seconds it would exceed the int range. The record found in that window is
      // read later by onCreateLoader.
      mFootFallTracking = FootFallTracking.findBest(System.currentTimeMillis() - timeFrameSec * 1000L, TimeIntervalSec);

      if (mFootFallTracking != null) {
        getLoaderManager().restartLoader(RADIUS_LOADER, null, this);
      }
    }
    else {
      setListShown(true);
    }
  }

  private void setActionBarTitle()
  {
    oldActionBarTitle = actionBar.getTitle();
    actionBar.setTitle(R.string.Search);
  }

  @Override
  public void onStop()
  {
    restoreActionBarTitle();
    super.onStop();
  }

  private void restoreActionBarTitle()
  {
    actionBar.setTitle(oldActionBarTitle);
  }

  private void showActionBar()
  {
    if (getView() != null) {
      getActivity().findViewById(R.id.view_padding).setVisibility(View.VISIBLE);
      ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }
  }

  private void initListView()
  {
    adapter = new SearchAdapter(getApplicationContext());
    getListView().setAdapter(adapter);
    // Hides the empty view, so an empty cursor shows a blank list rather than an empty-state view.
    getListView().getEmptyView().setVisibility(View.GONE);

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        // Rows must carry a geo_id column. The radius query selects geo_mapping.geo_id, and the
        // search query is given geo_id in its extra select.
        Cursor c = (Cursor) adapterView.getItemAtPosition(position);
        long geoId = c.getLong(c.getColumnIndex("geo_id"));
        startNav(geoId);
      }
    });
  }

  private void startNav(long geoId)
  {
    boolean ok = true;
    Bundle args = new Bundle();
    // Outside find-location mode, the first pick becomes the destination when none came in the
    // arguments, and each later pick replaces the start. For example, arguments with END_ID 42
    // followed by a pick of 7 send end 42 and start 7. Both ids are always sent, with -1 meaning
    // unset.
    if (!findLocationMode) {
      if (endLocationId < 0) {
        endLocationId = geoId;
      }
      else {
        startLocationId = geoId;
      }

      args.putLong(END_ID, endLocationId);
      args.putLong(START_ID, startLocationId);
    }
    else {
      args.putLong(MOVE_TO_ID, geoId);
    }

    if (ok) {
      Util.hideKeyboard(this);
      Intent intent = new Intent(START_DEEP_MAP_NAVIGATION);
      intent.putExtras(args);
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
  }

  private void showAlert(int contentResId)
  {
    if (getView() != null) {
      AlertDialog dlg = new AlertDialog.Builder(getView().getContext())
          .setTitle(R.string.warning)
          .setMessage(contentResId)
          .setNeutralButton(R.string.ok, null)
          .create();
      dlg.show();
    }
  }

  private void extractArgs()
  {
    // Arguments are required; if getArguments returned null, the next call would throw.
    Bundle b = getArguments();
    // When END_ID is absent the id stays -1, so the first pick is sent as the destination.
    endLocationId = b.getLong(END_ID, -1);
    findLocationMode = b.getBoolean(MOVE_TO_SEARCH, false);


    // A missing POINT_X or POINT_Y reads as 0, so the point then converted is (0, 0) in map
    // coordinates.
    float y = b.getFloat(POINT_Y);
    float x = b.getFloat(POINT_X);

    Vec2 fromPoint = new Vec2(x, y);
    latlng = DeepMapUtils.transformToWGS84(fromPoint);

  }

  private void initSearchText()
  {
    txtSearch = (EditText) getView().findViewById(R.id.txt_search);
    txtSearch.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // One character or an empty field restarts nothing, so the list keeps the last results.
        // restartLoader drops any earlier search loader, so only the latest text is queried.
        if (s.length() >= MIN_LENGTH) {
          getLoaderManager().restartLoader(SEARCH_LOADER, null, DeepMapSearch.this);
        }
      }

      @Override
      public void afterTextChanged(Editable s)
      {}
    });

    txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean handled = false;
        // Consumes the keyboard's search action without starting a query, because results already
        // follow each keystroke.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          handled = true;
        }
        return handled;
      }
    });

    // show the keyboard
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
  }

  // --------------------------------------------------------
  // -- LOADER MANAGER
  // --------------------------------------------------------

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
  {
    // Hides the list while a query runs; onLoadFinished shows it again.
    setListShown(false);

    Context context = getApplicationContext();

    Loader<Cursor> loader = SqlCursorLoader.emptyLoader(context);

    // create a loader
    switch (loaderId) {
      case SEARCH_LOADER:
        loader = Search.venuesLoader(context, createExtraJoin(), createExtraSelect(), createSearchString());
        break;
      case RADIUS_LOADER:
        // venues whose polygons lie within the configured radius, nearest first
        LatLngLevel mLatLngLevel = new LatLngLevel((float) mFootFallTracking.getLat(), (float) mFootFallTracking.getLong(),mFootFallTracking.getLevel());
        // Projects the tracked position to map coordinates. With no map view passed, z comes from
        // the tracked level.
        Vec3 aPoint= DeepMapUtils.convertLatLng(mLatLngLevel, null);

        SQLiteDatabase db = Database.getDB(context).getSQLiteDatabase();
        String tblName   = "venue " + createExtraJoin() + " JOIN polygons ON polygons.geo_id = geo_mapping.geo_id" ;
        // distance_sqr is the squared planar distance from the point to each polygon row. For
        // example, point (100, 50) and row (103, 54) give 9 + 16 = 25. The point's coordinates are
        // written straight into the SQL text.
        String[] cols = new String[] {"venue.serial as _id", "venue.name", "venue.subtitle", "venue.gps_lat", "venue.gps_long", "geo_mapping.geo_id", "((abs( "+aPoint.getX()+ "- polygons.x) * abs( "+aPoint.getX()+" - polygons.x)) + (abs( "+aPoint.getY()+" - polygons.y) * abs( "+aPoint.getY()+" - polygons.y))) as distance_sqr" };
        String where    =  "polygons.x < ? AND polygons.x > ? AND polygons.y < ? AND polygons.y > ?";
        // The radius grows with each try: one, two, three... times the configured radius.
        int radius = DeepMapSettings.getInstance().getLocationRadius() * Math.max(1, radiusSearchIteration);
        // For a point x of 100 and a radius of 10, the x bounds are 90 and 110, and the y bounds
        // follow the same way. The argument order matches the four placeholders in where.
        String maxX = Float.toString(aPoint.getX()+radius);
        String minX = Float.toString(aPoint.getX()-radius);
        String maxY = Float.toString(aPoint.getY()+radius);
        String minY = Float.toString(aPoint.getY()-radius);
        String[] args3   = new String[] {maxX, minX, maxY, minY};
        // Ordering by distance_sqr puts the nearest row first, which onLoadFinished takes as the
        // current location.
        String order    = "distance_sqr";

        loader = new SqlCursorLoader(context, db, tblName, cols, where, args3, order);
        break;
    }

    return loader;
  }

  private String createExtraJoin()
  {
    String join = "INNER JOIN geo_mapping ON geo_mapping.legacy_id=venue.original_serial";
    return join;
  }

  private String createExtraSelect()
  {
    String select = "";

    // aliaze search columns
    select += "venue.name" + ",";
    select += "venue.subtitle" + ",";
    select += "venue.gps_lat" + ",";
    select += "venue.gps_long" + ",";

    // return the mapping ref
    select += "geo_id";

    return select;
  }

  private String createSearchString()
  {
    // Wraps the typed text in % wildcards, so "caf" becomes "%caf%" and, under LIKE, matches the
    // text anywhere in a value.
    return "%" + txtSearch.getText().toString() + "%";
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    if (loader.getId() == RADIUS_LOADER) {
      int min_results = Settings.getInt("CONFIG_deep_map_location_search_min_ids", 1);
      int max_iterations = Settings.getInt("CONFIG_deep_map_location_search_interation",3);
      // With the defaults of 1 result and 3 iterations, an empty result widens the radius at
      // iterations 1, 2 and 3. At most four queries therefore run, at one to four times the
      // radius. While widening, the current location is cleared and its button hidden.
      if (cursor.getCount() < min_results && radiusSearchIteration <= max_iterations ) {
        radiusSearchIteration++;
        currentLocationGeoId = -1;
        bCurrentLocation.setVisibility(View.GONE);
        getLoaderManager().restartLoader(RADIUS_LOADER, null, this);
      }
      else {

        // Reset so that a later radius search starts again from one times the radius, since
        // Math.max treats 0 as 1.
        radiusSearchIteration = 0;

        // If the last try still returns nothing, the adapter keeps its previous cursor and the
        // button is not shown here.
        if (cursor.moveToFirst()) {
          currentLocationGeoId = cursor.getLong(cursor.getColumnIndex("geo_id"));
          bCurrentLocation.setVisibility(View.VISIBLE);
          adapter.swapCursor(cursor);
        }
      }
    }
    else if (loader.getId() == SEARCH_LOADER) {
      // An empty search clears the list.
      adapter.swapCursor(cursor);
    }
    setListShown(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // nothing to do
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {}

  private class SearchAdapter extends CursorAdapter
  {

    public SearchAdapter(Context context)
    {
      super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      LayoutInflater inflater = LayoutInflater.from(context);
      return inflater.inflate(R.layout.row_2lines, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {

      TextView txtTitle = (TextView) view.findViewById(R.id.title);
      TextView txtSubtitle = (TextView) view.findViewById(R.id.subtitle);
      ImageView imgThumbnail = (ImageView) view.findViewById(R.id.thumbnail);

      imgThumbnail.setImageResource(R.drawable.placeholder_generic_venue);

      // Columns are read by position. In the radius query, _id is at 0, venue.name at 1 and
      // venue.subtitle at 2.
      String title = cursor.getString(1);
      String subtitle = cursor.getString(2);

      txtTitle.setText(title);
      txtSubtitle.setText(subtitle);
    }
  }

}
