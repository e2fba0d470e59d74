/*
 * Runs the device side of a remote-support session while it is being controlled, as a table-driven
 * state machine. Host-service broadcasts, loader results, interrupt requests from GCMCallback,
 * dialog answers and the back key all become event numbers. dispatchEvent looks each one up in
 * stmTable against the current phase and runs the matching StateAction. Most actions call
 * phaseChange, which keeps the progress dialog, the floating icon and the end-confirmation dialog
 * in step. onCreate registers the receivers, every plain onResume sends EVENT_INIT, the service
 * loader then leads to the beacon loader and a relay session, and finish or onDestroy tears
 * everything down. Chat text is logged to the chat-log provider and tagged with "[?]" or "[?r]"
 * suffixes.
 */
package jp.co.telvezo.optia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.regex.Pattern;

import jp.co.telvezo.base.X509Cert;
import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.SupportRequestCancel;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.fragment.AlertDialogFragment;
import jp.co.telvezo.optia.fragment.ChatInputFragment;
import jp.co.telvezo.optia.fragment.InquireDialogFragment;
import jp.co.telvezo.optia.fragment.ProgressDialogFragment;
import jp.co.telvezo.optia.loader.HostBeaconLoader;
import jp.co.telvezo.optia.loader.OreServiceLoader;
import jp.co.telvezo.optia.model.ChatLogProvider;
import jp.co.telvezo.optia.model.SupportInfo;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;
import jp.co.telvezo.ore1.host.service.IHostInput;
import jp.co.telvezo.ore1.host.service.IHostSession;
import jp.co.telvezo.orsip1.SessionDesc;
import jp.co.telvezo.utils.ServiceClient;

/**
 * 遠隔制御を実行中に立ち上げられるActivity
 */
public class RemoteControlledActivity extends FragmentActivity
    implements DialogInterface.OnCancelListener, InquireDialogFragment.ICallback, ChatInputFragment.ICallback
{
    /*======================================================================
     * Constants
     ====================================================================== */
    private static final String TAG = "RemoteControlledActivity";
    /**
     * Sent as both the view name and the event name in onCreate.
     */
    private static final String TRAC_LABEL = "RemoteControlled";

    /**
     * Display types passed to notifyChatMessage. They are separate from the log_type values 0, 1
     * and 2 written by logRcvMsg and logSndMsg.
     */
    private static final int TYPE_MESSAGE  = 1;
    private static final int TYPE_QUESTION = 2;
    private static final int TYPE_ANSWER   = 3;

    /**
     * The chat log behind CONTENT_URI is wiped in setViewCondition and appended to by both logging
     * methods.
     */
    private static final ChatLogProvider.Contract CHAT_LOG = ChatLogProvider.Contract.CHAT_LOG;
    /**
     * Matches "[?]" only at the very end of a message, which marks a yes/no question. For example,
     * "Is it OK?[?]" matches, and replaceAll leaves "Is it OK?".
     */
    private static final Pattern PTN_QUESTION      = Pattern.compile("\\[\\?\\]$");
    /**
     * Matches a trailing "[?r]", the suffix that onAccept and onReject append when they answer a
     * question.
     */
    private static final Pattern PTN_ANSWER        = Pattern.compile("\\[\\?r\\]$");
    /**
     * Matches either marker anywhere in the text and is used to strip them from user input before
     * it is sent. For example, "a[?]b[?r]" becomes "ab", so typed text cannot end in a marker that
     * the receive path here would read as a question or answer.
     */
    private static final Pattern PTN_SYSTEM_STRING = Pattern.compile("(\\[\\?\\]|\\[\\?r\\])");

    /**
     * サポートターゲット識別IDを指定するintentキー
     */
    public static final String INTENT_KEY_TARGET_ID = "target_id";
    /**
     * サポートターゲットニックネームを指定するintentキー
     */
    public static final String INTENT_KEY_TARGET_NICKNAME = "target_nickname";
    /**
     * サポート受領者フラグを指定するintentキー
     */
    public static final String INTENT_KEY_IS_REQUESTER = "is_requester";

    /*======================================================================
     * Variables
     ====================================================================== */
    // 多重Dialog防止用フラグ
    private boolean m_isVisible = false; // 表示中フラグ
    /**
     * True only between onResume and onPause. Actions that would show a dialog check it and, while
     * paused, set one of the flags below instead.
     */
    private boolean m_isResumed = false; // Resumed状態フラグ
    /**
     * Set by callConnectActivity. The next onResume turns it into EVENT_EXIT, and unregistReceiver
     * skips re-enabling the keyguard while it is set.
     */
    private boolean m_isInterrupted = false; // 他からinterupt受信（別Activityフロント）
    /**
     * An interrupt that arrived while paused. onResume clears it and shows the interrupt dialog
     * from the stored m_rcv* fields.
     */
    private boolean m_isRcvGcm = false; // Activity非Resumed中のinterupt受信
    /**
     * A question that arrived while paused. Its text is kept in m_rcvQuestion until onResume shows
     * it.
     */
    private boolean m_isRcvQuestion = false; // Activity非Resumed中のQuestion受信
    /**
     * Set when the session is ended from the background while the activity is paused. onResume
     * then shows the end-confirmation dialog.
     */
    private boolean m_isUserDiscon = false; // Activity非Resumed中のsupport終了指示受信

    // ダイアログGUI
    private InquireDialogFragment m_questionDlg;    // 問い合わせ
    /**
     * Each dialog fragment is built once in setViewCondition and reused. The show methods check
     * getDialog() so a dialog that is already up is not added a second time.
     */
    private InquireDialogFragment m_disconInquireDlg;   // 終了確認
    private InquireDialogFragment m_interuptInquireDlg; // interrupt受信
    /**
     * Shown by updateProgress for the phases from STARTING to ACTIVE and dismissed in every other
     * phase.
     */
    private ProgressDialogFragment m_progress; // 「サポート準備中」プログレス
    /**
     * Raised when a connection drops from high to low speed. If it is dismissed while in
     * BACKGROUND, onDismiss sends the task to the back.
     */
    private AlertDialogFragment m_alertDlg; // 低速回線通知
    /**
     * Shown by changeAfterServiceEnd and onInterruptDeclinedContinue when mIsRequiredSurvey is
     * set.
     */
    private InquireDialogFragment m_surveyInquireDlg;   // サポート後アンケート開始
    /**
     * Shown when the relay fails during CONNECTING. Its answer becomes EVENT_RECONNECT_ACCEPTED or
     * EVENT_RECONNECT_REJECTED.
     */
    private InquireDialogFragment mReconnectInquireDlg; // 再接続開始

    // チャット用GUI
    private ChatInputFragment m_chatInput;

    // Fragmentタグ名
    private final String DLG_TAG_QUESTION   = "question";
    /**
     * These tags serve as FragmentManager tags for show and findFragmentByTag and also as the keys
     * that onAccept and onReject route on, so a renamed tag must stay the same in both places.
     */
    private final String DLG_TAG_DISCON     = "discon";
    private final String DLG_TAG_INTERUPT   = "interupt";
    private final String DLG_TAG_PROGRESS   = "progress";
    private final String DLG_TAG_ALERT_LOW_SPEED = "alert_low_speed";
    private final String DLG_TAG_SURVEY = "survey";
    private final String DLG_TAG_RECONNECT = "reconnect";

    // preference
    private OrePreference m_pref;
    /**
     * Every call into the remote service (stopHostService, conSession, acceptCtrlRequest,
     * sendChatMessage) synchronizes on this object. It also owns the floating icon.
     */
    private OreApplication m_app;

    // BroadcastReceiver
    private HostCallbackReceiver m_hostReceiver = null;
    /**
     * A non-null value means the receivers are registered. unregistReceiver nulls it, so teardown
     * runs only once even though both finish and onDestroy call it.
     */
    private ControlRequestReceiver m_receiver = null;

    // ctrl notify data
    private boolean m_rcvIsControlRequest;
    /**
     * Written by GCMCallback, and read by showInteruptDlg for the message and by
     * callConnectActivity for the mode extra.
     */
    private String m_rcvSessionId;
    /**
     * Holds the session id of the request that came before the latest one. showInteruptDlg cancels
     * that earlier request when a newer one replaces the open dialog.
     */
    private String m_preSessionId;
    /**
     * Filled in by GCMCallback and passed to ConnectActivity by callConnectActivity.
     */
    private String m_rcvDeviceId;
    private String m_rcvNickname;
    /**
     * Pending question text. It is only set while paused and is cleared to "" once onResume shows
     * it.
     */
    private String m_rcvQuestion;

    // RelaySession
    private LoaderCallback m_loaderCallback = null;

    // 低速回線通知フラグ
    private boolean m_isHighspeedConnection = true;

    // 終了通知で使用するサポート情報
    private SupportInfo m_info = null;

    // アンケートサイト表示フラグ
    private boolean mIsRequiredSurvey = false;

    // Callback用Handler
    @SuppressLint("HandlerLeak")
    private Handler finishCallbackHandler = new Handler() {
        // Loader results come through this handler, so the state action runs on a later turn of
        // the looper and not inside onLoadFinished. Those actions restart or destroy loaders, show
        // dialogs and call finish.
        @Override
        public void handleMessage(Message msg) {
            // arg1 is 1 only when onLoadFinished mapped the result to an event in arg2. Unmapped
            // results arrive with arg1 0 and are dropped.
            if (msg.arg1 != 0) {
                dispatchEvent(msg.arg2);
            }
        }
    };

    // 状態変数
    private int m_prePhase = StateAction.PHASE_IDLE;
    /**
     * The current phase is the column index into stmTable. m_prePhase keeps the previous value for
     * the transition checks in phaseChange.
     */
    private int m_phase = StateAction.PHASE_IDLE;
    /**
     * Holds the last dispatched event, which is used only as the row index.
     */
    private int m_event;

    // ステートマシン定義
    private final StateAction onStartHostService = new StateAction() {
        @Override
        public void execute() {
            // The phase moves to STARTING before the loader is restarted. A result that arrives is
            // then looked up in the STARTING column.
            phaseChange(PHASE_STARTING);
            startHostService();
        }
    };
    private final StateAction onExit = new StateAction() {
        @Override
        public void execute() {
            // Reached only through EVENT_EXIT in IDLE, which onResume sends after a hand-off to
            // ConnectActivity.
            finish();
        }
    };
    private final StateAction onInterruptAcceptedFinish = new StateAction() {
        @Override
        public void execute() {
            // In INTERRUPTED the service has already ended, so accepting hands control to
            // ConnectActivity with accepted=true and closes the screen.
            phaseChange(PHASE_IDLE);
            callConnectActivity(true);
            finish();
        }
    };
    private final StateAction onInterruptDeclinedContinue = new StateAction() {
        @Override
        public void execute() {
            // Tells ConnectActivity the request was declined. Because callConnectActivity also
            // sets m_isInterrupted, the finish below leaves the keyguard as it is.
            callConnectActivity(false);
            if (mIsRequiredSurvey) {
                phaseChange(PHASE_SURVEY);
                showSurveyDlg();
            } else {
                phaseChange(PHASE_IDLE);
                finish();
            }
        }
    };
    private final StateAction onInterruptRequest = new StateAction() {
        @Override
        public void execute() {
            // While paused, the request is only flagged. onResume shows the dialog later from the
            // stored request fields.
            if (m_isResumed) {
                showInteruptDlg();
            } else {
                m_isRcvGcm = true;
            }
        }
    };
    private final StateAction onInterruptControlled = new StateAction() {
        @Override
        public void execute() {
            // Same deferral as onInterruptRequest. The message wording is chosen later from
            // m_rcvIsControlRequest.
            if (m_isResumed) {
                showInteruptDlg();
            } else {
                m_isRcvGcm = true;
            }
        }
    };
    private final StateAction onSurveyAcceptedFinish = new StateAction() {
        @Override
        public void execute() {
            // The survey dialog's frame is closed before the hand-off, so it does not stay up over
            // the finishing activity.
            phaseChange(PHASE_IDLE);
            dismissDlgFragment(m_surveyInquireDlg);
            callConnectActivity(true);
            finish();
        }
    };
    private final StateAction onSurveyConnect = new StateAction() {
        @Override
        public void execute() {
            // Declining during a session only tells ConnectActivity. The phase and the session
            // stay as they are, but m_isInterrupted is now set, so a later onResume sends
            // EVENT_EXIT, which only IDLE acts on.
            callConnectActivity(false);
        }
    };
    private final StateAction onSurveySiteOpen = new StateAction() {
        @Override
        public void execute() {
            // Moving to IDLE first means the phaseChange side effects run before the browser is
            // launched and the activity finishes.
            phaseChange(PHASE_IDLE);
            openSurveySite();
            finish();
        }
    };
    private final StateAction onSurveySkipped = new StateAction() {
        @Override
        public void execute() {
            // Skipping the survey just ends in IDLE and finishes.
            phaseChange(PHASE_IDLE);
            finish();
        }
    };
    private final StateAction onStartingAccepted = new StateAction() {
        @Override
        public void execute() {
            // Accepting a new request while starting destroys the service loader first. A late
            // result then cannot post a beacon event after the hand-off.
            phaseChange(PHASE_IDLE);
            getSupportLoaderManager().destroyLoader(R.id.loader_service);
            stopHostService();
            callConnectActivity(true);
            m_info.end(true, SupportInfo.END_INTERRUPT);
            finish();
        }
    };
    private final StateAction onStartingCancel = new StateAction() {
        @Override
        public void execute() {
            // Cancel only asks for confirmation. Accepting the dialog sends EVENT_SERVICE_ENDED
            // and rejecting it sends EVENT_DISCON_DISMISSED.
            showDisconDlg();
        }
    };
    private final StateAction onStartingServiceEnded = new StateAction() {
        @Override
        public void execute() {
            // The pending service loader is dropped before shutdown, so its result cannot start
            // the beacon after the user has ended support.
            getSupportLoaderManager().destroyLoader(R.id.loader_service);
            stopHostService();
            Toast.makeText(getApplicationContext(), R.string.msg_end_support, Toast.LENGTH_LONG).show();
            m_info.end(true, SupportInfo.END_VALID);
            changeAfterServiceEnd();
        }
    };
    private final StateAction onStartingDisconDismissed = new StateAction() {
        @Override
        public void execute() {
            // Closing the confirmation frame and then calling updateProgress brings back the
            // progress dialog for the current phase if the activity is resumed.
            dismissDlgFragment(m_disconInquireDlg);
            updateProgress();
        }
    };
    private final StateAction onStartingBeaconStart = new StateAction() {
        @Override
        public void execute() {
            // The service loader succeeded. The beacon loader is started with the stored relay URL
            // and session id, and its result becomes EVENT_SESSION_CONNECT or
            // EVENT_SESSION_CONNECT_RETRY.
            phaseChange(PHASE_BEACON);
            
            Bundle param = new Bundle();
            param.putString("session_url", m_pref.getRelayUrl());
            param.putString("session_id", m_pref.getRelaySessionId());

            getSupportLoaderManager().restartLoader(R.id.loader_host_beacon, param, m_loaderCallback);
            
        }
    };
    private final StateAction onStartingBeaconFailed = new StateAction() {
        @Override
        public void execute() {
            // The service loader reported LOAD_NG. It ends as an error through the shared end
            // path.
            stopHostService();
            Toast.makeText(getApplicationContext(), R.string.err_relay_service_failed, Toast.LENGTH_LONG).show();
            m_info.end(false, SupportInfo.ERR_OCCURRED);
            changeAfterServiceEnd();
        }
    };
    private final StateAction onStartingRestart = new StateAction() {
        @Override
        public void execute() {
            // Re-enters STARTING and starts a new service loader. The table uses this for
            // EVENT_SESSION_RESTART in every running phase except BEACON.
            phaseChange(StateAction.PHASE_STARTING);
            startHostService();
        }
    };
    private final StateAction onStartingHostUnavailable = new StateAction() {
        @Override
        public void execute() {
            // LIB_ERR from the service loader. If an interrupt dialog is open, moving to
            // INTERRUPTED lets the user's answer still be handled. Otherwise the screen closes.
            Toast.makeText(getApplicationContext(), R.string.err_support_host_not_available, Toast.LENGTH_LONG).show();
            m_info.end(false, SupportInfo.LIB_NOT_AVAILABLE);
            if (isDlgFragmentShowing(DLG_TAG_INTERUPT) == true) {
                phaseChange(PHASE_INTERRUPTED);
            } else {
                phaseChange(PHASE_IDLE);
                finish();
            }
        }
    };
    private final StateAction onReconnectAccepted = new StateAction() {
        @Override
        public void execute() {
            // EVENT_CONNECT_ACCEPTED while waiting to reconnect: the reconnect dialog's frame is
            // closed and control passes to ConnectActivity.
            phaseChange(StateAction.PHASE_IDLE);
            stopHostService();
            dismissDlgFragment(mReconnectInquireDlg);
            callConnectActivity(true);
            m_info.end(true, SupportInfo.END_INTERRUPT);
            finish();
        }
    };
    private final StateAction onReconnectBeaconStart = new StateAction() {
        @Override
        public void execute() {
            // The user chose to reconnect. The beacon is searched for again with the same stored
            // relay parameters as the first start.
            phaseChange(StateAction.PHASE_BEACON);
            
            Bundle param = new Bundle();
            param.putString("session_url", m_pref.getRelayUrl());
            param.putString("session_id", m_pref.getRelaySessionId());

            getSupportLoaderManager().restartLoader(R.id.loader_host_beacon, param, m_loaderCallback);
        }
    };
    private final StateAction onReconnectServiceFailed = new StateAction() {
        @Override
        public void execute() {
            // The user declined to reconnect, so the session ends as an error.
            m_info.end(false, SupportInfo.ERR_OCCURRED);
            stopHostService();
            changeAfterServiceEnd();
        }
    };
    private final StateAction onBeaconAccepted = new StateAction() {
        @Override
        public void execute() {
            // The beacon loader is destroyed before the hand-off, so a late result cannot post a
            // session-connect event.
            phaseChange(PHASE_IDLE);
            getSupportLoaderManager().destroyLoader(R.id.loader_host_beacon);
            stopHostService();
            callConnectActivity(true);
            m_info.end(true, SupportInfo.END_INTERRUPT);
            finish();
        }
    };
    private final StateAction onBeaconServiceEnded = new StateAction() {
        @Override
        public void execute() {
            // The beacon loader is destroyed before the shared end path, as in
            // onStartingServiceEnded.
            getSupportLoaderManager().destroyLoader(R.id.loader_host_beacon);
            stopHostService();
            Toast.makeText(getApplicationContext(), R.string.msg_end_support, Toast.LENGTH_LONG).show();
            m_info.end(true, SupportInfo.END_VALID);
            changeAfterServiceEnd();
        }
    };
    private final StateAction onBeaconSessionConnect = new StateAction() {
        @Override
        public void execute() {
            // On success the phase moves to CONNECTING and waits for EVENT_SPEED_CHANGED. If
            // session setup or start fails, it ends as an error.
            if (conSession()) {
                phaseChange(PHASE_CONNECTING);
            } else {
                stopHostService();
                Toast.makeText(getApplicationContext(), R.string.err_relay_session_failed, Toast.LENGTH_LONG).show();
                m_info.end(false, SupportInfo.ERR_OCCURRED);
                changeAfterServiceEnd();
            }
        }
    };
    private final StateAction onBeaconSessionRetry = new StateAction() {
        @Override
        public void execute() {
            // A beacon error or time-over still tries the session directly, with the same outcome
            // handling as a found beacon.
            if (conSession()) {
                phaseChange(PHASE_CONNECTING);
            } else {
                stopHostService();
                Toast.makeText(getApplicationContext(), R.string.err_relay_session_failed, Toast.LENGTH_LONG).show();
                m_info.end(false, SupportInfo.ERR_OCCURRED);
                changeAfterServiceEnd();
            }
        }
    };
    private final StateAction onBeaconRestart = new StateAction() {
        @Override
        public void execute() {
            // The phase is set before the beacon loader is destroyed. Any later service-loader
            // result is then looked up in the STARTING column.
            phaseChange(StateAction.PHASE_STARTING);
            getSupportLoaderManager().destroyLoader(R.id.loader_host_beacon);
            startHostService();
        }
    };
    private final StateAction onConnectingAccepted = new StateAction() {
        @Override
        public void execute() {
            // Shared by the CONNECTING, ACTIVE and BACKGROUND columns: the service stops and
            // control passes to ConnectActivity.
            phaseChange(PHASE_IDLE);
            stopHostService();
            callConnectActivity(true);
            m_info.end(true, SupportInfo.END_INTERRUPT);
            finish();
        }
    };
    private final StateAction onConnectingServiceEnded = new StateAction() {
        @Override
        public void execute() {
            // An end confirmed by the user once connected. The loaders have already finished in
            // these phases, so none is destroyed here.
            stopHostService();
            Toast.makeText(getApplicationContext(), R.string.msg_end_support, Toast.LENGTH_LONG).show();
            m_info.end(true, SupportInfo.END_VALID);
            changeAfterServiceEnd();
        }
    };
    private final StateAction onConnectingSpeedChanged = new StateAction() {
        @Override
        public void execute() {
            // Only the CONNECTING column handles this event, so it acts as the move to ACTIVE. The
            // alert is raised only when the speed drops: with the flag true and the new reading
            // false the alert shows, and two low readings in a row show nothing.
            phaseChange(PHASE_ACTIVE);
            boolean newConnectionIsHigh = TerminalUtil.getInstance(getApplicationContext()).isHighSpeedNetwork();
            if (m_isHighspeedConnection && !newConnectionIsHigh) {
                showAlertDlg();
            }
            m_isHighspeedConnection = newConnectionIsHigh;
        }
    };
    private final StateAction onConnectingRelayFailed = new StateAction() {
        @Override
        public void execute() {
            // A relay failure before the session is active asks the user whether to reconnect,
            // instead of retrying on its own.
            Toast.makeText(getApplicationContext(), R.string.err_relay_session_failed, Toast.LENGTH_LONG).show();
            phaseChange(StateAction.PHASE_RECONNECT_WAIT);
            showReconnectDlg();
        }
    };
    private final StateAction onActivePeerEnded = new StateAction() {
        @Override
        public void execute() {
            // The other side ended the session. It still goes through changeAfterServiceEnd, so an
            // open interrupt dialog or a required survey is honoured.
            stopHostService();
            Toast.makeText(getApplicationContext(), R.string.msg_end_support_by_target, Toast.LENGTH_LONG).show();
            m_info.end(false, SupportInfo.END_VALID);
            changeAfterServiceEnd();
        }
    };
    private final StateAction onActiveRelayFailed = new StateAction() {
        @Override
        public void execute() {
            // Once active, a relay failure goes straight back to BEACON and restarts the beacon
            // loader without asking the user.
            Toast.makeText(getApplicationContext(), R.string.err_relay_session_failed, Toast.LENGTH_LONG).show();
            phaseChange(StateAction.PHASE_BEACON);
            Bundle param = new Bundle();
            param.putString("session_url", m_pref.getRelayUrl());
            param.putString("session_id", m_pref.getRelaySessionId());
            getSupportLoaderManager().restartLoader(R.id.loader_host_beacon, param, m_loaderCallback);
        }
    };
    private final StateAction onActiveCtrlAccept = new StateAction() {
        @Override
        public void execute() {
            // A single temporary acceptance: isTemporary true turns automatic acceptance off
            // before accepting.
            acceptCtrlRequest(true);
        }
    };
    private final StateAction onActiveCtrlAcceptAuto = new StateAction() {
        @Override
        public void execute() {
            // isTemporary false turns automatic acceptance on, so later control requests are
            // accepted without this callback.
            acceptCtrlRequest(false);
        }
    };
    private final StateAction onActiveStarted = new StateAction() {
        @Override
        public void execute() {
            // The session has started. Support info starts recording and the screen is hidden. If
            // the low-speed alert is up, hiding waits until onDismiss so the alert stays visible.
            phaseChange(StateAction.PHASE_BACKGROUND);
            m_info.start();
            mIsRequiredSurvey = surveyIsActive();
            if (!isDlgFragmentShowing(DLG_TAG_ALERT_LOW_SPEED)) {
                moveTaskToBack(true);
            }
        }
    };
    private final StateAction onBackgroundInterrupt = new StateAction() {
        @Override
        public void execute() {
            // In BACKGROUND the phase is left unchanged. The dialog shows only if resumed,
            // otherwise the flag waits for onResume.
            if (m_isResumed) {
                showInteruptDlg();
            } else {
                m_isRcvGcm = true;
            }
        }
    };
    private final StateAction onBackgroundControlled = new StateAction() {
        @Override
        public void execute() {
            // Same deferral as onBackgroundInterrupt, for the controlled variant of the request.
            if (m_isResumed) {
                showInteruptDlg();
            } else {
                m_isRcvGcm = true;
            }
        }
    };
    private final StateAction onBackgroundAdjust = new StateAction() {
        @Override
        public void execute() {
            // Leaving BACKGROUND for ACTIVE makes phaseChange bring the activity to the front.
            phaseChange(StateAction.PHASE_ACTIVE);
        }
    };
    private final StateAction onBackgroundExit = new StateAction() {
        @Override
        public void execute() {
            // When not resumed, the request is flagged and the activity is brought forward, so
            // onResume shows the end-confirmation dialog.
            if (m_isResumed) {
                showDisconDlg();
            } else {
                m_isUserDiscon = true;
                TerminalUtil.moveActivityToFront(RemoteControlledActivity.this);
            }
        }
    };

    /**
     * STM定義テーブル
     * 行：イベント、列：フェーズ
     */
    private final IStm[][] stmTable = {
        //  idle                     interrupted           survey                starting                 reconnect-wait           beacon                   connecting               active                 background
        { onStartHostService,      null,                 null,                 null,                    null,                    null,                    null,                    null,                    null                   }, // EVENT_INIT
        { null,                    onInterruptAcceptedFinish, onSurveyAcceptedFinish, onStartingAccepted,      onReconnectAccepted,     onBeaconAccepted,        onConnectingAccepted,    onConnectingAccepted,    onConnectingAccepted   }, // EVENT_CONNECT_ACCEPTED
        { null,                    onInterruptDeclinedContinue, onSurveyConnect,    onSurveyConnect,         onSurveyConnect,         onSurveyConnect,         onSurveyConnect,         onSurveyConnect,         onSurveyConnect        }, // EVENT_CONNECT_DECLINED
        { null,                    null,                 null,                 onStartingCancel,        null,                    onStartingCancel,        onStartingCancel,        onStartingCancel,        onStartingCancel       }, // EVENT_CANCEL
        { null,                    null,                 null,                 onStartingServiceEnded,  null,                    onBeaconServiceEnded,    onConnectingServiceEnded,onConnectingServiceEnded,onConnectingServiceEnded }, // EVENT_SERVICE_ENDED
        { null,                    null,                 null,                 onStartingDisconDismissed, null,                 onStartingDisconDismissed, onStartingDisconDismissed, onStartingDisconDismissed, onStartingDisconDismissed }, // EVENT_DISCON_DISMISSED
        { null,                    null,                 onSurveySiteOpen,     null,                    null,                    null,                    null,                    null,                    null                   }, // EVENT_SURVEY_ACCEPTED
        { null,                    null,                 onSurveySkipped,      null,                    null,                    null,                    null,                    null,                    null                   }, // EVENT_SURVEY_REJECTED
        { null,                    null,                 null,                 null,                    onReconnectBeaconStart,  null,                    null,                    null,                    null                   }, // EVENT_RECONNECT_ACCEPTED
        { null,                    null,                 null,                 null,                    onReconnectServiceFailed,null,                    null,                    null,                    null                   }, // EVENT_RECONNECT_REJECTED
        { null,                    onInterruptRequest,   onInterruptRequest,   onInterruptRequest,      onInterruptRequest,      onInterruptRequest,      onInterruptRequest,      onInterruptRequest,      onBackgroundInterrupt }, // EVENT_INTERRUPT_REQUEST
        { null,                    onInterruptControlled,onInterruptControlled,onInterruptControlled,   onInterruptControlled,   onInterruptControlled,   onInterruptControlled,   onInterruptControlled,   onBackgroundControlled }, // EVENT_INTERRUPT_CONTROLLED
        { onExit,                  null,                 null,                 null,                    null,                    null,                    null,                    null,                    null                   }, // EVENT_EXIT
        { null,                    null,                 null,                 onStartingBeaconStart,   null,                    null,                    null,                    null,                    null                   }, // EVENT_BEACON_START
        { null,                    null,                 null,                 onStartingBeaconFailed,  null,                    null,                    null,                    null,                    null                   }, // EVENT_BEACON_FAILED
        { null,                    null,                 null,                 null,                    null,                    onBeaconSessionConnect,  null,                    null,                    null                   }, // EVENT_SESSION_CONNECT
        { null,                    null,                 null,                 null,                    null,                    onBeaconSessionRetry,    null,                    null,                    null                   }, // EVENT_SESSION_CONNECT_RETRY
        { null,                    null,                 null,                 onStartingRestart,       onStartingRestart,       onBeaconRestart,         onStartingRestart,       onStartingRestart,       onStartingRestart      }, // EVENT_SESSION_RESTART
        { null,                    null,                 null,                 onStartingHostUnavailable, null,                  null,                    null,                    null,                    null                   }, // EVENT_HOST_UNAVAILABLE
        { null,                    null,                 null,                 null,                    null,                    null,                    onConnectingSpeedChanged,null,                    null                   }, // EVENT_SPEED_CHANGED
        { null,                    null,                 null,                 null,                    null,                    null,                    null,                    onActivePeerEnded,       onActivePeerEnded      }, // EVENT_PEER_ENDED
        { null,                    null,                 null,                 null,                    null,                    null,                    onConnectingRelayFailed, onActiveRelayFailed,     onActiveRelayFailed    }, // EVENT_RELAY_FAILED
        { null,                    null,                 null,                 null,                    null,                    null,                    null,                    onActiveCtrlAccept,      onActiveCtrlAccept     }, // EVENT_CTRL_ACCEPT
        { null,                    null,                 null,                 null,                    null,                    null,                    null,                    onActiveCtrlAcceptAuto,  onActiveCtrlAcceptAuto }, // EVENT_CTRL_ACCEPT_AUTO
        { null,                    null,                 null,                 null,                    null,                    null,                    null,                    onActiveStarted,         null                   }, // EVENT_STARTED
        { null,                    null,                 null,                 null,                    null,                    null,                    null,                    null,                    onBackgroundAdjust     }, // EVENT_ADJUST_PHASE
        { null,                    null,                 null,                 null,                    null,                    null,                    null,                    null,                    onBackgroundExit       }, // EVENT_MINIMIZE_DISCON
    };

    /*======================================================================
     * Class
     ====================================================================== */
    /**
     * HostService用コールバック受信BroadcastReceiver
     */
    private class HostCallbackReceiver extends BroadcastReceiver {

        /**
         * Each broadcast carries a numeric "service_callback" code. Missing or unknown codes fall
         * through the switch and do nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Codes 10 and 11 toggle chat input, 12 carries a chat message, 13 a throughput
            // figure, and 1 to 9 map straight to state-machine events.
            int iCallbackType = intent.getIntExtra("service_callback", 0);
            switch(iCallbackType) {
            case 10:
                m_chatInput.setEnabled(true);
                break;
            case 11:
                m_chatInput.setEnabled(false);
                break;
            // Question is checked before answer. Each suffix is stripped before logging and
            // display. For example, "OK[?r]" is logged as type 2 with body "OK", and "Fine" is
            // logged as type 0 unchanged.
            case 12:
                String message = intent.getStringExtra("chat_message");
                // find() only tests for the marker. A new matcher then does the replaceAll, since
                // the first matcher's state is not reused.
                if (PTN_QUESTION.matcher(message).find()) {
                    String msgBody = PTN_QUESTION.matcher(message).replaceAll("");
                    logRcvMsg(1, msgBody);
                    notifyChatMessage(TYPE_QUESTION, msgBody);
                } else if (PTN_ANSWER.matcher(message).find()) {
                    String msgBody = PTN_ANSWER.matcher(message).replaceAll("");
                    logRcvMsg(2, msgBody);
                    notifyChatMessage(TYPE_ANSWER, msgBody);
                } else {
                    logRcvMsg(0, message);
                    notifyChatMessage(TYPE_MESSAGE, message);
                }
                break;
            case 13:
                // Stores the reported maximum throughput on the support info, defaulting to 0 when
                // the extra is missing.
                m_info.mMaxKbps = intent.getFloatExtra("throughput_max", 0);
                break;
            // The events below are dispatched against the current phase and are ignored wherever
            // their stmTable cell is null.
            case 6:
                dispatchEvent(StateAction.EVENT_CTRL_ACCEPT);
                break;
            case 7:
                dispatchEvent(StateAction.EVENT_STARTED);
                break;
            case 8:
                dispatchEvent(StateAction.EVENT_ADJUST_PHASE);
                break;
            case 9:
                dispatchEvent(StateAction.EVENT_MINIMIZE_DISCON);
                break;
            case 5:
                dispatchEvent(StateAction.EVENT_CTRL_ACCEPT_AUTO);
                break;
            case 3:
                dispatchEvent(StateAction.EVENT_PEER_ENDED);
                break;
            case 2:
                dispatchEvent(StateAction.EVENT_SPEED_CHANGED);
                break;
            case 1:
                dispatchEvent(StateAction.EVENT_SESSION_RESTART);
                break;
            case 4:
                dispatchEvent(StateAction.EVENT_RELAY_FAILED);
                break;
                
            }
        }
    }
    
    /**
     * RelaySession系カスタムLoaderCallback
     */
    private class LoaderCallback implements LoaderManager.LoaderCallbacks<Integer> {
        @Override
        public Loader<Integer> onCreateLoader(int iLoaderId, Bundle param) {
            // An unknown loader id yields null.
            Loader<Integer> loaderRet = null;

            // Both loaders report an Integer result code that onLoadFinished turns into an event.
            switch (iLoaderId) {
            case R.id.loader_service:
                loaderRet = new OreServiceLoader(getApplicationContext());
                break;
            case R.id.loader_host_beacon:
                loaderRet = new HostBeaconLoader(getApplicationContext(), param);
                break;
            }
            return loaderRet;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer iLoaderResult) {
            // arg1 stays 0 unless a result code is recognised, so the handler drops unknown codes.
            Message msg = new Message();
            msg.arg1 = 0;
            
            switch (loader.getId()) {
            case R.id.loader_service:
                // Service loader: NG, OK and LIB_ERR become the beacon-failed, beacon-start and
                // host-unavailable events.
                switch (iLoaderResult) {
                case OreServiceLoader.LOAD_NG:
                    msg.arg1 = 1;
                    msg.arg2 = StateAction.EVENT_BEACON_FAILED;
                    break;
                case OreServiceLoader.LOAD_OK:
                    msg.arg1 = 1;
                    msg.arg2 = StateAction.EVENT_BEACON_START;
                    break;
                case OreServiceLoader.LIB_ERR:
                    msg.arg1 = 1;
                    msg.arg2 = StateAction.EVENT_HOST_UNAVAILABLE;
                    break;
                }
                break;
                
            case R.id.loader_host_beacon:
                // Beacon loader: a found beacon connects, while an error and a time-over both lead
                // to the retry event.
                switch (iLoaderResult) {
                case HostBeaconLoader.END_BY_FOUND:
                    msg.arg1 = 1;
                    msg.arg2 = StateAction.EVENT_SESSION_CONNECT;
                    break;
                case HostBeaconLoader.END_BY_ERROR:
                case HostBeaconLoader.END_BY_TIME_OVER:
                    msg.arg1 = 1;
                    msg.arg2 = StateAction.EVENT_SESSION_CONNECT_RETRY;
                    break;
                }
                break;
                
            }

            // Always posted, even with arg1 0. The handler does the filtering.
            finishCallbackHandler.sendMessage(msg);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
        }
    }
    
    /**
     * GCM遠隔操作待機コールバック
     */
    private class GCMCallback implements ControlRequestReceiver.IRequestCallback {

        @Override
        public void onRequestControl(String sSessionId, String sDeviceId, String sNickname) {
            // true here means a control request, and showInteruptDlg and callConnectActivity use
            // it to choose wording and mode.
            m_rcvIsControlRequest = true;
            // The current id is moved to m_preSessionId before it is overwritten. A second request
            // arriving while the dialog is open can then cancel the first one.
            m_preSessionId = m_rcvSessionId;
            m_rcvSessionId = sSessionId;
            m_rcvDeviceId = sDeviceId;
            m_rcvNickname = sNickname;
            dispatchEvent(StateAction.EVENT_INTERRUPT_REQUEST);
        }

        @Override
        public void onRequestControlled(String sSessionId, String sDeviceId, String sNickname) {
            // false selects the controlled wording and MODE_PASSIVE_QUICK_CONTROLLED later on.
            m_rcvIsControlRequest = false;
            m_preSessionId = m_rcvSessionId;
            m_rcvSessionId = sSessionId;
            m_rcvDeviceId = sDeviceId;
            m_rcvNickname = sNickname;
            dispatchEvent(StateAction.EVENT_INTERRUPT_CONTROLLED);
        }
    }

    /*======================================================================
     * Override Method
     ====================================================================== */
     /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracking call, application and preference lookups must come before the intent extras
        // are stored, since m_pref is used right after.
        super.onCreate(savedInstanceState);
        // トラッキング開始
        GoogleAnalytics.sendViewAndEvent(this, TRAC_LABEL, TRAC_LABEL);
        m_app = (OreApplication) getApplication();
        m_pref = OrePreference.getInstance(getApplicationContext());

        // Intentパラメータ設定
        Intent param = getIntent();
        // The target id and nickname are stored in preferences, and logRcvMsg reads them back for
        // every received message.
        m_pref.setRelayTargetId(param.getStringExtra(INTENT_KEY_TARGET_ID));
        m_pref.setRelayTargetNickname(param.getStringExtra(INTENT_KEY_TARGET_NICKNAME));
        // The requester flag defaults to false when the intent lacks it. m_info is used by every
        // end path, so it must exist before any event is dispatched.
        m_info = new SupportInfo(getApplicationContext(), m_pref.getSessionId(), true, param.getBooleanExtra(INTENT_KEY_IS_REQUESTER, false));

        // Viewセットアップ
        setContentView(R.layout.remote_controlled);
        // Resizes the window for the soft keyboard, so the chat input stays visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Must follow setContentView, since it looks up the chat fragment from the layout. It also
        // clears the previous chat log.
        setViewCondition();

        // その他フィールド変数初期化/生成
        // HostService用コールバックRecevierの登録
        m_hostReceiver = new HostCallbackReceiver();
        // RECEIVER_NOT_EXPORTED restricts delivery of the host callbacks to broadcasts from inside
        // the app.
        registerReceiver(
                m_hostReceiver,
                new IntentFilter(getString(R.string.intent_action_host_callback)),
                Context.RECEIVER_NOT_EXPORTED);

        // GCM用BroadcastReceiverの登録
        m_receiver = ControlRequestReceiver.getRegistedReceiver(this, new GCMCallback());

        // Created last. No loader starts until onResume dispatches EVENT_INIT.
        m_loaderCallback = new LoaderCallback();

    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The flags are set before updateProgress, which returns early while not resumed.
        m_isVisible = true;
        m_isResumed = true;
        updateProgress();
        updateFloatingIcon();

        super.onResume();

        // サービス割り込み発生
        if (m_isInterrupted) {
            // EVENT_EXIT only has an action in IDLE, and the flag is cleared afterwards so it
            // fires once.
            dispatchEvent(StateAction.EVENT_EXIT);
            m_isInterrupted = false;

            // サービス要求発生中
        } else if (m_isRcvGcm) {
            // Only one deferred item is handled per resume, in this priority order: exit,
            // interrupt, question, user end, and only then EVENT_INIT.
            m_isRcvGcm = false;
            showInteruptDlg();

            // チャットメッセージ発生中
        } else if (m_isRcvQuestion) {
            m_isRcvQuestion = false;
            // The question is shown, then the stored text is cleared so a later resume does not
            // show it again.
            showQuestionDlg(m_rcvQuestion);
            m_rcvQuestion = "";

            //ユーザによる中止
        } else if (m_isUserDiscon) {
            m_isUserDiscon = false;
            showDisconDlg();

        } else {

            // Sent on every ordinary resume, but only the IDLE column acts on it. Resuming during
            // a session does not start the service again.
            dispatchEvent(StateAction.EVENT_INIT);

        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Cleared before super.onPause, so events during the pause take their deferred branches.
        m_isResumed = false;

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pairs with trackActivityStop in onStop.
        GoogleAnalytics.trackActivityStart(this);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // With visibility cleared, updateFloatingIcon shows the icon if the session is in
        // BACKGROUND.
        m_isVisible = false;
        updateFloatingIcon();

        super.onStop();

        GoogleAnalytics.trackActivityStop(this);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Idempotent thanks to the m_receiver guard, so reaching here after finish() does nothing
        // more.
        unregistReceiver();

        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Teardown runs at finish rather than waiting for onDestroy, so the service stops and the
        // receivers go away as soon as the screen is closed.
        unregistReceiver();

        super.finish();
    }

    /**
     * レシーバの登録解除
     */
    private void unregistReceiver() {
        // Both receivers are registered together in onCreate, so m_receiver alone tells whether
        // both need removing.
        if (m_receiver != null) {
            unregisterReceiver(m_hostReceiver);

            // Stops the host session even when a state action has already done so. stopHostService
            // skips a null session or client.
            stopHostService();

            m_app.hideFloatingIcon();

            ControlRequestReceiver.unregistReceiver(getApplicationContext(), m_receiver);
            m_receiver = null;
            // セッション終了：割り込み要求へ引き継ぐ場合を除き、スクリーンロックを戻す
            if (!m_isInterrupted) {
                // Skipped when control passes to ConnectActivity, so the keyguard stays as it is
                // across the hand-off.
                ControlRequestReceiver.reenableKeyguard();
            }
        }
    }

    /*======================================================================
     * Private Method
     ====================================================================== */
    /**
     * 初期表示設定 & 各Fragment準備
     */
    private void setViewCondition() {
        // チャットログクリア
        getContentResolver().delete(CHAT_LOG.CONTENT_URI, null, null);

        // Fragment復元
        m_chatInput = (ChatInputFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_chat_input);
        // The chat fragment is declared in the layout. Forced message mode is set before any
        // broadcast can enable or disable it.
        m_chatInput.setForceMessageMode();
        // The dialog fragments are built fresh on every create and marked cancelable, so onCancel
        // can turn a cancellation into EVENT_CANCEL.
        m_questionDlg = new InquireDialogFragment();
        m_questionDlg.setCancelable(true);
        m_disconInquireDlg = new InquireDialogFragment();
        m_disconInquireDlg.setCancelable(true);
        m_interuptInquireDlg = new InquireDialogFragment();
        m_interuptInquireDlg.setCancelable(true);
        m_progress = new ProgressDialogFragment();
        m_progress.setCancelable(true);
        m_alertDlg = new AlertDialogFragment();
        m_alertDlg.setCancelable(true);
        m_surveyInquireDlg = new InquireDialogFragment();
        m_surveyInquireDlg.setCancelable(true);
        mReconnectInquireDlg = new InquireDialogFragment();
        mReconnectInquireDlg.setCancelable(true);
    }

    /**
     * DialogFragment のダイアログ(枠)のみを閉じる
     * @param df 閉じるDialogFragment
     */
    private void dismissDlgFragment(DialogFragment df) {
        // Calls the fragment's onDismiss with its own dialog rather than dismiss(). It does
        // nothing if the dialog was never created.
        Dialog dlg = df.getDialog();
        if (dlg != null) {
            df.onDismiss(dlg);
        }
    }

    /**
     * DlgFragment が指定されたタグのダイアログを表示しているか調べる
     * @param sTag タグ
     * @return
     * 		true  : ダイアログを表示している<br>
     * 		false : ダイアログを表示していない
     */
    private boolean isDlgFragmentShowing(String sTag) {
        // Looks the fragment up by tag. The cast assumes every tag used here belongs to a
        // DialogFragment.
        boolean bRet = false;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(sTag);
        if (fragment != null) {
            Dialog dlg = ((DialogFragment) fragment).getDialog();
            if (dlg != null) {
                // True only when the fragment is attached, its dialog exists and that dialog is
                // currently showing.
                if (dlg.isShowing()) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * 質問通知ダイアログを(更新して)表示する
     * @param sQuestion 質問文字列
     */
    private void showQuestionDlg(String sQuestion) {
        // If a question is still open, onReject answers it "No" (logged and sent as a "[?r]"
        // reply) before the dialog text is replaced with the new question.
        Dialog dlg = m_questionDlg.getDialog();
        if (dlg != null && dlg.isShowing()) {
            onReject(DLG_TAG_QUESTION);
            ((AlertDialog)dlg).setMessage(sQuestion);
        } else {
            // Commits any queued fragment transactions before the dialog is added again under the
            // same tag.
            getSupportFragmentManager().executePendingTransactions();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.inquire_chat_message));
            args.putString("message", sQuestion);
            args.putString("yes_title", getString(R.string.yes));
            args.putString("no_title", getString(R.string.no));

            // The title and yes/no labels come from resources, and the question text comes from
            // the sender.
            m_questionDlg.show(getSupportFragmentManager(),
                    DLG_TAG_QUESTION,
                    args);
        }
    }

    /**
     * サポート終了確認ダイアログを表示する
     */
    private void showDisconDlg() {
        // Repeated cancel events do not stack confirmation dialogs. A dialog that is already
        // showing is left alone.
        Dialog dlg = m_disconInquireDlg.getDialog();
        if (dlg == null || !dlg.isShowing()) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.inquire_disconnect));
            args.putString("message", getString(R.string.inquire_discon_support));

            m_disconInquireDlg.show(getSupportFragmentManager(),
                    DLG_TAG_DISCON,
                    args);
        }
    }

    /**
     * SOSセッション割り込み通知ダイアログを表示する。
     * 既に表示されている場合はただちにキャンセルし、表示を更新する
     */
    private void showInteruptDlg() {
        Log.d("#5570", "Show Dialog@controlled");
        // The flag picks the resource string, which is then formatted with the requester's
        // nickname.
        int msgId = m_rcvIsControlRequest ? R.string.msg_rcv_controlled_request : R.string.msg_rcv_control_request;
        String sMessage = getString(msgId, m_rcvNickname);
        Dialog dlg = m_interuptInquireDlg.getDialog();
        // Only one interrupt dialog is ever shown. A newer request cancels the previous one
        // through SupportRequestCancel and replaces the text in place.
        if (dlg != null && dlg.isShowing()) {
            // 前の割り込みサービス要求をキャンセル
            Intent intent = new Intent(getApplicationContext(), SupportRequestCancel.class);
            intent.putExtra("session_id", m_preSessionId);
            startService(intent);

            // ダイアログメッセージ更新
            ((AlertDialog) dlg).setMessage(sMessage);
        } else {
            // The first request opens the dialog, and its answer reaches onAccept or onReject
            // under DLG_TAG_INTERUPT.
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.inquire_connect));
            args.putString("message", sMessage);

            m_interuptInquireDlg.show(getSupportFragmentManager(),
                    DLG_TAG_INTERUPT,
                    args);
        }
    }

    /**
     * 処理中ダイアログを表示する
     */
    private void showProgress(String sMessage) {
        // The message is passed as a plain string. It is only shown if no progress dialog is
        // already up.
        Dialog dlg = m_progress.getDialog();
        if (dlg == null || !dlg.isShowing()) {
            m_progress.show(getSupportFragmentManager(),
                    DLG_TAG_PROGRESS,
                    sMessage);
        }
    }

    /**
     * 「低速回線」通知ダイアログを表示する
     */
    private void showAlertDlg() {
        // A drop back to low speed while the alert is still open does not open a second one.
        Dialog dlg = m_alertDlg.getDialog();
        if (dlg == null || !dlg.isShowing()) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.alert_low_speed_connection_title));
            args.putString("message", getString(R.string.alert_low_speed_connection_msg));

            m_alertDlg.show(getSupportFragmentManager(),
                    DLG_TAG_ALERT_LOW_SPEED,
                    args);
        }
    }

    /**
     * サポートアンケート開始確認ダイアログを表示する
     */
    private void showSurveyDlg() {
        // Shown once per end. Its answer leads to EVENT_SURVEY_ACCEPTED or EVENT_SURVEY_REJECTED,
        // which only the SURVEY column handles.
        Dialog dlg = m_surveyInquireDlg.getDialog();
        if (dlg == null || !dlg.isShowing()) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.inquire_survey_title));
            args.putString("message", getString(R.string.inquire_survey_msg));

            m_surveyInquireDlg.show(getSupportFragmentManager(),
                    DLG_TAG_SURVEY,
                    args);
        }
    }

    /**
     * 「再接続」通知ダイアログを表示する
     */
    private void showReconnectDlg() {
        // Shown when entering RECONNECT_WAIT. Until the user answers, only interrupt and reconnect
        // events act in that phase.
        Dialog dlg = mReconnectInquireDlg.getDialog();
        if (dlg == null || !dlg.isShowing()) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.inquire_reconnect_title));
            args.putString("message", getString(R.string.inquire_reconnect_msg));

            mReconnectInquireDlg.show(getSupportFragmentManager(),
                    DLG_TAG_RECONNECT,
                    args);
        }
    }

    /**
     * フローティングアイコン表示/非表示を設定する。<br>
     */
    private void updateFloatingIcon() {
        // The icon shows only when the screen is not visible and the session is in BACKGROUND. For
        // example, onStop in BACKGROUND shows it and onResume hides it again.
        if (!m_isVisible && m_phase == StateAction.PHASE_BACKGROUND) {
            m_app.showFloatingIcon();
        } else {
            m_app.hideFloatingIcon();
        }
    }

    /**
     * 割り込み承認を通知してConnectActivity起動する
     * @param isAccepted true:承認、false:拒否
     */
    private void callConnectActivity(boolean isAccepted) {
        // Set before startActivity. The next onResume then ends this screen through EVENT_EXIT,
        // and unregistReceiver leaves the keyguard alone.
        m_isInterrupted = true;
        Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
        // A control request maps to MODE_PASSIVE_QUICK_CONTROL, and anything else maps to
        // MODE_PASSIVE_QUICK_CONTROLLED.
        intent.putExtra("mode", m_rcvIsControlRequest
                                                         ? ConnectActivity.MODE_PASSIVE_QUICK_CONTROL
                                                                 : ConnectActivity.MODE_PASSIVE_QUICK_CONTROLLED);
        intent.putExtra("session_id", m_rcvSessionId);
        intent.putExtra("device_id", m_rcvDeviceId);
        intent.putExtra("opponent", m_rcvNickname);
        // ConnectActivity is started on both accept and decline. This flag tells it which one
        // happened.
        intent.putExtra("accepted", isAccepted);
        startActivity(intent);
    }

    /**
     * 送信メッセージログ保存を行う
     * @param iMessageType ログ種別<br>
     * 		<ul>
     * 		<li>0 : チャットメッセージ
     * 		<li>1 : Yes/No質問
     * 		<li>2 : Yes/No回答
     * 		</ul>
     * @param sMessage チャットメッセージ
     */
    private void logSndMsg(int iMessageType, String sMessage) {
        // Sent entries carry this device's own id and nickname with is_own 1.
        ContentValues values = new ContentValues();
        // The timestamp is a formatted system date string.
        values.put("datetime", TerminalUtil.getSystemDateStringForFile());
        values.put("device_id", m_pref.getDeviceId());
        values.put("is_own", 1);
        values.put("nickname", m_pref.getNickname());
        values.put("log_type", iMessageType);
        values.put("log", sMessage);
        getContentResolver().insert(CHAT_LOG.CONTENT_URI, values);
    }

    /**
     * 受信メッセージログ保存を行う
     * @param iMessageType ログ種別<br>
     * 		<ul>
     * 		<li>0 : チャットメッセージ
     * 		<li>1 : Yes/No質問
     * 		<li>2 : Yes/No回答
     * 		</ul>
     * @param sMessage チャットメッセージ
     */
    private void logRcvMsg(int iMessageType, String sMessage) {
        ContentValues values = new ContentValues();
        values.put("datetime", TerminalUtil.getSystemDateStringForFile());
        // Received entries carry the target's id and nickname that onCreate stored from the
        // intent, with is_own 0.
        values.put("device_id", m_pref.getRelayTargetId());
        values.put("is_own", 0);
        values.put("nickname", m_pref.getRelayTargetNickname());
        values.put("log_type", iMessageType);
        values.put("log", sMessage);
        getContentResolver().insert(CHAT_LOG.CONTENT_URI, values);
    }

    /**
     * チャットメッセージ受信通知表示処理分岐
     * @param iType メッセージタイプ<br>
     * 		<ul>
     * 		<li>{@link #TYPE_MESSAGE} : チャットメッセージ
     * 		<li>{@link #TYPE_QUESTION} : Yes/No質問
     * 		<li>{@link #TYPE_ANSWER} : Yes/No回答
     * 		</ul>
     * @param message チャットメッセージ
     */
    private void notifyChatMessage(int iType, String message){
        // Each type updates the chat fragment's state, and while paused the activity is brought
        // forward so the user sees the message.
        switch (iType) {
        case TYPE_MESSAGE:
            m_chatInput.onRcvMessage();
            if (!m_isResumed) {
                TerminalUtil.moveActivityToFront(this);
            }
            break;
        case TYPE_QUESTION:
            m_chatInput.onRcvQuestion();
            if (!m_isResumed) {
                // Only the latest question is kept. If several arrive while paused, onResume shows
                // just the last one.
                m_isRcvQuestion = true;
                m_rcvQuestion = message;
                TerminalUtil.moveActivityToFront(this);
            } else {
                // While resumed the question dialog opens straight away, replacing any question
                // that is still open.
                showQuestionDlg(message);
            }
            break;
        case TYPE_ANSWER:
            m_chatInput.onRcvAnswer();
            if (!m_isResumed) {
                TerminalUtil.moveActivityToFront(this);
            }
            break;
        }
    }

    /**
     * サポートアンケート実施判定
     * @return
     *     true  : アンケート実施要求あり<br>
     *     false : アンケート実施要求なし
     */
    private boolean surveyIsActive() {
        return false;
    }

    /**
     * アンケートを表示する
     */
    private void openSurveySite() {
        // The stored URL is cleared before launching, so the survey opens at most once. An empty
        // URL does nothing.
        String url = m_pref.getSurveyUrl();
        if (!TextUtils.isEmpty(url)) {
            m_pref.clearSurveyUrl();
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // ActivityNotFoundException, thrown when no app can view the URL, becomes a toast
                // instead of a crash.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // ブラウザを表示するアプリが無い場合に発生
                Toast.makeText(getApplicationContext(), R.string.err_sys_browser_not_installed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startHostService() {
        // restartLoader drops any earlier service-loader instance and its pending result, so each
        // start produces exactly one fresh result.
        getSupportLoaderManager().restartLoader(R.id.loader_service, null, m_loaderCallback);
    }

    private void stopHostService() {
        // Called from many end paths and again during teardown. A null session or client is
        // skipped, and a failed shutdown is only logged so the client is still stopped.
        synchronized (m_app) {
            m_app.hideFloatingIcon();
            try {
                IHostSession session = m_app.getSession();
                if (session != null) {
                    session.shutdown();
                }
            } catch (RemoteException e) {
                Log.d(TAG, "IHostSession#shutdown() failed.", e);
            }
            ServiceClient client = m_app.getClient();
            if (client != null) {
                client.stopService();
            }
        }
    }

    private boolean conSession() {
        boolean isSuccess = false;
        Resources res = getResources();
        
        SessionDesc desc = null;
        try {
            // If the relay URL or session id is rejected with a RuntimeException, the method
            // returns false and the caller ends the session as an error.
            desc = new SessionDesc(m_pref.getRelayUrl(), m_pref.getRelaySessionId());

        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
            return isSuccess;
        }
        
        // The stored relay and direct certificates are Base64-encoded PEM text. Each is decoded to
        // a string and wrapped in an X509Cert for the TLS parameters.
        String sRelayPem = new String(Base64.decode(m_pref.getRelayCert(), Base64.DEFAULT));
        X509Cert relayCert = new X509Cert(sRelayPem);
        String sDirectPem = new String(Base64.decode(m_pref.getDirectCert(), Base64.DEFAULT));
        X509Cert directCert = new X509Cert(sDirectPem);
        desc.setTlsParam(0, false, new X509Cert[] { relayCert }, new X509Cert[] { directCert });
        // The SIP and retry timings come from integer resources, so they can be tuned without
        // changing this code.
        desc.setSipParam(res.getInteger(R.integer.orsip1_sessiondesc_sip_msec));
        desc.setRetryParam(res.getInteger(R.integer.orsip1_sessiondesc_retry_msec),
                res.getInteger(R.integer.orsip1_sessiondesc_retry_cnt));

        synchronized (m_app) {
            try {
                // A non-null session counts as success. A RemoteException leaves isSuccess false.
                IHostSession session = m_app.getService().start(0, desc);
                if (session != null) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
    
                }
            } catch (RemoteException e) {
                Log.e(TAG, "engineStart() failed.", e);
            }
    
            return isSuccess;
        }
    }

    /**
     * isTemporary true disables automatic acceptance before accept(), while false enables it.
     * Failure is logged and reported as false.
     */
    private boolean acceptCtrlRequest(boolean isTemporary) {
        boolean isSuccess = false;
        synchronized (m_app) {
            try {
                IHostInput input = m_app.getInput();
                input.enableAcceptAutomatically(!isTemporary);
                input.accept();
                isSuccess = true;
            } catch (RemoteException e) {
                Log.e(TAG, "IHostInput#enableAcceptAutomatically()/accept() failed.", e);
            }
            return isSuccess;
        }
    }
    
    private void sendChatMessage(String message) {
        synchronized (m_app) {
            try {
                // Sent as UTF-8 through the text-chat interface while holding the same lock as the
                // other service calls.
                m_app.getTextchat().sendMessageUTF8(message);

            } catch (RemoteException e) {
                Log.e(TAG, "ITextchat#sendMessageUTF8() failed.", e);
            }
        }
    }

    /**
     * The shared tail of every end path. An open interrupt dialog wins, then a required survey,
     * and otherwise the screen closes. Moving down from a running phase also closes the
     * end-confirmation dialog through phaseChange.
     */
    private void changeAfterServiceEnd() {
        if (isDlgFragmentShowing(DLG_TAG_INTERUPT) == true) {
            phaseChange(StateAction.PHASE_INTERRUPTED);
        } else if (mIsRequiredSurvey) {
            phaseChange(StateAction.PHASE_SURVEY);
            showSurveyDlg();
        } else {
            phaseChange(StateAction.PHASE_IDLE);
            finish();
        }
    }

    /*======================================================================
     * ICallback
     ====================================================================== */
    /*
     * チャット送信メッセージ入力通知
     * @see jp.co.telvezo.optia.fragment.ChatInputFragment.ICallback#onSendMessage(java.lang.String)
     */
    @Override
    public void onSendMessage(String message) {
        // Markers are stripped before logging and sending. For example, "hi[?]" goes out as "hi",
        // so it is not treated as a question.
        String msg = PTN_SYSTEM_STRING.matcher(message).replaceAll("");
        logSndMsg(0, msg);
        sendChatMessage(msg);
    }

    /*
     * チャット送信問い合わせ入力通知
     * @see jp.co.telvezo.optia.fragment.ChatInputFragment.ICallback#onSendQuestion(java.lang.String)
     */
    @Override
    public void onSendQuestion(String message) {
        // After stripping, "[?]" is appended only to what is sent. "Ready?" is logged as type 1
        // "Ready?" and sent as "Ready?[?]".
        String msg = PTN_SYSTEM_STRING.matcher(message).replaceAll("");
        logSndMsg(1, msg);
        sendChatMessage(String.format("%s[?]", msg));
    }

    /*
     * InquireDialogFragment Accept通知
     * @see jp.co.telvezo.optia.fragment.InquireDialogFragment.ICallback#onAccept(java.lang.String)
     */
    @Override
    public void onAccept(String sTag) {
        // Each dialog tag maps to one event. The question dialog instead replies directly in chat.
        if (TextUtils.equals(sTag, DLG_TAG_DISCON)) { // サポート中止
            dispatchEvent(StateAction.EVENT_SERVICE_ENDED);
        } else if (TextUtils.equals(sTag, DLG_TAG_SURVEY)) {// サポートアンケート開始
            dispatchEvent(StateAction.EVENT_SURVEY_ACCEPTED);
        } else if (TextUtils.equals(sTag, DLG_TAG_RECONNECT)) { // 再接続
            dispatchEvent(StateAction.EVENT_RECONNECT_ACCEPTED);
        } else if (TextUtils.equals(sTag, DLG_TAG_INTERUPT)) { // interupt受付
            dispatchEvent(StateAction.EVENT_CONNECT_ACCEPTED);
        } else if (TextUtils.equals(sTag, DLG_TAG_QUESTION)) { // 問い合わせ Yes回答
            // The reply is the localized "yes" string with the "[?r]" suffix, logged as type 2
            // without it.
            String message = getString(R.string.yes);
            logSndMsg(2, message);
            sendChatMessage(String.format("%s[?r]", message));
        }
    }

    /*
     * InquireDialogFragment Reject通知
     * @see jp.co.telvezo.optia.fragment.InquireDialogFragment.ICallback#onReject(java.lang.String)
     */
    @Override
    public void onReject(String sTag) {
        // Rejecting the end dialog sends EVENT_DISCON_DISMISSED, which closes it and restores the
        // progress dialog.
        if (TextUtils.equals(sTag, DLG_TAG_DISCON)) { // サポート中止
            dispatchEvent(StateAction.EVENT_DISCON_DISMISSED);
        } else if (TextUtils.equals(sTag, DLG_TAG_SURVEY)) {  // サポートアンケート Skip
            dispatchEvent(StateAction.EVENT_SURVEY_REJECTED);
        } else if (TextUtils.equals(sTag, DLG_TAG_RECONNECT)) { // 再接続
            dispatchEvent(StateAction.EVENT_RECONNECT_REJECTED);
        } else if (TextUtils.equals(sTag, DLG_TAG_INTERUPT)) { // interupt拒否
            dispatchEvent(StateAction.EVENT_CONNECT_DECLINED);
        } else if (TextUtils.equals(sTag, DLG_TAG_QUESTION)) { // 問い合わせ No回答
            // Also reached from showQuestionDlg when a newer question replaces an open one.
            String message = getString(R.string.no);
            logSndMsg(2, message);
            sendChatMessage(String.format("%s[?r]", message));
        }
    }

    /*
     * DialogFragment dismiss通知
     * @see jp.co.telvezo.optia.fragment.InquireDialogFragment.ICallback#onDismiss(java.lang.String)
     */
    @Override
    public void onDismiss(String sTag) {
        // 画面非表示化(低速回線通知時のみ)
        if (TextUtils.equals(sTag, DLG_TAG_ALERT_LOW_SPEED) && m_phase == StateAction.PHASE_BACKGROUND) {
            // Completes the hiding that onActiveStarted put off while the low-speed alert was
            // showing.
            moveTaskToBack(true);
        }
    }

    /*
     * ダイアログキャンセル通知
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog is treated like the back key. It only has an effect in STARTING and
        // the later running phases other than RECONNECT_WAIT.
        dispatchEvent(StateAction.EVENT_CANCEL);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. In IDLE, INTERRUPTED, SURVEY and RECONNECT_WAIT the
        // cancel row is null, so back does nothing there and does not close the screen.
        boolean ret = false;

        // BACK：スキップ
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dispatchEvent(StateAction.EVENT_CANCEL);
            ret = true;

            // 上記以外
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /*======================================================================
     * State Machine
     ====================================================================== */
    /**
     * フェーズ切替
     * @param newPhase 切替後フェーズID
     */
    private void phaseChange(int newPhase) {
        // Side effects run only when the phase actually changes, so re-entering the same phase
        // leaves the dialogs and icon alone.
        m_prePhase = m_phase;
        m_phase = newPhase;
        if (m_phase != m_prePhase) {
            updateProgress();
            updateFloatingIcon();

            // Leaving BACKGROUND for any phase except IDLE brings the screen back so the user sees
            // what follows.
            if (m_prePhase == StateAction.PHASE_BACKGROUND && m_phase != StateAction.PHASE_IDLE) {
                TerminalUtil.moveActivityToFront(this);
            }
            // This relies on the numeric order of the PHASE constants: any move from STARTING or
            // higher down to IDLE, INTERRUPTED or SURVEY closes the end-confirmation frame. For
            // example, 6 to 0 closes it, while 3 to 5 does not.
            if (m_prePhase >= StateAction.PHASE_STARTING && m_phase <= StateAction.PHASE_SURVEY) {
                dismissDlgFragment(m_disconInquireDlg);
            }
        }
    }

    /**
     * 状態に応じたDlg表示更新
     */
    private void updateProgress() {
        // Does nothing while paused, and onResume calls it again so the dialog matches the phase
        // when the screen returns.
        if (m_isResumed == false) {
            return;
        }
        // The progress dialog is up from STARTING through ACTIVE and down in IDLE, INTERRUPTED,
        // SURVEY and BACKGROUND. RECONNECT_WAIT has no case and leaves it as it is.
        switch (m_phase) {
        case StateAction.PHASE_IDLE:   // 待機中
        case StateAction.PHASE_INTERRUPTED:   // シグナル割込み
        case StateAction.PHASE_SURVEY:
            dismissDlgFragment(m_progress);
            break;
        case StateAction.PHASE_STARTING:   // 接続中
        case StateAction.PHASE_BEACON:
        case StateAction.PHASE_CONNECTING:
        case StateAction.PHASE_ACTIVE:  // 動作系
            showProgress(getString(R.string.progress_support_starting));
            break;
        case StateAction.PHASE_BACKGROUND:
            dismissDlgFragment(m_progress);
            break;
        }
    }

    /**
     * イベント配信
     * @param iEvent イベント種別
     */
    private void dispatchEvent(int iEvent) {
        // The event number is the stmTable row and the phase is the column. Rows must follow EVENT
        // 0 to 26 and columns PHASE 0 to 8, so a new event or phase needs a matching row or
        // column.
        m_event = iEvent;
        IStm action = stmTable[m_event][m_phase];
        if (action != null) {
            // A null cell silently ignores the event. Non-null actions run at once on the calling
            // thread, so the phase may already have changed when this returns.
            action.execute();
        }
    }

    /*======================================================================
     * Class StateAction
     ====================================================================== */
    private static abstract class StateAction implements IStm {
        // Message Id
        /**
         * 初期起動待ち
         */
        public static final int EVENT_INIT = 0;
        /**
         * interupt接続許可
         */
        public static final int EVENT_CONNECT_ACCEPTED = 1;
        /**
         * interupt接続拒否
         */
        public static final int EVENT_CONNECT_DECLINED = 2;
        /**
         * サポート終了クリック
         */
        public static final int EVENT_CANCEL = 3;
        /**
         * サービス終了通知受信
         */
        public static final int EVENT_SERVICE_ENDED = 4;
        /**
         * サポート終了拒否
         */
        public static final int EVENT_DISCON_DISMISSED = 5;
        /**
         * サポートアンケートOK
         */
        public static final int EVENT_SURVEY_ACCEPTED = 6;
        /**
         * サポートアンケートSkip
         */
        public static final int EVENT_SURVEY_REJECTED = 7;
        /**
         * 再接続OK
         */
        public static final int EVENT_RECONNECT_ACCEPTED = 8;
        /**
         * 再接続拒否
         */
        public static final int EVENT_RECONNECT_REJECTED = 9;
        /**
         * サービス開始：割込み要請(遠隔操作)
         */
        public static final int EVENT_INTERRUPT_REQUEST = 10;
        /**
         * サービス開始：割込み受信(被操作)
         */
        public static final int EVENT_INTERRUPT_CONTROLLED = 11;
        /**
         * サービス起動：Exitサービス
         */
        public static final int EVENT_EXIT = 12;
        /**
         * ビーコン・サービスチェックを開始
         */
        public static final int EVENT_BEACON_START = 13;
        /**
         * ビーコン・サービスチェック中のエラー発生
         */
        public static final int EVENT_BEACON_FAILED = 14;
        /**
         * セッション接続
         */
        public static final int EVENT_SESSION_CONNECT = 15;
        /**
         * セッション接続(再試行)
         */
        public static final int EVENT_SESSION_CONNECT_RETRY = 16;
        /**
         * セッション再接続指示
         */
        public static final int EVENT_SESSION_RESTART = 17;
        /**
         * サービス起動失敗(対応不可)
         */
        public static final int EVENT_HOST_UNAVAILABLE = 18;
        /**
         * 低速回線割込み
         */
        public static final int EVENT_SPEED_CHANGED = 19;
        /**
         * 通信相手による通信終了
         */
        public static final int EVENT_PEER_ENDED = 20;
        /**
         * リレーセッション失敗
         */
        public static final int EVENT_RELAY_FAILED = 21;
        /**
         * 操作許可コールバック通知(一時許可)
         */
        public static final int EVENT_CTRL_ACCEPT = 22;
        /**
         * 操作許可コールバック通知(自動許可)
         */
        public static final int EVENT_CTRL_ACCEPT_AUTO = 23;
        /**
         * サポート開始通知
         */
        public static final int EVENT_STARTED = 24;
        /**
         * フェーズ調整
         */
        public static final int EVENT_ADJUST_PHASE = 25;
        /**
         * サービスのバックグランドからの終了
         */
        public static final int EVENT_MINIMIZE_DISCON = 26;

        // Phase名
        /**
         * 待機中
         */
        public static final int PHASE_IDLE = 0;
        /**
         * サービス制御中断
         */
        public static final int PHASE_INTERRUPTED = 1;
        /**
         * サポートアンケート
         */
        public static final int PHASE_SURVEY = 2;
        /**
         * サービス開始要さい試行
         */
        public static final int PHASE_STARTING = 3;
        /**
         * 再接続待ち
         */
        public static final int PHASE_RECONNECT_WAIT = 4;
        /**
         * サービス起動直後の再接続中
         */
        public static final int PHASE_BEACON = 5;
        /**
         * 接続中
         */
        public static final int PHASE_CONNECTING = 6;
        /**
         * 動作系
         */
        public static final int PHASE_ACTIVE = 7;
        /**
         * 画面非表示状態
         */
        public static final int PHASE_BACKGROUND = 8;
    }

}
