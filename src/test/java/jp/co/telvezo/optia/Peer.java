/*
 * Drives a second device against the stub server with raw HttpURLConnection calls. The constructor
 * fetches an auth key and registers with the cookie from that fetch. body() adds a SHA-256 auth of
 * key plus id to each JSON request, and call() fills in {me} and {auth} in paths. Static helpers
 * reset the app's preference singleton and register the app's own device through ServerClient, so
 * a test has two registered devices before befriend() links them. Every request goes through
 * server(), so the stub starts on first use.
 */
package jp.co.telvezo.optia;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import stub.server.StubServer;

/**
 * The other phone of a test: a device registered on the server stand-in, driven by plain HTTP
 * calls, so that it shares nothing with the app under test. server() starts the one stand-in of
 * this class loader and points the app's ServerClient at it (optia.server.url), which must happen
 * before ServerClient is loaded.
 */
public class Peer {
    /**
     * One per class loader and shared by every test in it; it is never stopped here.
     */
    private static StubServer s_server;

    public final String id;
    private final String key;
    /**
     * Response code of the latest request, overwritten by every answer().
     */
    public int status;

    /**
     * Synchronized so two first callers cannot start two servers.
     */
    public static synchronized StubServer server() {
        if (s_server == null) {
            try {
                s_server = StubServer.start(0, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after the server is running, so the property always names a live server.
            System.setProperty("optia.server.url", s_server.baseUrl());
        }
        return s_server;
    }

    /** The app keeps one preference object per process: a test starts from the new application's. */
    public static OrePreference freshPreferences(Context context) throws Exception {
        // Clearing the static field named mInstance makes the next getInstance build a new object
        // from this context, not one left over from an earlier test.
        ReflectionHelpers.setStaticField(OrePreference.class, "mInstance", null);
        return OrePreference.getInstance(context);
    }

    /** The app's own device, registered as RegistNicknameLoader does it. */
    public static ServerClient registered(Context context, String nickName) throws Exception {
        freshPreferences(context);
        ServerClient client = new ServerClient(context);
        // registDevice runs only if getAuth returned 0; a nonzero result from either step throws.
        if (client.getAuth() != 0 || client.registDevice(nickName) != 0) {
            throw new IllegalStateException("registration failed");
        }
        return client;
    }

    public Peer(String nickName) throws Exception {
        // The authentication answer must be read first: its Set-Cookie header goes into the
        // registration request, and its key goes into the registration body.
        HttpURLConnection auth = open("GET", "/authentication");
        key = answer(auth, null).getJSONObject("deviceAuthKeyInfo").getString("key");
        HttpURLConnection regist = open("POST", "/devices");
        regist.setRequestProperty("Cookie", auth.getHeaderField("Set-Cookie"));
        id = answer(regist, new JSONObject().put("nickName", nickName)
                .put("deviceAuthKeyInfo", new JSONObject().put("key", key))).getString("deviceId");
    }

    /** Becomes a friend of the app's device: applies to its receipt number, which the app accepts. */
    public void befriend(ServerClient mine) throws Exception {
        // Asks the app to fetch its receipt number; the preference read on the next line expects
        // it to be stored there.
        mine.getReceiptNumber(0);
        // A null context works only because registered() already built the preference instance.
        String number = OrePreference.getInstance(null).getMyReceiptNumber();
        String requestId = call("PUT", "/receipts/" + number, body("type", "friend_request", "isTelephone", "0",
                "target", new JSONObject().put("deviceId", id), "friendCount", 0)).getString("requestId");
        call("POST", "/devices/{me}/friends", body("requestId", requestId));
        // The app accepts only after Bob's request exists on the server; the short-circuit skips
        // the reply if fetching requests fails.
        if (mine.getRequest() != 0 || mine.responseFriendRequest(true) != 0) {
            throw new IllegalStateException("friend request failed");
        }
    }

    public String auth() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Hashes the key followed by the id; each byte becomes two lowercase hex digits, 64
        // characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest((key + id).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A JSON body with this device's auth info added. */
    public JSONObject body(Object... pairs) throws Exception {
        JSONObject json = new JSONObject().put("deviceAuthInfo", new JSONObject().put("auth", auth()));
        // Pairs are read as name then value: an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String name throws ClassCastException. A pair named deviceAuthInfo overwrites
        // the auth added above.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /** One call; the answer's JSON, or null with no body. The status is kept in status. */
    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        // The auth is computed again on every call, and each placeholder is replaced wherever it
        // occurs.
        return answer(open(method, path.replace("{me}", id).replace("{auth}", auth())), body);
    }

    private JSONObject answer(HttpURLConnection connection, JSONObject body) throws IOException, org.json.JSONException {
        if (body != null) {
            // Output must be enabled before the stream is opened; with no body nothing is written.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        status = connection.getResponseCode();
        // Codes of 400 and above are read from the error stream, which may be null, so the loop
        // checks for null before reading.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n; in != null && (n = in.read()) >= 0;) {
            bytes.write(n);
        }
        String text = bytes.toString("UTF-8");
        // An empty body gives null; text that is not a JSON object throws JSONException.
        return text.isEmpty() ? null : new JSONObject(text);
    }

    private static HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-type", "application/json");
        return connection;
    }
}
