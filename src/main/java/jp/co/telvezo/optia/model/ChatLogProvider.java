package jp.co.telvezo.optia.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The chat log of the current session in SQLite. Its columns are in the order LogCursorAdapter
 * reads them; every change is announced on CONTENT_URI so the log lists refresh.
 */
public class ChatLogProvider extends ContentProvider {
    private static final String AUTHORITY = "jp.co.telvezo.optia.chatlog";

    public enum Contract {
        CHAT_LOG("chat_log");

        public final String TABLE;
        public final Uri CONTENT_URI;

        Contract(String table) {
            TABLE = table;
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + table);
        }
    }

    private static final Contract CHAT_LOG = Contract.CHAT_LOG;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "chatlog.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CHAT_LOG.TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT, device_id TEXT,"
                        + " is_own INTEGER, nickname TEXT, log_type INTEGER, log TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(CHAT_LOG.TABLE, projection, selection,
                selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(CHAT_LOG.TABLE, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(CHAT_LOG.TABLE, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(CHAT_LOG.TABLE, values, selection,
                selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
