/*
 * Runs the viewing and controlling side of a remote support session: a relay loader streams the
 * target's desktop into a RemoteView and carries input, paint, pointer and chat traffic back.
 * Relay callbacks, loader results, dialog answers, button presses, incoming control requests and
 * resumes are turned into event codes and passed to stm. stm looks up the handler for the current
 * phase in stmTable and runs it, and an empty cell silently drops the event. Handlers move between
 * phases through phaseChange, which also drives the progress dialog, the session time limit and
 * resets of the view mode. Incoming control requests and chat messages that arrive while the
 * activity is paused are parked in flags that onResume replays.
 */
package jp.co.telvezo.optia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.regex.Pattern;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.SupportRequestCancel;
import jp.co.telvezo.optia.ctrl.ConnectionQuality;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.fragment.AlertDialogFragment;
import jp.co.telvezo.optia.fragment.ChatDialogFragment;
import jp.co.telvezo.optia.fragment.InquireDialogFragment;
import jp.co.telvezo.optia.fragment.PerformanceDialogFragment;
import jp.co.telvezo.optia.fragment.ProgressDialogFragment;
import jp.co.telvezo.optia.loader.RelayControlLoader;
import jp.co.telvezo.optia.model.ChatLogProvider;
import jp.co.telvezo.optia.model.SupportInfo;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;
import jp.co.telvezo.optia.widget.guest.GestureInfo;
import jp.co.telvezo.optia.widget.guest.IOnRemoteEventListener;
import jp.co.telvezo.optia.widget.guest.ISupportMode;
import jp.co.telvezo.optia.widget.guest.RemoteView;

/**
 * Implements the dialog callbacks itself, so onAccept, onReject, onSendMessage and onChangeConfig
 * arrive here and become events or relay requests. Its dialog fragments are created once in
 * setViewCondition and reused for every show.
 */
public class RemoteControlActivity extends FragmentActivity implements View.OnClickListener, DialogInterface.OnCancelListener, PerformanceDialogFragment.IConfigChangeListener, InquireDialogFragment.ICallback, ChatDialogFragment.ICallback {
	private final static String TAG = RemoteControlActivity.class.getSimpleName();
	/**
	 * Intent extras read in onCreate. The target id and nickname are copied into OrePreference,
	 * and the requester flag goes to SupportInfo, with false used when the extra is absent.
	 */
	public static final String INTENT_KEY_TARGET_ID = "target_id";
	public static final String INTENT_KEY_TARGET_NICKNAME = "target_nickname";
	public static final String INTENT_KEY_IS_REQUESTER = "is_requester";
	private final static String TRAC_LABEL = "RemoteControl";
	private final static ChatLogProvider.Contract CHAT_LOG = ChatLogProvider.Contract.CHAT_LOG;
	/**
	 * Matches the literal substrings "[?]" and "[?r]". Outgoing chat text has every match removed,
	 * so "a[?]b[?r]c" is sent as "abc".
	 */
	private static final Pattern PTN_SYSTEM_STRING = Pattern.compile("(\\[\\?\\]|\\[\\?r\\])");
	/**
	 * Marks "no value". onChangeConfig skips any argument equal to it, and the popup update passes
	 * it as width and height so the popup keeps its size.
	 */
	private static final int IGNORE = -1;
	private static final int INITIAL = 0;
	/**
	 * Bits of mRemoteStatus. Input is requested only when both bits are set, which is why
	 * READY_FOR_INPUT_REQUEST is their sum: 1 | 2 == 3.
	 */
	private static final int BIT_INPUT_READY = 1;
	private static final int BIT_DISPLAY_START = 2;
	private static final int READY_FOR_INPUT_REQUEST = 3;
	/**
	 * Period in milliseconds at which mConnectionQualityUpdateTask reposts itself.
	 */
	private static final int CONNECTION_QUALITY_UPDATE_INTERVAL = 1000;
	private OrePreference mPref;
	private ControlRequestReceiver mReceiver = null;
	private LoaderCallback mLoaderCallback = null;
	/**
	 * Readiness bitmask built from Ex12 and Ex20 while in P31. It is reset to INITIAL whenever a
	 * handler returns to P30, so readiness left over from a dropped relay cannot skip a step.
	 */
	private int mRemoteStatus = INITIAL;
	/**
	 * Starts true, so the first Ex10 on a slow network shows the low-speed alert. After that it
	 * holds the last reading, so the alert fires only on a fast-to-slow change and not on every
	 * Ex10.
	 */
	private boolean mIsHighspeedConnection = true;
	private SupportInfo mInfo = null;
	/**
	 * Set when input starts (P32Ex22) from whether a survey URL is stored. changeAfterDisconnct
	 * and P01E21 read it to choose between the survey dialog and finishing.
	 */
	private boolean mIsRequiredSurvey = false;
	private CountDownTimer mRelayTimer = null;
	/**
	 * Remaining session time, loaded from the relay limit in onCreate and overwritten on every
	 * timer tick. Re-entering P33 therefore resumes the countdown from what is left rather than
	 * from the full limit.
	 */
	private long mMillisUntilFinished;
	private PerformanceDialogFragment mconfigDlg;
	private ChatDialogFragment mChatDlg;
	private InquireDialogFragment mDisconInquireDlg;
	private InquireDialogFragment mInteruptInquireDlg;
	private ProgressDialogFragment mProgress;
	private AlertDialogFragment mAlertDlg;
	private InquireDialogFragment mSurveyInquireDlg;
	private InquireDialogFragment mReconnectInquireDlg;
	/**
	 * Current relay loader. It is replaced whenever the loader is restarted, and each replacement
	 * must be given mListener again.
	 */
	private RelayControlLoader mRelayController;
	/**
	 * Receives relay events. Events that change the session go through callUIStm into stm on the
	 * UI thread; the rest update toggles, the chat dialog, SupportInfo or mQuality.
	 */
	private final RelayControlLoader.ICallback mListener = new RelayControlLoader.ICallback() {
		// Selects which receive method of the chat dialog notifyChatMessage calls.
		private static final int TYPE_MESSAGE = 1;
		private static final int TYPE_QUESTION = 2;
		private static final int TYPE_ANSWER = 3;

		@Override
		public void onDesktopReady() {
			callUIStm(Ex10);
		}

		@Override
		public void onDesktopNotReady() {
			callUIStm(Ex11);
		}

		@Override
		public void onDesktopStart() {
			callUIStm(Ex12);
		}

		// Frames are dropped while paused and before P32, that is, until both the desktop start
		// and input readiness have been seen and input has been requested.
		@Override
		public void onDesktopUpdate(final Bitmap bitmap) {
			if(mIsResumed && mPhase >= P32)
				mRemoteView.setBitmap(bitmap);
		}

		@Override
		public void onDesktopStop() {
			callUIStm(Ex13);
		}

		@Override
		public void onUpdateThroughput(final float avgKbps, final float maxKbps) {
			// Only the peak rate is kept, in SupportInfo; the average is discarded.
			mInfo.mMaxKbps = maxKbps;
		}

		@Override
		public void onInputReady() {
			callUIStm(Ex20);
		}

		@Override
		public void onInputNotReady() {
			callUIStm(Ex21);
		}

		@Override
		public void onInputStart() {
			callUIStm(Ex22);
		}

		@Override
		public void onInputStop() {
			callUIStm(Ex23);
		}

		@Override
		public void onPaintReady() {
			setPaintEnabled(true);
		}

		@Override
		public void onPaintNotReady() {
			setPaintEnabled(false);
		}

		// Posts the change with runOnUiThread, so it runs on the UI thread whatever thread calls
		// it. While the paint toggle is disabled, its listener does not send a stop request when
		// it is unchecked.
		private void setPaintEnabled(final boolean enabled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mtbPaint.setEnabled(enabled);
				}
			});
		}

		@Override
		public void onPointReady() {
			setPointEnabled(true);
		}

		@Override
		public void onPointNotReady() {
			setPointEnabled(false);
		}

		private void setPointEnabled(final boolean enabled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mtbPoint.setEnabled(enabled);
				}
			});
		}

		// Keeps mCanConfigure for onPrepareOptionsMenu, which enables the settings and fit items
		// from it. Losing the right to configure also closes an open performance dialog.
		@Override
		public void onChangeConfigurable(final boolean canConfigure) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!canConfigure)
						dismissDlgFragment(mconfigDlg);
					mCanConfigure = canConfigure;
				}
			});
		}

		@Override
		public void onChangeKeyControllable(final boolean canKeyControl) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setInputCtrlEnabled(canKeyControl);
				}
			});
		}

		// The relay reports that chat may be enabled, and the activity answers by asking to enable
		// it. The later Ex40 (chat ready) then starts chat.
		@Override
		public void onChatEnableReady() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRelayController.setChatEnableRequest();
				}
			});
		}

		@Override
		public void onChatReady() {
			callUIStm(Ex40);
		}

		@Override
		public void onChatNotReady() {
			callUIStm(Ex41);
		}

		@Override
		public void onChatStart() {
			callUIStm(Ex42);
		}

		@Override
		public void onChatStop() {
			callUIStm(Ex43);
		}

		@Override
		public void onRcvMessage(final String message) {
			notifyChatMessage(TYPE_MESSAGE, message);
		}

		@Override
		public void onRcvQuestion(final String question) {
			notifyChatMessage(TYPE_QUESTION, question);
		}

		@Override
		public void onRcvAnswer(final String answer){
			notifyChatMessage(TYPE_ANSWER, answer);
		}

		// Runs the event on the UI thread, so phase, mRemoteStatus and widgets are only changed
		// there and table handlers never run concurrently.
		private void callUIStm(final int event){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stm(event);
				}
			});
		}

		/**
		 * チャットメッセージ通知を行う
		 */
		private void notifyChatMessage(final int iType, final String message) {
			// The chat dialog is told about the message first. If paused, mIsRcvMessage is set and
			// the activity is brought to the front so onResume opens the chat dialog. Otherwise
			// the dialog is shown at once, and showChatDlg does nothing if it is already open.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (iType){
					case TYPE_MESSAGE:
						mChatDlg.onRcvMessage();
						break;
					case TYPE_QUESTION:
						mChatDlg.onRcvQuestion();
						break;
					case TYPE_ANSWER:
						mChatDlg.onRcvAnswer();
						break;
					default:
					}
					if (!mIsResumed) {
						mIsRcvMessage = true;
						TerminalUtil.moveActivityToFront(RemoteControlActivity.this);
					} else {
						showChatDlg();
					}
				}
			});
		}

		@Override
		public void onSendInputEvent(final SimpleMotionEvent ev, final int resultType) {
			mRemoteView.onSendInputEvent(ev, resultType);
		}

		@Override
		public void onSendPaintEvent(final SimpleMotionEvent ev, final boolean success) {
			mRemoteView.onSendPaintEvent(ev, success);
		}

		@Override
		public void onSendPointEvent(final SimpleMotionEvent ev, final boolean success) {
			mRemoteView.onSendPointEvent(ev, success);
		}

		// Only stored here; the periodic update task reads it to refresh the icon and popup text.
		@Override
		public void onSendConnectionQuality(int quality) {
			mQuality = quality;
		}
	};
	/**
	 * Receives loader completion from onLoadFinished. arg1 flags whether arg2 holds an event;
	 * INITIAL means the result mapped to no event, and nothing happens.
	 */
	@SuppressLint("HandlerLeak")
	private Handler finishCallbackHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			if(msg.arg1 != INITIAL) {
				stm(msg.arg2);
			}
		}
	};

	private ImageButton mbtnBack = null;
	private ImageButton mbtnHome = null;
	private ImageButton mbtnChat = null;
	private ImageButton mbtnMenu = null;
	private ToggleButton mtbControl = null;
	private ToggleButton mtbPaint = null;
	private ToggleButton mtbPoint = null;
	private ImageButton mbtnDisconnect = null;
	private View mviewDummy = null;
	private boolean mCanConfigure = false;
	private MenuItem mConfigMenuItem = null;
	private MenuItem mFitMenuItem = null;
	RemoteView mRemoteView = null;
	private ImageButton mbtnConnectionState = null;
	private LinearLayout mllConnectionStatePopup = null;
	private TextView mtvConnectionStatePopup = null;
	private PopupWindow mpwConnectionStatePopup = null;
	private ViewTreeObserver mvtoConnectionStatePopup = null;
	/**
	 * Written by the relay listener and read by mConnectionQualityUpdateTask; UNKNOWN until the
	 * first report.
	 */
	private int mQuality = ConnectionQuality.Hint.UNKNOWN;
	private final Handler mConnectionHandler = new Handler();
	/**
	 * BAD shows yellow and GOOD shows green. Any other value, including the initial UNKNOWN, leaves
	 * the icon as it is.
	 */
	private final Runnable mConnectionQualityUpdateTask = new Runnable() {
		@Override
		public void run() {
			if (mQuality == ConnectionQuality.Hint.BAD) {
				mbtnConnectionState.setImageResource(R.drawable.connection_host_yellow);
				mtvConnectionStatePopup.setText(R.string.connection_status_bad);
			} else if (mQuality == ConnectionQuality.Hint.GOOD) {
				mbtnConnectionState.setImageResource(R.drawable.connection_host_green);
				mtvConnectionStatePopup.setText(R.string.connection_status_good);
			}
			// Reposts itself, so the refresh runs about once a second from the post in onCreate
			// until onDestroy removes it.
			mConnectionHandler.postDelayed(mConnectionQualityUpdateTask, CONNECTION_QUALITY_UPDATE_INTERVAL);
		}
	};
	/**
	 * Follows onResume and onPause. Progress is shown only while this is true, and interrupt or
	 * chat dialogs wanted while it is false are deferred through the flags below.
	 */
	private boolean mIsResumed = false;
	/**
	 * Set when ConnectActivity is started for an incoming request. The next onResume then raises
	 * E90, which finishes in P00, and unregistReceiver does not re-enable the keyguard while it is
	 * set.
	 */
	private boolean mIsInterrupted = false;
	/**
	 * Pending incoming control request, shown as the interrupt dialog on the next onResume.
	 */
	private boolean mIsRcvGcm = false;
	private boolean mIsRcvMessage = false;
	/**
	 * True for onRequestControl and false for onRequestControlled. It selects the ConnectActivity
	 * mode and the message of the interrupt dialog.
	 */
	private boolean mRcvIsControlRequest;
	private String mRcvSessionId;
	/**
	 * Session id of the previous incoming request. showInteruptDlg cancels it when a newer request
	 * replaces the message of the open dialog.
	 */
	private String mPreSessionId;
	private String mRcvDeviceId;
	private String mRcvNickname;
	/**
	 * Fragment tags. onAccept and onReject use them to tell which dialog answered, and
	 * isDlgFragmentShowing looks up the interrupt dialog by its tag.
	 */
	private final String DLG_TAG_CONFIG = "config";
	private final String DLG_TAG_CHAT = "chat";
	private final String DLG_TAG_DISCON = "discon";
	private final String DLG_TAG_INTERUPT = "interupt";
	private final String DLG_TAG_PROGRESS = "progress";
	private final String DLG_TAG_ALERT_LOW_SPEED = "alert_low_speed";
	private final String DLG_TAG_SURVEY = "survey";
	private final String DLG_TAG_RECONNECT = "reconnect";

	/**
	 * 状態
	 */
	private static final int P00 = 0;
	private static final int P01 = 1;
	private static final int P02 = 2;
	private static final int P03 = 3;
	private static final int P30 = 4;
	private static final int P31 = 5;
	private static final int P32 = 6;
	private static final int P33 = 7;
	/**
	 * Phases double as column indexes of stmTable and are compared numerically in phaseChange, so
	 * their values and order matter. From the handlers: P00 is the start and end, P01 waits on an
	 * interrupt answer after the session ended, P02 shows the survey, P03 offers a reconnect, P30
	 * waits for the desktop, P31 has requested it, P32 has requested input, and P33 has input
	 * running under the time limit.
	 */
	private int mPrePhase = P00;
	private int mPhase = P00;
	/**
	 * Acts only on a real change, so phaseChange(P31) while already in P31 does nothing extra.
	 * Example: P32 (6) to P30 (4) closes the disconnect dialog and resets to adjust mode. P30 (4)
	 * to P03 (3) only closes the dialog. P33 to P01 matches both checks and also cancels the
	 * timer.
	 */
	private void phaseChange(final int newPhase) {
		mPrePhase = mPhase;
		mPhase = newPhase;
		if (mPhase != mPrePhase) {
			progressUpdate();
			if (mPrePhase >= P31 && mPhase <= P30) {
				dismissDlgFragment(mDisconInquireDlg);
				setMode(ISupportMode.MODE_ADJUST);
			}
			if (mPrePhase >= P30 && mPhase <= P03) {
				dismissDlgFragment(mDisconInquireDlg);
			}
			// Entering P33 with time left starts a countdown that ticks every 100 ms; any move out
			// of P33 cancels it. When it expires it asks the relay to shut down and raises Ex93,
			// which ends the session as a timeout.
			if (mPhase == P33 && mMillisUntilFinished > 0) {
				mRelayTimer = new CountDownTimer(mMillisUntilFinished, 100) {
					@Override
					public void onTick(final long millisUntilFinished) {
						mMillisUntilFinished = millisUntilFinished;
					}

					@Override
					public void onFinish() {
						mRelayController.setShoutDownRequest();
						stm(Ex93);
					}
				}.start();
			} else if (mPrePhase == P33 && mRelayTimer != null) {
				mRelayTimer.cancel();
			}
		}
	}
	/**
	 * Shows the progress dialog in P30 to P32 and hides it in every other phase. It does nothing
	 * while paused, so onResume calls it again to catch up.
	 */
	private void progressUpdate() {
		if (mIsResumed) {
			switch (mPhase) {
			case P00:
			case P01:
			case P02:
			case P03:
				dismissDlgFragment(mProgress);
				break;
			case P30:
			case P31:
			case P32:
				showProgress(getString(R.string.progress_support_starting));
				break;
			case P33:
				dismissDlgFragment(mProgress);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * イベント
	 */
	private static final int E00 = 0;
	/**
	 * Event values are the row indexes of stmTable and do not follow the names: E82 is 10, while
	 * Ex10 is 13. Each constant must equal the position of its row.
	 */
	private static final int E20 = 1;
	private static final int E21 = 2;
	private static final int E30 = 3;
	private static final int E82 = 10;
	private static final int E83 = 11;
	private static final int E90 = 12;
	private static final int Ex01 = 4;
	private static final int Ex02 = 5;
	private static final int Ex03 = 6;
	private static final int Ex04 = 7;
	private static final int Ex05 = 8;
	private static final int Ex06 = 9;
	private static final int Ex10 = 13;
	private static final int Ex11 = 14;
	private static final int Ex12 = 15;
	private static final int Ex13 = 16;
	private static final int Ex20 = 17;
	private static final int Ex21 = 18;
	private static final int Ex22 = 19;
	private static final int Ex23 = 20;
	private static final int Ex40 = 21;
	private static final int Ex41 = 22;
	private static final int Ex42 = 23;
	private static final int Ex43 = 24;
	private static final int Ex90 = 25;
	private static final int Ex91 = 26;
	private static final int Ex92 = 27;
	private static final int Ex93 = 28;
	/**
	 * Last event passed to stm.
	 */
	private int mEvent;
	/**
	 * First resume in P00 begins connecting, with readiness cleared.
	 */
	private final STM P00E00 = new STM() {
		@Override
		public void execute() {
			phaseChange(P30);
			mRemoteStatus = INITIAL;
		}
	};
	/**
	 * Resumed in P00 after handing off to ConnectActivity, so this activity closes.
	 */
	private final STM P00E90 = new STM() {
		@Override
		public void execute() {
			finish();
		}
	};
	/**
	 * Interrupt accepted after the session has ended: ConnectActivity takes over and this activity
	 * closes.
	 */
	private final STM P01E20 = new STM() {
		@Override
		public void execute() {
			phaseChange(P00);
			callConnectActivity(true);
			finish();
		}
	};
	/**
	 * Interrupt rejected after the session has ended: ConnectActivity is told of the refusal. The
	 * survey is then offered if one is due; otherwise the activity closes.
	 */
	private final STM P01E21 = new STM() {
		@Override
		public void execute() {
			callConnectActivity(false);
			if (mIsRequiredSurvey) {
				phaseChange(P02);
				showSurveyDlg();
			} else {
				phaseChange(P00);
				finish();
			}
		}
	};
	/**
	 * Incoming request, used from P01 through P33. It is shown now if resumed and deferred to
	 * onResume otherwise. The same body serves E83.
	 */
	private final STM P01E82 = new STM() {
		@Override
		public void execute() {
			if (mIsResumed) {
				showInteruptDlg();
			} else {
				mIsRcvGcm = true;
			}
		}
	};
	private final STM P01E83 = new STM() {
		@Override
		public void execute() {
			if (mIsResumed) {
				showInteruptDlg();
			} else {
				mIsRcvGcm = true;
			}
		}
	};
	private final STM P02E20 = new STM() {
		@Override
		public void execute() {
			phaseChange(P00);
			dismissDlgFragment(mSurveyInquireDlg);
			callConnectActivity(true);
			finish();
		}
	};
	/**
	 * In P02, P03 and every connection phase, a rejection is only forwarded to ConnectActivity and
	 * the phase stays as it is.
	 */
	private final STM P02E21 = new STM() {
		@Override
		public void execute() {
			callConnectActivity(false);
		}
	};
	/**
	 * Survey accepted: opens the stored URL in a browser, then closes.
	 */
	private final STM P02Ex03 = new STM() {
		@Override
		public void execute() {
			phaseChange(P00);
			openSurveySite();
			finish();
		}
	};
	private final STM P02Ex04 = new STM() {
		@Override
		public void execute() {
			phaseChange(P00);
			finish();
		}
	};
	private final STM P03E20 = new STM() {
		@Override public void execute() {
			phaseChange(P00);
			dismissDlgFragment(mReconnectInquireDlg);
			callConnectActivity(true);
			finish();
		}
	};
	private final STM P03Ex05 = new STM() { // 再接続
		@Override
		public void execute() {
			// Goes back to P30 with readiness cleared and restarts the relay loader. The listener
			// is set again because restartLoader hands back a new loader.
			phaseChange(P30);
			mRemoteStatus = INITIAL;
			mRelayController = (RelayControlLoader) getSupportLoaderManager().restartLoader(
													R.id.loader_relay_control, getLoaderBundle(), mLoaderCallback);
			mRelayController.setCallbackListener(mListener);
		}
	};
	private final STM P03Ex06 = new STM() {
		@Override
		public void execute() {
			// Reconnect refused: records an error end, then leaves through changeAfterDisconnct.
			mInfo.end(false, SupportInfo.ERR_OCCURRED);
			changeAfterDisconnct();
		}
	};
	private final STM P30E20 = new STM() {
		@Override
		public void execute() {
			// Interrupt accepted mid-session. Entering P00 first closes the disconnect dialog and
			// progress. The loader is then stopped and destroyed before ConnectActivity starts,
			// and SupportInfo records an interrupt end.
			phaseChange(P00);
			mRelayController.cancelLoad();
			getSupportLoaderManager().destroyLoader(R.id.loader_relay_control);
			callConnectActivity(true);
			mInfo.end(true, SupportInfo.END_INTERRUPT);
			finish();
		}
	};
	private final STM P30E30 = new STM() {
		@Override
		public void execute() {
			// A disconnect request only asks for confirmation; the disconnect itself happens in
			// P30Ex01 if the user accepts.
			showDisconDlg();
		}
	};
	private final STM P30Ex01 = new STM() {
		@Override
		public void execute() {
			// Disconnect confirmed: the relay loader is torn down, and the end is recorded as
			// valid before the next phase is chosen.
			mRelayController.cancelLoad();
			getSupportLoaderManager().destroyLoader(R.id.loader_relay_control);
			Toast.makeText(getApplicationContext(), R.string.msg_end_support, Toast.LENGTH_LONG).show();
			mInfo.end(true, SupportInfo.END_VALID);
			changeAfterDisconnct();
		}
	};
	private final STM P30Ex02 = new STM() {
		@Override
		public void execute() {
			// Disconnect declined: closes the dialog and re-shows progress if the current phase
			// calls for it.
			dismissDlgFragment(mDisconInquireDlg);
			progressUpdate();
		}
	};
	private final STM P30Ex10 = new STM() { // 画面取得開始
		@Override
		public void execute() {
			phaseChange(P31);
			mRelayController.setDesktopStartRequest();
			// Desktop ready: the desktop is requested, and the network speed is checked. Example:
			// a previous reading of true and a new one of false show the alert, and a second false
			// reading shows nothing.
			boolean newConnectionIsHigh = TerminalUtil.getInstance(getApplicationContext()).isHighSpeedNetwork();
			if (mIsHighspeedConnection && !newConnectionIsHigh) {
				showAlertDlg();
			}
			mIsHighspeedConnection = newConnectionIsHigh;
		}
	};
	private final STM P30Ex11 = new STM() {
		@Override
		public void execute() {
			// Desktop no longer ready: back to P30 with readiness cleared, waiting for the next
			// Ex10.
			phaseChange(P30);
			mRemoteStatus = INITIAL;
		}
	};
	private final STM P30Ex40 = new STM() {
		@Override
		public void execute() {
			// Chat ready: chat start is requested. The button stays disabled and the dialog closed
			// until Ex42 reports that chat started.
			mRelayController.setChatStartRequest();
			mbtnChat.setEnabled(false);
			dismissDlgFragment(mChatDlg);
		}
	};
	private final STM P30Ex41 = new STM() {
		@Override
		public void execute() {
			mbtnChat.setEnabled(false);
			dismissDlgFragment(mChatDlg);
		}
	};
	private final STM P30Ex42 = new STM() {
		@Override
		public void execute() {
			mbtnChat.setEnabled(true);
		}
	};
	private final STM P30Ex43 = new STM() {
		@Override
		public void execute() {
			mbtnChat.setEnabled(false);
			dismissDlgFragment(mChatDlg);
		}
	};
	private final STM P30Ex90 = new STM() {
		@Override
		public void execute() {
			// The target ended the session: recorded as a valid end by the other side.
			Toast.makeText(getApplicationContext(), R.string.msg_end_support_by_target, Toast.LENGTH_LONG).show();
			mInfo.end(false, SupportInfo.END_VALID);
			changeAfterDisconnct();
		}
	};
	private final STM P30Ex91 = new STM() {
		@Override
		public void execute() {
			// Relay failed before the desktop was requested: the user is offered a reconnect in
			// P03, while P31Ex91 retries without asking.
			Toast.makeText(getApplicationContext(), R.string.err_relay_session_failed, Toast.LENGTH_LONG).show();
			phaseChange(P03);
			showReconnectDlg();
		}
	};
	private final STM P30Ex92 = new STM() {
		@Override
		public void execute() {
			// Guest library unavailable, handled only in P30. If an interrupt dialog is open, the
			// activity waits for its answer in P01; otherwise it closes.
			Toast.makeText(getApplicationContext(), R.string.err_support_guest_not_available, Toast.LENGTH_LONG).show();
			mInfo.end(false, SupportInfo.LIB_NOT_AVAILABLE);
			if (isDlgFragmentShowing(DLG_TAG_INTERUPT)) {
				phaseChange(P01);
			} else {
				phaseChange(P00);
				finish();
			}
		}
	};
	private final STM P30Ex93 = new STM() {
		@Override
		public void execute() {
			// Time limit reached; raised by the countdown started in phaseChange.
			Toast.makeText(getApplicationContext(), R.string.err_support_over_time, Toast.LENGTH_LONG).show();
			mInfo.end(true, SupportInfo.TIMEOUT);
			changeAfterDisconnct();
		}
	};
	private final STM P31Ex10 = new STM() {
		@Override
		public void execute() {
			// Desktop ready again: the start is re-requested. From P32 or P33 this also steps back
			// to P31, and leaving P33 cancels the timer.
			phaseChange(P31);
			mRelayController.setDesktopStartRequest();
		}
	};
	private final STM P31Ex12 = new STM() {
		@Override
		public void execute() {
			// Desktop started. Example: Ex20 first gives status 1, then Ex12 gives 3, which moves
			// to P32 and requests input. In the other order, Ex20 completes the pair instead.
			mRemoteStatus |= BIT_DISPLAY_START;
			if (mRemoteStatus == READY_FOR_INPUT_REQUEST) {
				phaseChange(P32);
				mRelayController.setInputStartRequest();
			}
		}
	};
	private final STM P31Ex13 = new STM() {
		@Override
		public void execute() {
			// Desktop stopped: steps back to P31, requests the desktop again and clears the
			// display bit, so input waits for a fresh Ex12.
			phaseChange(P31);
			mRelayController.setDesktopStartRequest();
			mRemoteStatus &= ~BIT_DISPLAY_START;
		}
	};
	private final STM P31Ex20 = new STM() {
		@Override
		public void execute() {
			mRemoteStatus |= BIT_INPUT_READY;
			if (mRemoteStatus == READY_FOR_INPUT_REQUEST) {
				phaseChange(P32);
				mRelayController.setInputStartRequest();
			}
		}
	};
	private final STM P31Ex21 = new STM() {
		@Override
		public void execute() {
			// Input no longer ready: clears the input bit, so input waits for a fresh Ex20.
			phaseChange(P31);
			mRemoteStatus &= ~BIT_INPUT_READY;
		}
	};
	private final STM P31Ex91 = new STM() {
		@Override
		public void execute() {
			// Relay failed after the desktop was requested: back to P30 with readiness cleared,
			// and the loader is restarted without asking the user.
			phaseChange(P30);
			Toast.makeText(getApplicationContext(), R.string.err_relay_session_failed, Toast.LENGTH_LONG).show();
			mRemoteStatus = INITIAL;
			mRelayController = (RelayControlLoader) getSupportLoaderManager().restartLoader(
													R.id.loader_relay_control, getLoaderBundle(), mLoaderCallback);
			mRelayController.setCallbackListener(mListener);
		}
	};
	private final STM P32Ex22 = new STM() {
		@Override
		public void execute() {
			// Input started: SupportInfo records the start, entering P33 starts the countdown, and
			// whether a survey is due is decided now.
			phaseChange(P33);
			mInfo.start();
			mIsRequiredSurvey = surveyIsActive();
		}
	};
	private final STM P32Ex23 = new STM() {
		@Override
		public void execute() {
			// Input stopped: steps back to P32 and requests input again, which also cancels the
			// timer when leaving P33.
			phaseChange(P32);
			mRelayController.setInputStartRequest();
		}
	};
	/**
	 * Because this cell is not P32Ex22, a repeated Ex22 in P33 does not call mInfo.start again.
	 */
	private final STM P33Ex22 = new STM() {
		@Override
		public void execute() {
			// 処理なし
		}
	};

	/**
	 * Indexed as stmTable[event][phase]: rows follow event values 0 to 28, and columns follow
	 * phase values 0 to 7. A null cell means the event is ignored in that phase.
	 */
	private final IStm[][] stmTable = {
	//	P00									P01									P02						P03						P30						P31						P32						P33
		{ P00E00,	null,					null,					null,					null,					null,					null,					null					}, // E00: Resumed
		{ null,		P01E20,					P02E20,					P03E20,					P30E20,					P30E20,					P30E20,					P30E20					}, // E20: Interrupt request accepted
		{ null,		P01E21,					P02E21,					P02E21,					P02E21,					P02E21,					P02E21,					P02E21					}, // E21: Interrupt request rejected
		{ null,		null,					null,					null,					P30E30,					P30E30,					P30E30,					P30E30					}, // E30: Disconnect requested
		{ null,		null,					null,					null,					P30Ex01,				P30Ex01,				P30Ex01,				P30Ex01				}, // Ex01: Disconnect dialog accepted
		{ null,		null,					null,					null,					P30Ex02,				P30Ex02,				P30Ex02,				P30Ex02				}, // Ex02: Disconnect dialog rejected
		{ null,		null,					P02Ex03,				null,					null,					null,					null,					null					}, // Ex03: Survey dialog accepted
		{ null,		null,					P02Ex04,				null,					null,					null,					null,					null					}, // Ex04: Survey dialog rejected
		{ null,		null,					null,					P03Ex05,				null,					null,					null,					null					}, // Ex05: Reconnect dialog accepted
		{ null,		null,					null,					P03Ex06,				null,					null,					null,					null					}, // Ex06: Reconnect dialog rejected
		{ null,		P01E82,					P01E82,					P01E82,					P01E82,					P01E82,					P01E82,					P01E82					}, // E82: Control request received
		{ null,		P01E83,					P01E83,					P01E83,					P01E83,					P01E83,					P01E83,					P01E83					}, // E83: Controlled request received
		{ P00E90,	null,					null,					null,					null,					null,					null,					null					}, // E90: Resumed after interruption
		{ null,		null,					null,					null,					P30Ex10,				P31Ex10,				P31Ex10,				P31Ex10				}, // Ex10: Desktop ready
		{ null,		null,					null,					null,					P30Ex11,				P30Ex11,				P30Ex11,				P30Ex11				}, // Ex11: Desktop not ready
		{ null,		null,					null,					null,					null,					P31Ex12,				P31Ex12,				P31Ex12				}, // Ex12: Desktop started
		{ null,		null,					null,					null,					null,					P31Ex13,				P31Ex13,				P31Ex13				}, // Ex13: Desktop stopped
		{ null,		null,					null,					null,					null,					P31Ex20,				P31Ex20,				P31Ex20				}, // Ex20: Input ready
		{ null,		null,					null,					null,					null,					P31Ex21,				P31Ex21,				P31Ex21				}, // Ex21: Input not ready
		{ null,		null,					null,					null,					null,					null,					P32Ex22,				P33Ex22				}, // Ex22: Input started
		{ null,		null,					null,					null,					null,					null,					P32Ex23,				P32Ex23				}, // Ex23: Input stopped
		{ null,		null,					null,					null,					P30Ex40,				P30Ex40,				P30Ex40,				P30Ex40				}, // Ex40: Chat ready
		{ null,		null,					null,					null,					P30Ex41,				P30Ex41,				P30Ex41,				P30Ex41				}, // Ex41: Chat not ready
		{ null,		null,					null,					null,					P30Ex42,				P30Ex42,				P30Ex42,				P30Ex42				}, // Ex42: Chat started
		{ null,		null,					null,					null,					P30Ex43,				P30Ex43,				P30Ex43,				P30Ex43				}, // Ex43: Chat stopped
		{ null,		null,					null,					null,					P30Ex90,				P30Ex90,				P30Ex90,				P30Ex90				}, // Ex90: Ended by target
		{ null,		null,					null,					null,					P30Ex91,				P31Ex91,				P31Ex91,				P31Ex91				}, // Ex91: Relay session failed
		{ null,		null,					null,					null,					P30Ex92,				null,					null,					null				}, // Ex92: Guest not available
		{ null,		null,					null,					null,					P30Ex93,				P30Ex93,				P30Ex93,				P30Ex93				}, // Ex93: Time limit reached
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The target id and nickname are stored before the title reads the nickname back. The
		// session limit is loaded before any phase can reach P33.
		GoogleAnalytics.sendViewAndEvent(this, TRAC_LABEL, "RemoteControl");
		mPref = OrePreference.getInstance(getApplicationContext());
		Intent param = getIntent();
		mPref.setRelayTargetId(param.getStringExtra(INTENT_KEY_TARGET_ID));
		mPref.setRelayTargetNickname(param.getStringExtra(INTENT_KEY_TARGET_NICKNAME));
		mInfo = new SupportInfo(getApplicationContext(),
								mPref.getSessionId(),
								false,
								param.getBooleanExtra(INTENT_KEY_IS_REQUESTER, false));
		mMillisUntilFinished = mPref.getRelayLimit();
		setContentView(R.layout.remote_control);
		TextView txtScreenTitle = (TextView) findViewById(R.id.text_target_name);
		txtScreenTitle.setText(getString(R.string.remote_screen_title, mPref.getRelayTargetNickname()));
		// Must follow setContentView, because it looks up the views of the layout just set.
		setViewCondition();
		mReceiver = ControlRequestReceiver.getRegistedReceiver(this, new GCMCallback());
		mLoaderCallback = new LoaderCallback();
		// On recreation initLoader returns the existing loader without calling onCreateLoader, so
		// the listener that onDestroy released is attached again here.
		mRelayController = (RelayControlLoader) getSupportLoaderManager().initLoader(R.id.loader_relay_control, getLoaderBundle(), mLoaderCallback);
		mRelayController.setCallbackListener(mListener);
		mConnectionHandler.post(mConnectionQualityUpdateTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_remote_control, menu);
		mConfigMenuItem = menu.findItem(R.id.menuitem_setting);
		mFitMenuItem = menu.findItem(R.id.menuitem_fitting);
		// Items start enabled or disabled from the last onChangeConfigurable, and
		// onPrepareOptionsMenu refreshes them.
		mConfigMenuItem.setEnabled(mCanConfigure);
		mFitMenuItem.setEnabled(mCanConfigure);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		mConfigMenuItem.setEnabled(mCanConfigure);
		mFitMenuItem.setEnabled(mCanConfigure);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings opens the performance dialog, and the fit item toggles the view's fit scaling.
		// Both still fall through to the superclass.
		if (item.equals(mConfigMenuItem)) {
			showConfigDlg();
		} else if (item.equals(mFitMenuItem)) {
			mRemoteView.toggleFitScale();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// mIsResumed is set before progressUpdate so the progress dialog can be shown. Then at
		// most one pending action runs, in this order: returning from ConnectActivity (E90), a
		// deferred control request, a deferred chat message, or else E00, which acts only in P00.
		mIsResumed = true;
		progressUpdate();
		super.onResume();
		if (mIsInterrupted) {
			stm(E90);
			mIsInterrupted = false;
		} else if (mIsRcvGcm) {
			mIsRcvGcm = false;
			showInteruptDlg();
		} else if (mIsRcvMessage) {
			mIsRcvMessage = false;
			showChatDlg();
		} else {
			stm(E00);
		}
	}

	@Override
	protected void onPause() {
		mIsResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The quality task, listener and popup are always detached. The loader is destroyed only
		// when the activity is finishing, so a recreated activity keeps the running session.
		mConnectionHandler.removeCallbacks(mConnectionQualityUpdateTask);
		mRelayController.releaseCallbackListener();
		mRemoteView.onBeforeDestroy();
		mpwConnectionStatePopup.dismiss();
		if(isFinishing()){
			mRelayController.cancelLoad();
			getSupportLoaderManager().destroyLoader(R.id.loader_relay_control);
			mRemoteView.releaseCacheMotionEvent();
		}
		unregistReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.trackActivityStop(this);
	}

	@Override
	public void finish() {
		// Unregisters before finishing, so no request reaches an activity that is closing;
		// onDestroy repeats the call harmlessly.
		unregistReceiver();
		super.finish();
	}

	private void unregistReceiver() {
		// Acts at most once, because mReceiver is nulled after unregistering.
		if (mReceiver != null) {
			ControlRequestReceiver.unregistReceiver(getApplicationContext(), mReceiver);
			mReceiver = null;
			// セッション終了：割り込み要求へ引き継ぐ場合を除き、スクリーンロックを戻す
			if (!mIsInterrupted) {
				ControlRequestReceiver.reenableKeyguard();
			}
		}
	}

	private void setViewCondition() {
		// Clears the chat log and the stored remote display settings on each onCreate. It then
		// builds the reusable dialog fragments and wires the views.
		getContentResolver().delete(ChatLogProvider.Contract.CHAT_LOG.CONTENT_URI, null, null);
		mPref.clearRemoteAutoAdjustment();
		mPref.clearRemoteCodec();
		mPref.clearRemoteQuality();
		mPref.clearRemoteProgressiveLv();
		mPref.clearRemoteScale();
		mconfigDlg = new PerformanceDialogFragment();
		mconfigDlg.setCancelable(true);
		mChatDlg = new ChatDialogFragment();
		mChatDlg.setCancelable(true);
		mChatDlg.setEnabled(true);
		mDisconInquireDlg = new InquireDialogFragment();
		mDisconInquireDlg.setCancelable(true);
		mInteruptInquireDlg = new InquireDialogFragment();
		mInteruptInquireDlg.setCancelable(true);
		mProgress = new ProgressDialogFragment();
		mProgress.setCancelable(true);
		mAlertDlg = new AlertDialogFragment();
		mAlertDlg.setCancelable(true);
		mSurveyInquireDlg = new InquireDialogFragment();
		mSurveyInquireDlg.setCancelable(true);
		mReconnectInquireDlg = new InquireDialogFragment();
		mReconnectInquireDlg.setCancelable(true);
		mRemoteView = (RemoteView) findViewById(R.id.image_desktop);
		mRemoteView.setMode(ISupportMode.MODE_ADJUST);
		mRemoteView.setOnRemoteEventListener(new IOnRemoteEventListener() {
			@Override
			public void onInputEvent(SimpleMotionEvent offsetEvent, GestureInfo info) {
				// Each gesture sets its usage flag in SupportInfo and is then forwarded to the
				// relay.
				mInfo.mOperationUsed = true;
				mRelayController.setInputEvent(offsetEvent);
			}
			@Override
			public void onPaintEvent(SimpleMotionEvent offsetEvent) {
				mInfo.mMarkerUsed = true;
				mRelayController.setPaintEvent(offsetEvent);
			}
			@Override
			public void onPointEvent(SimpleMotionEvent offsetEvent) {
				mInfo.mPointerUsed = true;
				mRelayController.setPointEvent(offsetEvent);
			}
		});
		mbtnBack = (ImageButton) findViewById(R.id.button_back);
		mbtnBack.setOnClickListener(this);
		mbtnHome = (ImageButton) findViewById(R.id.button_home);
		mbtnHome.setOnClickListener(this);
		mbtnMenu = (ImageButton) findViewById(R.id.button_menu);
		mbtnMenu.setOnClickListener(this);
		mtbControl = (ToggleButton) findViewById(R.id.toggle_ctrl);
		mtbControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Checking control unchecks paint and point first, which may send their stop
				// requests, and sets input mode last. While checked, paint and point are hidden
				// and the back, home and menu keys are shown.
				if (isChecked) {
					mtbPaint.setChecked(false);
					mtbPoint.setChecked(false);
					mRemoteView.setMode(ISupportMode.MODE_INPUT);
				} else {
					mRemoteView.setMode(ISupportMode.MODE_ADJUST);
				}
				mtbPaint.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				mtbPoint.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				mviewDummy.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				mbtnBack.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				mbtnHome.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				mbtnMenu.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		mtbPaint = (ToggleButton) findViewById(R.id.toggle_paint);
		mtbPaint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Unchecking point first lets its listener send a point stop and set adjust mode,
				// and paint mode is set afterwards so it wins. Unchecking sends a stop only while
				// the toggle is enabled, so setMode and onPaintNotReady can clear it without a
				// relay request.
				if (isChecked) {
					mtbPoint.setChecked(false);
					mRelayController.setPaintStartRequest();
					mRemoteView.setMode(ISupportMode.MODE_PAINT);
				} else if(mtbPaint.isEnabled()) {
					mRelayController.setPaintStopRequest();
					mRemoteView.setMode(ISupportMode.MODE_ADJUST);
				}
			}
		});
		mtbPoint = (ToggleButton) findViewById(R.id.toggle_point);
		mtbPoint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Mirrors the paint toggle: paint is unchecked first, and a stop is sent only when
				// the toggle is enabled.
				if (isChecked) {
					mtbPaint.setChecked(false);
					mRelayController.setPointStartRequest();
					mRemoteView.setMode(ISupportMode.MODE_POINT);
				} else if(mtbPoint.isEnabled()){
					mRelayController.setPointStopRequest();
					mRemoteView.setMode(ISupportMode.MODE_ADJUST);
				}
			}
		});
		mviewDummy = findViewById(R.id.view_dummy);
		mbtnDisconnect = (ImageButton) findViewById(R.id.button_discconect);
		mbtnDisconnect.setOnClickListener(this);
		// setMode touches the toggles, mviewDummy and the back, home and menu buttons, so it must
		// come after all of them are found.
		setMode(ISupportMode.MODE_ADJUST);
		mbtnChat = (ImageButton) findViewById(R.id.button_chat);
		mbtnChat.setOnClickListener(this);
		// Chat stays disabled until Ex42, and input keys until onChangeKeyControllable enables
		// them.
		mbtnChat.setEnabled(false);
		setInputCtrlEnabled(false);
		mbtnConnectionState = (ImageButton) findViewById(R.id.connection_status_host);
		mbtnConnectionState.setOnClickListener(this);
		mllConnectionStatePopup = (LinearLayout)getLayoutInflater().inflate(R.layout.connection_status_popup, null);
		mtvConnectionStatePopup = (TextView)mllConnectionStatePopup.findViewById(R.id.connection_status_popup_text);

		// The popup has no background and wraps its content. Its text is set by the quality task.
		mpwConnectionStatePopup = new PopupWindow(RemoteControlActivity.this);
		mpwConnectionStatePopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mpwConnectionStatePopup.setBackgroundDrawable(null);
		mpwConnectionStatePopup.setContentView(mllConnectionStatePopup);
		mvtoConnectionStatePopup = mbtnConnectionState.getViewTreeObserver();
		// Re-anchors the open popup after any layout pass, so it follows the connection button if
		// the button moves.
		mvtoConnectionStatePopup.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mpwConnectionStatePopup.isShowing()) {
					avoidPopupWindowPositionGap();
				}
			}
		});
		final ImageButton btnOption = (ImageButton)findViewById(R.id.btn_options);
		btnOption.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		// On Gingerbread the on-screen options button is always hidden. On later versions it is
		// shown only when the device has no permanent menu key.
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
			btnOption.setVisibility(View.GONE);
			break;
		default:
			if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
				btnOption.setVisibility(View.GONE);
			} else {
				btnOption.setVisibility(View.VISIBLE);
			}
		}
	}

	private void avoidPopupWindowPositionGap() {
		// IGNORE for width and height keeps the popup's current size while it is repositioned
		// against the button.
		mpwConnectionStatePopup.update(mbtnConnectionState, IGNORE, IGNORE);
	}

	/**
	 * Disables all three toggles while their checked state changes, so the paint and point
	 * listeners send no stop requests. Afterwards control gets back its previous enabled state,
	 * while paint and point are enabled. An unknown mode changes no checks and leaves the layout
	 * in its non-control form.
	 */
	private void setMode(final int mode) {
		boolean isControlMode = false;
		boolean isControllable = mtbControl.isEnabled();
		mtbControl.setEnabled(false);
		mtbPaint.setEnabled(false);
		mtbPoint.setEnabled(false);
		switch (mode) {
		case ISupportMode.MODE_ADJUST:
			mRemoteView.setMode(mode);
			mtbControl.setChecked(false);
			mtbPaint.setChecked(false);
			mtbPoint.setChecked(false);
			isControlMode = false;
			break;
		case ISupportMode.MODE_INPUT:
			mRemoteView.setMode(mode);
			mtbControl.setChecked(true);
			mtbPaint.setChecked(false);
			mtbPoint.setChecked(false);
			isControlMode = true;
			break;
		case ISupportMode.MODE_PAINT:
			mRemoteView.setMode(mode);
			mtbControl.setChecked(false);
			mtbPaint.setChecked(true);
			mtbPoint.setChecked(false);
			isControlMode = false;
			break;
		case ISupportMode.MODE_POINT:
			mRemoteView.setMode(mode);
			mtbControl.setChecked(false);
			mtbPaint.setChecked(false);
			mtbPoint.setChecked(true);
			isControlMode = false;
			break;
		default:
			break;
		}
		mtbPaint.setVisibility(isControlMode ? View.GONE : View.VISIBLE);
		mtbPoint.setVisibility(isControlMode ? View.GONE : View.VISIBLE);
		mviewDummy.setVisibility(isControlMode ? View.GONE : View.VISIBLE);
		mbtnBack.setVisibility(isControlMode ? View.VISIBLE : View.GONE);
		mbtnHome.setVisibility(isControlMode ? View.VISIBLE : View.GONE);
		mbtnMenu.setVisibility(isControlMode ? View.VISIBLE : View.GONE);
		mtbControl.setEnabled(isControllable);
		mtbPaint.setEnabled(true);
		mtbPoint.setEnabled(true);
	}

	/**
	 * Relay address and session id for the loader, read from OrePreference each time the loader is
	 * created or restarted.
	 */
	private Bundle getLoaderBundle() {
		Bundle param = new Bundle();
		param.putString("session_url", mPref.getRelayUrl());
		param.putString("session_id", mPref.getRelaySessionId());
		return param;
	}

	private void setInputCtrlEnabled(boolean enabled) {
		// The back, home and menu keys and the control toggle follow the relay's key-control
		// permission together.
		mbtnBack.setEnabled(enabled);
		mbtnHome.setEnabled(enabled);
		mbtnMenu.setEnabled(enabled);
		mtbControl.setEnabled(enabled);
	}

	private void showConfigDlg() {
		// Shows the dialog only if it is not already showing, so repeated requests do not stack
		// copies. The other show methods follow the same pattern.
		Dialog dlg = mconfigDlg.getDialog();
		if (dlg == null || !dlg.isShowing())
			mconfigDlg.show(getSupportFragmentManager(), DLG_TAG_CONFIG);
	}
	private void dismissDlgFragment(DialogFragment df) {
		// Acts only when the fragment has a dialog, so a fragment that was never shown is skipped.
		// It calls onDismiss directly.
		Dialog dlg = df.getDialog();
		if(dlg != null){
			df.onDismiss(dlg);
		}
	}
	private boolean isDlgFragmentShowing(String tag) {
		Fragment f;
		// Looks the fragment up by tag rather than by field, and counts it as showing only if its
		// dialog exists and is visible.
		if ((f = getSupportFragmentManager().findFragmentByTag(tag)) != null) {
			Dialog dlg = ((DialogFragment) f).getDialog();
			return dlg != null && dlg.isShowing();
		}
		return false;
	}

	private void showChatDlg() {
		Dialog dlg = mChatDlg.getDialog();
		if (dlg == null || !dlg.isShowing())
			mChatDlg.show(getSupportFragmentManager(), DLG_TAG_CHAT);
	}

	private void showInteruptDlg() {
		Log.d("#5570", "Show Dialog@control");
		// If the dialog is already open, the previous request is cancelled through
		// SupportRequestCancel with mPreSessionId, and the message is replaced in place. Otherwise
		// a new dialog is shown with title and message arguments.
		final String sMessage = getString(!mRcvIsControlRequest ? R.string.msg_rcv_control_request : R.string.msg_rcv_controlled_request, mRcvNickname);
		final Dialog dlg = mInteruptInquireDlg.getDialog();
		if (dlg != null && dlg.isShowing()) {
			// ダイアログ表示中は前回の要求をキャンセルしてメッセージを差し替える
			Intent intent = new Intent(getApplicationContext(), SupportRequestCancel.class);
			intent.putExtra("session_id", mPreSessionId);
			startService(intent);
			((AlertDialog) dlg).setMessage(sMessage);
		} else {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.inquire_connect));
			args.putString("message", sMessage);
			mInteruptInquireDlg.show(getSupportFragmentManager(), DLG_TAG_INTERUPT, args);
		}
	}

	private void showDisconDlg() {
		Dialog dlg = mDisconInquireDlg.getDialog();
		if (dlg == null || !dlg.isShowing()) {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.inquire_disconnect));
			args.putString("message", getString(R.string.inquire_discon_support));
			mDisconInquireDlg.show(getSupportFragmentManager(), DLG_TAG_DISCON, args);
		}
	}

	private void showProgress(final String sMessage) {
		Dialog dlg = mProgress.getDialog();
		if (dlg == null || !dlg.isShowing())
			mProgress.show(getSupportFragmentManager(), DLG_TAG_PROGRESS, sMessage);
	}

	private void showAlertDlg() {
		Dialog dlg = mAlertDlg.getDialog();
		if (dlg == null || !dlg.isShowing()) {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.alert_low_speed_connection_title));
			args.putString("message", getString(R.string.alert_low_speed_connection_msg));
			mAlertDlg.show(getSupportFragmentManager(), DLG_TAG_ALERT_LOW_SPEED, args);
		}
	}

	private void showSurveyDlg() {
		Dialog dlg = mSurveyInquireDlg.getDialog();
		if (dlg == null || !dlg.isShowing()) {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.inquire_survey_title));
			args.putString("message", getString(R.string.inquire_survey_msg));
			mSurveyInquireDlg.show(getSupportFragmentManager(), DLG_TAG_SURVEY, args);
		}
	}

	private void showReconnectDlg(){
		Dialog dlg = mReconnectInquireDlg.getDialog();
		if (dlg == null || !dlg.isShowing()) {
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.inquire_reconnect_title));
			args.putString("message", getString(R.string.inquire_reconnect_msg));
			mReconnectInquireDlg.show(getSupportFragmentManager(), DLG_TAG_RECONNECT, args);
		}
	}

	/**
	 * Stores the requester's session, device and nickname, moving the old session id to
	 * mPreSessionId, before raising the event. In P00 both events hit empty cells and are ignored.
	 */
	private class GCMCallback implements ControlRequestReceiver.IRequestCallback {
		@Override
		public void onRequestControl(final String sSessionId, final String sDeviceId, final String sNickname) {
			mRcvIsControlRequest = true;
			mPreSessionId = mRcvSessionId;
			mRcvSessionId = sSessionId;
			mRcvDeviceId = sDeviceId;
			mRcvNickname = sNickname;
			stm(E82);
		}
		@Override
		public void onRequestControlled(final String sSessionId, final String sDeviceId, final String sNickname) {
			mRcvIsControlRequest = false;
			mPreSessionId = mRcvSessionId;
			mRcvSessionId = sSessionId;
			mRcvDeviceId = sDeviceId;
			mRcvNickname = sNickname;
			stm(E83);
		}
	}

	private class LoaderCallback implements LoaderManager.LoaderCallbacks<Integer> {
		@Override
		public Loader<Integer> onCreateLoader(int loaderId, Bundle param) {
			// Creates the loader from the bundle of getLoaderBundle and attaches the listener, so
			// a loader restarted by the table is wired before it runs.
			mRelayController = new RelayControlLoader(getApplicationContext(), param);
			mRelayController.setCallbackListener(mListener);
			return mRelayController;
		}

		@Override
		public void onLoadFinished(final Loader<Integer> loader, final Integer result) {
			// Error, end-by-target and library-error results map to Ex91, Ex90 and Ex92. Any other
			// result leaves arg1 at INITIAL, so the handler raises nothing.
			Message msg = new Message();
			msg.arg1 = INITIAL;
			switch(result) {
			case RelayControlLoader.END_BY_ERROR:
				msg.arg1 = 1;
				msg.arg2 = Ex91;
				break;
			case RelayControlLoader.END_BY_TARGET:
				msg.arg1 = 1;
				msg.arg2 = Ex90;
				break;
			case RelayControlLoader.END_BY_LIB_ERROR:
				msg.arg1 = 1;
				msg.arg2 = Ex92;
				break;
			default:
			}
			finishCallbackHandler.sendMessage(msg);
		}
		@Override
		public void onLoaderReset(final Loader<Integer> loader) {
		}
	}

	private void callConnectActivity(final boolean isAccepted) {
		// Sets mIsInterrupted first, so the next onResume finishes this activity. The mode is
		// chosen from mRcvIsControlRequest, and the stored requester details are passed on.
		mIsInterrupted = true;
		Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
		intent.putExtra("mode",
						mRcvIsControlRequest ?
						ConnectActivity.MODE_PASSIVE_QUICK_CONTROL :
						ConnectActivity.MODE_PASSIVE_QUICK_CONTROLLED);
		intent.putExtra("session_id", mRcvSessionId);
		intent.putExtra("device_id", mRcvDeviceId);
		intent.putExtra("opponent", mRcvNickname);
		intent.putExtra("accepted", isAccepted);
		startActivity(intent);
	}

	private boolean surveyIsActive() {
		String url = mPref.getSurveyUrl();
		// A survey counts as due when a non-empty URL is stored.
		return !TextUtils.isEmpty(url);
	}

	private void openSurveySite() {
		String url = mPref.getSurveyUrl();
		if (!TextUtils.isEmpty(url)) {
			// The URL is cleared before the browser opens, so each survey is offered only once. A
			// device with no browser gets a toast instead of a crash.
			mPref.clearSurveyUrl();
			Uri uri = Uri.parse(url);
			// Check if default browser is assigned
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.err_sys_browser_not_installed, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void changeAfterDisconnct() {
		// The open interrupt dialog takes priority: the activity waits for its answer in P01. Next
		// comes the survey in P02, and otherwise it finishes from P00.
		if (isDlgFragmentShowing(DLG_TAG_INTERUPT)) {
			phaseChange(P01);
		} else if (mIsRequiredSurvey) {
			phaseChange(P02);
			showSurveyDlg();
		} else {
			phaseChange(P00);
			finish();
		}
	}

	@Override
	public void onChangeConfig(int iAutoAdjustment, int iCodecVersion, int iQuality, int iProgressiveLevel, int iScale) {
		// Each argument other than IGNORE is stored and sent to the relay. Example:
		// (AUTO_ADJUSTMENT_ON, IGNORE, IGNORE, IGNORE, 2) stores and sends scale 2, then sends
		// 0.0F, so the relay ends with scale 0.
		if (iAutoAdjustment != IGNORE) {
			mPref.setRemoteAutoAdjustment(iAutoAdjustment);
			mRelayController.setDesktopAutoAdjustment(iAutoAdjustment);
		}
		if (iCodecVersion != IGNORE) {
			mPref.setRemoteCodec(iCodecVersion);
			mRelayController.setDesktopCodecVersion(iCodecVersion);
		}
		if (iQuality != IGNORE) {
			mPref.setRemoteQuality(iQuality);
			mRelayController.setDesktopJpegQuality(iQuality);
		}
		if (iProgressiveLevel != IGNORE) {
			mPref.setRemoteProgressiveLv(iProgressiveLevel);
			mRelayController.setDesktopProgressiveLevel(iProgressiveLevel);
		}
		if (iScale != IGNORE) {
			mPref.setRemoteScale(iScale);
			mRelayController.setDesktopScale(iScale);
		}
		// 自動調整時は倍率をリセットする
		if (iAutoAdjustment == RelayControlLoader.AUTO_ADJUSTMENT_ON) {
			mRelayController.setDesktopScale(0.0F);
		}
	}

	@Override
	public void onClick(final View v) {
		final int iViewId = v.getId();
		// The key buttons set SupportInfo's operation flag and send the key. Disconnect raises
		// E30. The connection button toggles the status popup.
		if (iViewId == R.id.button_back) {
			mInfo.mOperationUsed = true;
			mRelayController.setInputBackRequest();
		} else if (iViewId == R.id.button_home) {
			mInfo.mOperationUsed = true;
			mRelayController.setInputHomeRequest();
		} else if (iViewId == R.id.button_chat) {
			showChatDlg();
		} else if (iViewId == R.id.button_menu) {
			mInfo.mOperationUsed = true;
			mRelayController.setInputMenuRequest();
		} else if (iViewId == R.id.button_discconect) {
			stm(E30);
		} else if(iViewId == R.id.connection_status_host) {
			if (mpwConnectionStatePopup.isShowing()) {
				mpwConnectionStatePopup.dismiss();
			} else {
				showConnectionStatePopupWindow();
			}
		}
	}

	/**
	 * 接続状態ボタンの位置から接続状態ポップアップを表示する
	 */
	private void showConnectionStatePopupWindow() {
		// Measuring with UNSPECIFIED gives the popup's natural width before it is shown. The
		// negative offsets move it left by its own width and up by the button height, so it sits
		// beside the button, level with its top.
		mllConnectionStatePopup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final int xOffset = - mllConnectionStatePopup.getMeasuredWidth();
		final int yOffset = - mbtnConnectionState.getHeight();
		mpwConnectionStatePopup.showAsDropDown(mbtnConnectionState, xOffset, yOffset);
	}

	@Override
	public void onSendMessage(final String message) {
		// The text is stripped of "[?]" and "[?r]" before sending, and chat use is recorded in
		// SupportInfo. onSendQuestion does the same and records question use.
		final String msg = PTN_SYSTEM_STRING.matcher(message).replaceAll("");
		mInfo.mChatUsed = true;
		mRelayController.setChatMessage(msg);
	}

	@Override
	public void onSendQuestion(final String message) {
		final String msg = PTN_SYSTEM_STRING.matcher(message).replaceAll("");
		mInfo.mQuestionUsed = true;
		mRelayController.setChatQuestion(msg);
	}

	@Override
	public void onAccept(final String tag) {
		// Maps the answering dialog's tag to its accept event; tags not listed here are ignored.
		if (TextUtils.equals(tag, DLG_TAG_DISCON)) {
			stm(Ex01);

		} else if (TextUtils.equals(tag, DLG_TAG_SURVEY)) {
			stm(Ex03);

		} else if (TextUtils.equals(tag, DLG_TAG_RECONNECT)) {
			stm(Ex05);

		} else if (TextUtils.equals(tag, DLG_TAG_INTERUPT)) {
			stm(E20);
		}

	}

	@Override
	public void onDismiss(final String tag) {
	}

	@Override
	public void onReject(final String tag) {
		// Maps the answering dialog's tag to its reject event, mirroring onAccept.
		if (TextUtils.equals(tag, DLG_TAG_DISCON)) {
			stm(Ex02);

		} else if (TextUtils.equals(tag, DLG_TAG_SURVEY)) {
			stm(Ex04);

		} else if (TextUtils.equals(tag, DLG_TAG_RECONNECT)) {
			stm(Ex06);

		} else if (TextUtils.equals(tag, DLG_TAG_INTERUPT)) {
			stm(E21);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel is treated as a disconnect request, which shows the disconnect dialog only in
		// P30 to P33.
		stm(E30);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is always consumed and raises E30 instead of closing the activity, so leaving needs
		// the disconnect dialog. Other keys go to the default handling.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			stm(E30);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	private void stm(final int iEvent) {
		// Records the event and runs the cell for the current phase. An event value outside 0 to
		// 28 would throw ArrayIndexOutOfBoundsException.
		mEvent = iEvent;
		IStm stm = stmTable[mEvent][mPhase];
		if (stm != null) {
			stm.execute();
		}
	}

	/**
	 * Each transition is an instance whose execute holds the handler body. The constants repeat
	 * the outer class's phase and event values.
	 */
	private static abstract class STM implements IStm {
		public static final int P00 = 0;
		public static final int P01 = 1;
		public static final int P02 = 2;
		public static final int P03 = 3;
		public static final int P30 = 4;
		public static final int P31 = 5;
		public static final int P32 = 6;
		public static final int P33 = 7;

		public static final int E00 = 0;
		public static final int E20 = 1;
		public static final int E21 = 2;
		public static final int E30 = 3;
		public static final int E82 = 10;
		public static final int E83 = 11;
		public static final int E90 = 12;
		public static final int Ex01 = 4;
		public static final int Ex02 = 5;
		public static final int Ex03 = 6;
		public static final int Ex04 = 7;
		public static final int Ex05 = 8;
		public static final int Ex06 = 9;
		public static final int Ex10 = 13;
		public static final int Ex11 = 14;
		public static final int Ex12 = 15;
		public static final int Ex13 = 16;
		public static final int Ex20 = 17;
		public static final int Ex21 = 18;
		public static final int Ex22 = 19;
		public static final int Ex23 = 20;
		public static final int Ex40 = 21;
		public static final int Ex41 = 22;
		public static final int Ex42 = 23;
		public static final int Ex43 = 24;
		public static final int Ex90 = 25;
		public static final int Ex91 = 26;
		public static final int Ex92 = 27;
		public static final int Ex93 = 28;
	}
}
