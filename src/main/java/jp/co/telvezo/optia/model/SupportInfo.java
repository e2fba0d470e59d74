/*
 * Collects the statistics of one support session and passes them as Intent extras to the
 * SendSupportInfo service, once. The constructor fixes the identity data: the session, the device
 * ID from OrePreference and the model name from TerminalUtil. start() records the IP address and
 * start time, and callers may set the public usage flags and mMaxKbps while the session runs.
 * end() builds the duration and performance strings and calls send(). mIsSended makes any later
 * end() call a no-op.
 */
package jp.co.telvezo.optia.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.Locale;

import jp.co.telvezo.optia.SendSupportInfo;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.TerminalUtil;

public class SupportInfo {

    /**
     * Set only at the end of send(). Once it is true, end() does nothing, so the first end status
     * and stop flag win.
     */
    private boolean             mIsSended           = false;
    private boolean             mStopRequest        = false;
    private String              mEndStatus;
    private String              mSupportTime;
    private String              mPerformance;
    private String              mIpAddress;
    /**
     * Zero means start() has not run; isStarted relies on this.
     */
    private long                mStartTime;

    private final Context       mContext;
    private final String        mSessionId;
    private final boolean       mIsSupported;
    private final String        mDeviceId;
    private final String        mModel;
    private final boolean       mStartRequest;

    /**
     * Read only by end(), which formats it with three decimals as the performance value.
     */
    public float                mMaxKbps;
    public boolean              mMarkerUsed         = false;
    public boolean              mPointerUsed        = false;
    public boolean              mOperationUsed      = false;
    public boolean              mChatUsed           = false;
    public boolean              mQuestionUsed       = false;

    // サポート終了ステータス
    public static final int END_VALID       = 0; // 正常
    /**
     * end() stores the chosen code as its decimal string, so TIMEOUT is sent as "2".
     */
    public static final int ERR_OCCURRED    = 1; // エラーが発生した
    public static final int TIMEOUT         = 2; // タイムアウトした
    public static final int LIB_NOT_AVAILABLE= 3; // ライブラリが利用できなくなった
    public static final int END_INTERRUPT    = 4; // 割込みで終了した

    public SupportInfo(Context context, String sessionId, boolean isSupported, boolean startRequest) {

        mContext = context;
        TerminalUtil terminalUtil = TerminalUtil.getInstance(context);
        OrePreference pref = OrePreference.getInstance(context);

        mSessionId      = sessionId;
        mIsSupported    = isSupported;
        mDeviceId       = pref.getDeviceId();
        mModel          = terminalUtil.getModelName();
        mStartRequest   = startRequest;

    }

    /**
     * Calling this again overwrites both the IP and the start time, so duration is measured from
     * the last call.
     */
    public void start() {

        mIpAddress = TerminalUtil.getIP();
        mStartTime = System.currentTimeMillis();
    }

    public boolean isStarted() {
        return mStartTime != 0;
    }

    /**
     * Example: started at 1,000,000 ms and ended at 1,065,400 ms gives 65,400 / 1000 = "65"
     * seconds, since integer division truncates. An mMaxKbps of 123.4567 gives "123.457".
     */
    public void end(boolean stopRequest, int endStatus) {

        if (!mIsSended) {
            mStopRequest    = stopRequest;
            mEndStatus      = String.valueOf(endStatus);

            if (isStarted()) {
                long endTime    = System.currentTimeMillis();
                // Locale.JAPAN keeps '.' as the decimal separator whatever the device locale is.
                mSupportTime = String.format(Locale.JAPAN, "%d", (endTime - mStartTime) / 1000);
                mPerformance = String.format(Locale.JAPAN, "%.3f", mMaxKbps);
            } else {
                // end() before start() still sends a record. start() runs here so the IP and start
                // datetime are filled, and duration and performance are forced to "0" and "0.000".
                start();
                mSupportTime = String.format(Locale.JAPAN, "%d", 0);
                mPerformance = String.format(Locale.JAPAN, "%.3f", 0.0f);
            }
            send();
        }
    }

    private void send() {

        Bundle b = new Bundle();
        b.putString("session_id",       mSessionId);
        b.putBoolean("is_supported",    mIsSupported);
        b.putString("device_id",        mDeviceId);
        b.putString("ip_address",       mIpAddress);
        b.putString("model",            mModel);
        b.putBoolean("start_request",   mStartRequest);
        b.putBoolean("stop_request",    mStopRequest);
        // Because end() always ensures start() ran, mStartTime is non-zero whenever send() is
        // reached.
        b.putString("start_datetime",   TerminalUtil.FULL_DATETIME_FORMAT.format(new Date(mStartTime)));
        b.putString("support_duration", mSupportTime);
        b.putString("end_status",       mEndStatus);
        b.putString("performance",      mPerformance);
        // The feature-usage keys are present only when mIsSupported is false. The "query_used" key
        // carries mQuestionUsed.
        if (!mIsSupported) {
            b.putBoolean("marker_used",    mMarkerUsed);
            b.putBoolean("pointer_used",   mPointerUsed);
            b.putBoolean("operation_used", mOperationUsed);
            b.putBoolean("chat_used",      mChatUsed);
            b.putBoolean("query_used",     mQuestionUsed);
        }

        Intent intent = new Intent(mContext, SendSupportInfo.class);
        intent.putExtras(b);
        // mIsSended is set only after startService returns. If startService throws, the flag stays
        // false and a later end() sends again.
        mContext.startService(intent);

        mIsSended = true;
    }

}
