// Stand-in for the app's server: the HTTP API that jp.co.telvezo.optia.ctrl.ServerClient calls
// (devices with auth keys, receipt numbers, friend requests, friendships, session requests and
// support reports, over in-memory state; purchases answer unpaid), the relay (Relay) and the
// certificates that an accepted session hands out. Listens on 127.0.0.1 only.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class StubServer implements HttpHandler {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Objects read as Maps, arrays as Lists, integers as Longs; written as ASCII only. */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
    private static final Pattern JSESSIONID = Pattern.compile("JSESSIONID=([^;\\s]+)");
    private static final String ERROR_HEADER = "X-Optimal-Remote-Error-Code";

    /** Relay/direct certificate (base64 of PEM), direct PKCS#12 (base64) and its password. */
    private static String[] certificates;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Relay relay;
    private final String senderId = String.valueOf(100000000000L + (RANDOM.nextLong() >>> 1) % 900000000000L);
    private volatile long limitSeconds = 1800;

    private final Map<String, String> pendingKeys = new HashMap<String, String>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Receipt> receipts = new HashMap<String, Receipt>();
    private final Map<String, FriendRequest> requests = new LinkedHashMap<String, FriendRequest>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<String> supportReports = new ArrayList<String>();

    private static final class Device {
        String id, key, nickName;
        long sharable;
        Receipt receipt;
        final Set<String> friends = new HashSet<String>();
        final Deque<Session> calls = new ArrayDeque<Session>();
    }

    private static final class Receipt {
        String number, telephone;
        Device owner;
    }

    private static final class FriendRequest {
        String id, friendId, number, status = "request";
        Device requestor, owner;
        Receipt receipt;
        boolean hiddenFromOwner;
    }

    private static final class Session {
        String id, support, status = "ringing", relaySessionId;
        Device requestor, target;
    }

    /** An answer with an error status and, when code is not null, the error code header (hex). */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(status + " " + code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        int relayPort = 18081;
        long limit = 1800;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            if (args[i].equals("--port")) {
                port = Integer.parseInt(value);
            } else if (args[i].equals("--relay-port")) {
                relayPort = Integer.parseInt(value);
            } else if (args[i].equals("--limit")) {
                limit = Long.parseLong(value);
            } else {
                throw new IllegalArgumentException("usage: StubServer [--port N] [--relay-port M] [--limit SECONDS]");
            }
        }
        StubServer server = start(port, relayPort);
        server.setLimit(limit);
        System.out.println("StubServer listening on " + server.baseUrl() + ", relay on 127.0.0.1:"
                + server.relayPort() + ", session limit " + limit + " s");
    }

    /** Starts the server and the relay; 0 picks a free port. */
    public static StubServer start(int httpPort, int relayPort) throws IOException {
        return new StubServer(httpPort, relayPort);
    }

    private StubServer(int httpPort, int relayPort) throws IOException {
        certificates();
        relay = new Relay(relayPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
        http.createContext("/", this);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable body) {
                Thread thread = new Thread(body, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int relayPort() {
        return relay.port();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    /** Session time limit in seconds that accepted sessions hand out. */
    public void setLimit(long seconds) {
        limitSeconds = seconds;
    }

    /** The support reports received (PUT supports/{sid}), each as the JSON body that was sent. */
    public synchronized List<String> supportReports() {
        return new ArrayList<String>(supportReports);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        relay.close();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        String code = null;
        byte[] out = null;
        try {
            String text = read(exchange.getRequestBody());
            Map<String, Object> body = text.trim().isEmpty() ? Collections.<String, Object>emptyMap() : map(JSON.readValue(text, Object.class));
            Object answer;
            synchronized (this) {
                answer = route(exchange, method, path.replaceFirst("^/+", "").split("/"),
                        query(exchange.getRequestURI().getRawQuery()), body, text);
            }
            status = answer == null ? 204 : 200;
            out = answer == null ? null : JSON.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Fail fail) {
            status = fail.status;
            code = fail.code;
        } catch (RuntimeException | JsonProcessingException e) {
            status = 500;
            code = e.toString();
        }
        System.out.println(method + " " + path + " " + status + (code == null ? "" : " " + code));
        if (code != null && status != 500) {
            exchange.getResponseHeaders().add(ERROR_HEADER, code);
        }
        if (out == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            OutputStream stream = exchange.getResponseBody();
            stream.write(out);
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange, String method, String[] s, Map<String, String> query,
            Map<String, Object> body, String text) {
        StringBuilder shape = new StringBuilder(method).append(' ').append(s[0]);
        for (int i = 1; i < s.length; i++) {
            shape.append('/').append(i % 2 == 1 && !s[i].equals("first") ? "*" : s[i]);
        }
        switch (shape.toString()) {
            case "GET authentication": {
                String key = hex(16);
                String cookie = hex(16);
                pendingKeys.put(cookie, key);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + cookie + "; Path=/; HttpOnly");
                return obj("deviceAuthKeyInfo", obj("key", key));
            }
            case "POST devices":
                return registDevice(exchange.getRequestHeaders().getFirst("Cookie"), body);
            case "PUT devices/*": {
                Device me = authorized(s[1], bodyAuth(body));
                if (!(body.get("sharable") instanceof Long)) {
                    throw new Fail(400, "1007");
                }
                me.sharable = (Long) body.get("sharable");
                return null;
            }
            case "POST devicefriends": {
                Device me = authorized(str(body.get("deviceId")), bodyAuth(body));
                List<Object> friends = new ArrayList<Object>();
                for (Object id : list(body.get("targetDevices"))) {
                    Device friend = devices.get(str(id));
                    if (friend != null && me.friends.contains(friend.id)) {
                        friends.add(deviceJson(friend));
                    }
                }
                return obj("devices", friends);
            }
            case "POST receipts":
                return newReceipt(authorized(str(body.get("deviceId")), bodyAuth(body)), str(body.get("telephone")));
            case "DELETE receipts/*": {
                Device me = authorized(query.get("deviceId"), query.get("auth"));
                Receipt receipt = receipts.get(s[1]);
                if (receipt == null || receipt.owner != me) {
                    throw new Fail(404, "2001");
                }
                receipts.remove(receipt.number);
                me.receipt = null;
                return null;
            }
            case "PUT receipts/*":
                return applyByNumber(s[1], body);
            case "POST devices/*/friends": {
                Device me = authorized(s[1], bodyAuth(body));
                FriendRequest request = requests.get(str(body.get("requestId")));
                if (request == null || request.requestor != me) {
                    throw new Fail(404, "2003");
                }
                if (request.friendId == null) {
                    request.friendId = hex(8);
                }
                return obj("friendId", request.friendId, "status", request.status);
            }
            case "PUT devices/*/friends/*":
                return responseFriendRequest(s[1], s[3], body);
            case "GET devices/*/requests/first":
                return requestStatus(authorized(s[1], query.get("auth")), query.get("receiptsNumber"));
            case "DELETE devices/*/requests/*": {
                Device me = authorized(s[1], query.get("auth"));
                FriendRequest request = requests.get(s[3]);
                if (request == null || request.requestor != me && request.owner != me) {
                    throw new Fail(404, "2003");
                }
                if (request.requestor == me) {
                    requests.remove(request.id);
                } else {
                    request.hiddenFromOwner = true;
                }
                return null;
            }
            case "GET devices/*/receipts/first":
                return restoreStatus(authorized(s[1], query.get("auth")));
            case "GET devices/*/connectionrequests": {
                Device me = authorized(s[1], query.get("auth"));
                for (Session call; (call = me.calls.poll()) != null;) {
                    if (call.status.equals("ringing")) {
                        return obj("sessionId", call.id, "deviceId", call.requestor.id,
                                "nickName", call.requestor.nickName, "support", call.support);
                    }
                }
                return null;
            }
            case "POST sessions": {
                Map<String, Object> requestor = map(body.get("requestor"));
                Device me = authorized(str(requestor.get("deviceId")), bodyAuth(body));
                Device target = devices.get(str(map(body.get("target")).get("deviceId")));
                if (target == null) {
                    throw new Fail(404, "2000");
                }
                Session session = new Session();
                session.id = hex(16);
                session.requestor = me;
                session.target = target;
                session.support = str(requestor.get("support"));
                sessions.put(session.id, session);
                target.calls.add(session);
                return obj("sessionId", session.id, "questionnaireInfo", obj("inactive", "1"));
            }
            case "GET sessions/*": {
                Session session = session(s[1], authorized(query.get("deviceId"), query.get("auth")));
                return obj("status", session.status, "connect", connect(session));
            }
            case "PUT sessions/*":
                return responseSession(s[1], body);
            case "DELETE sessions/*":
                session(s[1], authorized(query.get("deviceId"), query.get("auth"))).status = "cancel";
                return null;
            case "PUT supports/*": {
                Device me = authorized(str(map(body.get("supportInfo")).get("deviceId")), bodyAuth(body));
                Session session = sessions.get(s[1]);
                if (session == null || session.requestor != me && session.target != me) {
                    throw new Fail(404, "2006");
                }
                supportReports.add(text);
                return null;
            }
            default:
                if (!s[0].equals("purchases")) {
                    throw new Fail(404, null);
                }
                // The billing side of the server: nothing is ever paid for here.
                authorized(body.containsKey("deviceId") ? str(body.get("deviceId")) : query.get("deviceId"),
                        body.containsKey("deviceAuthInfo") ? bodyAuth(body) : query.get("auth"));
                return obj("status", "unpaid");
        }
    }

    private Object registDevice(String cookieHeader, Map<String, Object> body) {
        Matcher cookie = JSESSIONID.matcher(cookieHeader == null ? "" : cookieHeader);
        String key = cookie.find() ? pendingKeys.get(cookie.group(1)) : null;
        if (key == null || !key.equals(str(map(body.get("deviceAuthKeyInfo")).get("key")))) {
            throw new Fail(400, "1900");
        }
        String nickName = str(body.get("nickName"));
        if (nickName == null || nickName.isEmpty() || nickName.length() > 256) {
            throw new Fail(400, "1000");
        }
        pendingKeys.remove(cookie.group(1));
        Device device = new Device();
        device.id = hex(16);
        device.key = key;
        device.nickName = nickName;
        devices.put(device.id, device);
        return obj("nickName", nickName, "deviceId", device.id, "senderId", senderId);
    }

    /** A device holds one receipt number at a time; numbers are unique while live. */
    private Object newReceipt(Device me, String telephone) {
        if (me.receipt != null) {
            receipts.remove(me.receipt.number);
        }
        Receipt receipt = new Receipt();
        do {
            receipt.number = String.format("%06d", RANDOM.nextInt(1000000));
        } while (receipts.containsKey(receipt.number));
        receipt.owner = me;
        receipt.telephone = telephone;
        receipts.put(receipt.number, receipt);
        me.receipt = receipt;
        return obj("number", receipt.number);
    }

    /** The applicant asks for the owner of a receipt number, or of a phone number sent with one. */
    private Object applyByNumber(String number, Map<String, Object> body) {
        Device me = authorized(str(map(body.get("target")).get("deviceId")), bodyAuth(body));
        if (!"friend_request".equals(body.get("type"))) {
            throw new Fail(400, "1003");
        }
        Receipt receipt = null;
        for (Receipt live : receipts.values()) {
            if ("1".equals(body.get("isTelephone")) ? number.equals(live.telephone) : number.equals(live.number)) {
                receipt = live;
            }
        }
        if (receipt == null) {
            throw new Fail(404, "2001");
        }
        if (receipt.owner == me) {
            throw new Fail(400, "1006");
        }
        FriendRequest request = new FriendRequest();
        request.id = hex(8);
        request.number = number;
        request.requestor = me;
        request.owner = receipt.owner;
        request.receipt = receipt;
        requests.put(request.id, request);
        return obj("requestId", request.id);
    }

    /**
     * Both sides poll here. The applicant (with the number it applied to) gets 404/2003 until the
     * owner answers, then the answer with the owner as target. The owner (with its own number)
     * gets the first unanswered request, without target, or 404/2003 while there is none.
     */
    private Object requestStatus(Device me, String number) {
        FriendRequest mine = null;
        for (FriendRequest request : requests.values()) {
            if (request.requestor == me && request.friendId != null && request.number.equals(number)) {
                mine = request;
            }
        }
        if (mine != null) {
            if (!mine.status.equals("request")) {
                return requestJson(mine, true);
            }
            throw new Fail(404, receipts.get(mine.receipt.number) == mine.receipt ? "2003" : "2001");
        }
        Receipt own = receipts.get(number);
        if (own == null || own.owner != me) {
            throw new Fail(404, own == null ? "2001" : "2003");
        }
        for (FriendRequest request : requests.values()) {
            if (request.receipt == own && request.friendId != null && request.status.equals("request")
                    && !request.hiddenFromOwner) {
                return requestJson(request, false);
            }
        }
        throw new Fail(404, "2003");
    }

    private Object responseFriendRequest(String requestorId, String friendId, Map<String, Object> body) {
        Device me = authorized(str(body.get("deviceId")), bodyAuth(body));
        String status = str(body.get("status"));
        if (!"friend_request".equals(body.get("type"))) {
            throw new Fail(400, "1003");
        }
        if (!"accept".equals(status) && !"reject".equals(status)) {
            throw new Fail(400, "1005");
        }
        for (FriendRequest request : requests.values()) {
            if (friendId.equals(request.friendId) && request.requestor.id.equals(requestorId)
                    && request.owner == me && request.status.equals("request")) {
                request.status = status;
                if (status.equals("accept")) {
                    me.friends.add(request.requestor.id);
                    request.requestor.friends.add(me.id);
                }
                return obj("status", status, "requestId", request.id);
            }
        }
        throw new Fail(404, "2003");
    }

    /**
     * What a device left behind: first a friend request it made (restorable once accepted), else
     * its live receipt number, else nothing (204).
     */
    private Object restoreStatus(Device me) {
        for (FriendRequest request : requests.values()) {
            if (request.requestor == me) {
                return obj("redirect", obj("url", "/devices/" + me.id + "/requests/first"),
                        "requestId", request.id, "friendId", request.friendId, "status", request.status,
                        "receipts", obj("number", request.number));
            }
        }
        if (me.receipt != null) {
            return obj("redirect", obj("url", "/receipts/" + me.receipt.number), "requestId", null,
                    "friendId", null, "status", "request", "receipts", obj("number", me.receipt.number));
        }
        return null;
    }

    private Object responseSession(String sessionId, Map<String, Object> body) {
        Device me = authorized(str(body.get("deviceId")), bodyAuth(body));
        Session session = session(sessionId, me);
        String status = str(body.get("status"));
        if (session.target != me || !session.status.equals("ringing")) {
            throw new Fail(404, "2004");
        }
        if ("reject".equals(status)) {
            session.status = status;
            return obj("status", status);
        }
        if (!"accept".equals(status)) {
            throw new Fail(400, "1005");
        }
        session.status = status;
        session.relaySessionId = hex(16);
        return obj("status", status, "connect", connect(session), "questionnaireInfo", obj("inactive", "1"));
    }

    private Session session(String sessionId, Device me) {
        Session session = sessions.get(sessionId);
        if (session == null || session.status.equals("cancel") || session.requestor != me && session.target != me) {
            throw new Fail(404, "2004");
        }
        return session;
    }

    private Object connect(Session session) {
        if (session.relaySessionId == null) {
            return null;
        }
        String[] certs = certificates;
        return obj("url", "orcps://127.0.0.1:" + relayPort() + "/", "relaySessionId", session.relaySessionId,
                "limit", limitSeconds, "cert", certs[0], "directCert", certs[0], "directP12", certs[1],
                "password", certs[2]);
    }

    private Device authorized(String deviceId, String auth) {
        Device device = deviceId == null ? null : devices.get(deviceId);
        if (device == null) {
            throw new Fail(404, "2000");
        }
        if (!sha256Hex(device.key + device.id).equals(auth)) {
            throw new Fail(400, "1900");
        }
        return device;
    }

    private static Map<String, Object> requestJson(FriendRequest request, boolean withTarget) {
        return obj("requestId", request.id, "status", request.status, "friendId", request.friendId,
                "requestor", deviceJson(request.requestor), "target", withTarget ? deviceJson(request.owner) : null);
    }

    private static Map<String, Object> deviceJson(Device device) {
        return obj("deviceId", device.id, "nickName", device.nickName, "sharable", device.sharable);
    }

    private static String bodyAuth(Map<String, Object> body) {
        return str(map(body.get("deviceAuthInfo")).get("auth"));
    }

    /** A JSON object from key, value pairs, in that order; null values are kept. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** ServerClient does not encode its queries, so they are split as they come. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return toHex(random);
    }

    private static String sha256Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Made once per JVM with the JDK's keytool: an RSA key pair with a self-signed certificate. */
    private static synchronized void certificates() throws IOException {
        if (certificates != null) {
            return;
        }
        File dir = Files.createTempDirectory("stub-server").toFile();
        File store = new File(dir, "relay.p12");
        File log = new File(dir, "keytool.log");
        String password = hex(12);
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process process = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair",
                "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(Files.readAllBytes(log.toPath())));
            }
            byte[] p12 = Files.readAllBytes(store.toPath());
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(p12), password.toCharArray());
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keyStore.getCertificate("relay").getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
            Base64.Encoder base64 = Base64.getEncoder();
            certificates = new String[] {base64.encodeToString(pem.getBytes(StandardCharsets.US_ASCII)),
                    base64.encodeToString(p12), password};
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            store.delete();
            log.delete();
            dir.delete();
        }
    }
}
