package com.pritelor.core.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A SQLite database file with typed query helpers.
 * <p/>
 * Values are bound as SQL parameters: numbers and booleans (1/0) as numbers, dates as the UTC
 * ISO text that DateUtil.dateToISO writes (and date() reads back), arrays and collections as a
 * JSON array text, everything else as its string. Runs over the platform SQLite; the encryption
 * key is kept for callers, but SQLCipher is not available here, so files are not encrypted.
 */
public class SqliteDB {
    private final String mUid;
    private final String mName;
    private final String mAlias;
    private final File mPath;
    private final String mEncryptionKey;

    private SQLiteDatabase mDb;

    public SqliteDB(@NonNull String uid, @NonNull String name, @NonNull String alias, @NonNull File path,
                    @Nullable String encryptionKey) {
        mUid = uid;
        mName = name;
        mAlias = alias;
        mPath = path;
        mEncryptionKey = encryptionKey;
    }

    public String getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    /**
     * Name under which this database is attached to another one.
     */
    public String getAlias() {
        return mAlias;
    }

    @NonNull
    public File getPath() {
        return mPath;
    }

    @Nullable
    public String getEncryptionKey() {
        return mEncryptionKey;
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + mPath + ")";
    }

    // region Open and close

    /**
     * Opens the file, creating it (and its folder) when missing.
     */
    public synchronized void open() {
        if (mDb == null || !mDb.isOpen()) {
            File folder = mPath.getParentFile();
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                Log.e(this, Log.currentMethodName() + " could not create " + folder);
            }
            mDb = SQLiteDatabase.openDatabase(mPath.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        }
    }

    public synchronized void close() {
        closeConnection();
    }

    private synchronized void closeConnection() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    public synchronized boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    @NonNull
    protected synchronized SQLiteDatabase db() {
        if (mDb == null || !mDb.isOpen()) {
            open();
        }
        return mDb;
    }

    /**
     * Deletes the file and opens a new, empty one in its place.
     */
    public synchronized void resetDb() {
        closeConnection();
        SQLiteDatabase.deleteDatabase(mPath);
        open();
    }

    /**
     * Deletes every row of every table, keeping the schema.
     */
    public void clearAllTables() {
        String[] tables = getStrings("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'");
        beginTransaction();
        try {
            for (String table : tables) {
                execute("DELETE FROM \"" + table.replace("\"", "\"\"") + "\"");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Attaches the other database's file under its alias, so one query can join both.
     */
    public void attach(@NonNull SqliteDB other) {
        if (!isDatabaseAttached(other.getAlias())) {
            execute("ATTACH DATABASE ? AS " + other.getAlias(), other.getPath().getAbsolutePath());
        }
    }

    public boolean isDatabaseAttached(@NonNull String alias) {
        Cursor cursor = query("PRAGMA database_list");
        try {
            while (cursor.moveToNext()) {
                if (alias.equals(cursor.getString(1))) {
                    return true;
                }
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    // endregion

    // region Transactions

    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }

    // endregion

    // region Statements and queries

    /**
     * Runs a statement that returns no rows.
     */
    public void execute(@NonNull String sql, Object... args) {
        if (args == null || args.length == 0) {
            db().execSQL(sql);
        } else {
            Object[] bindArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                bindArgs[i] = bindable(args[i]);
            }
            db().execSQL(sql, bindArgs);
        }
    }

    /**
     * The caller closes the returned cursor.
     */
    @NonNull
    public Cursor query(@NonNull String sql, final Object... args) {
        return db().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        Object value = bindable(args[i]);
                        int index = i + 1;
                        if (value == null) {
                            query.bindNull(index);
                        } else if (value instanceof Long) {
                            query.bindLong(index, (Long) value);
                        } else if (value instanceof Double) {
                            query.bindDouble(index, (Double) value);
                        } else if (value instanceof byte[]) {
                            query.bindBlob(index, (byte[]) value);
                        } else {
                            query.bindString(index, value.toString());
                        }
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    @NonNull
    public Cursor query(@NonNull String sql, @Nullable List<?> args) {
        return query(sql, args == null ? null : args.toArray());
    }

    /**
     * Converts a value to one of null, Long, Double, byte[] or String.
     */
    @Nullable
    private static Object bindable(@Nullable Object value) {
        if (value == null || value instanceof String || value instanceof byte[]) {
            return value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Date) {
            return DateUtil.dateToISO((Date) value);
        } else if (value instanceof Object[]) {
            JSONArray jsa = new JSONArray();
            for (Object item : (Object[]) value) {
                jsa.put(item);
            }
            return jsa.toString();
        } else if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        return value.toString();
    }

    /**
     * Reads a row of a query's result.
     */
    public interface RowReader {
        void read(@NonNull Cursor cursor);
    }

    /**
     * Runs the query and hands its first row to the reader; a failure of either is logged.
     *
     * @return true when the reader read a row
     */
    public boolean readFirstRow(@NonNull String sql, @NonNull RowReader reader, Object... args) {
        Cursor c = null;
        try {
            c = query(sql, args);
            if (c.moveToNext()) {
                reader.read(c);
                return true;
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (c != null) { try { c.close(); } catch (SQLiteException e) { Log.e(this, Log.currentMethodName() + " close " + sql, e); } }
        }
        return false;
    }

    /**
     * @return the first column of the first row, or null
     */
    @Nullable
    public String getString(@NonNull String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            return cursor.moveToNext() ? string(cursor, 0, null) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the first column of the first row as an int, 0 when there is none
     */
    public int getInt(@NonNull String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            return cursor.moveToNext() ? integer(cursor, 0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double getDouble(@NonNull String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getDouble(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Date getDate(@NonNull String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            return cursor.moveToNext() ? date(cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the first column of every row; null values are left out
     */
    @NonNull
    public String[] getStrings(@NonNull String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            String[] result = new String[cursor.getCount()];
            int count = 0;
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    result[count++] = cursor.getString(0);
                }
            }
            return count == result.length ? result : java.util.Arrays.copyOf(result, count);
        } finally {
            cursor.close();
        }
    }

    @NonNull
    public HashSet<String> getStringSet(@NonNull String sql, Object... args) {
        HashSet<String> result = new HashSet<>();
        for (String value : getStrings(sql, args)) {
            result.add(value);
        }
        return result;
    }

    /**
     * @return the first column of every row mapped to its second column
     */
    @NonNull
    public HashMap<String, String> getStringMap(@NonNull String sql, Object... args) {
        HashMap<String, String> result = new HashMap<>();
        Cursor cursor = query(sql, args);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    result.put(cursor.getString(0), string(cursor, 1, null));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public boolean tableExists(@NonNull String table) {
        return getInt("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table) > 0;
    }

    public boolean columnExists(@NonNull String table, @NonNull String column) {
        Cursor cursor = query("PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")");
        try {
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(1))) {
                    return true;
                }
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    // endregion

    // region Cursor readers

    @Nullable
    public static String string(@NonNull Cursor cursor, int column, @Nullable String def) {
        return cursor.isNull(column) ? def : cursor.getString(column);
    }

    /**
     * A column read by name; null when the row lacks that column.
     */
    @Nullable
    public static String string(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : string(cursor, index, null);
    }

    /**
     * NULL reads as 0.
     */
    public static int integer(@NonNull Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getInt(column);
    }

    public static long lng(@NonNull Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getLong(column);
    }

    public static double doubl(@NonNull Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getDouble(column);
    }

    /**
     * Numbers are true when not 0; text is true for "true", "yes" or a non-zero number.
     */
    public static boolean bool(@NonNull Cursor cursor, int column, boolean def) {
        if (cursor.isNull(column)) {
            return def;
        }
        String value = cursor.getString(column).trim();
        if (StringUtil.TRUE.equalsIgnoreCase(value) || StringUtil.YES.equalsIgnoreCase(value)) {
            return true;
        }
        if (StringUtil.FALSE.equalsIgnoreCase(value) || StringUtil.NO.equalsIgnoreCase(value)) {
            return false;
        }
        return StringUtil.doubleValue(value, 0) != 0;
    }

    /**
     * Reads UTC text as written by DateUtil.dateToISO, or with a 'T' as by DateUtil.dateToISOTZ.
     */
    @Nullable
    public static Date date(@NonNull Cursor cursor, int column) {
        String value = string(cursor, column, null);
        if (value == null || value.length() == 0) {
            return null;
        }
        return value.indexOf('T') != -1 ? DateUtil.dateFromISOTZ(value) : DateUtil.dateFromISO(value);
    }

    /**
     * @return the point read from two integer columns, or null when both are NULL
     */
    @Nullable
    public static Point point(@NonNull Cursor cursor, int xColumn, int yColumn) {
        if (cursor.isNull(xColumn) && cursor.isNull(yColumn)) {
            return null;
        }
        return new Point(integer(cursor, xColumn), integer(cursor, yColumn));
    }

    /**
     * Quotes each value as an SQL string literal and joins them with commas, for "IN (...)".
     */
    @NonNull
    public static String inStatementFromCollection(@Nullable String[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append('\'').append(value.replace("'", "''")).append('\'');
                }
            }
        }
        return sb.toString();
    }

    // endregion
}
