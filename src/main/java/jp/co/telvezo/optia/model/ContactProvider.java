package jp.co.telvezo.optia.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 連絡先プロバイダ: one table of friends, columns _id, contact_id (server device id), nickname and
 * connection_state (server sharable code), in that order.
 */
public class ContactProvider extends ContentProvider {
	public static final String AUTHORITY = "jp.co.telvezo.optia.contact";

	public enum Contract {
		CONTACT;

		public final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + name().toLowerCase());
	}

	private static final String TABLE = "contact";

	private SQLiteOpenHelper m_helper;

	@Override
	public boolean onCreate() {
		m_helper = new SQLiteOpenHelper(getContext(), "contact.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id TEXT, nickname TEXT, connection_state INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = m_helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = m_helper.getWritableDatabase().insert(TABLE, null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return notifyChange(uri, m_helper.getWritableDatabase().delete(TABLE, selection, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return notifyChange(uri, m_helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs));
	}

	private int notifyChange(Uri uri, int count) {
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
