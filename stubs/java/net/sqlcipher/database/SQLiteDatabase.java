/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, over android.database.sqlite and
 * without encryption: SQLCipher is served only as an Android AAR whose native libraries don't load
 * here. It keeps the library's signatures for the members the app calls, and turns android's
 * SQLExceptions into SQLCipher's SQLiteException.
 */
package net.sqlcipher.database;

import android.database.Cursor;
import android.database.SQLException;

import java.io.File;
import java.util.function.Supplier;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * The password is ignored: this stand-in does not encrypt.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return call(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags)));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openDatabase(file.getPath(), password, factory, OPEN_READWRITE | CREATE_IF_NECESSARY);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return call(() -> mDb.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        call(() -> {
            mDb.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        call(() -> {
            mDb.execSQL(sql, bindArgs);
            return null;
        });
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> mDb.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        call(() -> {
            mDb.beginTransaction();
            return null;
        });
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        call(() -> {
            mDb.endTransaction();
            return null;
        });
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public void close() {
        mDb.close();
    }

    /**
     * Android's SQLException and all its subclasses, such as a constraint error, become one plain
     * SQLiteException carrying the message only. SQLCipher itself throws the matching typed
     * subclasses, such as SQLiteConstraintException.
     */
    private static <T> T call(Supplier<T> statement) {
        try {
            return statement.get();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }
}
