/*
 * Runs ServerClient calls against the Peer test server and checks that each server error header
 * becomes ErrMsgUtil.code(major, minor). The major code comes from the call, and the minor from
 * the header. It also checks which preference values are kept or cleared after a failure.
 */
package jp.co.telvezo.optia.ctrl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.optia.Peer;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    @BeforeClass
    public static void startServer() {
        // Started once for the whole class, before any test builds a client.
        Peer.server();
    }

    /** The server's error header (hex) becomes the minor code, each call adds its own major. */
    @Test
    public void serverErrorsBecomeCodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OrePreference pref = Peer.freshPreferences(context);
        ServerClient client = new ServerClient(context);
        // Fresh preferences have no registration yet, and getAuth() answers 0 here.
        assertEquals(0, client.getAuth());
        // 0x1000 (nickname invalid) -> minor 2, registration major 3; nothing is kept.
        assertEquals(ErrMsgUtil.code(ErrMsgUtil.E_HTTP_DEVICE_REGIST_FAILED, ErrMsgUtil.EM_HTTP_NICKNAME_INVALID), client.registDevice(""));
        // A failed registration leaves the sender ids empty.
        assertEquals("", pref.getSenderIds());

        ServerClient mine = Peer.registered(context, "mine");
        // A friend list that the server answers in full is a success (FriendsManager reports it).
        new Peer("friend").befriend(mine);
        assertEquals(0, mine.getDeviceFriends());
        // 0x2001 (no such receipt number) -> minor 15, apply major 7.
        assertEquals(ErrMsgUtil.code(ErrMsgUtil.E_HTTP_APPLY_FAILED, ErrMsgUtil.EM_HTTP_RECEIPT_NUMBER_NOT_EXIST), mine.applyByNumber("000000", false, 0));
        // 0x2003 while a request is pending -> code(10, 26): the receiving side keeps polling.
        assertEquals(0, mine.getReceiptNumber(0));
        assertEquals(ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED, ErrMsgUtil.EM_HTTP_REQUEST_NOT_FOUND), mine.getRequest());
        // 0x1900 (auth) -> minor 13, update major 4; the half-registered device id is dropped.
        pref.setAuthKey("wrong");
        assertEquals(ErrMsgUtil.code(ErrMsgUtil.E_HTTP_DEVICE_UPADATE_FAILED, ErrMsgUtil.EM_HTTP_AUTH_INFO_INVALID), mine.updateDevice(2));
        assertEquals("", pref.getDeviceId());
    }
}
