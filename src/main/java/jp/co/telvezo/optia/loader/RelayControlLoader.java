/*
 * Runs a remote-session guest on the loader's background thread. loadInBackground sends a beacon,
 * opens a direct listener, builds a SessionDesc with certificates from preferences, and enables
 * desktop, input, paint, point, text-chat and echo channels on a Guest; it then polls that Guest
 * until the session ends. Callers never drive the channels directly: they set one-shot request
 * flags, parameter slots and event queues, and each loop pass drains these into the channels
 * before calling guest.progress. The channel handlers store the live channel objects in shared
 * fields and turn operation availability into ICallback notifications, which are dropped while no
 * listener is registered. The loader's Integer result is one of the END_BY_* codes.
 */
package jp.co.telvezo.optia.loader;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.base.Pkcs12Cert;
import jp.co.telvezo.base.StopWatch;
import jp.co.telvezo.base.X509Cert;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.CodecAdjuster;
import jp.co.telvezo.optia.ctrl.ConnectionQuality;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.model.ChatLogProvider;
import jp.co.telvezo.orcp1.common.DesktopUint32ParamKey;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.guest.Desktop;
import jp.co.telvezo.orcp1.guest.Input;
import jp.co.telvezo.orcp1.guest.Paint;
import jp.co.telvezo.orcp1.guest.Point;
import jp.co.telvezo.orcp1.guest.Textchat;
import jp.co.telvezo.ore1.guest.Guest;
import jp.co.telvezo.orsdp.BeaconGuest;
import jp.co.telvezo.orsip.ListenerContext;
import jp.co.telvezo.orsip.Scheme;
import jp.co.telvezo.orsip1.SessionDesc;
import jp.co.telvezo.util.PortNumberUtils;

/**
 * Holds state shared between the loop thread and outside callers. The request accessors are
 * synchronized on the loader itself, while each of the three event queues is guarded by its own
 * lock object.
 */
public class RelayControlLoader extends AsyncTaskLoader<Integer>{
    private static final String TAG = "RelayControlLoader";

    /**
     * Keys read from the Bundle passed to the constructor. The URL and ID are concatenated to
     * derive the port used by both the beacon and the listener.
     */
    public static final String BUNDLE_KEY_URL = "session_url";
    public static final String BUNDLE_KEY_ID = "session_id";

    // End Reason
    public static final int END_BY_ERROR = 0;
    /**
     * Result codes of loadInBackground. END_BY_LIB_ERROR is returned only when Guest.isAvailable()
     * is false. END_BY_TARGET is returned only when the guest reported state 5 during the session.
     * Every other exit returns END_BY_ERROR, and a reset also caches END_BY_ERROR.
     */
    public static final int END_BY_TARGET = 1;
    public static final int END_BY_LIB_ERROR = 2;

    /**
     * Values sent as the CODEC_VERSION parameter. Choosing CODEC_V3 through setDesktopCodecVersion
     * also queues screen-transition buffering on; any other version queues it off.
     */
    public static final int CODEC_V0 = 0;
    public static final int CODEC_V1 = 1;
    public static final int CODEC_V3 = 3;

    /**
     * Only AUTO_ADJUSTMENT_ON has an effect here, both for the one-shot slot read by
     * applyAdjustCodec and for the stored preference checked in adjustCodec.
     */
    public static final int AUTO_ADJUSTMENT_OFF = 0;
    public static final int AUTO_ADJUSTMENT_ON = 1;

    /**
     * Of these, adjustCodec uses QUALITY_60 for broad band and QUALITY_20 for both normal and
     * narrow band.
     */
    public static final int QUALITY_10 = 10;
    public static final int QUALITY_20 = 20;
    public static final int QUALITY_30 = 30;
    public static final int QUALITY_40 = 40;
    public static final int QUALITY_50 = 50;
    public static final int QUALITY_60 = 60;
    public static final int QUALITY_70 = 70;
    public static final int QUALITY_80 = 80;
    public static final int QUALITY_90 = 90;
    public static final int QUALITY_100 = 100;

    /**
     * Scale is a fixed-point fraction of 65536, so 25% is 65536 / 4 = 16384 and 50% is 32768. Full
     * scale is 65535 rather than 65536, which setDesktopScale special-cases.
     */
    public static final int SCALE_25 = 16384;
    public static final int SCALE_50 = 32768;
    public static final int SCALE_75 = 49152;
    public static final int SCALE_100 = 65535;

    public static final int PROGRESSIVE_L0 = 0;
    public static final int PROGRESSIVE_L1 = 1;

    public static final int SCREEN_TRANSITION_BUFFERING_DISABLE = 0;
    public static final int SCREEN_TRANSITION_BUFFERING_ENABLED = 1;

    /**
     * A queued event that fails to send is re-queued and retried in the same pass up to this many
     * times. On its sixth consecutive failure it is reported as failed and dropped.
     */
    private static final int POINT_SEND_RETRY = 5;
    private static final int PAINT_SEND_RETRY = 5;
    private static final int INPUT_SEND_RETRY = 5;

    /**
     * These notifications are delivered through the private on* wrappers, which skip the call
     * whenever no listener is set. A released listener therefore misses events rather than
     * receiving them later.
     */
    public interface ICallback {
        /**
         * Values of the type argument of onSendInputEvent: which channel operation carried the
         * event, or failure. Failure is also reported at once when no input channel exists yet.
         */
        public static final int SEND_INPUT_AS_MOUSE = 0;
        public static final int SEND_INPUT_AS_TOUCH = 1;
        public static final int SEND_INPUT_FAILED   = 2;

        public abstract void onChangeConfigurable(boolean canConfigure);

        public abstract void onChangeKeyControllable(boolean canKeyControl);

        public abstract void onDesktopReady();

        public abstract void onDesktopNotReady();

        public abstract void onDesktopStart();

        public abstract void onDesktopUpdate(Bitmap display);

        public abstract void onDesktopStop();

        public abstract void onInputReady();

        public abstract void onInputNotReady();

        public abstract void onInputStart();

        public abstract void onInputStop();

        public abstract void onPaintReady();

        public abstract void onPaintNotReady();

        public abstract void onPointReady();

        public abstract void onPointNotReady();

        public abstract void onChatEnableReady();

        public abstract void onChatReady();

        public abstract void onChatNotReady();

        public abstract void onChatStart();

        public abstract void onChatStop();

        public abstract void onRcvMessage(String msg);

        public abstract void onRcvQuestion(String msg);

        public abstract void onRcvAnswer(String msg);

        public abstract void onSendInputEvent(SimpleMotionEvent ev, int type);

        public abstract void onSendPaintEvent(SimpleMotionEvent ev, boolean sent);

        public abstract void onSendPointEvent(SimpleMotionEvent ev, boolean sent);

        public abstract void onUpdateThroughput(float avg, float max);

        public abstract void onSendConnectionQuality(int quality);
    }

    /**
     * Set and cleared by the synchronized setCallbackListener and releaseCallbackListener. While
     * it is null, every notification is discarded.
     */
    private ICallback mListener = null;

    private static final ChatLogProvider.Contract CHAT_LOG =
            ChatLogProvider.Contract.CHAT_LOG;

    /**
     * Matches a literal [?] at the very end of a received message, which marks it as a question.
     * setChatQuestion appends the same suffix when sending.
     */
    private static final Pattern PTN_QUESTION =
            Pattern.compile("\\[\\?\\]$");
    /**
     * Matches a trailing [?r], the answer marker added by setChatAnswer. A message tagged this way
     * ends in r], so it never matches PTN_QUESTION.
     */
    private static final Pattern PTN_ANSWER =
            Pattern.compile("\\[\\?r\\]$");

    // 中継接続開始からServerへの接続タイムアウトまでの時刻。
    private long mSessionTryTimeup = 0;

    // 接続先。
    private final String mSessionUrl;
    private final String mSessionId;

    // 設定値
    private final int BEACON_INTERVAL;
    /**
     * All timing and size settings are fixed at construction from integer resources.
     * SESSION_TIMEOUT is added to System.currentTimeMillis(), so it is in milliseconds.
     */
    private final int SESSION_SIP_MSEC;
    private final int SESSION_RETRY_MSEC;
    private final int SESSION_RETRY_CNT;
    private final int SESSION_TIMEOUT;
    private final int PAINT_QUEUE_MAX;
    private final int POINT_QUEUE_MAX;
    private final int CHAT_SEND_MAX;
    private final int CHAT_RECV_MAX;
    private final int ECHO_INTERVAL;
    private final int ECHO_TIMEOUT;
    private final int ECHO_BYE_TIMEOUT;
    private final int ECHO_GOOD_COUNT_THRESHOLD;

    /**
     * Read once from preferences and written into every received-message log row, so a later
     * change of relay target does not affect a running loader.
     */
    private final String TARGET_ID;
    private final String TARGET_NICKNAME;

    // Loaderのステータス
    private boolean mIsLoading = false;

    // ロード終了状態
    private Integer mResultCode;

    // 切断の原因
    private boolean mIsDisconnectByTarget;

    /**
     * Each channel field is assigned in its handler's onCreate and set back to null in onDestroy.
     * The apply* methods check for null before every use.
     */
    private Desktop mDesktop = null;
    private Input mInput = null;
    private Paint mPaint = null;
    /**
     * True only while the paint channel's last reported status is READY. Queued paint events wait
     * while it is false.
     */
    private boolean mPaintIsReady = false;
    private Point mPoint = null;
    private boolean mPointIsReady = false;
    private Textchat mTextchat = null;
    /**
     * Set by DesktopHandler.onUpdated and cleared by the loop after delivery, so several frame
     * updates between two passes produce a single onDesktopUpdate with the newest bitmap.
     */
    private boolean mIsDrawable = false;
    /**
     * Null until the first frame and reset to null when the desktop stops. Input, paint and point
     * start requests are ignored while it is null, and the next frame after a null fires
     * onDesktopStart again.
     */
    private Bitmap mTargetDisplay = null;
    private int mScheme = 0;
    /**
     * Created and started in loadInBackground, stopped when the guest reports state 4, and stopped
     * again during cleanup.
     */
    private BeaconGuest mBeacon = null;
    private ListenerContext mListenerContext = null;

    /**
     * The two end requests differ: a shutdown request makes the loop call guest.shutdown() and
     * keep running until progress returns false, while an interrupt breaks the loop on its next
     * check. The start/stop flags below are one-shot, cleared by their is* accessor.
     */
    private boolean mIsShoutDownRequested = false;
    private boolean mIsInterrupt = false;
    private boolean mIsDesktopStartRequested = false;
    private boolean mIsDesktopStopRequested = false;
    private boolean mIsInputStartRequested = false;
    private boolean mIsInputStopRequested = false;
    private boolean mIsPaintStartRequested = false;
    private boolean mIsPaintStopRequested = false;
    private boolean mIsPointStartRequested = false;
    private boolean mIsPointStopRequested = false;
    private boolean mIsChatEnableRequested = false;
    private boolean mIsChatStartRequested = false;
    private boolean mIsChatStopRequested = false;

    /**
     * -1 means no pending change. Each slot is read and reset to -1 on the next loop pass, so only
     * the last value set between two passes is sent.
     */
    private int mDesktopAutoAdjustment = -1;
    private int mDesktopCodecVersion = -1;
    private int mDesktopJpegQuality = -1;
    private int mDesktopProgressiveLevel = -1;
    private int mDesktopScale = -1;
    private int mScreenTransitionBuffering = -1;
    /**
     * One-shot key requests consumed by applyInputOperations.
     */
    private boolean mRequestedInputBack = false;
    private boolean mRequestedInputMenu = false;
    private boolean mRequestedInputSearch = false;
    private boolean mRequestedInputHome = false;
    /**
     * Single outgoing chat slot. A second message set before the loop takes the slot replaces the
     * first, although both have already been logged.
     */
    private String mChatMessage = null;

    /**
     * Each queue has its own lock, so callers can append to one queue while the loop is draining
     * another.
     */
    private Object mLockInputEvents = new Object();
    private LinkedList<SimpleMotionEvent> mInputEvents =
            new LinkedList<SimpleMotionEvent>();
    private Object mLockPaintEvents = new Object();
    private LinkedList<SimpleMotionEvent> mPaintEvents =
            new LinkedList<SimpleMotionEvent>();
    private Object mLockPointEvents = new Object();
    private LinkedList<SimpleMotionEvent> mPointEvents =
            new LinkedList<SimpleMotionEvent>();

    private OrePreference mPref = null;

    /**
     * Reads the session target from args and all tuning values from resources. args must contain
     * BUNDLE_KEY_ID, because loadInBackground calls getBytes() on that value.
     */
    public RelayControlLoader(Context context, Bundle args) {
        super(context);
        OrePreference pref = OrePreference.getInstance(context);
        Resources res = context.getResources();

        // 設定値を初期化。
        mSessionUrl = args.getString(BUNDLE_KEY_URL);
        mSessionId = args.getString(BUNDLE_KEY_ID);
        BEACON_INTERVAL = res.getInteger(R.integer.orsdp_beacon_interval);
        SESSION_SIP_MSEC = res.getInteger(R.integer.orsip1_sessiondesc_sip_msec);
        SESSION_RETRY_MSEC = res.getInteger(R.integer.orsip1_sessiondesc_retry_msec);
        SESSION_RETRY_CNT = res.getInteger(R.integer.orsip1_sessiondesc_retry_cnt);
        SESSION_TIMEOUT = res.getInteger(R.integer.orc2c_session_timeout);
        PAINT_QUEUE_MAX = res.getInteger(R.integer.orcp1_paint_move_queue_max);
        POINT_QUEUE_MAX = res.getInteger(R.integer.orcp1_point_move_queue_max);
        CHAT_SEND_MAX = res.getInteger(R.integer.orcp1_textchat_send_message_bytes);
        CHAT_RECV_MAX = res.getInteger(R.integer.orcp1_textchat_recv_message_bytes);
        ECHO_INTERVAL = res.getInteger(R.integer.orcp1_echo_interval_millis);
        ECHO_TIMEOUT = res.getInteger(R.integer.orcp1_echo_timeout_millis);
        ECHO_BYE_TIMEOUT = res.getInteger(R.integer.orcp1_echo_bye_timeout_millis);
        ECHO_GOOD_COUNT_THRESHOLD = res.getInteger(R.integer.orcp1_echo_good_count_threshold);

        TARGET_ID = pref.getRelayTargetId();
        TARGET_NICKNAME = pref.getRelayTargetNickname();

        mPref = OrePreference.getInstance(context);
    }

    /**
     * Runs the whole session synchronously on the loader thread. It returns only after the guest
     * loop has ended and the beacon, guest and listener have been released.
     */
    @Override
    public Integer loadInBackground() {

        int iRet;
        // Clears the cached result so an earlier code is not re-delivered while this load runs;
        // deliverResult stores the new one.
        mResultCode = null;

        // Only the shutdown flag is reset here; the interrupt flag keeps whatever value it already
        // had.
        clearShoutDownRequest();

        // Set to true later only by GuestHandler, when the guest reports state 5.
        mIsDisconnectByTarget = false;

        // Returns before any beacon, listener or guest is created, so there is nothing to clean
        // up.
        if (Guest.isAvailable() == false) {
            return END_BY_LIB_ERROR;
        }

        Context context = getContext();

        // Preferenceを取得。
        OrePreference pref = OrePreference.getInstance(context);

        // Beacon送出。
        int portNo = PortNumberUtils.getPortNumber(mSessionUrl + mSessionId);
        // Because the port comes from URL plus ID, the same session always maps to the same port
        // for the beacon and the listener. The beacon is started only if the listener opened on
        // that port.
        mBeacon = new BeaconGuest(context, mSessionId.getBytes(), portNo, BEACON_INTERVAL);
        if(setupListenerContext(portNo)) {
            mBeacon.start();
        }

        // Session生成。
        SessionDesc desc;
        // If SessionDesc throws a RuntimeException, the beacon and listener created above are torn
        // down and the load ends with END_BY_ERROR.
        try {
            desc = new SessionDesc(mSessionUrl, mSessionId);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
            mBeacon.stop();
            mBeacon = null;
            if (mListenerContext != null) {
              mListenerContext.destroy();
              mListenerContext = null;
            }
            return END_BY_ERROR;
        }
        // 証明書を設定。
        byte[] binRelayCert = Base64.decode(pref.getRelayCert(), Base64.DEFAULT);
        // Each stored certificate is Base64 text whose decoded bytes form a PEM string. new String
        // decodes those bytes with the platform default charset.
        String sRelayPem = new String(binRelayCert);
        X509Cert relayCert = new X509Cert(sRelayPem);
        byte[] binDirectCert = Base64.decode(pref.getDirectCert(), Base64.DEFAULT);
        String sDirectPem = new String(binDirectCert);
        X509Cert directCert = new X509Cert(sDirectPem);
        desc.setTlsParam(0, false, new X509Cert[] { relayCert }, new X509Cert[] { directCert });
        // SIP timing and retry interval and count come from the resource values read in the
        // constructor.
        desc.setSipParam(SESSION_SIP_MSEC);
        desc.setRetryParam(SESSION_RETRY_MSEC, SESSION_RETRY_CNT);

        // Guest生成。
        Guest guest = new Guest(desc, new GuestHandler(), mListenerContext);

        // The handlers fill the shared channel fields in their onCreate callbacks, so those fields
        // stay null until the guest creates the channels.
        guest.enableInput(new InputHandler());
        DesktopHandler desktopHandler = new DesktopHandler();
        guest.enableDesktop(desktopHandler);
        guest.enablePaint(PAINT_QUEUE_MAX, new PaintHandler());
        guest.enablePoint(POINT_QUEUE_MAX, new PointHandler());
        jp.co.telvezo.orcp1.common.Textchat.TextchatParam textchatParam =
            new jp.co.telvezo.orcp1.common.Textchat.TextchatParam(CHAT_SEND_MAX, CHAT_RECV_MAX);
        guest.enableTextchat(new TextchatHandler(), textchatParam);
        // The echo and desktop handlers are kept in locals because the loop calls
        // echoHandler.updateUI and passes desktopHandler to applyAdjustCodec on every pass.
        EchoHandler echoHandler = new EchoHandler(ECHO_INTERVAL);
        Echo.EchoParam echoParam = new Echo.EchoParam(ECHO_INTERVAL, ECHO_TIMEOUT, ECHO_BYE_TIMEOUT);
        guest.enableEcho(echoParam, echoHandler);

        StopWatch sw = new StopWatch();

        // Each pass handles shutdown and interrupt, applies the requests set since the previous
        // pass, lets the guest progress, delivers at most one frame and then sleeps 1 ms. Requests
        // are applied before progress is called.
        loop: for ( ; ; ) {
            // 処理を終了。
            if (isShoutDownRequested()) {
                // 終了要求がきたのでShutdown。
                guest.shutdown();
            }

            // 処理を終了。
            if (isInterrupt()) {
                // A shutdown request alone does not leave the loop. shutdown() is called on every
                // pass while the flag is set, until progress returns false; only an interrupt
                // exits here directly.
                break loop;
            }

            applyDesktopOperations();
            // Codec changes produced here only fill the parameter slots. applyDesktopOperations
            // has already run in this pass, so they are pushed on the next one.
            applyAdjustCodec(desktopHandler);
            applyInputOperations();
            applyPaintOperations();
            applyPointOperations();
            applyTextchatOperations();
            // Rate-limited inside EchoHandler to run once per half echo interval.
            echoHandler.updateUI();

            // Whenever progress returns false, the loop ends and the cleanup below runs.
            if (!guest.progress((int)sw.lap())) {
                break loop;
            }

            // Frames are handed to the listener from the loop rather than from onUpdated.
            if ((mIsDrawable == true) && (mTargetDisplay != null)) {
                mIsDrawable = false;
                // Desktopを受信した
                onDesktopUpdate(mTargetDisplay);
            }

            //完全なアイドルとはならないので多少寝る
            try {
                // The 1 ms sleep stops the loop from spinning continuously. Interrupting the
                // thread ends the session just as an interrupt request does.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break loop;
            }
        }

        // Cleanup runs on every loop exit. The beacon may already have been stopped by state 4,
        // but it is stopped again here. The guest is closed before its listener context is
        // destroyed.
        if (mBeacon != null) {
            mBeacon.stop();
            mBeacon = null;
        }
        guest.close();
        if (mListenerContext != null) {
          mListenerContext.destroy();
          mListenerContext = null;
        }

        // Any end without state 5 from the target reports END_BY_ERROR, including an interrupt, an
        // echo timeout or a session timeout.
        if (mIsDisconnectByTarget) {
            iRet = END_BY_TARGET;
        } else {
            iRet = END_BY_ERROR;
        }

        return iRet;
    }

    /**
     * Caches the result so that onStartLoading can re-deliver it after a restart instead of
     * connecting again.
     */
    @Override
    public void deliverResult(Integer data) {
        mResultCode = data;
        super.deliverResult(data);
    }

    /**
     * mIsLoading prevents a second forceLoad while the session loop is running. Once a result
     * exists, it is re-delivered instead of starting a new load.
     */
    @Override
    protected void onStartLoading() {
        if (mResultCode != null) {
            deliverResult(mResultCode);
        } else if (mIsLoading == false) {
            forceLoad();
            mIsLoading = true;
        }
    }

    /**
     * Reset is the hard stop. The listener is detached first so no more UI callbacks arrive, the
     * cached result becomes END_BY_ERROR, and interrupt makes the loop break on its next pass
     * without waiting for the guest to shut down.
     */
    @Override
    protected void onReset() {
        // Loaderの状態を初期化する
        if (mIsLoading) {
            mIsLoading = false;
            Log.d("loader", "interrupt");
            releaseCallbackListener();
            super.cancelLoad();
            mResultCode = END_BY_ERROR;
            interrupt();
        }
        super.onReset();
    }

    /**
     * Cancel is the soft stop. It requests a guest shutdown and lets the loop run on until
     * progress returns false, so the cleanup in loadInBackground still happens. Only the first
     * call made while loading has this effect.
     */
    @Override
    public boolean cancelLoad() {
        // Loaderの状態を初期化する
        if (mIsLoading) {
            mIsLoading = false;
            releaseCallbackListener();
            setShoutDownRequest();
        }
        return super.cancelLoad();
    }

    /**
     * Synchronized on the loader because the loop thread reads this flag while other callers set
     * it.
     */
    public synchronized boolean isShoutDownRequested() {
        return mIsShoutDownRequested;
    }

    public synchronized void setShoutDownRequest(){
        mIsShoutDownRequested = true;
    }

    private synchronized void clearShoutDownRequest() {
        mIsShoutDownRequested = false;
    }

    public synchronized boolean isInterrupt() {
        return mIsInterrupt;
    }

    /**
     * Also called by GuestHandler when the connection deadline has passed and by EchoHandler on an
     * echo timeout.
     */
    public synchronized void interrupt(){
        mIsInterrupt = true;
    }

    private synchronized void clearInterrupt() {
        mIsInterrupt = false;
    }

    /**
     * Test-and-clear: returns true once for each pending setDesktopStartRequest, and repeated sets
     * before the loop reads it collapse into one request. Every is*Requested accessor below
     * follows the same pattern.
     */
    public synchronized boolean isDesktopStartRequested() {
        boolean bRet = mIsDesktopStartRequested;
        mIsDesktopStartRequested = false;
        return bRet;
    }

    public synchronized void setDesktopStartRequest() {
        mIsDesktopStartRequested = true;
    }

    public synchronized boolean isDesktopStopRequested() {
        boolean bRet = mIsDesktopStopRequested;
        mIsDesktopStopRequested = false;
        return bRet;
    }

    public synchronized void setDesktopStopRequest() {
        mIsDesktopStopRequested = true;
    }

    public synchronized boolean isInputStartRequested() {
        boolean bRet = mIsInputStartRequested;
        mIsInputStartRequested = false;
        return bRet;
    }

    public synchronized void setInputStartRequest() {
        mIsInputStartRequested = true;
    }

    public synchronized boolean isInputStopRequested() {
        boolean bRet = mIsInputStopRequested;
        mIsInputStopRequested = false;
        return bRet;
    }

    public synchronized void setInputStopRequest() {
        mIsInputStopRequested = true;
    }

    public synchronized boolean isPaintStartRequested() {
        boolean bRet = mIsPaintStartRequested;
        mIsPaintStartRequested = false;
        return bRet;
    }

    public synchronized void setPaintStartRequest() {
        mIsPaintStartRequested = true;
    }

    public synchronized boolean isPaintStopRequested() {
        boolean bRet = mIsPaintStopRequested;
        mIsPaintStopRequested = false;
        return bRet;
    }

    public synchronized void setPaintStopRequest() {
        mIsPaintStopRequested = true;
    }

    public synchronized boolean isPointStartRequested() {
        boolean bRet = mIsPointStartRequested;
        mIsPointStartRequested = false;
        return bRet;
    }

    public synchronized void setPointStartRequest() {
        mIsPointStartRequested = true;
    }

    public synchronized boolean isPointStopRequested() {
        boolean bRet = mIsPointStopRequested;
        mIsPointStopRequested = false;
        return bRet;
    }

    public synchronized void setPointStopRequest() {
        mIsPointStopRequested = true;
    }

    public synchronized boolean isChatEnableRequested() {
        boolean bRet = mIsChatEnableRequested;
        mIsChatEnableRequested = false;
        return bRet;
    }

    public synchronized void setChatEnableRequest() {
        mIsChatEnableRequested = true;
    }

    public synchronized boolean isChatStartRequested() {
        boolean bRet = mIsChatStartRequested;
        mIsChatStartRequested = false;
        return bRet;
    }

    public synchronized void setChatStartRequest() {
        mIsChatStartRequested = true;
    }

    public synchronized boolean isChatStopRequested() {
        boolean bRet = mIsChatStopRequested;
        mIsChatStopRequested = false;
        return bRet;
    }

    public synchronized void setChatStopRequest() {
        mIsChatStopRequested = true;
    }

    /**
     * Consumed on every pass by applyAdjustCodec. Only AUTO_ADJUSTMENT_ON makes it apply a parked
     * hint.
     */
    private synchronized int desktopAutoAdjustment() {
        int iRet = mDesktopAutoAdjustment;
        mDesktopAutoAdjustment = -1;
        return iRet;
    }

    public synchronized void setDesktopAutoAdjustment(int iAutoAdjustment) {
        mDesktopAutoAdjustment = iAutoAdjustment;
    }

    public synchronized int desktopCodecVersion() {
        int iRet = mDesktopCodecVersion;
        mDesktopCodecVersion = -1;
        return iRet;
    }

    /**
     * Also queues the screen-transition buffering value, so one codec change produces two
     * parameter pushes on the next pass. For example, CODEC_V3 queues 1 and CODEC_V1 queues 0.
     */
    public synchronized void setDesktopCodecVersion(int iVersion) {
        mDesktopCodecVersion = iVersion;
        // 画面遷移判定処理有効無効切り替え
        if (iVersion == CODEC_V3) {
            setDesktopScreenTransitionBuffering(SCREEN_TRANSITION_BUFFERING_ENABLED);
        } else {
            setDesktopScreenTransitionBuffering(SCREEN_TRANSITION_BUFFERING_DISABLE);
        }
    }

    public synchronized int desktopJpegQuality() {
        int iRet = mDesktopJpegQuality;
        mDesktopJpegQuality = -1;
        return iRet;
    }

    public synchronized void setDesktopJpegQuality(int iQuality) {
        mDesktopJpegQuality = iQuality;
    }

    public synchronized int desktopProgressiveLevel() {
        int iRet = mDesktopProgressiveLevel;
        mDesktopProgressiveLevel = -1;
        return iRet;
    }

    public synchronized void setDesktopProgressiveLevel(int iLevel) {
        mDesktopProgressiveLevel = iLevel;
    }

    public synchronized int desktopScale() {
        int iRet = mDesktopScale;
        mDesktopScale = -1;
        return iRet;
    }

    /**
     * Takes a percentage and converts it to a fraction of 65536. For example, 75 gives 75 / 100 *
     * 65536 = 49152, which is SCALE_75. 100 is special-cased to 65535 because the formula would
     * give 65536. Fractional input truncates toward zero, so 33.3 gives 21823.
     */
    public synchronized void setDesktopScale(float fScale) {
        if (fScale == 100) {
            mDesktopScale = SCALE_100;
        } else {
            mDesktopScale = (int)(fScale / 100.0 * 65536.0);
        }
    }

    public synchronized int desktopScreenTransitionBuffering() {
        int iRet = mScreenTransitionBuffering;
        mScreenTransitionBuffering = -1;
        return iRet;
    }

    public synchronized void setDesktopScreenTransitionBuffering(int iScreenTransitionBuffering) {
        mScreenTransitionBuffering = iScreenTransitionBuffering;
    }

    /**
     * The request is cleared by this test-and-clear even when the channel currently disallows
     * keyboard operations, so in that case the key press is lost rather than retried.
     */
    public synchronized boolean isInputBackRequested() {
        boolean bRet = mRequestedInputBack;
        mRequestedInputBack = false;
        return bRet;
    }

    public synchronized void setInputBackRequest() {
        mRequestedInputBack = true;
    }

    public synchronized boolean isInputMenuRequested() {
        boolean bRet = mRequestedInputMenu;
        mRequestedInputMenu = false;
        return bRet;
    }

    public synchronized void setInputMenuRequest() {
        mRequestedInputMenu = true;
    }

    public synchronized boolean isInputSearchRequested() {
        boolean bRet = mRequestedInputSearch;
        mRequestedInputSearch = false;
        return bRet;
    }

    public synchronized void setInputSearchRequest() {
        mRequestedInputSearch = true;
    }

    public synchronized boolean isInputHomeRequested() {
        boolean bRet = mRequestedInputHome;
        mRequestedInputHome = false;
        return bRet;
    }

    public synchronized void setInputHomeRequest() {
        mRequestedInputHome = true;
    }

    /**
     * Returns null when no message is waiting, and empties the slot.
     */
    public synchronized String getChatMessage() {
        String sRet = mChatMessage;
        mChatMessage = null;
        return sRet;
    }

    /**
     * Logs the untagged text with log type 0 before storing it, so the chat log has the message
     * even if it is later overwritten or never sent.
     */
    public synchronized void setChatMessage(String sMessage) {
        logSndMsg(0, sMessage);
        mChatMessage = sMessage;
    }

    /**
     * The question is logged as type 1 without the tag, but sent with the suffix. For example,
     * Ready goes out as Ready[?], and PTN_QUESTION strips the suffix on receipt.
     */
    public synchronized void setChatQuestion(String sMessage) {
        logSndMsg(1, sMessage);
        //質問メッセージに"[?]"を付与して保存。
        mChatMessage = String.format("%s" + "[?]", sMessage);
    }

    /**
     * The answer is logged as type 2. For example, Yes goes out as Yes[?r], and the receiver's
     * PTN_ANSWER removes the suffix.
     */
    public synchronized void setChatAnswer(String sMessage) {
        logSndMsg(2, sMessage);
        //回答メッセージに"[?r]"を付与して保存。
        mChatMessage = String.format("%s" + "[?r]", sMessage);
    }

    public synchronized void setCallbackListener(ICallback listener){
        mListener = listener;
    }

    public synchronized void releaseCallbackListener() {
        mListener = null;
    }

    /**
     * If no input channel exists yet, the event is reported as SEND_INPUT_FAILED at once on the
     * caller's thread. Otherwise it is queued, and the loop sends it only while a channel exists.
     */
    public void setInputEvent(SimpleMotionEvent event) {
        if (mInput == null) {
            onSendInputEvent(event, ICallback.SEND_INPUT_FAILED);
        } else {
            synchronized (mLockInputEvents) {
                mInputEvents.add(event);
            }
        }
    }

    /**
     * With no paint channel the event is reported as not sent right away; otherwise it waits in
     * the queue for the loop.
     */
    public void setPaintEvent(SimpleMotionEvent event) {
        if (mPaint == null) {
            onSendPaintEvent(event, false);
        } else {
            synchronized (mLockPaintEvents) {
                mPaintEvents.add(event);
            }
        }
    }

    /**
     * Same rule as paint: reported as not sent at once without a channel, otherwise queued.
     */
    public void setPointEvent(SimpleMotionEvent event) {
        if (mPoint == null) {
            onSendPointEvent(event, false);
        } else {
            synchronized (mLockPointEvents) {
                mPointEvents.add(event);
            }
        }
    }

    /**
     * Start is applied before stop, so if both were requested between passes the desktop is
     * started and then stopped within the same pass.
     */
    private void applyDesktopOperations() {
        if (isDesktopStartRequested() && (mDesktop != null)) {
            mDesktop.start();
        }
        if (isDesktopStopRequested() && (mDesktop != null)) {
            mDesktop.stop();
        }

        // Every slot is read even when mDesktop is null, so values set while no desktop channel
        // exists are discarded rather than kept for later.
        boolean bFlush = false;
        int iParam;

        iParam = desktopCodecVersion();
        if ((iParam != -1) && (mDesktop != null)) {
            mDesktop.pushUint32Param(DesktopUint32ParamKey.CODEC_VERSION, iParam);
            bFlush = true;
            Log.d(TAG, String.format("CODEC_VERSION = %d", iParam));
        }

        iParam = desktopJpegQuality();
        if ((iParam != -1) && (mDesktop != null)) {
            mDesktop.pushUint32Param(DesktopUint32ParamKey.JPEG_QUALITY, iParam);
            bFlush = true;
            Log.d(TAG, String.format("JPEG_QUALITY = %d", iParam));
        }

        iParam = desktopProgressiveLevel();
        if ((iParam != -1) && (mDesktop != null)) {
            mDesktop.pushUint32Param(DesktopUint32ParamKey.PROGRESSIVE_LEVEL, iParam);
            bFlush = true;
        }

        // The value is already fixed-point from setDesktopScale, for example 16384 for 25%.
        iParam = desktopScale();
        if ((iParam != -1) && (mDesktop != null)) {
            mDesktop.pushUint32Param(DesktopUint32ParamKey.SCALE, iParam);
            bFlush = true;
        }

        iParam = desktopScreenTransitionBuffering();
        if ((iParam != -1) && (mDesktop != null)) {
            mDesktop.pushUint32Param(DesktopUint32ParamKey.SCREEN_TRANSITION_BUFFERING_ENABLED, iParam);
            bFlush = true;
            Log.d(TAG, String.format("SCREEN_TRANSITION_BUFFERING_ENABLED = %d", iParam));
        }

        // Parameters are pushed one by one and committed by a single flush per pass. bFlush is
        // true only if some push happened, which required mDesktop to be non-null at that point.
        if (bFlush) {
            mDesktop.flushUint32Param();
        }
    }

    /**
     * A hint parked by the desktop handler is applied only in the pass after
     * setDesktopAutoAdjustment(AUTO_ADJUSTMENT_ON) is called.
     */
    private void applyAdjustCodec(DesktopHandler desktopHandler) {
        if (desktopAutoAdjustment() == AUTO_ADJUSTMENT_ON) {
            desktopHandler.adjustCodecFromPendingHint();
        }
    }

    /**
     * Starting input needs the current frame size, so the request is ignored until a frame exists.
     * The request is still cleared either way.
     */
    private void applyInputOperations() {
        if (isInputStartRequested() && (mInput != null) && (mTargetDisplay != null)) {
            mInput.start(mTargetDisplay.getWidth(), mTargetDisplay.getHeight(), false);
        }
        if (isInputStopRequested() && (mInput != null)) {
            mInput.stop();
        }
        // Each key request sends a press and then a release of the same code. The numeric codes
        // are passed unchanged to Input.keyboard.
        if (isInputBackRequested() && (mInput != null) && mInput.canOperate(Input.Operation.KEYBOARD)) {
            mInput.keyboard(true, 27);
            mInput.keyboard(false, 27);
        }
        if (isInputMenuRequested() && (mInput != null) && mInput.canOperate(Input.Operation.KEYBOARD)) {
            mInput.keyboard(true, 93);
            mInput.keyboard(false, 93);
        }
        if (isInputSearchRequested() && (mInput != null) && mInput.canOperate(Input.Operation.KEYBOARD)) {
            // Search and home use the platform KeyEvent overload instead of a raw code.
            mInput.keyboard(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
            mInput.keyboard(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        }
        if (isInputHomeRequested() && (mInput != null) && mInput.canOperate(Input.Operation.KEYBOARD)) {
            mInput.keyboard(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
            mInput.keyboard(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        }

        // The whole queue is drained while its lock is held, so setInputEvent callers block while
        // this pass is sending.
        if (mInput != null) {
            synchronized (mLockInputEvents) {
                int iSendCount = 0;
                for (;;) {
                    SimpleMotionEvent event = mInputEvents.poll();
                    int iSendType;

                    if (event == null) {
                        break;
                    }

                    // A multi-pointer event goes out as touch only when the channel has touch
                    // enabled. Every other event, including a multi-pointer event without touch,
                    // goes out as a mouse event.
                    boolean hasMultiplePointers = event.hasMultiplePointers();
                    if (hasMultiplePointers && mInput.touchIsEnabled()) {
                        if (mInput.canOperate(Input.Operation.TOUCH)) {
                            if (mInput.touch(event)) {
                                iSendType = ICallback.SEND_INPUT_AS_TOUCH;
                            } else {
                                iSendType = ICallback.SEND_INPUT_FAILED;
                            }
                        } else {
                            // 今は送れない
                            mInputEvents.addFirst(event);
                            // When the channel cannot take the operation right now, the event
                            // returns to the head of the queue and draining stops until the next
                            // pass. This wait does not count as a retry.
                            break;
                        }
                    } else {
                        if (mInput.canOperate(Input.Operation.MOUSE)) {
                            if (mInput.mouse(event)) {
                                iSendType = ICallback.SEND_INPUT_AS_MOUSE;
                            } else {
                                iSendType = ICallback.SEND_INPUT_FAILED;
                            }
                        } else {
                            // 今は送れない
                            mInputEvents.addFirst(event);
                            break;
                        }
                    }

                    // A failed send goes back to the head of the queue and is retried immediately.
                    // With INPUT_SEND_RETRY = 5, failures 1 to 5 re-queue the event; the sixth
                    // reports SEND_INPUT_FAILED, drops the event and ends the pass. A success
                    // resets the count for the next event.
                    if (iSendType == ICallback.SEND_INPUT_FAILED) {
                        iSendCount++;
                        if (iSendCount <= INPUT_SEND_RETRY) {
                            mInputEvents.addFirst(event);
                        } else {
                            onSendInputEvent(event, ICallback.SEND_INPUT_FAILED);
                            break;
                        }
                    } else {
                        iSendCount = 0;
                        onSendInputEvent(event, iSendType);
                    }
                }
            }
        }
    }

    /**
     * Paint start waits for a first frame, as input does. Stop is applied only when clearing is
     * allowed, and the canvas is cleared before stopping.
     */
    private void applyPaintOperations() {
        if (isPaintStartRequested() && (mPaint != null) && (mTargetDisplay != null)) {
            mPaint.start();
        }
        if (isPaintStopRequested() && (mPaint != null) && mPaint.canOperate(Paint.Operation.CLEAR)) {
            mPaint.clear();
            mPaint.stop();
        }

        if (mPaint != null) {
            synchronized (mLockPaintEvents) {
                int iSendCount = 0;
                for (;;) {
                    SimpleMotionEvent event = mPaintEvents.poll();

                    if (event == null) {
                        break;
                    }

                    // Nothing is sent unless the channel's last reported status was READY; the
                    // event keeps its place at the head of the queue.
                    if (!mPaintIsReady) {
                        // 今は送れない
                        mPaintEvents.addFirst(event);
                        break;
                    }

                    // Uses the same retry rule as input: after six consecutive failures of one
                    // event, it is reported as not sent and dropped.
                    if (mPaint.invoke(event)) {
                        iSendCount = 0;
                        onSendPaintEvent(event, true);
                    } else {
                        iSendCount++;
                        if (iSendCount <= PAINT_SEND_RETRY) {
                            mPaintEvents.addFirst(event);
                        } else {
                            onSendPaintEvent(event, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors applyPaintOperations. Stop hides the pointer before stopping, and happens only when
     * hiding is allowed.
     */
    private void applyPointOperations() {
        if (isPointStartRequested() && (mPoint != null) && (mTargetDisplay != null)) {
            mPoint.start();
        }
        if (isPointStopRequested() && (mPoint != null) && mPoint.canOperate(Point.Operation.HIDE)) {
            mPoint.hide();
            mPoint.stop();
        }

        if (mPoint != null) {
            synchronized (mLockPointEvents) {
                int iSendCount = 0;
                for (;;) {
                    SimpleMotionEvent event = mPointEvents.poll();

                    if (event == null) {
                        break;
                    }

                    if (!mPointIsReady) {
                        // 今は送れない
                        mPointEvents.addFirst(event);
                        break;
                    }

                    if (mPoint.invoke(event)) {
                        iSendCount = 0;
                        onSendPointEvent(event, true);
                    } else {
                        iSendCount++;
                        if (iSendCount <= POINT_SEND_RETRY) {
                            mPointEvents.addFirst(event);
                        } else {
                            onSendPointEvent(event, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Enable, start and stop are applied in that order, then at most one pending message is sent.
     * A message waiting while mTextchat is null is still taken from the slot and so is discarded.
     */
    private void applyTextchatOperations() {
        String sMessage;

        if (isChatEnableRequested() && (mTextchat != null)) {
            mTextchat.setEnabled(true);
        }
        if (isChatStartRequested() && (mTextchat != null)) {
            mTextchat.start();
        }
        if (isChatStopRequested() && (mTextchat != null)) {
            mTextchat.stop();
        }

        sMessage = getChatMessage();
        if ((sMessage != null) && (mTextchat != null)) {
            mTextchat.sendMessageUTF8(sMessage);
        }
    }

    /**
     * Reacts only to guest states 2, 4 and 5. All other states are just logged.
     */
    private class GuestHandler implements Guest.ICallback {

        @Override
        public void onStateChanged(int oldState, int newState)
        {
            String sMsg = String.format("onStateChanged(%d, %d)", oldState, newState);
            Log.d(TAG, sMsg);
            switch (newState) {
                // The deadline is set the first time state 2 is seen and is checked only when
                // state 2 is reported again. For example, with SESSION_TIMEOUT 30000 and a first
                // report at time t, a second report at t + 31000 interrupts the loop.
                case 2:
                    if (mSessionTryTimeup == 0) {
                        // 接続猶予
                        mSessionTryTimeup = System.currentTimeMillis() + SESSION_TIMEOUT;
                    } else if (mSessionTryTimeup < System.currentTimeMillis()) {
                        // 接続猶予期間が過ぎた
                        interrupt();
                    }
                    break;
                // Reaching state 4 stops the beacon and clears the deadline, so a later state 2
                // opens a fresh timeout window.
                case 4:
                    {
                        if (mBeacon != null) {
                            mBeacon.stop();
                        }
                        // 接続猶予を消す
                        mSessionTryTimeup = 0;
                        break;
                    }
                // Only this state makes loadInBackground return END_BY_TARGET. The flag is reset
                // at the start of the next load.
                case 5:
                    {
                        // 接続先からの切断
                        mIsDisconnectByTarget = true;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScheme(int scheme) {
            switch (scheme) {
                case Scheme.DIRECT_SECURE:
                    Log.d(TAG, "DIRECT_SECURE");
                    break;
                case Scheme.RELAY_SECURE:
                    Log.d(TAG, "RELAY_SECURE");
                    break;
                default:
                    Log.d(TAG, "UNKNOWN");
                    break;
            }
            mScheme = scheme;
        }
    }

    /**
     * Derives four UI states from which operations the channel allows: START alone means ready,
     * neither means not ready, STOP alone means started, and START again after started means
     * stopped. isReady and isStarted make each notification fire once per transition.
     */
    private class InputHandler implements Input.ICallback {
        private boolean isReady = false;
        private boolean isStarted = false;

        @Override
        public void onCreate(Input input) {
            mInput = input;
            onChangeKeyControllable(false);
        }

        @Override
        public void onDestroy() {
            mInput = null;
            onChangeKeyControllable(false);
        }

        @Override
        public void onStateChanged(int state) {
            boolean canStart = mInput.canOperate(Input.Operation.START);
            boolean canStop = mInput.canOperate(Input.Operation.STOP);
            boolean canKeyControl = mInput.canOperate(Input.Operation.KEYBOARD);

            // Sent on every state change, so the UI follows keyboard availability even when no
            // transition below fires.
            onChangeKeyControllable(canKeyControl);

            // The branches are tested in order and at most one fires. For example, on a fresh
            // handler START without STOP gives onInputReady; a later state with only STOP gives
            // onInputStart; START back without STOP gives onInputStop.
            if ((isReady == false) && canStart && (canStop == false)) {
                isReady = true;
                isStarted = false;
                onInputReady();
            } else if (isReady && (canStart == false) && (canStop == false)) {
                isReady = false;
                isStarted = false;
                onInputNotReady();
            } else if ((isStarted == false) && (canStart == false) && canStop) {
                isReady = true;
                isStarted = true;
                onInputStart();
            } else if (isStarted && canStart && (canStop == false)) {
                isReady = true;
                isStarted = false;
                onInputStop();
            }
        }
    };

    /**
     * Tracks three availabilities separately. SET_ENABLED is reported once until the chat becomes
     * not ready. For START and STOP, only ready and not ready reach the UI; started and stopped
     * only update flags. SEND_MESSAGE_UTF_8 alone drives onChatStart and onChatStop.
     */
    private class TextchatHandler implements Textchat.ICallback {
        private boolean isEnableReady = false;
        private boolean isReady = false;
        private boolean isStarted = false;
        private boolean isMessageReady = false;

        @Override
        public void onCreate(Textchat textchat) {
            mTextchat = textchat;
        }

        @Override
        public void onDestroy() {
            mTextchat = null;
        }

        @Override
        public void onStateChanged(int prev, int next) {
            boolean canSetEnable = mTextchat.canOperate(Textchat.Operation.SET_ENABLED);
            boolean canStart = mTextchat.canOperate(Textchat.Operation.START);
            boolean canStop = mTextchat.canOperate(Textchat.Operation.STOP);
            boolean canSendMessage = mTextchat.canOperate(Textchat.Operation.SEND_MESSAGE_UTF_8);

            if ((isEnableReady == false) && canSetEnable) {
                isEnableReady = true;
                onChatEnableReady();
            }

            if ((isReady == false) && canStart && (canStop == false)) {
                isReady = true;
                isStarted = false;
                onChatReady();
            } else if (isReady && (canStart == false) && (canStop == false)) {
                isReady = false;
                isStarted = false;
                // Clearing isEnableReady lets onChatEnableReady fire again the next time
                // SET_ENABLED becomes available.
                isEnableReady = false;
                onChatNotReady();
            } else if ((isStarted == false) && (canStart == false) && canStop) {
                isReady = true;
                isStarted = true;
            } else if (isStarted && canStart && (canStop == false)) {
                isReady = true;
                isStarted = false;
            }

            // onChatStart and onChatStop follow whether a message can be sent, not the START and
            // STOP transitions above.
            if ((isMessageReady == false) && canSendMessage) {
                isMessageReady = true;
                onChatStart();
            } else if (isMessageReady && (canSendMessage == false)) {
                isMessageReady = false;
                onChatStop();
            }
        }

        /**
         * Tests the question tag first, then the answer tag. A tagged message is logged and
         * forwarded without its suffix, using log types 1 for a question, 2 for an answer and 0
         * for plain text, matching the sending side. Both patterns are anchored with $, so
         * Done?[?] becomes the question Done?.
         */
        @Override
        public void onMessage(String message) {
            Matcher matcher;
            String sMessage = message;
            boolean bFind;

            matcher = PTN_QUESTION.matcher(sMessage);
            bFind = matcher.find();
            if (bFind) {
                sMessage = matcher.replaceAll("");
                logRcvMsg(1, sMessage);
                onRcvQuestion(sMessage);
                return;
            }

            matcher = PTN_ANSWER.matcher(sMessage);
            bFind = matcher.find();
            if (bFind) {
                sMessage = matcher.replaceAll("");
                logRcvMsg(2, sMessage);
                onRcvAnswer(sMessage);
                return;
            }

            logRcvMsg(0, sMessage);
            onRcvMessage(sMessage);
        }
    }

    /**
     * Keeps no transition state, so every state change reports ready or not ready again.
     * mPointIsReady follows the READY status that gates the point queue.
     */
    private class PointHandler implements Point.ICallback {
        @Override
        public void onCreate(Point point) {
            mPoint = point;
        }

        @Override
        public void onDestroy() {
            mPoint = null;
        }

        @Override
        public void onStateChanged(int prev, int next) {
            boolean canStart = mPoint.canOperate(Point.Operation.START);
            boolean canStop = mPoint.canOperate(Point.Operation.STOP);

            mPointIsReady = (next == Point.Status.READY);

            if (canStart || canStop) {
                onPointReady();
            } else {
                onPointNotReady();
            }
        }
    }

    /**
     * Same pattern as PointHandler for the paint channel. The UI can be told paint is ready (START
     * or STOP allowed) while mPaintIsReady is still false, and queued events then keep waiting.
     */
    private class PaintHandler implements Paint.ICallback {
        @Override
        public void onCreate(Paint paint) {
            mPaint = paint;
        }

        @Override
        public void onDestroy() {
            mPaint = null;
        }

        @Override
        public void onStateChanged(int prev, int next) {
            boolean canStart = mPaint.canOperate(Paint.Operation.START);
            boolean canStop = mPaint.canOperate(Paint.Operation.STOP);

            mPaintIsReady = (next == Paint.Status.READY);

            if (canStart || canStop) {
                onPaintReady();
            } else {
                onPaintNotReady();
            }
        }
    }

    /**
     * Besides the same ready/started tracking as the input handler, it owns the codec adjuster.
     * The adjuster is created fresh in onStarted from the frame size, fed by throughput reports,
     * and its bandwidth hints are turned into codec and quality changes.
     */
    private class DesktopHandler implements Guest.IDesktopCallback {
        private boolean isReady = false;
        private boolean isStarted = false;
        private float mMaxKbps = 0;
        private CodecAdjuster mCodecAdjuster = null;
        private int mPendingHint = CodecAdjuster.Hint.NONE;

        @Override
        public void onCreate(Desktop desktop) {
            mDesktop = desktop;
            onChangeConfigurable(false);
        }

        @Override
        public void onDestroy() {
            mDesktop = null;
            onChangeConfigurable(false);
        }

        @Override
        public void onStateChanged(int oldState, int newState) {
        }

        @Override
        public void onOperationStateChanged()
        {
            boolean canStart = mDesktop.canOperate(Desktop.Operation.START);
            boolean canStop = mDesktop.canOperate(Desktop.Operation.STOP);
            boolean canPush = mDesktop.canOperate(Desktop.Operation.PUSH_UINT32_PARAM);
            boolean canFlush = mDesktop.canOperate(Desktop.Operation.FLUSH_UINT32_PARAM);

            // Desktop parameters count as configurable only when both push and flush are allowed,
            // matching the push-then-flush order in applyDesktopOperations.
            onChangeConfigurable(canPush && canFlush);

            if ((isReady == false) && canStart && (canStop == false)) {
                isReady = true;
                isStarted = false;
                onDesktopReady();
            } else if (isReady && (canStart == false) && (canStop == false)) {
                isReady = false;
                isStarted = false;
                onDesktopNotReady();
            } else if ((isStarted == false) && (canStart == false) && canStop) {
                isReady = true;
                isStarted = true;
            } else if (isStarted && canStart && (canStop == false)) {
                isReady = true;
                isStarted = false;
                onDesktopStop();
                // Dropping the frame blocks new input, paint and point starts, and makes the next
                // onUpdated count as a fresh start.
                mTargetDisplay = null;
            }
        }

        /**
         * Tells the input channel the remote size and discards any hint parked from a previous
         * desktop. It then starts a new CodecAdjuster for this size, which later throughput
         * reports use.
         */
        @Override
        public void onStarted(Bitmap display) {
            if (mInput != null) {
                mInput.notifyDesktopSize(display.getWidth(), display.getHeight());
            }
            clearPendingHint();
            mCodecAdjuster = new CodecAdjuster(display.getWidth(), display.getHeight());
            mCodecAdjuster.start();
        }

        @Override
        public void onStopped() {
        }

        /**
         * Only records the frame; the loop delivers it. A frame arriving while mTargetDisplay is
         * null, either the first one or one after a stop, triggers onDesktopStart.
         */
        @Override
        public void onUpdated(Bitmap display) {
            boolean bStarted = false;

            mIsDrawable = true;
            if (mTargetDisplay == null) {
                bStarted = true;
            }
            mTargetDisplay = display;

            if (bStarted) {
                onDesktopStart();
            }
        }

        /**
         * Rates are in kbit/s. For example, sumBytes 256000 over sumMillis 2000 gives (256000 >>
         * 7) / 2.0 = 2000 / 2.0 = 1000. A zero duration yields 0 instead of dividing by zero. The
         * maximum is the highest per-chunk rate seen since this handler was created, and desktop
         * restarts do not reset it.
         */
        @Override
        public void onUpdateChunkThroughput(int sumMillis, int sumBytes,
                int lastMillis, int lastBytes) {
            // (bytes >> 7) == bytes * 8 / 1024 : kbit 単位
            float avg = 0;
            float last = 0;
            float sum_sec = ((float)sumMillis / 1000);
            float last_sec = ((float)lastMillis / 1000);

            if (sum_sec == 0) {
                avg = 0;
            } else {
                avg = ((sumBytes >> 7) / sum_sec);
            }
            if (last_sec == 0) {
                last = 0;
            } else {
                last = ((lastBytes >> 7) / last_sec);
            }
            if (last > mMaxKbps) {
                mMaxKbps = last;
            }

            onUpdateThroughput(avg, mMaxKbps);

            // The latest chunk's raw millis and bytes go to the adjuster. Any hint other than NONE
            // is either applied or parked by adjustCodec.
            final int hint = mCodecAdjuster.update(lastMillis, lastBytes);
            if (hint != CodecAdjuster.Hint.NONE) {
                adjustCodec(hint);
            }
        }

        /**
         * If the preference is still off when this runs, adjustCodec parks the same hint again and
         * clearPendingHint then discards it.
         */
        public void adjustCodecFromPendingHint() {
            if (mPendingHint != CodecAdjuster.Hint.NONE) {
                adjustCodec(mPendingHint);
                clearPendingHint();
            }
        }

        /**
         * With the preference on, the new codec and quality go into the parameter slots to be
         * pushed on the next pass, and are also saved to preferences. Normal and narrow band
         * choose the same settings. With it off, only the latest hint is parked, replacing any
         * earlier one.
         */
        private void adjustCodec(final int hint) {
            if (mPref.getRemoteAutoAdjustment() == AUTO_ADJUSTMENT_ON) {
                switch (hint) {
                case CodecAdjuster.Hint.BROAD_BAND:
                    setDesktopCodecVersion(CODEC_V1);
                    setDesktopJpegQuality(QUALITY_60);
                    mPref.setRemoteCodec(CODEC_V1);
                    mPref.setRemoteQuality(QUALITY_60);
                    break;
                case CodecAdjuster.Hint.NORMAL_BAND:
                    setDesktopCodecVersion(CODEC_V3);
                    setDesktopJpegQuality(QUALITY_20);
                    mPref.setRemoteCodec(CODEC_V3);
                    mPref.setRemoteQuality(QUALITY_20);
                    break;
                case CodecAdjuster.Hint.NARROW_BAND:
                    setDesktopCodecVersion(CODEC_V3);
                    setDesktopJpegQuality(QUALITY_20);
                    mPref.setRemoteCodec(CODEC_V3);
                    mPref.setRemoteQuality(QUALITY_20);
                    break;
                default:
                    break;
                }
            } else {
                mPendingHint = hint;
            }
        }

        private void clearPendingHint() {
            mPendingHint = CodecAdjuster.Hint.NONE;
        }
    }

    /**
     * Each wrapper below forwards to the listener only if one is registered. Events arriving while
     * it is null are not queued.
     */
    private void onDesktopReady() {
        if (mListener != null) {
            mListener.onDesktopReady();
        }
    }

    private void onDesktopNotReady() {
        if (mListener != null) {
            mListener.onDesktopNotReady();
        }
    }

    private void onDesktopStart() {
        if (mListener != null) {
            mListener.onDesktopStart();
        }
    }

    private void onDesktopUpdate(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onDesktopUpdate(bitmap);
        }
    }

    private void onDesktopStop() {
        if (mListener != null) {
            mListener.onDesktopStop();
        }
    }

    private void onUpdateThroughput(float avg, float max) {
        if (mListener != null) {
            mListener.onUpdateThroughput(avg, max);
        }
    }

    private void onInputReady() {
        if (mListener != null) {
            mListener.onInputReady();
        }
    }

    private void onInputNotReady() {
        if (mListener != null) {
            mListener.onInputNotReady();
        }
    }

    private void onInputStart() {
        if (mListener != null) {
            mListener.onInputStart();
        }
    }

    private void onInputStop() {
        if (mListener != null) {
            mListener.onInputStop();
        }
    }

    private void onPaintReady() {
        if (mListener != null) {
            mListener.onPaintReady();
        }
    }

    private void onPaintNotReady() {
        if (mListener != null) {
            mListener.onPaintNotReady();
        }
    }

    private void onPointReady() {
        if (mListener != null) {
            mListener.onPointReady();
        }
    }

    private void onPointNotReady() {
        if (mListener != null) {
            mListener.onPointNotReady();
        }
    }

    private void onChangeConfigurable(boolean canConfigure) {
        if (mListener != null) {
            mListener.onChangeConfigurable(canConfigure);
        }
    }

    private void onChangeKeyControllable(boolean canKeyControl) {
        if (mListener != null) {
            mListener.onChangeKeyControllable(canKeyControl);
        }
    }

    private void onChatEnableReady() {
        if (mListener != null) {
            mListener.onChatEnableReady();
        }
    }

    /**
     * Unlike the other wrappers, this one is also suppressed once a shutdown has been requested.
     */
    private void onChatReady() {
        if ((mListener != null) && (isShoutDownRequested() == false)) {
            mListener.onChatReady();
        }
    }

    private void onChatNotReady() {
        if (mListener != null) {
            mListener.onChatNotReady();
        }
    }

    private void onChatStart() {
        if (mListener != null) {
            mListener.onChatStart();
        }
    }

    private void onChatStop() {
        if (mListener != null) {
            mListener.onChatStop();
        }
    }

    private void onRcvMessage(String msg) {
        if (mListener != null) {
            mListener.onRcvMessage(msg);
        }
    }

    private void onRcvQuestion(String msg) {
        if (mListener != null) {
            mListener.onRcvQuestion(msg);
        }
    }

    private void onRcvAnswer(String msg) {
        if (mListener != null) {
            mListener.onRcvAnswer(msg);
        }
    }

    private void onSendInputEvent(SimpleMotionEvent ev, int type) {
        if (mListener != null) {
            mListener.onSendInputEvent(ev, type);
        }
    }

    private void onSendPaintEvent(SimpleMotionEvent ev, boolean sent) {
        if (mListener != null) {
            mListener.onSendPaintEvent(ev, sent);
        }
    }

    private void onSendPointEvent(SimpleMotionEvent ev, boolean sent) {
        if (mListener != null) {
            mListener.onSendPointEvent(ev, sent);
        }
    }

    private void onSendConnectionQuality(int quality) {
        if (mListener != null) {
            mListener.onSendConnectionQuality(quality);
        }
    }

    /**
     * Buffers echo arrival times from onEcho and turns them into a connection-quality hint in
     * updateUI, which the loop calls on every pass. The UI is told only when the hint changes, and
     * an echo timeout interrupts the session.
     */
    private class EchoHandler implements Echo.ICallback {
        private final ArrayList<Long> mEchoReceivedTimeMillisList = new ArrayList<Long>();
        private final ConnectionQuality mConnectionQuality;
        /**
         * Starts at UNKNOWN, so the first hint that differs from UNKNOWN is always reported.
         */
        private int mQuality = ConnectionQuality.Hint.UNKNOWN;
        /**
         * Time of the last quality update, first set when the handler is constructed.
         */
        private long mStartTimeMillis = System.currentTimeMillis();

        public EchoHandler(long echoIntervalMillis) {
            mConnectionQuality = new ConnectionQuality(echoIntervalMillis, ECHO_GOOD_COUNT_THRESHOLD);
        }

        @Override
        public void onEcho() {
            // Each echo adds one timestamp, and the next updateUI consumes them in arrival order.
            mEchoReceivedTimeMillisList.add(System.currentTimeMillis());
        }

        @Override
        public void onDone(int reason) {
            switch (reason) {
            case Echo.Reason.TIMEOUT:
                // Only a timeout ends the session; all other reasons are ignored.
                interrupt();
                break;
            default:
                break;
            }
        }

        /**
         * UI の更新をする。
         */
        public void updateUI() {
            if (!isTimeToUpdate())
                return;

            // An update interval with no echoes counts as one miss. Otherwise every buffered
            // arrival is reported with its own time, and the buffer is emptied.
            if (mEchoReceivedTimeMillisList.isEmpty()) {
                mConnectionQuality.update(false);
            } else {
                for (Long receivedTimeMillis : mEchoReceivedTimeMillisList) {
                    mConnectionQuality.update(true, receivedTimeMillis.longValue());
                }
                mEchoReceivedTimeMillisList.clear();
            }

            final int prev = mQuality;
            final int next = mConnectionQuality.getLastHint();

            if (prev != next) {
                // 接続状態が変わった
                mQuality = next;
                onSendConnectionQuality(next);
            }
        }

        /**
         * エコー間隔 ECHO_INTERVAL の半分の時間が経過したなら true を返す。
         *
         * @return エコー間隔の半分ごとに true を返す。
         */
        private boolean isTimeToUpdate() {
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedMillis = currentTimeMillis - mStartTimeMillis;

            // ECHO_INTERVAL / 2 is integer division. With an interval of 1000, an update runs once
            // more than 500 ms have passed, and the timer restarts from now rather than from the
            // previous deadline.
            if (elapsedMillis > ECHO_INTERVAL / 2) {
                mStartTimeMillis = currentTimeMillis;
                return true;
            }

            return false;
        }
    }

    /**
     * Inserts an own-side row with is_own 1 and this device's ID and nickname from preferences. It
     * runs on the caller's thread inside the synchronized setChat* methods, and a shutdown request
     * does not skip it.
     */
    private void logSndMsg(int iMessageType, String sMessage) {
        Context context = getContext();

        // Preferenceを取得。
        OrePreference pref = OrePreference.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("datetime",
                   TerminalUtil.getSystemDateStringForFile());
        values.put("device_id",
                   pref.getDeviceId());
        values.put("is_own",
                   1);
        values.put("nickname",
                   pref.getNickname());
        values.put("log_type",
                   iMessageType);
        values.put("log",
                   sMessage);
        context.getContentResolver().insert(CHAT_LOG.CONTENT_URI, values);
    }

    /**
     * Inserts a received-side row with is_own 0 and the relay target captured at construction.
     * Once a shutdown is requested, incoming messages are no longer logged.
     */
    private void logRcvMsg(int iMessageType, String sMessage) {
        if (isShoutDownRequested()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("datetime",
                   TerminalUtil.getSystemDateStringForFile());
        values.put("device_id",
                   TARGET_ID);
        values.put("is_own",
                   0);
        values.put("nickname",
                   TARGET_NICKNAME);
        values.put("log_type",
                   iMessageType);
        values.put("log",
                   sMessage);
        getContext().getContentResolver().insert(CHAT_LOG.CONTENT_URI, values);
    }

    /**
     * Builds a listener from the stored PKCS#12 data and password and opens it on the given port.
     * Returns true only when open returned a URL string. mListenerContext is kept even when open
     * fails, so the guest still receives it and cleanup still destroys it.
     */
    private boolean setupListenerContext(int portNumber) {
        OrePreference pref = OrePreference.getInstance(getContext());
        Pkcs12Cert p12Cert = new Pkcs12Cert(Base64.decode(pref.getDirectP12(), Base64.DEFAULT), 
                pref.getDirectPassword());
        mListenerContext = new ListenerContext(ListenerContext.Domain.IPV4, p12Cert,
                ListenerContext.TLS_TIMEOUT_MILLIS_DEF, ListenerContext.SIP_TIMEOUT_MILLIS_DEF, true, true);
        String directUrls = mListenerContext.open(portNumber);
        return (directUrls != null);
    }
}
