/*
 * Exercises the connect screen from both ends against a running server, with Bob as the remote
 * device. As requester, ask() starts the screen in a given mode, bobsCall polls until the session
 * request reaches Bob, and bobAnswers sets its status. The test then checks what the screen does
 * on accept, reject or back. As the asked side, bobAsksSupport stores Bob as a local contact and
 * opens a session toward this device. The request then reaches the app either through the contact
 * list's polling or through a broadcast. Each test assigns controller, which tearDown destroys.
 */
package jp.co.telvezo.optia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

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

import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.Ui;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.model.ContactProvider;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private Application app;
    private OrePreference pref;
    private Peer bob;
    private ActivityController<? extends Activity> controller;

    @BeforeClass
    public static void startServer() {
        Peer.server();
    }

    @Before
    public void setUp() throws Exception {
        // Frame callbacks run only as the clock moves instead of at once, so nothing on the
        // waiting screen keeps the looper busy.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        Peer.registered(app, "Alice");
        // Read later for this device's id, the target of Bob's session.
        pref = OrePreference.getInstance(app);
        bob = new Peer("Bob");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** ConnectActivity as the contact list starts it for Bob, over the list in the same task. */
    private Activity ask(int mode) {
        Intent intent = new Intent(app, ConnectActivity.class).putExtra("mode", mode)
                .putExtra("device_id", bob.id).putExtra("opponent", "Bob");
        controller = Robolectric.buildActivity(ConnectActivity.class, intent);
        // Marked as not the root of its task before setup, matching a start over the contact list.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        return controller.get();
    }

    /** The session request that reaches Bob's polling. */
    private JSONObject bobsCall() throws Exception {
        JSONObject call = null;
        // 100 tries 50 ms apart, about five seconds; the loop keeps polling while the reply is
        // null and returns null if nothing ever comes.
        for (int i = 0; i < 100 && call == null; i++) {
            Thread.sleep(50);
            call = bob.call("GET", "/devices/{me}/connectionrequests?auth={auth}", null);
        }
        return call;
    }

    private void bobAnswers(JSONObject call, String status) throws Exception {
        // The answer carries a language and time zone along with the status.
        bob.call("PUT", "/sessions/" + call.getString("sessionId"), bob.body("deviceId", bob.id, "status", status,
                "language", "en", "timeZoneId", "UTC"));
    }

    /** Mode 1: Bob gets the request for control of his phone and accepts; the control screen opens. */
    @Test
    public void acceptedRequestOpensControlScreen() throws Exception {
        final Activity activity = ask(ConnectActivity.MODE_ACTIVE_CONTROL);
        JSONObject call = bobsCall();
        // MODE_ACTIVE_CONTROL reaches Bob with support "0", MODE_ACTIVE_CONTROLLED with "1", as
        // the two tests assert.
        assertEquals("0", call.getString("support"));
        bobAnswers(call, "accept");
        Ui.await(() -> activity.isFinishing());
        // Robolectric records started activities instead of launching them, so the next one is
        // read from the application shadow.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RemoteControlActivity.class.getName(), next.getComponent().getClassName());
        // The control screen is told it is the requester and gets the same session id Bob
        // answered.
        assertTrue(next.getBooleanExtra("is_requester", false));
        assertEquals(call.getString("sessionId"), next.getStringExtra("session_id"));
    }

    /** Mode 2: Bob refuses to support; the refusal shows. */
    @Test
    public void rejectedRequestShowsRefusal() throws Exception {
        final Activity activity = ask(ConnectActivity.MODE_ACTIVE_CONTROLLED);
        JSONObject call = bobsCall();
        assertEquals("1", call.getString("support"));
        bobAnswers(call, "reject");
        Ui.await(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_status_denial), ShadowToast.getTextOfLatestToast());
    }

    /** Back while waiting withdraws the request on the server. */
    @Test
    public void backWithdrawsRequest() throws Exception {
        Activity activity = ask(ConnectActivity.MODE_ACTIVE_CONTROL);
        // The session id is taken before back, since after the withdrawal the server answers 404
        // for it.
        String sessionId = bobsCall().getString("sessionId");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Each round asks the server again, so the wait ends only once the session is gone.
        Ui.await(() -> {
            bob.call("GET", "/sessions/" + sessionId + "?deviceId={me}&auth={auth}", null);
            return bob.status == 404;
        });
    }

    /** Bob, a contact of this phone, asks it for support; returns the session id. */
    private String bobAsksSupport() throws Exception {
        ContentValues row = new ContentValues();
        // Bob is stored in the local contact table before his request is made.
        row.put("contact_id", bob.id);
        row.put("nickname", "Bob");
        row.put("connection_state", "2");
        app.getContentResolver().insert(ContactProvider.Contract.CONTACT.CONTENT_URI, row);
        // Bob is the requestor with support "1", and this device, by the id from preferences, is
        // the target.
        return bob.call("POST", "/sessions", bob.body("requestor", new JSONObject().put("deviceId", bob.id).put("support", "1")
                .put("language", "en"), "target", new JSONObject().put("deviceId", pref.getDeviceId()))).getString("sessionId");
    }

    /**
     * The asked side: Bob asks this phone for support; the contact list's polling opens the
     * inquiry, and accepting opens the control screen.
     */
    @Test
    public void incomingRequestAcceptedOpensControlScreen() throws Exception {
        // The contact list must be running here, since its polling is what starts the inquiry.
        ActivityController<ContactListActivity> list = Robolectric.buildActivity(ContactListActivity.class).setup();
        // Passes the support notice first, as launch() does in the contact list tests.
        Ui.passSupportNotice();
        bobAsksSupport();
        // The wait holds until the next recorded start is ConnectActivity.
        Ui.await(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(ConnectActivity.class.getName()));
        Intent inquiry = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROL, inquiry.getIntExtra("mode", 0));
        // The list is destroyed here by hand, because tearDown only handles controller.
        list.pause().stop().destroy();
        // The recorded inquiry intent is built by hand, since Robolectric does not launch it.
        controller = Robolectric.buildActivity(ConnectActivity.class, inquiry);
        shadowOf(controller.get()).setIsTaskRoot(false);
        final Activity activity = controller.setup().get();
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.await(() -> activity.isFinishing());
        assertEquals(RemoteControlActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The server's copy of the session must show the accept, not only the local screen change.
        JSONObject session = bob.call("GET", "/sessions/" + inquiry.getStringExtra("session_id") + "?deviceId={me}&auth={auth}", null);
        assertEquals("accept", session.getString("status"));
    }

    /** The asked side by push: the request wakes the locked phone; refusing it locks the phone again. */
    @Test
    public void pushedRequestRefusedLocksAgain() throws Exception {
        String sessionId = bobAsksSupport();
        // Sent to this package only, with the request-control type and Bob's session id, device id
        // and nickname as extras.
        app.sendBroadcast(new Intent(app.getString(R.string.intent_action_request_control)).setPackage(app.getPackageName())
                .putExtra("type", ControlRequestReceiver.EXTRA_TYPE_REQUEST_CONTROL).putExtra("session_id", sessionId).putExtra("device_id", bob.id).putExtra("nickname", "Bob"));
        // Idling the main looper delivers the broadcast and runs its receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        KeyguardManager.KeyguardLock lock = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        // After the broadcast, the keyguard lock reports disabled.
        assertFalse(shadowOf(lock).isEnabled());
        // The receiver started ConnectActivity; its recorded intent is built here.
        controller = Robolectric.buildActivity(ConnectActivity.class, shadowOf(app).getNextStartedActivity());
        final Activity activity = controller.setup().get();
        // Negative is the refusal.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEGATIVE);
        Ui.await(() -> activity.isFinishing());
        // Once the refused screen finishes, the keyguard lock reports enabled again.
        assertTrue(shadowOf(lock).isEnabled());
    }
}
