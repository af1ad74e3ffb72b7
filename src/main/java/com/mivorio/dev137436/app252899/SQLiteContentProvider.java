/*
 * Wraps each insert, update and delete in a transaction on the helper's writable database and
 * hands the row work to the subclass's matching Internal method. setTransactionSuccessful is
 * reached only when that method returns, so an exception rolls back what it wrote and then passes
 * to the caller. The subclass supplies the helper, and it must call notifyChange itself.
 */
package com.mivorio.dev137436.app252899;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database: each insert, update and delete runs in a
 * transaction, and the subclass writes the rows.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    protected SQLiteOpenHelper databaseHelper;

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);
    public abstract Uri insertInternal(Uri uri, ContentValues values);
    public abstract int updateInternal(Uri uri, ContentValues values, String where, String[] whereArgs);
    public abstract int deleteInternal(Uri uri, String where, String[] whereArgs);

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database opens on the first write.
        databaseHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // If insertInternal writes through databaseHelper, it gets this same database, and its
        // writes join this transaction.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Uri result = insertInternal(uri, values);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = updateInternal(uri, values, where, whereArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = deleteInternal(uri, where, whereArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    protected void notifyChange(Uri uri) {
        // A null observer means every observer registered for the URI is notified.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
