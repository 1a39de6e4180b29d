// Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher, not served here: its native
// library is Android-only). Extends the platform exception, so code catching either one sees it.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
