/*
 * Defines the Java face of the host's pointer channel: a handle that only the native side can
 * construct, the state codes it reports, and the callback set through which the engine delivers
 * its lifecycle, state changes and the pointer's show, hide and move. The engine calls onCreate
 * first with the handle, then the other events, and onDestroy last.
 */
package jp.co.telvezo.orcp1.host;

/**
 * The host side of the pointer: the guest's pointer in this device's screen pixels. The native
 * side builds it and hands it over by ICallback.onCreate.
 */
public class Point {
    /**
     * Private, with 0 rejected, so every instance carries a non-zero native handle.
     */
    private Point(long objectId) {
        if (objectId == 0L) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    /**
     * Set once in the constructor and never changed.
     */
    private final long mObjectId;

    /** The same states as jp.co.telvezo.orcp1.guest.Point.Status. */
    public class Status {
        /**
         * INVALID sits at -1, apart from the run INIT through ERROR, which covers 0 to 6.
         */
        public static final int INVALID = -1;
        public static final int INIT = 0;
        public static final int IDLE = 1;
        public static final int START_SENDING = 2;
        public static final int READY_RECVING = 3;
        public static final int READY = 4;
        public static final int STOP_SENDING = 5;
        public static final int ERROR = 6;
    }

    public interface ICallback {
        void onCreate(Point self);

        void onDestroy();

        void onStateChanged(int oldState, int newState);

        void onStarted();

        void onStopped();

        /** form: 0 normal, 1 good. */
        void onShow(int form, int x, int y);

        void onHide();

        /**
         * Gives the new position only; the form passed to onShow is not repeated here.
         */
        void onMove(int x, int y);
    }
}
