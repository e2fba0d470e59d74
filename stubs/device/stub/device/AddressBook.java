// Stands in for the phone's address book, the system's ContactsContract provider (authority
// com.android.contacts). It holds only what the app queries: Contacts (_id, display_name) and Data
// (contact_id, raw_contact_id, display_name, mimetype, data1), with a phone-number row of Data per
// number. As on a device, a contact's id and its raw contact's id are not the same number.
package stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class AddressBook extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
				+ " display_name TEXT, mimetype TEXT, data1 TEXT)");
		return true;
	}

	/** Adds a person with these phone numbers; returns the contact id. */
	public long add(String name, String... numbers) {
		ContentValues person = new ContentValues();
		person.put("display_name", name);
		long contact = db.insert("contacts", null, person);
		for (String number : numbers) {
			ContentValues row = new ContentValues();
			row.put("contact_id", contact);
			row.put("raw_contact_id", contact + 1000);
			row.put("display_name", name);
			row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			row.put("data1", number);
			db.insert("data", null, row);
		}
		return contact;
	}

	/** content://com.android.contacts/contacts or .../data. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The first path segment names the table; a trailing id, as in contacts/<id>, is ignored,
		// unlike the system provider.
		return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts, updates, deletes and getType through the resolver change or tell nothing here,
		// unlike the system provider.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
