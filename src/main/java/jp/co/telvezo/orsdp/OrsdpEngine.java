/*
 * Wraps a native engine object by its id and forwards progress and cancel calls to it. The object
 * is destroyed once, on close or on finalization.
 */
package jp.co.telvezo.orsdp;

import android.util.Log;

public abstract class OrsdpEngine {
    protected OrsdpEngine(long objectId) {
        // The factory methods use 0 to mean failure, so that id is refused here.
        if (objectId == 0) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    public void close() {
        // mClosed makes a second close, including the one from finalize, do nothing.
        if (mClosed == false) {
            mClosed = true;
            destroy(mObjectId);
        }
    }

    /**
     * 進行処理を行う。
     * 結果コードが 6 の場合は true を返し、そうでなければ false を返す。
     */
    public boolean progress(int maxProgressTimeMsec) {
        int result = progress(mObjectId, maxProgressTimeMsec);
        // Codes 0 and 6 are expected and not logged. Only 6 gives true, so 0 or any other code
        // gives false.
        if (result != 0 && result != 6) {
            Log.e(TAG, String.format("progress() failed(%d).", result));
        }
        return (result == 6) ? true : false;
    }

    public void cancel() {
        int result = cancel(mObjectId);
        if (result != 0) {
            Log.e(TAG, String.format("cancel() failed(%d).", result));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    private final long mObjectId;
    private boolean mClosed = false;
    private static final String TAG = OrsdpEngine.class.getSimpleName();

    private static native int destroy(long objectId);

    private static native int progress(long objectId, int maxProgressTimeMsec);

    private static native int cancel(long objectId);
}
