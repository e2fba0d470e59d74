/*
 * Creates a host-side native engine from an HTTP client, base URL, version, reserve parameters and
 * callback, then exposes setters and actions on it. Each native call returns an int status, and
 * every setter and action here turns 0 into true and anything else into false. The engine holds
 * two ids. The base id goes to OrsdpEngine for progress, cancel and close, and the derived id is
 * used for the host-specific calls.
 */
package jp.co.telvezo.orsdp1.host;

import jp.co.telvezo.base.http.HttpClient;
import jp.co.telvezo.orsdp.OrsdpEngine;

public class Orsdp1HostEngine extends OrsdpEngine {
    /**
     * This object is handed to native create along with the engine; this class never calls these
     * methods from Java itself.
     */
    public interface ICallback {
        void onStateChanged(int oldState, int newState);

        //----------------------------------------
        // 　デバイス登録
        //----------------------------------------
        void onReserve(Orsdp1HostReserveResult out);

        void onReserveFailed(int retryNumber, int orsdp1ErrorCode, int httpStatus);


        //----------------------------------------
        // セッション待ち受け
        //----------------------------------------
        void onResolve(Orsdp1HostResolveResult out);

        void onResolveFailed(int retryNumber, int orsdp1ErrorCode, int httpStatus);


        //----------------------------------------
        // セッション開始要求
        //----------------------------------------
        void onNeedAccept(String url);

        void onAcceptFailed(int retryNumber, int orsdp1ErrorCode, int httpStatus);

        //----------------------------------------
        // 共通
        //----------------------------------------
        void onCancel(int state, int method, int handStep);


        //----------------------------------------
        // 廃止(Revoke)
        //----------------------------------------
        void onRevoke(int retryNumber, int orsdp1ErrorCode, int httpStatus);


        //----------------------------------------
        // 生成・破棄
        //----------------------------------------
        void onCreate();
        void onDestroy();
    }

    /**
     * Throws RuntimeException when native create returns 0; otherwise the base id for the shared
     * engine calls is looked up from the new derived id. version is read field by field, so a null
     * version throws NullPointerException before native create runs.
     */
    public static Orsdp1HostEngine createEngine(HttpClient client, String baseUrl, Orsdp1Version version, Orsdp1HostReserveParam reserveParam, ICallback callback) {
        long objectId = create(client, baseUrl, version.major, version.minor, version.build, version.revision, reserveParam, callback);
        if (objectId == 0) {
            throw new RuntimeException("create() failed.");
        }
        long baseObjectId = getBaseObjectId(objectId);
        return new Orsdp1HostEngine(baseObjectId, objectId);
    }

    public boolean setProxyServer(String hostname, int port) {
        int result = setProxyServer(mDerivedObjectId, hostname, port);
        return result == 0 ? true: false;
    }

    /**
     * Reserve, resolve and accept each take their own retryMax and timeout in milliseconds, set
     * through separate native calls on the derived id.
     */
    public boolean setReserveParam(int retryMax, int timeoutMsec) {
        int result = setReserveParam(mDerivedObjectId, retryMax, timeoutMsec);
        return result == 0 ? true: false;
    }

    public boolean setResolveParam(int retryMax, int timeoutMsec) {
        int result = setResolveParam(mDerivedObjectId, retryMax, timeoutMsec);
        return result == 0 ? true: false;
    }

    public boolean setAcceptParam(int retryMax, int timeoutMsec) {
        int result = setAcceptParam(mDerivedObjectId, retryMax, timeoutMsec);
        return result == 0 ? true: false;
    }

    public boolean retry() {
        int result = retry(mDerivedObjectId);
        return result == 0 ? true: false;
    }

    /**
     * A nonzero native status only gives false here, without the logging that progress and cancel
     * do in the base class.
     */
    public boolean setAutoAcceptEnabled(boolean isEnabled) {
        int result = setAutoAcceptEnabled(mDerivedObjectId, isEnabled);
        return result == 0 ? true: false;
    }

    public boolean accept() {
        int result = accept(mDerivedObjectId);
        return result == 0 ? true: false;
    }

    /**
     * Private, so instances come only from createEngine, after both ids are known to be nonzero.
     */
    private Orsdp1HostEngine(long objectId, long derivedObjectId) {
        super(objectId);
        mDerivedObjectId = derivedObjectId;
    }

    /**
     * Never 0, since createEngine throws on a 0 id.
     */
    private final long mDerivedObjectId;
    private static final String TAG = Orsdp1HostEngine.class.getSimpleName();

    private static native long create(HttpClient client, String baseUrl, int majorVersion, int minorVersion, int buildVersion, int revisionVersion, Orsdp1HostReserveParam reserveParam, ICallback callback);

    private static native long getBaseObjectId(long objectId);

    private static native int setProxyServer(long objectId, String hostname, int port);

    private static native int setReserveParam(long objectId, int retryMax, int timeoutMsec);

    private static native int setResolveParam(long objectId, int retryMax, int timeoutMsec);

    private static native int setAcceptParam(long objectId, int retryMax, int timeoutMsec);

    private static native int retry(long objectId);

    private static native int setAutoAcceptEnabled(long objectId, boolean isEnabled);

    private static native int accept(long objectId);
}
