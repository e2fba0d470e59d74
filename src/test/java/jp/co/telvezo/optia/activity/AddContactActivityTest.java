/*
 * Drives the add-contact screen against a running server, with a second device, Bob, playing the
 * other side. Each test then checks the local contact table or the server after the exchange.
 * setUp registers this device as Alice and creates Bob before every test. Each test calls open(),
 * which builds the activity and returns the six-character receipt number it shows, and tearDown
 * destroys that same controller. Bob's half is plain bob.call requests, and bobAnswers polls for
 * the request the app sent before answering it. Book records address-book cursors so the
 * phone-number test can check that none is left open.
 */
package jp.co.telvezo.optia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.Ui;
import jp.co.telvezo.optia.model.ContactProvider;
import stub.device.AddressBook;

@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {
    private Context context;
    private ActivityController<AddContactActivity> controller;
    private AddContactActivity activity;
    private Peer bob;

    /**
     * Runs once for the whole class, before any setUp registers devices.
     */
    @BeforeClass
    public static void startServer() {
        Peer.server();
    }

    @Before
    public void setUp() throws Exception {
        // The screen's status text pulses for ever: frames wait for the clock instead of running at once.
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        // Alice is this device and Bob a separate peer, so both sides are registered before any
        // screen opens.
        Peer.registered(context, "Alice");
        bob = new Peer("Bob");
    }

    @After
    public void tearDown() {
        // Relies on open() having run, since controller is only assigned there.
        controller.pause().stop().destroy();
    }

    /** Opens the screen and waits for this device's own receipt number. */
    private String open() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the number
        // is read.
        controller = Robolectric.buildActivity(AddContactActivity.class).setup();
        activity = controller.get();
        final TextView number = (TextView) activity.findViewById(R.id.text_my_receipt_number);
        // Text of any other length is waited out, so only a full six-character value is returned.
        Ui.await(() -> number.getText().length() == 6);
        return number.getText().toString();
    }

    private boolean hasRow(String id) {
        // Matches on contact_id alone; the cursor is closed before returning so repeated checks
        // leave nothing open.
        Cursor c = context.getContentResolver().query(ContactProvider.Contract.CONTACT.CONTENT_URI, null,
                "contact_id = ?", new String[] {id}, null);
        // moveToFirst is true exactly when at least one row matched.
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** Bob answers the request that the app made to his receipt number (or his phone number). */
    private void bobAnswers(String number, String status) throws Exception {
        JSONObject request = null;
        // Up to 100 tries 50 ms apart, about five seconds; if nothing arrives, request stays null
        // and the getJSONObject call below throws.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(50);
            request = bob.call("GET", "/devices/{me}/requests/first?receiptsNumber=" + number + "&auth={auth}", null);
        }
        // The answer is addressed to the requesting device's id and the friendId taken from the
        // request, carrying status as given, "accept" or "reject".
        bob.call("PUT", "/devices/" + request.getJSONObject("requestor").getString("deviceId") + "/friends/"
                + request.getString("friendId"), bob.body("type", "friend_request", "status", status, "deviceId", bob.id));
    }

    /** Bob enters the number shown here; accepting adds him here and Alice on his side. */
    @Test
    public void receiptNumberAcceptedOnBothSides() throws Exception {
        String number = open();
        // Bob claims the shown receipt number as a non-telephone request and gets back the
        // requestId that the next call sends.
        String requestId = bob.call("PUT", "/receipts/" + number, bob.body("type", "friend_request", "isTelephone", "0",
                "target", new JSONObject().put("deviceId", bob.id), "friendCount", 0)).getString("requestId");
        bob.call("POST", "/devices/{me}/friends", bob.body("requestId", requestId));
        // OK on the dialog the app raises is what leads to the finish awaited below.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.await(() -> activity.isFinishing());
        assertTrue(hasRow(bob.id));
        // Bob asks about his own id and Alice's, with Alice's device_id read from the app's
        // default shared preferences file, named after the package plus "_preferences".
        JSONArray friends = bob.call("POST", "/devicefriends", bob.body("deviceId", bob.id,
                "targetDevices", new JSONArray().put(bob.id).put(activity.getSharedPreferences(
                        context.getPackageName() + "_preferences", 0).getString("device_id", "")))).getJSONArray("devices");
        assertEquals("Alice", friends.getJSONObject(0).getString("nickName"));
    }

    /** The app enters Bob's number; his reject shows the reject message. */
    @Test
    public void rejectedRequestShowsReject() throws Exception {
        open();
        // Here Bob creates the receipt number and the app types it in, the reverse of the first
        // test.
        String number = bob.call("POST", "/receipts", bob.body("deviceId", bob.id, "friendCount", 0)).getString("number");
        ((EditText) activity.findViewById(R.id.edit_target_receipt_no)).setText(number);
        activity.findViewById(R.id.button_regist).performClick();
        bobAnswers(number, "reject");
        Ui.await(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.err_add_friend_reject), ShadowToast.getTextOfLatestToast());
        // The reject also starts the FriendRequestCancel service, which runStartedServices
        // reports.
        assertTrue(Ui.runStartedServices().contains("FriendRequestCancel"));
    }

    /** Backing out while the number is shown cancels it on the server. */
    @Test
    public void backCancelsReceiptNumber() throws Exception {
        String number = open();
        // Back is sent as a key-down straight to the activity while the number is still on screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Ui.runStartedServices().contains("FriendReceiptCancel"));
        bob.call("PUT", "/receipts/" + number, bob.body("type", "friend_request", "isTelephone", "0",
                "target", new JSONObject().put("deviceId", bob.id), "friendCount", 0));
        // Bob's claim on the cancelled number must fail with 404.
        assertEquals(404, bob.status);
    }

    /** The phone's address book, keeping the cursors that it hands out. */
    public static class Book extends AddressBook {
        /**
         * Every cursor query() hands out, in call order, whether or not the caller closes it.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, args, sortOrder);
            cursors.add(c);
            return c;
        }
    }

    /** Bob picked from the phone's address book (a row per contact), then one of his two numbers; he accepts. The list keeps no query open. */
    @Test
    public void addByPhoneNumber() throws Exception {
        // Registered under the contacts authority, so the app's address-book queries reach this
        // provider.
        Book contacts = Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        // Bob has two numbers and Carol one; the list must still show one row per person, so its
        // count is 2.
        contacts.add("Bob", "03-1111-2222", "090-1234-5678");
        contacts.add("Carol", "0312345678");
        String number = bob.call("POST", "/receipts", bob.body("deviceId", bob.id, "friendCount", 0,
                "telephone", "09012345678")).getString("number");
        open();
        // Granted after open() but before the address-book button, so the permission is in place
        // when the contacts are read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.button_address_book).performClick();
        ListView book = (ListView) Ui.dialog().findViewById(android.R.id.list);
        assertEquals(2, book.getCount());
        // By now the list dialog has been filled, and each cursor opened for it must already be
        // closed.
        for (Cursor c : contacts.cursors) {
            assertTrue(c.isClosed());
        }
        View bobRow = book.getAdapter().getView(0, null, book);
        book.performItemClick(bobRow, 0, 0);
        ListView numbers = (ListView) Ui.dialog().findViewById(R.id.list_tel_number);
        assertEquals(2, numbers.getCount());
        // Position 1 picks the second of Bob's numbers, the one matching his receipt.
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 0);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Bob is looked up by the receipt number, though the app reached him through his phone
        // number.
        bobAnswers(number, "accept");
        Ui.await(() -> activity.isFinishing());
        assertTrue(hasRow(bob.id));
    }
}
