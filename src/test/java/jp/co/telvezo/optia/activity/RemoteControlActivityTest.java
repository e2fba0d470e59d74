/*
 * Runs the supporter's side of a remote-control session end to end. open() registers this device,
 * has a second peer ask it for support, accepts through ServerClient and opens
 * RemoteControlActivity. startHost runs a host session on its own thread, whose callbacks append
 * short text lines to mHostEvents. Tests drive the screen with touches, clicks and menu items on
 * the main looper, then wait through await and its helpers for the matching host lines or screen
 * state. Most tests call started() first, since it waits until the host has granted control and
 * the desktop bitmap exists. close() stops the host through mHostRuns and destroys the screen
 * after each test.
 */
package jp.co.telvezo.optia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.SendSupportInfo;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.model.ChatLogProvider;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat;
import jp.co.telvezo.ore1.host.service.HostEchoStub;
import jp.co.telvezo.ore1.host.service.HostInputStub;
import jp.co.telvezo.ore1.host.service.HostPaintStub;
import jp.co.telvezo.ore1.host.service.HostPointStub;
import jp.co.telvezo.ore1.host.service.HostSessionStub;
import jp.co.telvezo.ore1.host.service.HostSessionTask;
import jp.co.telvezo.ore1.host.service.HostTextchatStub;
import jp.co.telvezo.orsip1.SessionDesc;
import stub.server.StubServer;

/**
 * The supporter's jobs on RemoteControlActivity, the other end played by a host session built
 * through the app's host classes (HostSessionTask), over the server stand-in's relay.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {
    /**
     * Set once for the class and shared by all tests, which read its support report count and set
     * its time limit.
     */
    private static StubServer s_server;

    /** What the host side saw, one line per callback. */
    private final List<String> mHostEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created by startHost; tests reach its input and text chat through it to act as the host's
     * user.
     */
    private HostSessionTask mHost;
    /**
     * Read by the host thread in onProgress, hence volatile; setting it false lets the host
     * finish.
     */
    private volatile boolean mHostRuns = true;
    /**
     * Seconds handed to the server's limit when started() opens the session;
     * timeLimitEndsTheSession lowers it before calling started().
     */
    private long mLimitSeconds = 1800;
    private ActivityController<RemoteControlActivity> mController;
    private RemoteControlActivity mActivity;

    @BeforeClass
    public static void startServer() {
        s_server = Peer.server();
    }

    /** Ends the host and closes the screen, so that no session outlives its test. */
    @After
    public void close() {
        // Cleared first, so the host stops whether or not a screen was opened.
        mHostRuns = false;
        if (mController != null) {
            // finish() is called only if the test has not already ended the screen; the controller
            // then runs the rest of the lifecycle.
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
            mController.pause().stop().destroy();
        }
    }

    /** Accepts a session request from another phone as the app does, then opens the screen. */
    private RemoteControlActivity open(long limitSeconds, boolean withHost) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerClient me = Peer.registered(context, "supporter");
        OrePreference pref = OrePreference.getInstance(context);
        Peer target = new Peer("target");
        // The target peer posts the session with itself as requestor asking for support and this
        // device as target.
        JSONObject session = target.call("POST", "/sessions", target.body(
                "requestor", new JSONObject().put("deviceId", target.id).put("support", "1"),
                "target", new JSONObject().put("deviceId", pref.getDeviceId())));
        // The limit is set on the server before this device accepts.
        s_server.setLimit(limitSeconds);
        // The accept must return 0.
        assertEquals(0, me.responseRelayConnection(session.getString("sessionId"), true));
        if (!withHost) {
            // A relay that hangs up on every connection.
            final java.net.ServerSocket relay = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
            // Pointing the relay URL at this socket makes every session connection fail right
            // after it is made.
            pref.setRelayUrl("orcps://127.0.0.1:" + relay.getLocalPort() + "/");
            Thread hangUp = new Thread() {
                public void run() {
                    try {
                        for (;;) {
                            // Each accepted connection is closed at once; the loop ends only on an
                            // I/O error.
                            relay.accept().close();
                        }
                    } catch (java.io.IOException e) {
                        // the test is over
                    }
                }
            };
            // A daemon thread does not keep the JVM running after the tests.
            hangUp.setDaemon(true);
            hangUp.start();
        }
        Intent intent = new Intent(context, RemoteControlActivity.class)
                .putExtra(RemoteControlActivity.INTENT_KEY_TARGET_ID, target.id)
                .putExtra(RemoteControlActivity.INTENT_KEY_TARGET_NICKNAME, "target");
        mController = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup();
        mActivity = mController.get();
        // Runs the fragment transactions queued during setup, so dialog fragments such as
        // "progress" can be found by tag at once.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        if (withHost) {
            // As the controlled phone's RemoteControlledActivity describes its session.
            SessionDesc desc = new SessionDesc(pref.getRelayUrl(), pref.getRelaySessionId());
            // The SIP parameter comes from the same integer resource the app reads.
            desc.setSipParam(context.getResources().getInteger(R.integer.orsip1_sessiondesc_sip_msec));
            startHost(desc);
        }
        // The platform creates the desktop surface with the view's size.
        final View view = mActivity.mRemoteView;
        ((SurfaceHolder.Callback) mActivity.mRemoteView.getChildAt(0)).surfaceCreated(
                new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Rect getSurfaceFrame() {
                        // The frame is computed when asked, so it reflects the view's size at that
                        // moment.
                        return new Rect(0, 0, view.getWidth(), view.getHeight());
                    }
                });
        return mActivity;
    }

    private void startHost(SessionDesc desc) {
        HostSessionTask.ICallback task = new HostSessionTask.ICallback() {
            public void onCreate(int token) {
            }

            public void onDestroy(int token) {
                // Recorded so tests can wait for the host to end after a disconnect.
                mHostEvents.add("destroyed");
            }

            public boolean onProgress(int token) {
                // The host keeps running only while this returns true; close() turns it off.
                return mHostRuns;
            }
        };
        HostSessionStub.ICallback session = new HostSessionStub.ICallback() {
            public void onCreate(int token) {
            }

            public void onDestroy(int token) {
            }

            public void onStateChanged(int token, int prev, int next) {
            }

            public void onScheme(int token, int scheme) {
            }

            public void onUpdateChunkThroughput(int token, int sumMillis, int sumBytes, int lastMillis, int lastBytes) {
            }

            public void onSetupDesktopDefaultUint32Params(SparseIntArray params) {
            }
        };
        HostInputStub.ICallback input = new HostInputStub.ICallback() {
            public void onCreate(int token) {
            }

            public void onDestroy(int token) {
            }

            public void onStateChanged(int token, int state) {
                // Lines take forms such as "input <state>" and "mouse <action> <x> <y>";
                // awaitHostAt reads the last two numbers as host coordinates.
                mHostEvents.add("input " + state);
            }

            public void onMouseEvent(int token, int action, int x, int y) {
                mHostEvents.add("mouse " + action + " " + x + " " + y);
            }

            public void onTouchEventStarted(int token, int action, int index, int count) {
            }

            public void onTouchEventProgress(int token, int id, int x, int y) {
            }

            public void onTouchEventFinished(int token) {
            }
        };
        HostPaintStub.ICallback paint = new HostPaintStub.ICallback() {
            public void onCreate(int token) {
            }

            public void onDestroy(int token) {
            }

            public void onStateChanged(int token, int oldState, int newState) {
            }

            public void onPress(int token, int x, int y) {
                mHostEvents.add("press " + x + " " + y);
            }

            public void onMove(int token, int x, int y) {
                mHostEvents.add("stroke " + x + " " + y);
            }

            public void onRelease(int token, int x, int y) {
                mHostEvents.add("release " + x + " " + y);
            }

            public void onClear(int token) {
                mHostEvents.add("clear");
            }

            public void onStarted(int token) {
                mHostEvents.add("paint started");
            }

            public void onStopped(int token) {
                mHostEvents.add("paint stopped");
            }
        };
        HostPointStub.ICallback point = new HostPointStub.ICallback() {
            public void onCreate(int token) {
            }

            public void onDestroy(int token) {
            }

            public void onStateChanged(int token, int oldState, int newState) {
            }

            public void onStarted(int token) {
                mHostEvents.add("point started");
            }

            public void onStopped(int token) {
                mHostEvents.add("point stopped");
            }

            public void onShow(int token, int form, int x, int y) {
                // The pointer form is dropped; only the position is checked.
                mHostEvents.add("show " + x + " " + y);
            }

            public void onHide(int token) {
                mHostEvents.add("hide");
            }

            public void onMove(int token, int x, int y) {
                mHostEvents.add("point " + x + " " + y);
            }
        };
        HostTextchatStub.ICallback chat = new HostTextchatStub.ICallback() {
            public void onCreate(int token) {
            }

            public void onDestroy(int token) {
            }

            public void onStateChanged(int token, int prev, int next) {
            }

            public void onMessage(int token, String message) {
                // The message is recorded as received, markers included, such as "chat ready?[?]".
                mHostEvents.add("chat " + message);
            }
        };
        HostEchoStub.ICallback echo = new HostEchoStub.ICallback() {
            public void onDone(int token, int result) {
            }

            public void onEcho(int token) {
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // Built with the session description and the callbacks above, with null in place of those
        // not used.
        mHost = new HostSessionTask(context, null, 1, desc, task, session, input, null, paint, point,
                new Textchat.TextchatParam(1024, 1024), chat, new Echo.EchoParam(500, 5000, 3000), echo,
                false, null, null);
        // Runs on its own thread named "host", so callbacks arrive off the main thread; this is
        // why mHostEvents is a synchronized list.
        new Thread(mHost, "host").start();
    }

    /** Runs the main looper until the condition holds. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // A 20-second wall-clock deadline covers the whole wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Each round advances the main looper's clock by 10 ms and runs what is due, then
            // sleeps 10 ms of real time so the host thread and server can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (System.currentTimeMillis() > end) {
                // The failure message lists every host line seen so far.
                fail("timed out waiting for " + what + "; host saw " + mHostEvents);
            }
            Thread.sleep(10);
        }
    }

    private void awaitHost(final String event) throws Exception {
        await(event, new Callable<Boolean>() {
            public Boolean call() {
                // Needs an exact line match, so "chat hello" would not match "chat hello!".
                return mHostEvents.contains(event);
            }
        });
    }

    private static boolean showing(RemoteControlActivity activity, String tag) {
        // False when the fragment is absent, has no dialog, or its dialog is hidden; the cast
        // assumes any fragment under the tag is a DialogFragment.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = fragment == null ? null : ((DialogFragment) fragment).getDialog();
        return dialog != null && dialog.isShowing();
    }

    private static Bitmap desktop(RemoteControlActivity activity) {
        // Reads the view's private mBitmap by reflection; it is null until a desktop exists.
        return getField(activity.mRemoteView, "mBitmap");
    }

    /** Opens the session and waits until the host's screen shows and control is granted. */
    private RemoteControlActivity started() throws Exception {
        final RemoteControlActivity activity = open(mLimitSeconds, true);
        // The progress dialog must be up before the host has done anything.
        assertTrue(showing(activity, "progress"));
        await("control request", new Callable<Boolean>() {
            public Boolean call() {
                // The host's input state callback reporting 0 is taken as the screen's control
                // request arriving.
                return mHostEvents.contains("input 0");
            }
        });
        // The host's user grants control.
        mHost.getInput().accept();
        await("desktop", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // All three must hold at once: progress gone, a desktop bitmap, and the paint
                // toggle enabled.
                return !showing(activity, "progress") && desktop(activity) != null
                        && activity.findViewById(R.id.toggle_paint).isEnabled();
            }
        });
        return activity;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same instant, and the event goes straight to the
        // desktop child rather than through the activity.
        long now = SystemClock.uptimeMillis();
        mActivity.mRemoteView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The host event that starts with prefix, with its last two numbers near x and y. */
    private void awaitHostAt(final String prefix, final int x, final int y) throws Exception {
        await(prefix + " " + x + " " + y, new Callable<Boolean>() {
            public Boolean call() {
                // Iterating a synchronized list requires holding its lock, since the host thread
                // can append meanwhile.
                synchronized (mHostEvents) {
                    for (String event : mHostEvents) {
                        String[] v = event.split(" ");
                        // The prefix is checked before parsing, so lines with text tails are never
                        // parsed; with prefix "mouse 1", x 540 and y 960, the line "mouse 1 541
                        // 958" matches because each axis is within 3.
                        if (event.startsWith(prefix + " ") && Math.abs(Integer.parseInt(v[v.length - 2]) - x) <= 3
                                && Math.abs(Integer.parseInt(v[v.length - 1]) - y) <= 3) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
    }

    private Dialog dialog(String tag) {
        // Throws NullPointerException when no fragment has the tag.
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // The options menu is rebuilt, and the idle lets that happen, so enabled states are
        // current.
        mActivity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem item = shadowOf(mActivity).getOptionsMenu().findItem(id);
        // A disabled item fails the test instead of being selected.
        assertTrue(item.isEnabled());
        mActivity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the support-report service that the end of the session started. */
    private void awaitSupportReport(int before) throws Exception {
        // Robolectric records started services without running them, so the next one must be the
        // support report, which is then created and started here.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SendSupportInfo.class.getName(), report.getComponent().getClassName());
        Robolectric.buildIntentService(SendSupportInfo.class, report).create().startCommand(0, 1);
        final int count = before;
        await("support report", new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the server holds more reports than it did before the session ended.
                return s_server.supportReports().size() > count;
            }
        });
    }

    @Test
    public void openSessionShowsHostScreen() throws Exception {
        RemoteControlActivity activity = started();
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The host runs in this process, so its screen matches this display's metrics.
        assertEquals(metrics.widthPixels, desktop(activity).getWidth());
        assertEquals(metrics.heightPixels, desktop(activity).getHeight());
    }

    @Test
    public void optionsMenuTogglesFitAndOneToOneAndDragPans() throws Exception {
        started();
        float fit = (Float) getField(mActivity.mRemoteView, "mCurrentScale");
        // The starting scale fits the desktop into the view and is below 1.
        assertTrue(fit < 1.0f);
        // The fitting item switches the view to 1:1.
        menu(R.id.menuitem_fitting);
        assertEquals(1.0f, (Float) getField(mActivity.mRemoteView, "mCurrentScale"), 0.0f);
        int left = ((Rect) getField(mActivity.mRemoteView, "mCurrentRect")).left;
        // At 1:1, dragging 80 px to the left pans, so the visible rectangle's left edge must end
        // up smaller.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 100);
        touch(MotionEvent.ACTION_MOVE, 20, 100);
        touch(MotionEvent.ACTION_UP, 20, 100);
        assertTrue(((Rect) getField(mActivity.mRemoteView, "mCurrentRect")).left < left);
        // Toggling again restores exactly the fitted scale.
        menu(R.id.menuitem_fitting);
        assertEquals(fit, (Float) getField(mActivity.mRemoteView, "mCurrentScale"), 0.0f);
    }

    @Test
    public void tapsReachHostAtTheirPlaceInControlMode() throws Exception {
        started();
        // Control mode shows the home button.
        click(R.id.toggle_ctrl);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_home).getVisibility());
        View view = mActivity.mRemoteView;
        // A tap in the middle of the view must land near the middle of the host's frame, whatever
        // the scale.
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        Bitmap frame = desktop(mActivity);
        // The single tap must yield two mouse lines, with actions 1 and 2.
        awaitHostAt("mouse 1", frame.getWidth() / 2, frame.getHeight() / 2);
        awaitHostAt("mouse 2", frame.getWidth() / 2, frame.getHeight() / 2);
    }

    @Test
    public void markerAndPointerReachHostAndClearWhenOff() throws Exception {
        started();
        View view = mActivity.mRemoteView;
        Bitmap frame = desktop(mActivity);
        int cx = frame.getWidth() / 2, cy = frame.getHeight() / 2;
        // Marker mode on: the host must report the start before touches are sent.
        click(R.id.toggle_paint);
        awaitHost("paint started");
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        awaitHostAt("press", cx, cy);
        awaitHostAt("release", cx, cy);
        click(R.id.toggle_paint);
        // Turning the marker off makes the host clear the drawing and then stop.
        awaitHost("clear");
        awaitHost("paint stopped");

        click(R.id.toggle_point);
        awaitHost("point started");
        // Pointer mode shows the pointer on a touch down alone, without an up.
        touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        awaitHostAt("show", cx, cy);
        click(R.id.toggle_point);
        // Turning the pointer off hides it.
        awaitHost("hide");
    }

    @Test
    public void chatMessagesAndQuestionGoBothWaysAndAreLogged() throws Exception {
        started();
        await("chat", new Callable<Boolean>() {
            public Boolean call() {
                // The wait holds until the chat button is enabled, and only then is it clicked.
                return mActivity.findViewById(R.id.button_chat).isEnabled();
            }
        });
        click(R.id.button_chat);
        Dialog chat = dialog("chat");
        ((EditText) chat.findViewById(R.id.edit_text)).setText("hello");
        chat.findViewById(R.id.button_send).performClick();
        // The message button marks the next text as a question, and the host receives it with
        // "[?]" appended.
        chat.findViewById(R.id.button_message).performClick();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("ready?");
        chat.findViewById(R.id.button_send).performClick();
        awaitHost("chat hello");
        awaitHost("chat ready?[?]");
        // The host's user sends an answer ending in "[?r]" and then a plain message.
        mHost.getTextchat().sendMessageUTF8("yes[?r]");
        mHost.getTextchat().sendMessageUTF8("bye");
        final Context context = RuntimeEnvironment.getApplication();
        await("log", new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = context.getContentResolver().query(ChatLogProvider.Contract.CHAT_LOG.CONTENT_URI, null, null, null, null);
                // Four rows are expected: two sent and two received.
                int n = c.getCount();
                c.close();
                return n == 4;
            }
        });
        Cursor c = context.getContentResolver().query(ChatLogProvider.Contract.CHAT_LOG.CONTENT_URI, null, null, null, null);
        StringBuilder log = new StringBuilder();
        while (c.moveToNext()) {
            // Columns 3, 5 and 6 are joined per row. Column 3 reads 1 for sent rows and 0 for
            // received ones. Column 5 reads 1 for the question, 2 for the answer and 0 otherwise.
            // Column 6 holds the text without markers.
            log.append(c.getInt(3)).append(c.getInt(5)).append(c.getString(6)).append(' ');
        }
        c.close();
        assertEquals("10hello 11ready? 02yes 00bye ", log.toString());
    }

    @Test
    public void performanceSettingsScaleTheHostScreen() throws Exception {
        started();
        final int width = desktop(mActivity).getWidth();
        menu(R.id.menuitem_setting);
        android.app.AlertDialog settings = (android.app.AlertDialog) dialog("config");
        // Clicking the checked auto-adjustment box turns it off, stored as 0.
        settings.findViewById(R.id.check_auto_adjustment).performClick();
        // Codec v1 is stored as 1; quality position 4 is stored as 50, as asserted below.
        settings.findViewById(R.id.radio_codec_v1).performClick();
        ((android.widget.SeekBar) settings.findViewById(R.id.seek_quality)).setProgress(4);
        // (8 + 1) * 5 + 5 = 50 %
        ((android.widget.SeekBar) settings.findViewById(R.id.seek_scale)).setProgress(8);
        // OK applies the settings, and the host's frame is then resized to the new scale.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("half-size screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Integer halving of the starting width, matching the 50 % scale.
                return desktop(mActivity).getWidth() == width / 2;
            }
        });
        OrePreference pref = OrePreference.getInstance(mActivity);
        assertEquals(0, pref.getRemoteAutoAdjustment());
        assertEquals(1, pref.getRemoteCodec());
        assertEquals(50, pref.getRemoteQuality());
    }

    @Test
    public void echoLightsTheQualityIconAndDisconnectSendsTheReport() throws Exception {
        started();
        final ImageButton icon = (ImageButton) mActivity.findViewById(R.id.connection_status_host);
        await("good connection", new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once echo results have turned the connection icon green.
                return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.connection_host_green;
            }
        });
        // Counted before the disconnect, so the new report can be told apart.
        int reports = s_server.supportReports().size();
        // The disconnect button asks for confirmation in the "discon" dialog.
        click(R.id.button_discconect);
        ((android.app.AlertDialog) dialog("discon")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.msg_end_support), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
        awaitSupportReport(reports);
        // Ending the session also destroys the host.
        awaitHost("destroyed");
    }

    @Test
    public void timeLimitEndsTheSession() throws Exception {
        // Long enough that the limit does not run out while started() waits for the desktop.
        mLimitSeconds = 10;
        started();
        int reports = s_server.supportReports().size();
        // Advancing the looper clock by 11 seconds passes the 10-second limit without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(mActivity.getString(R.string.err_support_over_time), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
        awaitSupportReport(reports);
    }

    @Test
    public void relayFailureOffersReconnect() throws Exception {
        // Without a host, the relay hangs up, so the session fails.
        open(1800, false);
        await("reconnect offer", new Callable<Boolean>() {
            public Boolean call() {
                return showing(mActivity, "reconnect");
            }
        });
        assertEquals(mActivity.getString(R.string.err_relay_session_failed), ShadowToast.getTextOfLatestToast());
        ((android.app.AlertDialog) dialog("reconnect")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the screen tries again and shows progress.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(mActivity, "progress"));
    }

    @Test
    public void recreatedScreenKeepsTheSessionAndCanEndIt() throws Exception {
        started();
        // Recreation must keep the running session; mActivity is reassigned because the helpers
        // and close() use it.
        mController.recreate();
        mActivity = mController.get();
        click(R.id.button_discconect);
        ((android.app.AlertDialog) dialog("discon")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
        // The recreated screen can still end the session, and the host reports it is destroyed.
        awaitHost("destroyed");
    }
}
