package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DetailsDisplay.DisplayStyle;
import com.selbero.azimov.model.DetailsDisplay.IStyle;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the sections DetailsSectionFactory creates. The details_display row is read at
 * construction (column 2 style, 3 data extension key, 4 options JSON; "header_title" when the row
 * has it), because the factory moves the cursor on. getView shows the section title, when there is
 * one, above the content built by createContent.
 */
public abstract class BaseDetailsSection implements DetailsSection {

    protected final DetailsView mView;

    protected final DataObject mDataObject;

    protected final String mStyle;

    protected final String mDataExtensionKey;

    /**
     * The style options, empty when the row has none.
     */
    protected final JSONObject mOptions;

    protected final String mTitle;

    protected LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback;

    protected BaseDetailsSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        mView = view;
        mDataObject = dataObject;
        mStyle = sectionInfo.getString(2);
        mDataExtensionKey = sectionInfo.getString(3);
        mOptions = parseOptions(sectionInfo.getString(4));

        String title = null;
        int titleColumn = sectionInfo.getColumnIndex("header_title");
        if (titleColumn >= 0) {
            title = sectionInfo.getString(titleColumn);
        }
        if (TextUtils.isEmpty(title)) {
            title = getOption("title_txt");
        }
        mTitle = title;
    }

    private static JSONObject parseOptions(String options) {
        if (!TextUtils.isEmpty(options)) {
            try {
                return new JSONObject(options);
            } catch (JSONException e) {
                // malformed options: none
            }
        }
        return new JSONObject();
    }

    @Override
    public void setLoaderCallback(LoaderManager.LoaderCallbacks<Cursor> callback) {
        mLoaderCallback = callback;
    }

    @Override
    public View getView(Context context) {
        View content = createContent(context);
        if (content == null) {
            return null;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        String title = getSectionTitle(context);
        if (!TextUtils.isEmpty(title)) {
            layout.addView(ViewUtil.MakeSectionHeaderItem.with(context, title).getView());
        }
        layout.addView(content);
        return layout;
    }

    /**
     * @return the content of the section, or null when there is nothing to show
     */
    protected abstract View createContent(Context context);

    /**
     * @return the title shown above the content, with the object's values filled in
     */
    protected String getSectionTitle(Context context) {
        return fill(context, mTitle);
    }

    protected IStyle getStyle() {
        return DisplayStyle.with(mStyle).getStyle();
    }

    /**
     * @return the option as a string, null when it is not set
     */
    protected String getOption(String key) {
        return mOptions.has(key) ? mOptions.optString(key) : null;
    }

    protected FragmentActivity getActivity() {
        return mView.getActivity();
    }

    // ---------------------------------------------------------------------------------------
    // Object values
    // ---------------------------------------------------------------------------------------

    /**
     * Fills "{:column:}" tags of the template with the object's values.
     */
    protected String fill(Context context, String template) {
        return TextUtils.isEmpty(template) ? template
                : mDataObject.formatObjectValues(context, template, null, false);
    }

    /**
     * @return the value of a column of the object's row, "" when empty or missing
     */
    protected String value(Context context, String column) {
        return value(context, mDataObject, column);
    }

    protected static String value(Context context, DataObject object, String column) {
        return object.formatObjectValues(context, "{:" + column + ":}", null, false);
    }

    /**
     * @return the nav of the object, e.g. "/event/12"
     */
    protected static Nav navFor(DataObject object) {
        return new Nav("/" + object.getTableName() + "/" + object.serial());
    }

    /**
     * @return the core object of the same row, which holds the user's notes and reminders; null
     * when the core model has no such type
     */
    protected com.pritelor.core.model.DataObject getCoreObject() {
        return navFor(mDataObject).getObj();
    }

    // ---------------------------------------------------------------------------------------
    // Database
    // ---------------------------------------------------------------------------------------

    /**
     * @return true if the event database is open and has the table
     */
    protected static boolean hasTable(String table) {
        SqliteDB db = Database.getDB();
        return db != null && SqliteDB.tableExists(db, table);
    }

    /**
     * @return the rows, or null when the event database is not open
     */
    protected static Cursor query(String sql, String... args) {
        SqliteDB db = Database.getDB();
        if (db == null) {
            return null;
        }
        SqlQuery query = new SqlQuery();
        query.sqlAppend(sql);
        for (String arg : args) {
            query.sqlArgsAppend(arg);
        }
        return db.query(query);
    }

    // ---------------------------------------------------------------------------------------
    // Views
    // ---------------------------------------------------------------------------------------

    protected static View makeRow(Context context, String title, String subtitle, View.OnClickListener onClick) {
        return ViewUtil.MakeRowItem.with(context, title)
                .setSubtitle(subtitle)
                .setOnClickListener(onClick)
                .getView();
    }

    protected static TextView makeText(Context context, CharSequence text) {
        TextView textView = new TextView(context);
        int padding = Util.dpToPixel(10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        return textView;
    }

    protected static LinearLayout makeList(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    /**
     * @return a click listener that opens the nav's screen
     */
    protected static View.OnClickListener open(final Nav nav) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceInfoUtil.post(nav);
            }
        };
    }

    /**
     * Rows for a cursor whose columns 0 and 1 are the serial and the name of rows of the table;
     * each row opens its object. The cursor is closed.
     *
     * @return the rows, or null when the cursor is null or empty
     */
    protected static View makeObjectRows(Context context, String table, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        LinearLayout list = makeList(context);
        try {
            while (cursor.moveToNext()) {
                list.addView(makeRow(context, cursor.getString(1), null,
                        open(new Nav("/" + table + "/" + cursor.getLong(0)))));
            }
        } finally {
            cursor.close();
        }
        return list.getChildCount() == 0 ? null : list;
    }

    /**
     * Rows for core objects, each opening its object.
     *
     * @return the rows, or null when there are none
     */
    protected static View makeCoreObjectRows(Context context, com.pritelor.core.model.DataObject[] objects) {
        if (objects == null || objects.length == 0) {
            return null;
        }
        LinearLayout list = makeList(context);
        for (com.pritelor.core.model.DataObject object : objects) {
            list.addView(makeRow(context, object.getName(), object.getCellSubtitle(),
                    open(new Nav("/" + object.getDbTableName() + "/" + object.getUid()))));
        }
        return list;
    }
}
