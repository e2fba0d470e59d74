/*
 * Inserts two contacts through the ContentResolver and then checks what the ContactProvider gives
 * back: the change notice, a query selected by contact_id with its column order, the type a value
 * is read back as, and delete-all with an empty selection.
 */
package jp.co.telvezo.optia.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactProviderTest {
    /** Column order the list binds by index, selection by contact_id, delete-all with "", change notices. */
    @Test
    public void queriesWritesAndNotices() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A one-element array, because the anonymous observer cannot assign a local variable of
        // the method.
        final boolean[] changed = {false};
        // Descendant URIs are observed too, so a notice for the URI of an inserted row also sets
        // the flag.
        resolver.registerContentObserver(ContactProvider.Contract.CONTACT.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed[0] = true;
                    }
                });
        for (String id : new String[] {"a", "b"}) {
            ContentValues values = new ContentValues();
            values.put("contact_id", id);
            values.put("nickname", "nick " + id);
            // Stored as the string "2" but read back below with getInt(3) as 2.
            values.put("connection_state", "2");
            resolver.insert(ContactProvider.Contract.CONTACT.CONTENT_URI, values);
        }
        assertTrue(changed[0]);
        Cursor c = resolver.query(ContactProvider.Contract.CONTACT.CONTENT_URI, null, "contact_id = ?",
                new String[] {"b"}, null);
        // The list binds columns by index, so both the order and the names are checked, with _id
        // first.
        assertArrayEquals(new String[] {"_id", "contact_id", "nickname", "connection_state"}, c.getColumnNames());
        assertTrue(c.moveToFirst());
        assertEquals("nick b", c.getString(2));
        assertEquals(2, c.getInt(3));
        assertEquals(1, c.getCount());
        c.close();
        // An empty selection deletes every row, and the count 2 shows both inserts were there.
        assertEquals(2, resolver.delete(ContactProvider.Contract.CONTACT.CONTENT_URI, "", null));
    }
}
