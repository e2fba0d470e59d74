/*
 * Gives the host a handle for answering a reboot request from the guest. The native side creates
 * it and reports it through onCreate; onRequested then gives the request's flags, and accept or
 * deny answers it through the native handle.
 */
package jp.co.telvezo.orcp1.host;

/**
 * The host side of a reboot request from the guest. A thin wrapper over a native handle.
 */
public class Reboot {
    /**
     * Private, with 0 rejected, so every instance carries a non-zero native handle.
     */
    private Reboot(long objectId) {
        if (objectId == 0L) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    /** 再起動要求を受諾する。 */
    public boolean accept() {
        // A native result of 0 becomes true, and any other code becomes false, so the reason for a
        // failure is not passed back to the caller.
        return accept(mObjectId) == 0;
    }
    static private native int accept(long objectId);

    /** 再起動要求を拒否する。 */
    public boolean deny() {
        // Maps the native result the same way as accept: 0 becomes true, anything else false.
        return deny(mObjectId) == 0;
    }
    static private native int deny(long objectId);

    private final long mObjectId;

    public interface ICallback {
        void onCreate(Reboot self);

        void onDestroy();

        void onStateChanged(int oldState, int newState);

        /**
         * The same two values come again in onReadyToReboot.
         */
        void onRequested(boolean autoAcceptsRemoteControlAfterReboot, int mode);

        void onReadyToReboot(boolean autoAcceptsRemoteControlAfterReboot, int mode);
    }
}
