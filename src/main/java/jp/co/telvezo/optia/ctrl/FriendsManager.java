/*
 * Reads and updates friend rows in the app's contact provider through one ContentResolver taken
 * from the given Context. getFriendIdsForJsonArray collects every row's contact_id into a
 * JSONArray. updateFriends turns a JSONArray of friend objects into one batch of updates, each
 * rewriting nickname and connection_state on the row whose contact_id equals that friend's device
 * id.
 */
package jp.co.telvezo.optia.ctrl;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import jp.co.telvezo.optia.model.ContactProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsManager {

    public static final int SHAREABLE_UNKNOWN = 0;
    public static final int SHAREABLE_NG = 1;
    public static final int SHAREABLE_HOST = 2;
    public static final int SHAREABLE_REAL_VNC = 4;

    private final ContentResolver m_resolver;

    /** Tag **/
    private static final String TAG = FriendsManager.class.toString();

    private static final ContactProvider.Contract CONTACT = ContactProvider.Contract.CONTACT;
    /**
     * Selects a single row; the one ? is filled per friend with that friend's device id.
     */
    private static final String BY_CONTACT_ID = new StringBuilder().append("contact_id").append(" = ?").toString();
    private static final Uri URI = CONTACT.CONTENT_URI;


    public FriendsManager(Context context) {
        super();
        m_resolver = context.getContentResolver();
    }

    /**
     * 登録済みの友達のcontact_id一覧
     * @return JSONArray
     */
    public JSONArray getFriendIdsForJsonArray() {
        JSONArray ids = new JSONArray();
        // With no selection and no sort order, every row is returned in the provider's default
        // order.
        Cursor cursor =  m_resolver.query(
                URI,
                new String[] { "contact_id" },
                null, /*cond*/
                null, /*cond param*/
                null); /*order*/

        // A null cursor, or one with no rows, yields an empty array rather than null.
        if (cursor != null) {
            if( cursor.moveToFirst() == true ) {
                do {
                    ids.put(cursor.getString(0));
                } while ( cursor.moveToNext() == true );
            }

            cursor.close();
        }

        return ids;
    }

    /***
     * update friends
     * @param friends
     * @param KEY_DEVICE_ID
     * @param KEY_NICKNAME
     * @param KEY_SHARABLE
     * @return boolean
     */
    public boolean updateFriends(final JSONArray friends,String KEY_DEVICE_ID,String KEY_NICKNAME,String KEY_SHARABLE) {
        if( friends != null) {
            boolean result = false;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The client is released in the finally block whatever the outcome.
            ContentProviderClient client = m_resolver.acquireContentProviderClient(URI);
            ContentValues value = new ContentValues();
            String[] target = new String[1];
            int len = friends.length();
            try {
                for( int i = 0; i < len; i++ ) {
                    value.clear();
                    JSONObject friend = (JSONObject) friends.get(i);
                    // getString throws JSONException when a key is missing, which skips
                    // applyBatch. One bad entry therefore leaves every row unchanged and the
                    // method returns false.
                    target[0] = friend.getString(KEY_DEVICE_ID);
                    value.put("nickname", friend.getString(KEY_NICKNAME));
                    // The sharable value is stored as a string in the connection_state column.
                    value.put("connection_state", friend.getString(KEY_SHARABLE));
                    operations.add(ContentProviderOperation.newUpdate(URI)
                        .withSelection(BY_CONTACT_ID,target)
                        .withValues(value).build());
                }
                // All updates reach the provider in one applyBatch call; a device id that matches
                // no row simply updates nothing.
                client.applyBatch(operations);
                result = true;
            } catch(JSONException jsone) {
                Log.e(TAG,jsone.getMessage());
                result = false;
            } catch (RemoteException re) {
                Log.e(TAG,re.getMessage());
                result = false;
            } catch (OperationApplicationException oae) {
                Log.e(TAG,oae.getMessage());
                result = false;
            } finally {
                client.release();
            }

            return result;
        }

        // A null array returns false without touching the provider.
        return false;
    }
}
