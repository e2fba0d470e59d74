/*
 * Covers the app's launcher screen, the contact list, against a running server. The tests walk
 * first-run nickname registration, the list's rows and availability icons, removing and deleting
 * contacts, recreation, and restoring a friend request answered while the app was not running.
 * setUp gives each test fresh preferences, and tests that need a registered device call
 * Peer.registered before launch(). Local contacts are written and counted through the
 * ContactProvider helpers addRow and rows. launch() keeps the controller that tearDown destroys
 * when it is set.
 */
package jp.co.telvezo.optia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.Ui;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.model.ContactProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
    private Context context;
    private OrePreference pref;
    private ActivityController<? extends Activity> controller;

    @BeforeClass
    public static void startServer() {
        Peer.server();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Fresh preferences leave the device unregistered, which is why a plain launch shows the
        // nickname dialog.
        pref = Peer.freshPreferences(context);
    }

    @After
    public void tearDown() {
        // Stays null if a test fails before launch() assigns it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the manifest's launcher activity; the support notice of a device that cannot share is passed. */
    @SuppressWarnings("unchecked")
    private Activity launch() throws Exception {
        // Looks the launcher up through the package manager, so the test follows whatever activity
        // the manifest marks as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The unchecked cast is why the method suppresses warnings; Class.forName throws if the
        // named class is missing.
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        Ui.passSupportNotice();
        return controller.get();
    }

    /** The launcher opens on a first run with the nickname dialog, whose OK waits for a nickname. */
    @Test
    public void firstRunAsksForNickname() throws Exception {
        launch();
        AlertDialog dialog = Ui.dialog();
        EditText nickname = (EditText) dialog.findViewById(R.id.edit_nickname);
        // OK starts disabled while the field is empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Typing and then clearing checks that OK goes back to disabled once the text is empty
        // again, not only that it starts so.
        nickname.setText("a");
        nickname.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    /** A nickname registers the device on the server and shows on the contact list. */
    @Test
    public void nicknameRegistersDevice() throws Exception {
        final Activity activity = launch();
        AlertDialog dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.edit_nickname)).setText("Alice");
        Ui.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The nickname appearing on the list is the sign that registration finished.
        Ui.await(() -> "Alice".equals(((TextView) activity.findViewById(R.id.text_self_nickname)).getText().toString()));
        // Registration stores a non-empty device id and at least one sender id.
        assertNotEquals("", pref.getDeviceId());
        assertFalse(pref.getSenderIds().isEmpty());
        // Registration also starts the UpdateSupportAvailable service.
        assertTrue(Ui.runStartedServices().contains("UpdateSupportAvailable"));
    }

    private void addRow(String id, String nickname, String state) {
        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        values.put("nickname", nickname);
        values.put("connection_state", state);
        context.getContentResolver().insert(ContactProvider.Contract.CONTACT.CONTENT_URI, values);
    }

    private int rows() {
        // Counts every row, with no selection.
        Cursor c = context.getContentResolver().query(ContactProvider.Contract.CONTACT.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The availability icon that shows in a row, or 0 when none shows. */
    private static int icon(View row) {
        // The switcher's current view holds the displayed icon; its drawable's source resource id
        // is read through the shadow.
        ImageView image = (ImageView) ((ImageSwitcher) row.findViewById(R.id.img_support_available)).getCurrentView();
        // Returns 0 when the current view has no drawable, so a row without an icon never equals a
        // drawable id.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The icon follows the server's sharable code, also in a row that shows again after a refresh; remove one contact; delete all. */
    @Test
    public void contactListShowsRemovesAndDeletes() throws Exception {
        ServerClient mine = Peer.registered(context, "Alice");
        Peer bob = new Peer("Bob");
        bob.befriend(mine);
        // Bob sets his sharable code on the server; the icon in his row must follow it.
        bob.call("PUT", "/devices/{me}", bob.body("sharable", 2));
        addRow(bob.id, "Bob", "0");
        // Carol's id exists only in the local table, not on the server.
        addRow("c0ffee", "Carol", "1");
        Activity activity = launch();
        final StringBuilder ran = new StringBuilder();
        // Each round's runStartedServices result is appended, so a service reported in any earlier
        // round still ends the wait.
        Ui.await(() -> ran.append(Ui.runStartedServices()).indexOf("UpdateSupportAvailable") >= 0);
        final ListView list = ((ListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("listfragment")).getListView();
        // Bob's row comes first and must show the available icon once the server's code has
        // arrived; Carol's shows not-available.
        Ui.await(() -> list.getCount() == 2 && icon(list.getAdapter().getView(0, null, list)) == R.drawable.host_state_available);
        assertEquals(R.drawable.host_state_not_available, icon(list.getAdapter().getView(1, null, list)));

        View bobRow = list.getAdapter().getView(0, null, list);
        // Clicking Bob's row opens his contact dialog, whose remove button asks for confirmation.
        list.performItemClick(bobRow, 0, list.getItemIdAtPosition(0));
        Ui.dialog().findViewById(R.id.button_remove_contact).performClick();
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows());
        // The list refreshes after the removal, and the remaining row, Carol's, keeps its icon
        // when redrawn.
        Ui.await(() -> list.getChildCount() == 1);
        assertEquals(R.drawable.host_state_not_available, icon(list.getChildAt(0)));

        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the delete-all
        // item can be found and selected.
        Menu menu = new PopupMenu(activity, bobRow).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menuitem_all_delete));
        // Confirming delete-all empties the contact table.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows());
    }

    /** The screen made again (a turned phone) shows one contact list, not two. */
    @Test
    public void recreatedScreenShowsOneList() throws Exception {
        Peer.registered(context, "Alice");
        launch();
        controller.recreate();
        // A second list added on recreation would make the child count 2.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.layout_contact_list)).getChildCount());
    }

    /** A friend request answered while the app was away is restored at the next launch. */
    @Test
    public void restoresRequestAcceptedWhileAway() throws Exception {
        ServerClient mine = Peer.registered(context, "Alice");
        Peer bob = new Peer("Bob");
        String number = bob.call("POST", "/receipts", bob.body("deviceId", bob.id, "friendCount", 0)).getString("number");
        // Alice applies by Bob's number and sends the request before any screen opens; both calls
        // return 0.
        assertEquals(0, mine.applyByNumber(number, false, 0));
        assertEquals(0, mine.requestAddFriend());
        String friendId = bob.call("GET", "/devices/{me}/requests/first?receiptsNumber=" + number + "&auth={auth}", null)
                .getString("friendId");
        // Bob accepts while no activity runs, so the app can only learn of it at the next launch.
        bob.call("PUT", "/devices/" + pref.getDeviceId() + "/friends/" + friendId,
                bob.body("type", "friend_request", "status", "accept", "deviceId", bob.id));

        launch();
        // The launch shows a dialog about the answered request, and OK adds Bob.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.await(() -> rows() == 1);
        assertTrue(Ui.runStartedServices().contains("FriendRequestCancel"));
        // Once the request is restored, the stored friend request id is cleared.
        assertEquals("", pref.getFriendRequestId());
    }
}
