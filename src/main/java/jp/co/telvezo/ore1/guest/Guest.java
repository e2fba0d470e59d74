/*
 * Wraps the native guest engine behind a Java object. The constructor creates the native session;
 * enable methods attach feature callbacks through the handle; the caller then loops on progress()
 * until it returns false, and calls shutdown to end the session early. close releases the native
 * object once. Every public call passes the same mObjectId to a static native method, and most of
 * them map a native 0 to true.
 */
package jp.co.telvezo.ore1.guest;

import android.graphics.Bitmap;

import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat.TextchatParam;
import jp.co.telvezo.orcp1.guest.Desktop;
import jp.co.telvezo.orcp1.guest.Input;
import jp.co.telvezo.orcp1.guest.Paint;
import jp.co.telvezo.orcp1.guest.Point;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.orsip.ListenerContext;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * The guest engine: views and controls a host's screen. A thin wrapper over a native handle;
 * every callback is called from within progress() on the thread that calls it.
 */
public class Guest {
    /**
     * Throws if native create returns 0.
     * @param listenerContext the direct listener, opened or not; may be null.
     */
    public Guest(SessionDesc desc, ICallback callback, ListenerContext listenerContext) {
        // Both arguments are checked before create so that native code never receives a null desc
        // or callback.
        if (desc == null || callback == null) {
            throw new NullPointerException("desc and callback must be not null.");
        }
        // A result of 0 means the native side built nothing, so it is treated as a failure just
        // below and no instance is made.
        mObjectId = create(desc, callback, listenerContext);
        if (mObjectId == 0L) {
            throw new RuntimeException("create() failed.");
        }
    }

    /** True when this OS version can run the guest engine. */
    static public native boolean isAvailable();

    /**
     * Each enable method passes the callback straight to native code and returns true only when
     * the native result is 0.
     */
    public boolean enableInput(Input.ICallback callback) {
        return enableInput(mObjectId, callback) == 0;
    }

    public boolean enableDesktop(IDesktopCallback callback) {
        return enableDesktop(mObjectId, callback) == 0;
    }

    public boolean enablePaint(int moveQueueMax, Paint.ICallback callback) {
        return enablePaint(mObjectId, moveQueueMax, callback) == 0;
    }

    public boolean enablePoint(int moveQueueMax, Point.ICallback callback) {
        return enablePoint(mObjectId, moveQueueMax, callback) == 0;
    }

    /**
     * param is read before the native call, so a null param throws NullPointerException and
     * enables nothing.
     */
    public boolean enableTextchat(Textchat.ICallback callback, TextchatParam param) {
        return enableTextchat(mObjectId, callback,
                param.getSendMessageBytes(), param.getRecvMessageBytes()) == 0;
    }

    /**
     * param's three timings are passed in the order interval, timeout, bye timeout, and the
     * callback comes last here but first in the public signature.
     */
    public boolean enableEcho(Echo.EchoParam param, Echo.ICallback callback) {
        return enableEcho(mObjectId, param.getIntervalMillis(), param.getTimeoutMillis(),
                param.getByeTimeoutMillis(), callback) == 0;
    }

    /**
     * 進行処理を行う。
     * @return false once the session has ended.
     */
    public boolean progress(int lapMillis) {
        // The caller must keep calling this in a loop; callbacks run inside the call and on the
        // same thread, and false marks the end of the session.
        return progress(mObjectId, lapMillis);
    }

    /** Asks the session to end; later calls do nothing. */
    public boolean shutdown() {
        return shutdown(mObjectId) == 0;
    }

    /** Releases the native object; later calls do nothing. */
    public void close() {
        // The flag is set before destroy, so a second close skips the native call even if destroy
        // failed the first time.
        if (!mClosed) {
            mClosed = true;
            destroy(mObjectId);
        }
    }

    /**
     * Non-zero for every constructed instance, since the constructor throws on 0.
     */
    private final long mObjectId;
    /**
     * Only close reads or writes this; the other methods do not check it before passing the handle
     * on.
     */
    private boolean mClosed = false;

    static private native long create(SessionDesc desc, ICallback callback, ListenerContext listenerContext);
    static private native int destroy(long objectId);
    static private native int enableInput(long objectId, Input.ICallback callback);
    static private native int enableDesktop(long objectId, IDesktopCallback callback);
    static private native int enablePaint(long objectId, int moveQueueMax, Paint.ICallback callback);
    static private native int enablePoint(long objectId, int moveQueueMax, Point.ICallback callback);
    static private native int enableTextchat(long objectId, Textchat.ICallback callback,
            int sendMessageBytes, int recvMessageBytes);
    static private native int enableEcho(long objectId, int intervalMillis, int timeoutMillis,
            int byeTimeoutMillis, Echo.ICallback callback);
    /**
     * Unlike the other natives it returns a boolean, which the wrapper passes on unchanged.
     */
    static private native boolean progress(long objectId, int lapMillis);
    static private native int shutdown(long objectId);

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        /**
         * セッション状態の変化を通知する (jp.co.telvezo.base.TlvEngine.Status)。
         */
        void onStateChanged(int oldState, int newState);

        /**
         * 接続方式を通知する (jp.co.telvezo.orsip.Scheme)。
         */
        void onScheme(int scheme);
    }

    /**
     * The desktop's callback: like Desktop.ICallback, but it hands over the frame bitmap that the
     * engine owns and fills.
     */
    public interface IDesktopCallback {
        /**
         * The engine calls onCreate first with the Desktop handle and onDestroy last.
         */
        void onCreate(Desktop self);

        void onDestroy();

        void onStateChanged(int oldState, int newState);

        void onOperationStateChanged();

        /** 画面共有開始。display is sized to the shared screen. */
        void onStarted(Bitmap display);

        void onStopped();

        /** 画面更新。 */
        void onUpdated(Bitmap display);

        /**
         * Holds the running sums and the figures for the last chunk, each as milliseconds and
         * bytes.
         */
        void onUpdateChunkThroughput(int sumMillis, int sumBytes, int lastMillis, int lastBytes);
    }
}
