// Stand-in for the native remote-control library behind ore1.guest.Guest, ore1.host.Host,
// orsip1.SessionDesc, orsip.ListenerContext and the orcp1 channel wrappers (the Shadow* classes
// beside this file hand their native methods to it). A plain replacement that lets the app's code
// run whole: handles are non-zero longs mapped to the Java objects below; a guest and a host with
// the same session id meet over TCP (the first URL of the session's list that answers, or a
// direct connection to the guest's opened listener), each first writing the session id line;
// packets are framed as type, length, bytes; TLS is left out. The host's screen is a plain frame
// of its display's size, scaled by the desktop scale. Every callback runs inside progress() on
// the thread that calls it.
package stub.engine;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.telvezo.base.TlvEngine.Status;
import jp.co.telvezo.orcp1.Codepage;
import jp.co.telvezo.orcp1.common.DesktopUint32ParamKey;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.guest.Desktop;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.ore1.guest.Guest;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orsip.Scheme;

/**
 * Keeps every native object in a handle table and runs each guest or host Session as a
 * queue-driven state machine. The connect and per-socket read threads only push events into an
 * inbox, and progress() drains that inbox under the session lock before running the queued
 * callbacks outside it. Once the two sides have exchanged HELLO with their channel masks, echo
 * packets keep the link checked. While the host's desktop runs, the host also sends a fixed-colour
 * frame about once a second. finish() and destroy() each end a session only once, and only
 * finish() queues the onDestroy calls.
 */
public final class Engine {
    private Engine() {
    }

    // ---- handles ----

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<Long, Object>();

    static long put(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    static <T> T get(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static void remove(long handle) {
        OBJECTS.remove(handle);
    }

    /** The handle a wrapper carries in its mObjectId field, or 0. */
    static long handleOf(Object wrapper) {
        try {
            Field field = wrapper.getClass().getDeclaredField("mObjectId");
            field.setAccessible(true);
            return field.getLong(wrapper);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return 0L;
        }
    }

    /** Builds a wrapper through its private (long) constructor. */
    static <T> T wrap(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    static long now() {
        return System.nanoTime() / 1000000L;
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** host:port of an orcps:// (relay) or orcpds:// (direct) URL, or null. */
    static InetSocketAddress address(String url) {
        try {
            URI uri = new URI(url.trim());
            if (!"orcps".equals(uri.getScheme()) && !"orcpds".equals(uri.getScheme())) {
                return null;
            }
            if (uri.getHost() == null || uri.getPort() <= 0 || uri.getPort() > 65535) {
                return null;
            }
            return new InetSocketAddress(uri.getHost(), uri.getPort());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- session description ----

    static final class Desc {
        final String[] urls;
        final String sessionId;
        volatile int tcpTimeout = 3000;
        volatile int sipTimeout = 15000;
        volatile int retryInterval = 1000;
        volatile int retryTries = 0;

        Desc(String[] urls, String sessionId) {
            this.urls = urls;
            this.sessionId = sessionId;
        }
    }

    static long createDesc(String urlList, String sessionId) {
        if (urlList == null || sessionId == null || sessionId.isEmpty() || sessionId.contains("\n")) {
            return 0L;
        }
        String[] urls = urlList.split(",");
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = urls[i].trim();
            if (address(urls[i]) == null) {
                return 0L;
            }
        }
        return put(new Desc(urls, sessionId));
    }

    // ---- direct listener ----

    static final class Listener {
        private ServerSocket mServer;
        volatile Session session;

        synchronized String open(int port) {
            if (mServer != null || port < 0 || port > 65535) {
                return null;
            }
            try {
                mServer = new ServerSocket();
                mServer.setReuseAddress(true);
                mServer.bind(new InetSocketAddress("127.0.0.1", port));
            } catch (IOException e) {
                close(mServer);
                mServer = null;
                return null;
            }
            final ServerSocket server = mServer;
            daemon("engine-listener", () -> {
                try {
                    for (;;) {
                        final Socket socket = server.accept();
                        daemon("engine-direct", () -> accepted(socket));
                    }
                } catch (IOException closed) {
                    // destroyed
                }
            });
            return "orcpds://127.0.0.1:" + server.getLocalPort() + "/";
        }

        /** The direct peer's first line must be this guest's session id. */
        private void accepted(Socket socket) {
            try {
                socket.setSoTimeout(15000);
                String id = readLine(socket.getInputStream());
                Session target = session;
                if (target != null && target.mDesc.sessionId.equals(id)) {
                    socket.setSoTimeout(0);
                    target.offer(socket, Scheme.DIRECT_SECURE, false);
                    return;
                }
            } catch (IOException e) {
                // not a peer of this guest
            }
            close(socket);
        }

        synchronized void destroy() {
            close(mServer);
            mServer = null;
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0 || line.size() > 1024) {
                throw new IOException("no session id line");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    // ---- channels ----

    static final int DESKTOP = 0, INPUT = 1, PAINT = 2, POINT = 3, CHAT = 4, REBOOT = 5, SYSINFO = 6, ECHO = 7;

    /** What a channel handle stands for. */
    static final class Channel {
        final Session session;
        final int kind;

        Channel(Session session, int kind) {
            this.session = session;
            this.kind = kind;
        }
    }

    static Channel channel(long handle) {
        return get(handle, Channel.class);
    }

    // packet types
    static final int HELLO = 1, BYE = 2, ECHO_PACKET = 3;
    static final int D_START = 10, D_STOP = 11, D_PARAMS = 12, D_FRAME = 13;
    static final int I_START = 20, I_STOP = 21, I_MOUSE = 22, I_KEY = 23, I_CAD = 24, I_TOUCH = 25,
            I_STATE = 26, I_TOUCH_ENABLED = 27;
    static final int P_START = 30, P_STOP = 31, P_PRESS = 32, P_MOVE = 33, P_RELEASE = 34, P_CLEAR = 35;
    static final int T_START = 40, T_STOP = 41, T_SHOW = 42, T_HIDE = 43, T_MOVE = 44, T_CHANGE = 45;
    static final int C_ENABLE = 50, C_START = 51, C_STOP = 52, C_MESSAGE = 53;

    // inbox events from the connection threads
    private static final int EV_STATE = -1, EV_LINKED = -2, EV_LOST = -3, EV_FAILED = -4;

    private static final int FRAME_COLOR = 0xFF336699;
    private static final int FRAME_INTERVAL_MILLIS = 1000;

    static Session createSession(boolean host, long descHandle, Object callback, long listenerHandle) {
        Desc desc = get(descHandle, Desc.class);
        if (desc == null || callback == null) {
            return null;
        }
        return new Session(host, desc, callback, get(listenerHandle, Listener.class));
    }

    /**
     * One guest or host session. Public calls only change state, send packets and queue
     * callbacks; progress() runs the queued callbacks on its caller's thread, outside the lock.
     */
    static final class Session {
        final boolean mHost;
        final Desc mDesc;
        private final Object mCallback;
        private final Listener mListener;
        final Object[] mCallbacks = new Object[8];
        final long[] mHandles = new long[8];
        /** Channel states: guest and host values as the wrappers' Status classes give them. */
        final int[] mStates = {0, -1, 0, 0, 0, 0, 0, 0};
        private final ArrayDeque<Runnable> mCalls = new ArrayDeque<Runnable>();
        private final ConcurrentLinkedQueue<Object[]> mInbox = new ConcurrentLinkedQueue<Object[]>();

        private boolean mStarted, mFinished, mByeSent, mShutdown;
        private volatile boolean mStopping;
        private volatile Socket mLink;
        private DataOutputStream mOut;
        private int mState = Status.IDLE;
        private int mPeerMask;

        // echo: interval, timeout, bye timeout
        int[] mEchoParam;
        private long mEchoSentAt, mEchoHeardAt;
        // text chat: send and receive limits in bytes
        int[] mChatParam;
        // input (host): accepts automatically, touch enabled; guest: host allows touch
        boolean mAcceptsAutomatically, mTouchEnabled, mAborted;
        private int[] mTouch;
        private int mTouchCount;
        // desktop
        final Map<Integer, Long> mParams = new HashMap<Integer, Long>();
        boolean mDesktopStarted;
        private long mDesktopStartedAt, mFrameSentAt, mSumBytes;
        private int mFrameWidth, mFrameHeight;
        private Bitmap mBitmap;
        // point (host): shown, form, last position
        private boolean mPointShown;
        private int mPointForm, mPointX, mPointY;
        private long mTlvxSequence;

        Session(boolean host, Desc desc, Object callback, Listener listener) {
            mHost = host;
            mDesc = desc;
            mCallback = callback;
            mListener = listener;
        }

        synchronized int enable(int kind, Object callback) {
            if (mStarted || callback == null || mCallbacks[kind] != null) {
                return -1;
            }
            mCallbacks[kind] = callback;
            return 0;
        }

        // ---- life cycle ----

        boolean progress() {
            synchronized (this) {
                if (!mStarted) {
                    start();
                }
                step();
            }
            for (Runnable call; (call = nextCall()) != null; ) {
                call.run();
            }
            synchronized (this) {
                return !mFinished;
            }
        }

        private synchronized Runnable nextCall() {
            return mCalls.poll();
        }

        private void post(Runnable call) {
            mCalls.add(call);
        }

        /** First progress: the objects are handed over, then connecting begins. */
        private void start() {
            mStarted = true;
            if (mHost) {
                post(() -> ((Host.ICallback) mCallback).onCreate());
            }
            for (int kind = 0; kind < mCallbacks.length; ++kind) {
                final Object callback = mCallbacks[kind];
                if (callback == null) {
                    continue;
                }
                mHandles[kind] = put(new Channel(this, kind));
                final Object wrapper = wrapper(kind);
                final int created = kind;
                post(() -> Callbacks.create(mHost, created, callback, wrapper));
            }
            if (mListener != null) {
                mListener.session = this;
            }
            daemon("engine-connect", () -> connect());
        }

        private Object wrapper(int kind) {
            long handle = mHandles[kind];
            switch (kind) {
            case DESKTOP:
                return mHost ? null : wrap(Desktop.class, handle);
            case INPUT:
                return mHost ? wrap(jp.co.telvezo.orcp1.host.Input.class, handle)
                        : wrap(jp.co.telvezo.orcp1.guest.Input.class, handle);
            case PAINT:
                return mHost ? wrap(jp.co.telvezo.orcp1.host.Paint.class, handle)
                        : wrap(jp.co.telvezo.orcp1.guest.Paint.class, handle);
            case POINT:
                return mHost ? wrap(jp.co.telvezo.orcp1.host.Point.class, handle)
                        : wrap(jp.co.telvezo.orcp1.guest.Point.class, handle);
            case CHAT:
                return wrap(Textchat.class, handle);
            case REBOOT:
                return wrap(jp.co.telvezo.orcp1.host.Reboot.class, handle);
            case SYSINFO:
                return wrap(jp.co.telvezo.orcp1.host.SysInfo.class, handle);
            default:
                return null;
            }
        }

        private void step() {
            if (mShutdown && !mFinished) {
                finish(Status.IDLE, Echo.Reason.SELF);
            }
            for (Object[] event; !mFinished && (event = mInbox.poll()) != null; ) {
                handle(event);
            }
            if (mFinished) {
                return;
            }
            if (mState != Status.FULL) {
                return;
            }
            long now = now();
            if (mEchoParam != null) {
                if (now - mEchoSentAt >= mEchoParam[0]) {
                    mEchoSentAt = now;
                    send(ECHO_PACKET, null);
                }
                if ((mPeerMask & (1 << ECHO)) != 0 && now - mEchoHeardAt > mEchoParam[1]) {
                    final Echo.ICallback echo = (Echo.ICallback) mCallbacks[ECHO];
                    post(() -> echo.onDone(Echo.Reason.TIMEOUT));
                    finish(Status.ERROR, -1);
                    return;
                }
            }
            if (mHost && mDesktopStarted && now - mFrameSentAt >= FRAME_INTERVAL_MILLIS) {
                sendFrame();
            }
        }

        private void setState(final int next) {
            final int prev = mState;
            if (prev == next) {
                return;
            }
            mState = next;
            post(() -> {
                if (mHost) {
                    ((Host.ICallback) mCallback).onStateChanged(prev, next);
                } else {
                    ((Guest.ICallback) mCallback).onStateChanged(prev, next);
                }
            });
        }

        /** Channel state change; the callback kind decides which onStateChanged is called. */
        void setChannelState(final int kind, final int next) {
            final int prev = mStates[kind];
            if (prev == next) {
                return;
            }
            mStates[kind] = next;
            final Object callback = mCallbacks[kind];
            post(() -> Callbacks.stateChanged(mHost, kind, callback, prev, next));
        }

        void call(Runnable call) {
            post(call);
        }

        /** Ends the session once: the last state, echo's end, then every object's onDestroy. */
        private void finish(int state, final int echoReason) {
            mFinished = true;
            mStopping = true;
            if (!mByeSent && state != Status.DONE && state != Status.ERROR) {
                mByeSent = true;
                send(BYE, null);
            }
            setState(state);
            final Echo.ICallback echo = (Echo.ICallback) mCallbacks[ECHO];
            if (echo != null && echoReason >= 0) {
                post(() -> echo.onDone(echoReason));
            }
            for (int kind = 0; kind < mCallbacks.length; ++kind) {
                final Object callback = mCallbacks[kind];
                final int destroyed = kind;
                if (callback != null && mHandles[kind] != 0L) {
                    remove(mHandles[kind]);
                    post(() -> Callbacks.destroy(mHost, destroyed, callback));
                }
            }
            if (mHost) {
                post(() -> ((Host.ICallback) mCallback).onDestroy());
            }
            disconnect(state == Status.IDLE);
        }

        /**
         * After sending BYE the link stays open until the peer, having read it, closes its end
         * (or the BYE timeout passes), so that closing first loses nothing on the way.
         */
        private void disconnect(boolean waitsForPeer) {
            mStopping = true;
            if (mListener != null && mListener.session == this) {
                mListener.session = null;
            }
            final Socket link = mLink;
            if (!waitsForPeer || link == null) {
                close(link);
                return;
            }
            final int byeTimeout = mEchoParam != null ? mEchoParam[2] : 3000;
            daemon("engine-bye", () -> {
                sleep(byeTimeout);
                close(link);
            });
        }

        synchronized int shutdown() {
            if (!mShutdown && !mFinished) {
                mShutdown = true;
                mStopping = true;
                if (mLink != null && !mByeSent) {
                    mByeSent = true;
                    send(BYE, null);
                }
            }
            return 0;
        }

        /** close(): the peer hears a BYE if the session was still up; no callback runs. */
        synchronized void destroy() {
            if (!mFinished) {
                mFinished = true;
                if (mLink != null && !mByeSent) {
                    mByeSent = true;
                    send(BYE, null);
                }
                for (long handle : mHandles) {
                    remove(handle);
                }
                disconnect(mByeSent);
            }
        }

        boolean linked() {
            return mState == Status.FULL && !mFinished;
        }

        boolean peerHas(int kind) {
            return (mPeerMask & (1 << kind)) != 0;
        }

        // ---- connection ----

        private void event(Object... event) {
            mInbox.add(event);
        }

        /** Tries the URL list in order, then waits for the peer; retries as the description says. */
        private void connect() {
            for (int attempt = 0; attempt <= Math.max(0, mDesc.retryTries); ++attempt) {
                if (attempt > 0) {
                    event(EV_STATE, Status.REST);
                    sleep(mDesc.retryInterval);
                }
                if (mStopping || mLink != null) {
                    return;
                }
                event(EV_STATE, Status.SIP);
                Socket socket = null;
                for (String url : mDesc.urls) {
                    socket = open(url);
                    if (socket != null) {
                        event(EV_STATE, Status.HALF);
                        offer(socket, url.startsWith("orcpds:") ? Scheme.DIRECT_SECURE : Scheme.RELAY_SECURE, true);
                        break;
                    }
                }
                long deadline = now() + Math.max(1, mDesc.sipTimeout);
                while (mLink == null && !mStopping && now() < deadline
                        && (socket == null || !socket.isClosed())) {
                    sleep(20);
                }
                if (mLink != null || mStopping) {
                    if (socket != mLink) {
                        close(socket);
                    }
                    return;
                }
                close(socket);
            }
            event(EV_FAILED);
        }

        private Socket open(String url) {
            Socket socket = new Socket();
            try {
                socket.connect(address(url), Math.max(1, mDesc.tcpTimeout));
                socket.setTcpNoDelay(true);
                return socket;
            } catch (IOException e) {
                close(socket);
                return null;
            }
        }

        private static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** A connected socket: HELLO both ways; the first that hears its peer becomes the link. */
        void offer(final Socket socket, final int scheme, final boolean writesId) {
            daemon("engine-read", () -> read(socket, scheme, writesId));
        }

        private void read(Socket socket, int scheme, boolean writesId) {
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                synchronized (out) {
                    if (writesId) {
                        out.write((mDesc.sessionId + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    writePacket(out, HELLO, hello());
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                Object[] packet = readPacket(in);
                if ((Integer) packet[0] != HELLO) {
                    throw new IOException("no HELLO");
                }
                synchronized (this) {
                    if (mLink != null || mStopping) {
                        throw new IOException("not needed");
                    }
                    mLink = socket;
                    mOut = out;
                }
                event(EV_LINKED, scheme, packet[1]);
                for (;;) {
                    mInbox.add(readPacket(in));
                }
            } catch (IOException e) {
                if (mLink == socket) {
                    event(EV_LOST);
                }
                close(socket);
            }
        }

        private byte[] hello() {
            int mask = 0;
            for (int kind = 0; kind < mCallbacks.length; ++kind) {
                mask |= mCallbacks[kind] != null ? 1 << kind : 0;
            }
            return ints(mHost ? 1 : 0, mask, mTouchEnabled ? 1 : 0);
        }

        private static void writePacket(DataOutputStream out, int type, byte[] payload) throws IOException {
            out.writeInt(type);
            out.writeInt(payload == null ? 0 : payload.length);
            if (payload != null) {
                out.write(payload);
            }
            out.flush();
        }

        private static Object[] readPacket(DataInputStream in) throws IOException {
            int type = in.readInt();
            int length = in.readInt();
            if (length < 0 || length > (1 << 24)) {
                throw new IOException("bad length");
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            return new Object[] {type, payload};
        }

        /** Sends one packet on the link; -1 when there is none. */
        int send(int type, byte[] payload) {
            DataOutputStream out = mOut;
            if (out == null || mLink == null) {
                return -1;
            }
            try {
                synchronized (out) {
                    writePacket(out, type, payload);
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        int sendInts(int type, int... values) {
            return send(type, ints(values));
        }

        // ---- incoming ----

        private void handle(Object[] event) {
            int type = (Integer) event[0];
            switch (type) {
            case EV_STATE:
                if (mState != Status.FULL) {
                    setState((Integer) event[1]);
                }
                return;
            case EV_LINKED:
                linked((Integer) event[1], (byte[]) event[2]);
                return;
            case EV_LOST:
            case EV_FAILED:
                finish(Status.ERROR, -1);
                return;
            case BYE:
                mByeSent = true;
                finish(Status.DONE, Echo.Reason.PEER);
                return;
            case ECHO_PACKET:
                mEchoHeardAt = now();
                final Echo.ICallback echo = (Echo.ICallback) mCallbacks[ECHO];
                if (echo != null) {
                    post(() -> echo.onEcho());
                }
                return;
            default:
                ByteBuffer payload = ByteBuffer.wrap((byte[]) event[1]);
                if (mHost) {
                    HostSide.receive(this, type, payload);
                } else {
                    GuestSide.receive(this, type, payload);
                }
            }
        }

        private void linked(final int scheme, byte[] hello) {
            ByteBuffer buffer = ByteBuffer.wrap(hello);
            buffer.getInt();
            mPeerMask = buffer.getInt();
            if (!mHost) {
                mTouchEnabled = buffer.getInt() != 0;
            }
            mEchoSentAt = 0L;
            mEchoHeardAt = now();
            setState(Status.FULL);
            post(() -> {
                if (mHost) {
                    ((Host.ICallback) mCallback).onScheme(scheme);
                } else {
                    ((Guest.ICallback) mCallback).onScheme(scheme);
                }
            });
            if (mHost) {
                HostSide.opened(this);
            } else {
                GuestSide.opened(this);
            }
        }

        // ---- guest desktop frames ----

        void guestFrame(ByteBuffer payload) {
            long sentAt = payload.getLong();
            int width = payload.getInt();
            int height = payload.getInt();
            int color = payload.getInt();
            final Guest.IDesktopCallback callback = (Guest.IDesktopCallback) mCallbacks[DESKTOP];
            if (callback == null || mStates[DESKTOP] != 2 || width <= 0 || height <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mBitmap.eraseColor(color);
                final Bitmap started = mBitmap;
                if (mDesktopStartedAt == 0L) {
                    mDesktopStartedAt = now;
                    mSumBytes = 0L;
                }
                post(() -> callback.onStarted(started));
            } else {
                mBitmap.eraseColor(color);
            }
            final Bitmap updated = mBitmap;
            final int lastBytes = payload.capacity() + 8;
            final int lastMillis = (int) Math.max(1L, now - sentAt);
            mSumBytes += lastBytes;
            final int sumMillis = (int) Math.max(1L, now - mDesktopStartedAt);
            final int sumBytes = (int) mSumBytes;
            post(() -> {
                callback.onUpdated(updated);
                callback.onUpdateChunkThroughput(sumMillis, sumBytes, lastMillis, lastBytes);
            });
        }

        void guestDesktopStopped() {
            mBitmap = null;
            mDesktopStartedAt = 0L;
        }

        // ---- host desktop ----

        void hostDesktop(boolean started) {
            mDesktopStarted = started;
            if (started) {
                mDesktopStartedAt = now();
                mSumBytes = 0L;
                sendFrame();
            }
        }

        /** The host's screen stand-in: a plain frame of the display's size times the scale. */
        void sendFrame() {
            DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            long scale = param(DesktopUint32ParamKey.SCALE, 65536L);
            scale = scale <= 0 ? 65536L : Math.min(scale, 65536L);
            mFrameWidth = (int) Math.max(1L, metrics.widthPixels * scale / 65536L);
            mFrameHeight = (int) Math.max(1L, metrics.heightPixels * scale / 65536L);
            ByteBuffer frame = ByteBuffer.allocate(32);
            frame.putLong(System.currentTimeMillis()).putInt(mFrameWidth).putInt(mFrameHeight)
                    .putInt(FRAME_COLOR).putInt((int) param(DesktopUint32ParamKey.CODEC_VERSION, 3L))
                    .putInt((int) param(DesktopUint32ParamKey.JPEG_QUALITY, 20L))
                    .putInt((int) param(DesktopUint32ParamKey.PROGRESSIVE_LEVEL, 0L));
            long before = now();
            mFrameSentAt = before;
            if (send(D_FRAME, frame.array()) != 0) {
                return;
            }
            final int lastBytes = frame.capacity() + 8;
            final int lastMillis = (int) Math.max(1L, now() - before);
            mSumBytes += lastBytes;
            final int sumMillis = (int) Math.max(1L, now() - mDesktopStartedAt);
            final int sumBytes = (int) mSumBytes;
            post(() -> ((Host.ICallback) mCallback).onUpdateChunkThroughput(sumMillis, sumBytes, lastMillis, lastBytes));
        }

        long param(int key, long otherwise) {
            Long value = mParams.get(key);
            return value == null ? otherwise : value;
        }

        /** Guest coordinates to host screen pixels: from 0..65535, or from frame pixels. */
        int toScreen(int value, boolean horizontal, boolean normalized) {
            DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            int screen = horizontal ? metrics.widthPixels : metrics.heightPixels;
            int frame = normalized ? 65535 : Math.max(1, horizontal ? mFrameWidth : mFrameHeight);
            return (int) ((long) value * screen / frame);
        }

        // ---- point (host) ----

        void hostPoint(int type, ByteBuffer payload) {
            final jp.co.telvezo.orcp1.host.Point.ICallback callback =
                    (jp.co.telvezo.orcp1.host.Point.ICallback) mCallbacks[POINT];
            if (type == T_CHANGE) {
                mPointForm = payload.getInt();
                if (!mPointShown) {
                    return;
                }
            } else if (type == T_MOVE) {
                mPointX = toScreen(payload.getInt(), true, false);
                mPointY = toScreen(payload.getInt(), false, false);
            }
            final int form = mPointForm, x = mPointX, y = mPointY;
            if (type == T_HIDE) {
                mPointShown = false;
                post(() -> callback.onHide());
            } else if (type == T_MOVE && mPointShown) {
                post(() -> callback.onMove(x, y));
            } else {
                mPointShown = true;
                post(() -> callback.onShow(form, x, y));
            }
        }

        // ---- input touch (guest) ----

        synchronized int touchStart(int action, int index, int count) {
            if (!linked() || !mTouchEnabled || mStates[INPUT] != jp.co.telvezo.orcp1.guest.Input.Status.STARTED
                    || count <= 0 || count > 255) {
                return -1;
            }
            mTouch = new int[3 + count * 3];
            mTouch[0] = action;
            mTouch[1] = index;
            mTouch[2] = count;
            mTouchCount = 0;
            return 0;
        }

        synchronized int touchProgress(int id, int x, int y) {
            if (mTouch == null || mTouchCount >= mTouch[2]) {
                return -1;
            }
            int at = 3 + mTouchCount++ * 3;
            mTouch[at] = id;
            mTouch[at + 1] = x;
            mTouch[at + 2] = y;
            return 0;
        }

        synchronized int touchFinish() {
            int[] touch = mTouch;
            mTouch = null;
            if (touch == null || mTouchCount != touch[2]) {
                return -1;
            }
            return sendInts(I_TOUCH, touch);
        }

        // ---- text chat ----

        synchronized int sendMessage(int codepage, byte[] message) {
            int ready = mHost ? Textchat.Status.READY_RECVING : Textchat.Status.READY;
            if (!linked() || mStates[CHAT] != ready || !Codepage.verify(codepage) || message == null
                    || message.length > mChatParam[0]) {
                return -1;
            }
            ByteBuffer buffer = ByteBuffer.allocate(4 + message.length);
            buffer.putInt(codepage).put(message);
            return send(C_MESSAGE, buffer.array());
        }

        void receiveMessage(ByteBuffer payload) {
            final Textchat.ICallback callback = (Textchat.ICallback) mCallbacks[CHAT];
            int codepage = payload.getInt();
            byte[] bytes = new byte[payload.remaining()];
            payload.get(bytes);
            if (callback == null || bytes.length > mChatParam[1] || !Codepage.verify(codepage)) {
                return;
            }
            try {
                final String message = new String(bytes, Codepage.toString(codepage));
                post(() -> callback.onMessage(message));
            } catch (UnsupportedEncodingException e) {
                // the platform lacks the charset: the message is dropped
            }
        }

        synchronized long sendTlvx(int type, byte[] value) {
            if (!linked()) {
                return -1L;
            }
            return send(type, value) == 0 ? ++mTlvxSequence : -1L;
        }
    }
}
