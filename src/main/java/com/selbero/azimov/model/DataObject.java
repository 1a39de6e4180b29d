package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A row of the event database. The row is read by serial from {@link #getTableName()} on the
 * first getter call and kept as column name to string value.
 */
public abstract class DataObject {

    private static final String TAG = DataObject.class.getSimpleName();

    /**
     * "{:name:}" or "{:table.name:}" in a template, see formatObjectValues.
     */
    private static final Pattern VALUE_TAG = Pattern.compile("\\{:(.+?):\\}");

    protected final long mSerial;

    /**
     * Null until the row has been read. Empty when there is no such row.
     */
    private HashMap<String, String> mValues;

    private boolean mExists;

    protected DataObject(long serial) {
        mSerial = serial;
    }

    /**
     * @return the table of the event database holding this type, e.g. "event"
     */
    public abstract String getTableName();

    public long serial() {
        return mSerial;
    }

    public boolean isType(String tableName) {
        return getTableName().equals(tableName);
    }

    /**
     * @return true if the row exists in the event database
     */
    public boolean exist() {
        load();
        return mExists;
    }

    public String original_serial() {
        return getString("original_serial");
    }

    public String name() {
        return getString("name");
    }

    public int getRegistrationRequirement() {
        return getInt("registration_requirement", 0);
    }

    public boolean isFavorite() {
        return UserData.getInstance().isFavorite(getTableName(), mSerial);
    }

    /**
     * @return 1 when the object is a favorite, 0 when it is not
     */
    public int getFavoriteStatus() {
        return isFavorite() ? 1 : 0;
    }

    public void setFavorite(Activity activity) {
        UserData.getInstance().setFavorite(getTableName(), mSerial, true);
    }

    public void removeFavorite(Activity activity) {
        UserData.getInstance().setFavorite(getTableName(), mSerial, false);
    }

    /**
     * Shows the details screen of this object.
     */
    public void openDetails() {
        ReplaceInfoUtil.post(this);
    }

    /**
     * Replaces each "{:column:}" or "{:table.column:}" (table being this object's table) with the
     * value of that column, or with the value of that key in extraValues. A tag with no value is
     * removed. For example "Talk: {:name:}" gives "Talk: Keynote".
     */
    public String formatObjectValues(Context context, String template, Map<String, String> extraValues,
            boolean urlEncode) {
        if (TextUtils.isEmpty(template)) {
            return template;
        }
        StringBuffer result = new StringBuffer();
        Matcher matcher = VALUE_TAG.matcher(template);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (key.startsWith(getTableName() + ".")) {
                key = key.substring(getTableName().length() + 1);
            }
            String value = null;
            if (extraValues != null) {
                value = extraValues.get(key);
            }
            if (value == null) {
                value = getString(key);
            }
            if (value == null) {
                value = "";
            } else if (urlEncode) {
                value = Uri.encode(value);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    protected String getString(String column) {
        load();
        return mValues.get(column);
    }

    protected long getLong(String column, long defaultValue) {
        String value = getString(column);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, getTableName() + "." + column + " is not a number: " + value);
            }
        }
        return defaultValue;
    }

    protected int getInt(String column, int defaultValue) {
        return (int) getLong(column, defaultValue);
    }

    /**
     * @return the UTC ISO date of the column, or null when empty
     */
    protected Date getDate(String column) {
        String value = getString(column);
        return TextUtils.isEmpty(value) ? null : DateUtil.datetime_from_utc(value);
    }

    private synchronized void load() {
        if (mValues != null) {
            return;
        }
        mValues = new HashMap<String, String>();
        SqliteDB db = Database.getDB();
        if (db == null) {
            return;
        }
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT * FROM " + getTableName() + " WHERE serial = ?");
        query.sqlArgsAppend(String.valueOf(mSerial));
        Cursor cursor = db.query(query);
        try {
            if (cursor.moveToFirst()) {
                mExists = true;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                        mValues.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The serial, so that a list of objects joins into a list of serials.
     */
    @Override
    public String toString() {
        return String.valueOf(mSerial);
    }
}
