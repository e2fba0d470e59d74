/*
 * Checks that three background jobs reach the stub server: UpdateSupportAvailable,
 * SupportRequestCancel and the report sent when SupportInfo ends a session. The app registers as
 * Alice, and a Peer named Bob befriends it. Each step then starts a service, runs it with
 * Ui.runStartedServices and checks the outcome through Bob's own HTTP calls, so the app's client
 * is never trusted to verify itself.
 */
package jp.co.telvezo.optia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.model.ContactProvider;
import jp.co.telvezo.optia.model.SupportInfo;

@RunWith(RobolectricTestRunner.class)
public class IntentServicesTest {
    /**
     * Must run before ServerClient is loaded, because Peer.server sets the server URL property the
     * client reads.
     */
    @BeforeClass
    public static void startServer() {
        Peer.server();
    }

    /** The status update, the session refusal and the end-of-session report reach the server. */
    @Test
    public void servicesReachServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerClient mine = Peer.registered(app, "Alice");
        String me = OrePreference.getInstance(app).getDeviceId();
        Peer bob = new Peer("Bob");
        bob.befriend(mine);
        // Bob's sharable value becomes 4 on the server, the value the app is expected to copy into
        // its contact row.
        bob.call("PUT", "/devices/{me}", bob.body("sharable", 4));
        ContentValues row = new ContentValues();
        row.put("contact_id", bob.id);
        row.put("nickname", "Bob");
        row.put("connection_state", "0");
        // Bob's local contact row gives the service a contact whose column 3 the assertion below
        // checks.
        app.getContentResolver().insert(ContactProvider.Contract.CONTACT.CONTENT_URI, row);

        app.startService(new Intent(app, UpdateSupportAvailable.class));
        Ui.runStartedServices();
        // Bob looks Alice up as a friend to see which sharable value the service sent for her.
        JSONObject alice = bob.call("POST", "/devicefriends", bob.body("deviceId", bob.id,
                "targetDevices", new JSONArray().put(me))).getJSONArray("devices").getJSONObject(0);
        assertEquals(TerminalUtil.getInstance(app).getMineSharableCd(), alice.getInt("sharable"));
        Cursor c = app.getContentResolver().query(ContactProvider.Contract.CONTACT.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 3 of the first contact row must now hold Bob's server value 4, not an older local
        // value.
        assertEquals(4, c.getInt(3));
        c.close();

        // Bob asks Alice's device for support, opening the session the service then refuses.
        String sessionId = bob.call("POST", "/sessions", bob.body("requestor", new JSONObject().put("deviceId", bob.id)
                .put("support", "1").put("language", "en"), "target", new JSONObject().put("deviceId", me))).getString("sessionId");
        app.startService(new Intent(app, SupportRequestCancel.class).putExtra(SupportRequestCancel.INTENT_KEY_SESSION_ID, sessionId));
        Ui.runStartedServices();
        // The {me} and {auth} placeholders make this a request by Bob; the status must be reject.
        assertEquals("reject", bob.call("GET", "/sessions/" + sessionId + "?deviceId={me}&auth={auth}", null).getString("status"));

        // Ending a valid session should queue the report service, which the next line runs.
        new SupportInfo(app, sessionId, true, false).end(true, SupportInfo.END_VALID);
        Ui.runStartedServices();
        // Only checks that some report the stub received mentions Alice's device id.
        assertTrue(Peer.server().supportReports().stream().anyMatch(report -> report.contains(me)));
    }
}
