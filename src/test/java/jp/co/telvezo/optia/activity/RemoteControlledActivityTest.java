package jp.co.telvezo.optia.activity;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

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
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.OreHostService;
import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.optia.widget.FloatingIconView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The controlled side's jobs, from the session that ConnectActivity accepted on the server
 * stand-in to its end, with the supporter played by the engine's Guest.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlledActivityTest {
    private OreApplication app;
    private Peer peer;
    private Supporter supporter;
    private ServiceController<OreHostService> service;
    private ActivityController<RemoteControlledActivity> activity;

    @BeforeClass
    public static void server() {
        Peer.server();
    }

    /** Being supported: the service starts, the beacon finds nobody, the relay connects. */
    @Before
    public void connect() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = (OreApplication) RuntimeEnvironment.getApplication();
        // As installed: the permissions the host engine asks for are granted, and the terminal's
        // checks are made afresh.
        shadowOf(app).grantPermissions(Host.getStandardPermissionNames());
        shadowOf(app).grantPermissions(Host.getSystemPermissionNames());
        Field terminal = TerminalUtil.class.getDeclaredField("m_instance");
        terminal.setAccessible(true);
        terminal.set(null, null);
        ServerClient me = Peer.registered(app, "Taro");
        peer = new Peer("Hanako");
        JSONObject target = new JSONObject().put("deviceId", OrePreference.getInstance(app).getDeviceId());
        String sessionId = peer.call("POST", "/sessions", peer.body("requestor",
                new JSONObject().put("deviceId", peer.id).put("support", "1"), "target", target)).getString("sessionId");
        // What ConnectActivity does on accepting the request.
        assertEquals(0, me.responseRelayConnection(sessionId, true));
        JSONObject connect = peer.call("GET", "/sessions/" + sessionId + "?deviceId={me}&auth={auth}", null)
                .getJSONObject("connect");
        supporter = new Supporter(connect.getString("url"), connect.getString("relaySessionId"),
                new String(Base64.decode(connect.getString("cert"), Base64.DEFAULT)));

        // The system's part: the service that the application's ServiceClient binds.
        service = Robolectric.buildService(OreHostService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OreHostService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(RemoteControlledActivity.class,
                new Intent(app, RemoteControlledActivity.class).putExtra("target_id", peer.id)
                        .putExtra("target_nickname", "Hanako").putExtra("is_requester", false)).setup();
        pump(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity.get()).isTaskMovedToBack();
            }
        });
    }

    @After
    public void end() {
        if (supporter != null) {
            supporter.shutdown();
        }
    }

    @Test
    public void beingSupported() throws Exception {
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        activity.pause().stop();
        pump(new Callable<Boolean>() {
            public Boolean call() {
                return overlay(R.id.image_view_icon) != null;
            }
        });
    }

    /** The overlay window holding a view with this id, or null. */
    private View overlay(int id) {
        WindowManager wm = (WindowManager) service.get().getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    /** Runs the main looper and the system's part until the condition holds. */
    private void pump(Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!until.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.hasExtra(OreHostService.KEY_FLOATING_ICON_VISIBILITY)) {
                    service.withIntent(i).startCommand(0, 1);
                }
            }
            Thread.sleep(10);
        }
    }
}
