/*
 * Robolectric tests of the controlled side of a support session, driving RemoteControlledActivity
 * and OreHostService while a Supporter plays the remote side over the relay. connect() registers
 * this device, has a Peer open a session aimed at it, accepts the session, and keeps the session's
 * connect block in a field; it then binds the created service, launches the activity and waits for
 * the first frame. Tests hand the supporter actions through later() and poll for their effects
 * with await, which pumps the main looper and delivers started services by hand. end() shuts the
 * supporter down and waits for the service to drop its host, so no callback leaks into the next
 * test.
 */
package jp.co.telvezo.optia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.Socket;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.Callable;

import jp.co.telvezo.optia.IOreHostService;
import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.OreHostService;
import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.model.ChatLogProvider;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;
import jp.co.telvezo.ore1.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * The controlled side's jobs, each from the session that ConnectActivity accepted on the server
 * stand-in, with the supporter played by the engine's Guest (Supporter).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlledActivityTest {
    /**
     * Set afresh by connect() before every test and shared by the tests and helpers below.
     */
    private OreApplication app;
    private Peer peer;
    private String myId;
    /**
     * The session's connect block; relaySessionId and cert from it feed newSupporter, and the
     * dropper thread reuses relaySessionId.
     */
    private JSONObject connect;
    /**
     * Replaced on reconnect and set to null after a cut, so that end() only shuts down a live
     * supporter.
     */
    private Supporter supporter;
    /**
     * Kept so that await hands started-service intents to the same instance the application bound.
     */
    private ServiceController<OreHostService> service;
    private ActivityController<RemoteControlledActivity> activity;

    @BeforeClass
    public static void server() {
        // Runs once before any test; the tests call Peer.server() again for the relay port and the
        // support reports.
        Peer.server();
    }

    /**
     * Being supported: the service starts, the beacon finds nobody on the LAN, the session goes
     * through the relay, the screen moves to the back and the supporter has the first frame.
     */
    @Before
    public void connect() throws Exception {
        app = (OreApplication) RuntimeEnvironment.getApplication();
        // As installed: the permissions the host engine asks for are granted, and the terminal's
        // checks are made afresh.
        shadowOf(app).grantPermissions(Host.getStandardPermissionNames());
        // Granted before freshTerminal so the terminal's checks see both sets of permissions.
        shadowOf(app).grantPermissions(Host.getSystemPermissionNames());
        freshTerminal();
        // This device registers as "Taro"; myId is then read from its preferences, and Hanako's
        // session request targets that id with support set to "1".
        ServerClient me = Peer.registered(app, "Taro");
        peer = new Peer("Hanako");
        myId = OrePreference.getInstance(app).getDeviceId();
        JSONObject target = new JSONObject().put("deviceId", myId);
        String sessionId = peer.call("POST", "/sessions", peer.body("requestor",
                new JSONObject().put("deviceId", peer.id).put("support", "1"), "target", target)).getString("sessionId");
        // What ConnectActivity does on accepting the request.
        assertEquals(0, me.responseRelayConnection(sessionId, true));
        // The peer reads the accepted session; the {me} and {auth} placeholders are handed to
        // Peer.call unchanged.
        connect = peer.call("GET", "/sessions/" + sessionId + "?deviceId={me}&auth={auth}", null)
                .getJSONObject("connect");

        // The system's part: the service that the application's ServiceClient binds.
        service = Robolectric.buildService(OreHostService.class).create();
        // Binding the service's ComponentName returns this instance's binder, so the application's
        // client talks to the same service that await later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OreHostService.class), service.get().onBind(null));
        // Launched as the side that did not request, with the peer's id and nickname; setup() runs
        // create, start and resume.
        activity = Robolectric.buildActivity(RemoteControlledActivity.class,
                new Intent(app, RemoteControlledActivity.class).putExtra("target_id", peer.id)
                        .putExtra("target_nickname", "Hanako").putExtra("is_requester", false)).setup();
        supporter = newSupporter();
        // The supporter's actions use the size of the first frame.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity.get()).isTaskMovedToBack() && supporter.frame != null;
            }
        });
        // Leaves the activity in the background, so a test that needs one of its dialogs must call
        // start().resume() itself.
        activity.pause().stop();
    }

    /**
     * Each test's session ends within it, so that none of its callbacks reaches the next one, and
     * the terminal's checks made with this test's permissions are dropped.
     */
    @After
    public void end() throws Exception {
        // Dropped before waiting, so the next connect() builds the terminal's checks with its own
        // permissions.
        freshTerminal();
        if (supporter != null) {
            supporter.shutdown();
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    IOreHostService host = app.getService();
                    // Done once the supporter reports the end and the service either is unbound or
                    // has no host at index 0; await fails after 30 seconds.
                    return supporter.ended && (host == null || host.get(0) == null);
                }
            });
        }
    }

    @Test
    public void beingSupportedShowsIconAndNotification() throws Exception {
        // The foreground notification needs a channel and a content intent; the icon must be a
        // system overlay, not an in-app window.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification.getChannelId());
        assertNotNull(notification.contentIntent);
        View icon = awaitIcon();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) icon.getLayoutParams()).type);
    }

    @Test
    public void remoteControlShowsTapsMarkerAndPointer() throws Exception {
        // Each supporter action goes through later(), and its effect is polled with await so the
        // main looper keeps running.
        final Supporter s = supporter;
        s.later(new Runnable() {
            public void run() {
                // Input starts at the size of the first frame; this test passes true where the
                // permanent-grant test passes false.
                s.input.start(s.frame.getWidth(), s.frame.getHeight(), true);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Control is on once inputState reaches 2, the same value the permanent-grant test
                // waits for.
                return s.inputState == 2;
            }
        });
        s.tap(100, 200);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A tap at (100,200) must appear among the input overlay's dots with the same
                // coordinates.
                return dots().contains("100,200");
            }
        });

        s.later(new Runnable() {
            public void run() {
                s.paint.start();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return paintOverlay() != null;
            }
        });
        s.later(new Runnable() {
            public void run() {
                s.paint.press(10, 20);
                s.paint.move(110, 220);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                RectF bounds = stroke();
                // A press at (10,20) and a move to (110,220) give a path whose exact bounds are
                // that rectangle.
                return bounds != null && bounds.equals(new RectF(10, 20, 110, 220));
            }
        });
        s.later(new Runnable() {
            public void run() {
                s.paint.clear();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // clear() empties the path, so its bounds are empty and stroke() returns null.
                return stroke() == null;
            }
        });

        s.later(new Runnable() {
            public void run() {
                s.point.start();
                s.point.move(50, 60);
                s.point.show();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                ImageView pointer = overlay(ImageView.class, View.NO_ID);
                if (pointer == null) {
                    return false;
                }
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pointer.getLayoutParams();
                // The pointer overlay sits at the moved position, so its layout x and y read 50
                // and 60.
                return lp.x == 50 && lp.y == 60;
            }
        });
        s.later(new Runnable() {
            public void run() {
                s.point.hide();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // overlay() skips invisible views, so this holds whether hide() removes the
                // pointer or only hides it.
                return overlay(ImageView.class, View.NO_ID) == null;
            }
        });
    }

    /** A permanent grant lets the next request in without the screen's answer. */
    @Test
    public void permanentControlIsAcceptedAutomaticallyAfterwards() throws Exception {
        final Supporter s = supporter;
        s.later(new Runnable() {
            public void run() {
                // The first start is answered on the screen, because await runs the main looper.
                s.input.start(s.frame.getWidth(), s.frame.getHeight(), false);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return s.inputState == 2;
            }
        });
        s.later(new Runnable() {
            public void run() {
                s.input.stop();
                s.input.start(s.frame.getWidth(), s.frame.getHeight(), false);
            }
        });
        // The main thread, where the screen answers, does not run meanwhile.
        long end = System.currentTimeMillis() + 5000;
        while (s.inputState == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Only sleeps here, so reaching 2 again proves the grant was applied without a screen
        // answer.
        while (s.inputState != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(2, s.inputState);
    }

    @Test
    public void chatBothWaysAnswersAQuestion() throws Exception {
        final Supporter s = supporter;
        final EditText text = (EditText) activity.get().findViewById(R.id.edit_text);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The chat field turns enabled once the chat channel is up, so the message is not
                // sent before it.
                return text.isEnabled();
            }
        });
        s.later(new Runnable() {
            public void run() {
                // The question arrives stored without its "[?]" suffix, as log_type 1, and brings
                // the screen forward.
                s.textchat.sendMessageUTF8("Is the screen dark?[?]");
            }
        });
        // The question is logged and brings the screen to the front, where it asks.
        await(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = app.getContentResolver().query(ChatLogProvider.Contract.CHAT_LOG.CONTENT_URI, null,
                        "log = ? AND log_type = 1", new String[] { "Is the screen dark?" }, null);
                try {
                    return c.getCount() == 1;
                } finally {
                    c.close();
                }
            }
        });
        // Dialogs show only while the activity is resumed.
        activity.start().resume();
        alert("Is the screen dark?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        text.setText("Thank you");
        activity.get().findViewById(R.id.button_send).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The positive answer goes back as the yes string followed by "[?r]"; the typed
                // reply goes as plain text.
                return s.messages.contains(app.getString(R.string.yes) + "[?r]") && s.messages.contains("Thank you");
            }
        });
    }

    /** At density 2 the service's default scale halves the screen; the supporter's scale is kept. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void screenFollowsDefaultsAndPushedScale() throws Exception {
        final Supporter s = supporter;
        final DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A tolerance of 1 absorbs rounding; for example, a width of 1081 halves to 540 in
                // integer division while the frame may be 541.
                return s.frame != null && Math.abs(s.frame.getWidth() - metrics.widthPixels / 2) <= 1;
            }
        });
        s.later(new Runnable() {
            public void run() {
                // Once this value is pushed and flushed, the frame must match the full pixel width
                // and height.
                s.desktop.pushUint32Param(4, 65535);
                s.desktop.flushUint32Param();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(s.frame.getWidth() - metrics.widthPixels) <= 1
                        && Math.abs(s.frame.getHeight() - metrics.heightPixels) <= 1;
            }
        });
    }

    @Test
    public void endByIconShutsDownAndReports() throws Exception {
        final View icon = awaitIcon();
        long t = SystemClock.uptimeMillis();
        // A down and an up at (5,5) 10 ms apart make a tap on the icon.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // The tap brings the screen to the front, where it asks whether to end.
        activity.start().resume();
        // Confirming the end must both end the supporter's session and finish the activity.
        alert(app.getString(R.string.inquire_discon_support)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return supporter.ended && activity.get().isFinishing();
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A report mentioning this device's id must reach the server once the session
                // ends.
                for (String report : Peer.server().supportReports()) {
                    if (report.contains(myId)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The request came by push, which put the screen lock aside; the end of the session puts it back. */
    @Test
    public void endBySupporterSaysSo() throws Exception {
        // Calls the receiver's wakeUp by reflection, as a push would, which turns the screen lock
        // off.
        callInstanceMethod(new ControlRequestReceiver(), "wakeUp", from(Context.class, app));
        KeyguardManager.KeyguardLock lock = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse(shadowOf(lock).isEnabled());
        // The remote side ends the session, so the toast names the target's end, and the lock must
        // be back on.
        supporter.shutdown();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.msg_end_support_by_target).equals(ShadowToast.getTextOfLatestToast())
                        && activity.get().isFinishing();
            }
        });
        assertTrue(shadowOf(lock).isEnabled());
    }

    /**
     * A relay failure while supported: the screen comes to the front and tries again by itself;
     * when that try fails too, it asks whether to reconnect, and reconnects.
     */
    @Test
    public void relayFailureAsksToReconnect() throws Exception {
        awaitIcon();
        // The supporter is cut, not shut down, and set to null so end() skips it; a fresh one
        // joins after the reconnect.
        supporter.cut();
        supporter = null;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.err_relay_session_failed).equals(ShadowToast.getTextOfLatestToast())
                        && overlay(View.class, R.id.image_view_icon) == null;
            }
        });
        // The screen has asked to come to the front. Its new try meets a relay that drops the
        // connection each time right after pairing it.
        activity.start().resume();
        // A one-element array lets the dropper thread read a flag that the test clears.
        final boolean[] dropping = { true };
        Thread dropper = new Thread(new Runnable() {
            public void run() {
                while (dropping[0]) {
                    // Each round connects to the relay, presents the session id as one line, and
                    // waits up to 200 ms for a byte; closing the socket drops whatever was paired.
                    try (Socket socket = new Socket("127.0.0.1", Peer.server().relayPort())) {
                        socket.setSoTimeout(200);
                        socket.getOutputStream().write((connect.getString("relaySessionId") + "\n").getBytes());
                        socket.getInputStream().read();
                    } catch (Exception e) {
                        // dropped, or nobody paired within the timeout
                    }
                }
            }
        });
        dropper.start();
        // The question appears only after the screen's own retry has failed against the dropper.
        AlertDialog reconnect = alert(app.getString(R.string.inquire_reconnect_msg));
        // The dropper is stopped and joined before the click, so the reconnect meets a relay that
        // pairs normally.
        dropping[0] = false;
        dropper.join();
        reconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new supporter joins the same relay session id with the same certificate.
        supporter = newSupporter();
        final Supporter s = supporter;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return s.frame != null;
            }
        });
        // The first session's input overlay is gone; the picture of its dots is still usable.
        assertFalse(((Bitmap) getField(service.get(), "mInputViewBmp")).isRecycled());
    }

    private static void freshTerminal() {
        // Clears the static singleton by reflection, so the next use builds it and makes its
        // checks again.
        setStaticField(TerminalUtil.class, "m_instance", null);
    }

    private Supporter newSupporter() throws Exception {
        // The certificate comes Base64-encoded in the connect block and is passed on as a decoded
        // string.
        return new Supporter(Peer.server().relayPort(), connect.getString("relaySessionId"),
                new String(Base64.decode(connect.getString("cert"), Base64.DEFAULT)));
    }

    private View awaitIcon() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return overlay(View.class, R.id.image_view_icon) != null;
            }
        });
        // Looked up again after the wait, because the callable cannot return the view.
        return overlay(View.class, R.id.image_view_icon);
    }

    /** Waits for the shown question with this message. */
    private AlertDialog alert(final String message) throws Exception {
        // A one-element array carries the match out of the callable; if several dialogs match, the
        // last one in the list wins.
        final AlertDialog[] found = new AlertDialog[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && d.isShowing()
                            && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                        found[0] = (AlertDialog) d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Runs the main looper and the system's part (started services get their intents, an
     * IntentService runs its one) until the condition holds.
     */
    private void await(Callable<Boolean> until) throws Exception {
        // Failing throws an AssertionError, which ends the test.
        long end = System.currentTimeMillis() + 30000;
        while (!until.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round advances the main looper's clock by 10 ms, then drains the started
            // services.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                if (c == OreHostService.class) {
                    // Intents for OreHostService go to the bound instance, always with flags 0 and
                    // start id 1; intents for other services that are not IntentServices are
                    // dropped.
                    service.withIntent(i).startCommand(0, 1);
                } else if (IntentService.class.isAssignableFrom(c)) {
                    // An IntentService is built new for each intent and handles it at once.
                    Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent();
                }
            }
            // Real time passes too, so the supporter's and the relay's threads make progress.
            Thread.sleep(10);
        }
    }

    /** The top-level overlay of this class holding a view with this id (NO_ID: itself), or null. */
    private <T extends View> T overlay(Class<T> type, int id) {
        // Only views added through the service's WindowManager are searched, in the order the
        // shadow lists them; the first visible match wins.
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v) && (id == View.NO_ID || v.findViewById(id) != null) && v.getVisibility() == View.VISIBLE) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** The fading dots of the input overlay, as "x,y". */
    private Collection<String> dots() throws Exception {
        // Empty when no input overlay is shown.
        java.util.List<String> result = new java.util.ArrayList<String>();
        GLSurfaceView view = overlay(GLSurfaceView.class, View.NO_ID);
        if (view != null) {
            Object renderer = getField(view, "mRenderer");
            // The dots live on the renderer's enclosing instance, reached through its this$0
            // field; each dot's mX and mY are joined as "x,y".
            Object input = getField(renderer, "this$0");
            for (Object p : (Collection<?>) getField(input, "mInputPoint")) {
                result.add(getField(p, "mX") + "," + getField(p, "mY"));
            }
        }
        return result;
    }

    /** The marker overlay while it is shown, or null. */
    private View paintOverlay() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(
                service.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The GLSurfaceView is the input overlay, so any other visible SurfaceView is taken as
            // the marker overlay.
            if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    /** The bounds of the marker stroke on the paint overlay, or null when it is blank. */
    private RectF stroke() throws Exception {
        View v = paintOverlay();
        if (v == null) {
            return null;
        }
        // The stroke's path belongs to the surface's enclosing instance.
        Object paintView = getField(v, "this$0");
        Path path = (Path) getField(paintView, "mPath");
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Bounds are computed exactly; an empty path gives an empty rectangle and so null.
        return bounds.isEmpty() ? null : bounds;
    }

    /**
     * The marker's and pointer's states reach their binders, and a pointer stopped while shown
     * shows again after a restart.
     */
    @Test
    public void pointerShowsAgainAfterRestart() throws Exception {
        final Supporter s = supporter;
        s.later(new Runnable() {
            public void run() {
                s.paint.start();
                s.point.start();
                s.point.move(50, 60);
                s.point.show();
            }
        });
        // The marker and the pointer are both started here, so their binders in host 0's builder
        // both report state 4.
        awaitPointer(true);
        Object builder = getField(app.getService().get(0), "mBuilder");
        assertEquals(4, ((jp.co.telvezo.ore1.host.service.IHostPaint) getField(builder, "mPaint")).getState());
        assertEquals(4, ((jp.co.telvezo.ore1.host.service.IHostPoint) getField(builder, "mPoint")).getState());
        s.later(new Runnable() {
            public void run() {
                s.point.stop();
            }
        });
        // Stopped while shown, the pointer overlay disappears.
        awaitPointer(false);
        s.later(new Runnable() {
            public void run() {
                s.point.start();
                s.point.show();
            }
        });
        // A restart followed by show brings it back; its position is not checked again here.
        awaitPointer(true);
    }

    private void awaitPointer(final boolean shown) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Compares presence with the wanted answer, so one helper waits for both showing
                // and hiding.
                return (overlay(ImageView.class, View.NO_ID) != null) == shown;
            }
        });
    }
}
