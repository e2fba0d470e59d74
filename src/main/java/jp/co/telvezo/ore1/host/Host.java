/*
 * Wraps the native host engine behind a Java object. Static natives say whether the OS can run it
 * and which permissions it needs. The constructor creates the native session; the enable methods
 * attach features through the handle; the caller then loops on progress() until it returns false,
 * calls shutdown to end the session, and calls close once to release the native object. Most
 * results map a native 0 to true.
 */
package jp.co.telvezo.ore1.host;

import android.util.SparseIntArray;

import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat.TextchatParam;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.Paint;
import jp.co.telvezo.orcp1.host.Point;
import jp.co.telvezo.orcp1.host.Reboot;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * The host engine: shares this device's screen with a guest. A thin wrapper over a native handle;
 * every callback is called from within progress() on the thread that calls it. The text chat
 * handle is the same as the guest's (jp.co.telvezo.orcp1.guest.Textchat).
 */
public class Host {
    /** True when this OS version can run the host engine. */
    static public native boolean isAvailable();

    /** The standard permissions the host engine needs. */
    static public native String[] getStandardPermissionNames();

    /** The system permissions the host engine needs. */
    static public native String[] getSystemPermissionNames();

    /**
     * Throws if native create returns 0.
     */
    public Host(SessionDesc desc, ICallback callback) {
        // Both arguments are checked before create, so native code never receives a null desc or
        // callback.
        if (desc == null || callback == null) {
            throw new NullPointerException("desc and callback must be not null.");
        }
        // A result of 0 means no native object; the check below then throws and no instance is
        // made.
        mObjectId = create(desc, callback);
        if (mObjectId == 0L) {
            throw new RuntimeException("create() failed.");
        }
    }

    /**
     * Shares the screen, starting from the given desktop parameters
     * (jp.co.telvezo.orcp1.common.DesktopUint32ParamKey to unsigned 32-bit value).
     */
    public boolean enableDesktop(SparseIntArray defaultUint32Params) {
        // The desktop is enabled first; if that fails no parameters are sent and false comes back
        // at once.
        if (enableDesktop(mObjectId) != 0) {
            return false;
        }
        // A null array is allowed and simply sends no parameters; the size is read on each pass.
        for (int i = 0; defaultUint32Params != null && i < defaultUint32Params.size(); ++i) {
            // The mask widens the signed int to its unsigned 32-bit value, so -1 arrives as
            // 4294967295 and 5 stays 5. The result of each set is ignored, so one rejected key
            // does not stop the rest or change the true returned below.
            setDesktopUint32Param(mObjectId, defaultUint32Params.keyAt(i),
                    defaultUint32Params.valueAt(i) & 0xFFFFFFFFL);
        }
        return true;
    }

    /**
     * param is read before the native call, so a null param throws NullPointerException; its two
     * flags go in the order accept automatically, then touch.
     */
    public boolean enableInput(Input.Param param, Input.ICallback callback) {
        return enableInput(mObjectId, param.acceptAutomaticallyEnabled, param.touchEnabled,
                callback) == 0;
    }

    public boolean enablePaint(Paint.ICallback callback) {
        return enablePaint(mObjectId, callback) == 0;
    }

    public boolean enablePoint(Point.ICallback callback) {
        return enablePoint(mObjectId, callback) == 0;
    }

    /**
     * A null param throws NullPointerException before the native call.
     */
    public boolean enableTextchat(Textchat.ICallback callback, TextchatParam param) {
        return enableTextchat(mObjectId, callback,
                param.getSendMessageBytes(), param.getRecvMessageBytes()) == 0;
    }

    /**
     * The three timings go in the order interval, timeout, bye timeout, and the callback moves to
     * the end for the native call.
     */
    public boolean enableEcho(Echo.EchoParam param, Echo.ICallback callback) {
        return enableEcho(mObjectId, param.getIntervalMillis(), param.getTimeoutMillis(),
                param.getByeTimeoutMillis(), callback) == 0;
    }

    public boolean enableReboot(Reboot.ICallback callback) {
        return enableReboot(mObjectId, callback) == 0;
    }

    /**
     * The provider and the callback are both passed through as they are; native code calls the
     * provider to fetch items.
     */
    public boolean enableSysInfo(SysInfo.IProvider provider, SysInfo.ICallback callback) {
        return enableSysInfo(mObjectId, provider, callback) == 0;
    }

    /**
     * 進行処理を行う。
     * @return false once the session has ended.
     */
    public boolean progress(int lapMillis) {
        // Callbacks run inside this call on the calling thread; keep calling until it returns
        // false.
        return progress(mObjectId, lapMillis);
    }

    /** Asks the session to end; later calls do nothing. */
    public boolean shutdown() {
        return shutdown(mObjectId) == 0;
    }

    /** Releases the native object; later calls do nothing. */
    public void close() {
        // The flag is set before destroy, so a second close skips the native call.
        if (!mClosed) {
            mClosed = true;
            destroy(mObjectId);
        }
    }

    /**
     * Non-zero for every constructed instance, since the constructor throws on 0.
     */
    private final long mObjectId;
    private boolean mClosed = false;

    static private native long create(SessionDesc desc, ICallback callback);
    static private native int destroy(long objectId);
    static private native int enableDesktop(long objectId);
    /**
     * Takes a long so that values from 2147483648 to 4294967295 can be passed without a sign.
     */
    static private native int setDesktopUint32Param(long objectId, int key, long value);
    static private native int enableInput(long objectId, boolean acceptsAutomatically,
            boolean touchIsEnabled, Input.ICallback callback);
    static private native int enablePaint(long objectId, Paint.ICallback callback);
    static private native int enablePoint(long objectId, Point.ICallback callback);
    static private native int enableTextchat(long objectId, Textchat.ICallback callback,
            int sendMessageBytes, int recvMessageBytes);
    static private native int enableEcho(long objectId, int intervalMillis, int timeoutMillis,
            int byeTimeoutMillis, Echo.ICallback callback);
    static private native int enableReboot(long objectId, Reboot.ICallback callback);
    static private native int enableSysInfo(long objectId, SysInfo.IProvider provider,
            SysInfo.ICallback callback);
    static private native boolean progress(long objectId, int lapMillis);
    static private native int shutdown(long objectId);

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        void onCreate();

        void onDestroy();

        /** セッション状態の変化 (jp.co.telvezo.base.TlvEngine.Status)。 */
        void onStateChanged(int prev, int next);

        /** 接続方式 (jp.co.telvezo.orsip.Scheme)。 */
        void onScheme(int scheme);

        /**
         * Reports the running sums and the last chunk, each as milliseconds and bytes.
         */
        void onUpdateChunkThroughput(int sumMillis, int sumBytes, int lastMillis, int lastBytes);
    }
}
