/*
 * Drives the supporting side of a test: it builds a Guest session toward a relay that is reached
 * through a loopback proxy, enables every channel, and runs the Guest's progress loop on its own
 * "supporter" thread. The proxy accepts one connection from the Guest, opens one to relayPort and
 * copies bytes both ways on two more threads, so cut() can drop the connection by closing the
 * sockets. The test thread queues work with later() or tap(), and the loop runs that work between
 * progress steps. The loop hands the created channels, their states, the latest frame and the text
 * messages back through volatile or concurrent fields.
 */
package jp.co.telvezo.optia.activity;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.telvezo.base.StopWatch;
import jp.co.telvezo.base.X509Cert;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat.TextchatParam;
import jp.co.telvezo.orcp1.guest.Desktop;
import jp.co.telvezo.orcp1.guest.Input;
import jp.co.telvezo.orcp1.guest.Paint;
import jp.co.telvezo.orcp1.guest.Point;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.ore1.guest.Guest;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * The supporting phone of a test: the engine's Guest built as RelayControlLoader builds it, with
 * every channel enabled, run on its own thread. Calls on the channels go through run(), so they
 * happen on that thread between progress steps, as in RelayControlLoader.
 */
class Supporter implements Runnable {
    final SessionDesc desc;
    /**
     * Filled by the test thread and drained only by the supporter thread in run(), so a lock-free
     * queue is used.
     */
    final ConcurrentLinkedQueue<Runnable> actions = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Appended on the supporter thread and read by the test thread; the copy-on-write list lets
     * the test read it without locking.
     */
    final List<String> messages = new CopyOnWriteArrayList<String>();
    /**
     * Channel objects and the last frame are written from Guest callbacks on the supporter thread;
     * volatile makes each write visible to the test thread that polls them.
     */
    volatile Input input;
    /**
     * -1 until the input channel reports its first state through onStateChanged.
     */
    volatile int inputState = -1;
    volatile Paint paint;
    volatile Point point;
    volatile Textchat textchat;
    volatile Desktop desktop;
    volatile Bitmap frame;
    /**
     * Set only after guest.close() has returned, so a test that sees true knows the session is
     * fully closed.
     */
    volatile boolean ended;
    private volatile boolean shutdownRequested;

    /**
     * Listens on an ephemeral loopback port with a backlog of 1; only one connection is ever
     * accepted from it.
     */
    private final ServerSocket link;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    /**
     * Reaches the relay at relayPort through a link of the test's own, so that cut() can drop
     * the connection the way a lost network does.
     */
    Supporter(final int relayPort, String sessionId, String pem) throws IOException {
        // Port 0 lets the system choose a free port, which desc later reads through
        // getLocalPort().
        link = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Accepts the Guest's single connection, then connects to the relay and starts one copy
        // thread per direction. An IOException here, such as the one accept() throws after cut()
        // has closed link, ends the thread quietly.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Socket near = link.accept();
                    Socket far = new Socket("127.0.0.1", relayPort);
                    sockets.add(near);
                    sockets.add(far);
                    copy(near, far);
                    copy(far, near);
                } catch (IOException e) {
                    // cut
                }
            }
        }).start();
        // The Guest is pointed at the proxy's port rather than at relayPort, so all its traffic
        // passes through sockets that cut() can close.
        desc = new SessionDesc("orcps://127.0.0.1:" + link.getLocalPort() + "/", sessionId);
        X509Cert cert = new X509Cert(pem);
        // The same certificate is passed in both certificate arrays.
        desc.setTlsParam(0, false, new X509Cert[] { cert }, new X509Cert[] { cert });
        desc.setSipParam(10000);
        desc.setRetryParam(1000, 3);
        // Started last: run() reads desc, so desc must be fully configured before the thread
        // starts.
        new Thread(this, "supporter").start();
    }

    void shutdown() {
        // Only sets a flag; the loop in run() calls guest.shutdown() on its own thread at the
        // start of every pass until progress() returns false.
        shutdownRequested = true;
    }

    /**
     * Closing link makes a pending accept() fail, and closing both sockets makes the copy threads'
     * reads or writes fail. Together this drops the connection whether or not the Guest has
     * connected yet.
     */
    void cut() throws IOException {
        link.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /**
     * Pumps bytes from one socket to the other on a new thread until the stream ends. When read()
     * returns -1, closing the destination passes the end on to the other side. A failure caused by
     * cut() ends the thread silently.
     */
    private static void copy(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        to.getOutputStream().write(buffer, 0, n);
                    }
                    // What was read goes on before the end does.
                    to.close();
                } catch (IOException e) {
                    // cut
                }
            }
        }).start();
    }

    /**
     * The action runs on the supporter thread before the next progress step, never on the caller's
     * thread.
     */
    void later(Runnable action) {
        actions.add(action);
    }

    /** A tap at frame pixel (x, y), as RemoteTouchListener sends it once control is granted. */
    void tap(final int x, final int y) {
        // The queued action runs on the supporter thread. By then input must already have been set
        // by the input channel's onCreate. Down and up share one timestamp, so they form an
        // immediate tap.
        actions.add(new Runnable() {
            public void run() {
                long t = SystemClock.uptimeMillis();
                input.touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                input.touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        });
    }

    @Override
    public void run() {
        // The Guest is created and all its channels are enabled on the supporter thread itself, so
        // every callback and every progress step happens on this one thread.
        Guest guest = new Guest(desc, new Guest.ICallback() {
            public void onStateChanged(int oldState, int newState) {
            }

            public void onScheme(int scheme) {
            }
        }, null);
        guest.enableInput(new Input.ICallback() {
            public void onCreate(Input self) {
                input = self;
            }

            public void onDestroy() {
            }

            public void onStateChanged(int state) {
                inputState = state;
            }
        });
        guest.enableDesktop(new Guest.IDesktopCallback() {
            public void onCreate(Desktop self) {
                desktop = self;
            }

            public void onDestroy() {
            }

            public void onStateChanged(int oldState, int newState) {
                // Each state change checks whether operation 0 is allowed and starts the desktop
                // if it is; the frames then arrive through onStarted and onUpdated.
                if (desktop.canOperate(0)) {
                    desktop.start();
                }
            }

            public void onOperationStateChanged() {
            }

            public void onStarted(Bitmap display) {
                frame = display;
            }

            public void onStopped() {
            }

            public void onUpdated(Bitmap display) {
                frame = display;
            }

            public void onUpdateChunkThroughput(int sumMillis, int sumBytes, int lastMillis, int lastBytes) {
            }
        });
        guest.enablePaint(16, new Paint.ICallback() {
            public void onCreate(Paint self) {
                paint = self;
            }

            public void onDestroy() {
            }

            public void onStateChanged(int oldState, int newState) {
            }
        });
        guest.enablePoint(16, new Point.ICallback() {
            public void onCreate(Point self) {
                point = self;
            }

            public void onDestroy() {
            }

            public void onStateChanged(int oldState, int newState) {
            }
        });
        guest.enableTextchat(new Textchat.ICallback() {
            public void onCreate(Textchat self) {
                textchat = self;
            }

            public void onDestroy() {
            }

            public void onStateChanged(int oldState, int newState) {
                // Operation 0 enables text chat and operation 1 starts it; both are checked on
                // every state change, so either may happen in a later change.
                if (textchat.canOperate(0)) {
                    textchat.setEnabled(true);
                }
                if (textchat.canOperate(1)) {
                    textchat.start();
                }
            }

            public void onMessage(String message) {
                messages.add(message);
            }
        }, new TextchatParam(1024, 1024));
        guest.enableEcho(new Echo.EchoParam(500, 5000, 3000), new Echo.ICallback() {
            public void onEcho() {
            }

            public void onDone(int reason) {
            }
        });
        // lap() gives the milliseconds since the previous lap, and each one is passed to
        // progress() as the elapsed time of that step.
        StopWatch sw = new StopWatch();
        for (;;) {
            if (shutdownRequested) {
                guest.shutdown();
            }
            // Queued actions are drained before progress(), so a queued call reaches the session
            // in the very next step.
            for (Runnable action; (action = actions.poll()) != null; ) {
                action.run();
            }
            // progress() returning false is the only normal way out of the loop; shutdown() alone
            // does not end it.
            if (!guest.progress((int) sw.lap())) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt also leaves the loop, and the Guest is still closed below.
                break;
            }
        }
        guest.close();
        ended = true;
    }
}
