/*
 * Runs the connection-setup screen as a small state machine keyed by event and phase. onCreate
 * builds the current request, m_data, from intent extras, and onResume turns its mode into a
 * starting event. stm() looks up stmTable[event][phase] and runs the action found there. Actions
 * call phaseChange, which shows or hides the progress dialog, and start ConnectServer loaders
 * whose results come back through finishCallbackHandler as further events. Incoming push requests
 * from ControlRequestReceiver are stored in m_interrupt and raised as E82/E83. A successful
 * connection calls moveActivity, which opens the remote-control screen before this activity
 * finishes.
 */
package jp.co.telvezo.optia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.SupportRequestCancel;
import jp.co.telvezo.optia.ctrl.ConnectServer;
import jp.co.telvezo.optia.ctrl.ConnectionStatus;
import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.fragment.InquireDialogFragment;
import jp.co.telvezo.optia.fragment.ProgressDialogFragment;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;

/**
 * <pre>
 * 接続中の状態をポップアップ表示、取消を行う。
 * 待受側のハンドラを用意し、要求を送り返す。
 * </pre>
 */
public class ConnectActivity
	extends FragmentActivity
	implements DialogInterface.OnCancelListener, InquireDialogFragment.ICallback{
	/** GoogleAnalytics用ラベル名 */
	private static final String TRAC_LABEL = "Connect";
	/** デバッグ用タグ */
	private static final String TAG = "ConnectActivity";
	//---------------------------------------------------------------------------
	// DLG_TAG_XXX: ダイアログフラグメントのタグ名
	//---------------------------------------------------------------------------
	/** 問い合わせダイアログ */
	private final String DLG_TAG_INQUIRE = "inquire";
	/** 待機ダイアログ */
	private final String DLG_TAG_PROGRESS = "progress";
	//---------------------------------------------------------------------------
	// MODE_XXX: 接続中の状態
	//---------------------------------------------------------------------------
	/** 待ち受け状態 */
	public static final int MODE_NONE = 0;
	/** 要求(遠隔操作)を行っている状態 */
	public static final int MODE_ACTIVE_CONTROL = 1;
	/** 要求(被遠隔操作)を行っている状態 */
	public static final int MODE_ACTIVE_CONTROLLED = 2;
	/** 問い合わせ(遠隔操作) */
	public static final int MODE_PASSIVE_INQUIRE_CONTROL = 0x00010201;
	/** 問い合わせ(遠隔操作される側) */
	public static final int MODE_PASSIVE_INQUIRE_CONTROLLED = 0x00010202;
	/** 即時接続(遠隔操作) */
	public static final int MODE_PASSIVE_QUICK_CONTROL = 0x00010101;
	/** 即時接続(遠隔操作される側) */
	public static final int MODE_PASSIVE_QUICK_CONTROLLED = 0x00010102;
	//---------------------------------------------------------------------------
	// INTENT_KEY_XXX: Activityへ呼び出し時のパラメータ
	//---------------------------------------------------------------------------
	/** 待受時のパラメータキー: SESSION ID */
	public static final String INTENT_KEY_RECEIVE_SESSIONID = "session_id";
	/** 待受時のパラメータキー: デバイス ID */
	public static final String INTENT_KEY_RECEIVE_DEVICEID = "device_id";
	/** 待受時のパラメータキー: OPPONENT */
	public static final String INTENT_KEY_RECEIVE_OPPONENT = "opponent";
	/** 待受時のパラメータキー: ACCEPT FLAG */
	public static final String INTENT_KEY_RECEIVE_ACCEPTED = "accepted";
	/** 待受時のパラメータキー: MODE */
	public static final String INTENT_KEY_RECEIVE_MODE = "mode";
	/** 中断時のパラメータキー: 中断/再スタートのフラグ  */
	public static final String INTENT_KEY_IS_INTERRUPT_ROOT = "is_interrupted_root";
	/** 発信時のパラメータキー：フェーズ  */
	public static final String  INTENT_KEY_SEND_MOVEPHASE = "move_phase";
	/** 発信時のパラメータキー: SESSION ID */
	public static final String  INTENT_KEY_SEND_SESSIONID = "session_id";
	/** 発信時のパラメータキー: エラーコード */
	public static final String INTENT_KEY_SEND_ERRORCODE= "error_code";
	//---------------------------------------------------------------------------
	// PHASE_XXX: 接続中のフェーズ
	//---------------------------------------------------------------------------
	/** 接続中(自分が要求を送信した状態) */
	public static final int PHASE_REMOTECONTROL = 1;
	/** 接続中(自分が要求を受けた、リモート制御された状態) */
	public static final int PHASE_REMOTECONTROLLED = 2;
	//---------------------------------------------------------------------------
	// m_data: 現在の接続データ
	/** 現在の接続データ */
	private ConnectData m_data;
	/** GCM受信による中断データ */
	private ConnectData m_interrupt;
	//---------------------------------------------------------------------------
	// ダイアログ制御関連
	//---------------------------------------------------------------------------
	/** ステータス待受状態の待機画面 */
	private ProgressDialogFragment m_progress;
	/** 待受時の問い合わせダイアログ */
	private InquireDialogFragment m_inquireDialog;
	// 復帰制御
	/** 中断状態からの再スタートフラグ */
	private boolean m_isInterruptedRoot = false;
	/** Resume状態の有無 */
	private boolean m_isResumed = false;
	/** GCM(要求受信)を受信しているか */
	private boolean m_isRcvGcm = false;
	/** GCM(要求受信)のレシーバー */
	private ControlRequestReceiver m_receiver = null;
	//---------------------------------------------------------------------------
	// ConnectServerの受信イベント対応
	//---------------------------------------------------------------------------
	/** ConnectServerの受信イベントの結果 */
	private String m_loaderMsg;
	/** ConnectServerの受信イベント */
	private int m_event;
	/** ConnectServerのコールバック */
	private LoaderCallback m_loaderCallback = null;
	//---------------------------------------------------------------------------
	/** 
	 * 遷移先画面へ移動済みかのフラグ　ステート遷移に利用
	 */
	private boolean m_isConnectComplete = false;
	/**
	 * Loader受信->STMの橋渡しを担当する
	 */
	@SuppressLint("HandlerLeak")
	private Handler finishCallbackHandler = new Handler(){
		// Posting through this Handler makes stm() run later from the message queue, not inside
		// onLoadFinished. Each table action therefore sees the loader's result already stored in
		// m_data and m_loaderMsg.
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the gate and arg2 carries an STM event index. onLoadFinished sets arg1 to 1
			// on both its success and error paths, so every posted result reaches stm().
			if (msg.arg1 != 0){
				stm(msg.arg2);	// arg2:event
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		GoogleAnalytics.sendViewAndEvent(this, TRAC_LABEL, TRAC_LABEL);
		// 縦画面のみ
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.connect_waiting);

		// Both dialog fragments are created once here and reused for the whole life of the
		// activity. showInteruptDlg and progressUpdate test the fragments' current dialogs rather
		// than creating new fragments.
		m_inquireDialog = new InquireDialogFragment();
		m_inquireDialog.setCancelable(true);
		m_progress = new ProgressDialogFragment();
		m_progress.setCancelable(true);
		Intent intent = getIntent();
		if (intent != null) {
			// If the mode extra is missing it defaults to MODE_NONE, which matches no case in
			// onResume, so no starting event fires. Missing string extras are stored as null,
			// because the ConnectData constructor does not replace null.
			m_data = new ConnectData(
				intent.getIntExtra(ConnectActivity.INTENT_KEY_RECEIVE_MODE, ConnectActivity.MODE_NONE),
				intent.getStringExtra(ConnectActivity.INTENT_KEY_RECEIVE_SESSIONID),
				intent.getStringExtra(ConnectActivity.INTENT_KEY_RECEIVE_DEVICEID),
				intent.getStringExtra(ConnectActivity.INTENT_KEY_RECEIVE_OPPONENT),
				intent.getBooleanExtra(ConnectActivity.INTENT_KEY_RECEIVE_ACCEPTED, false));
			// 中断先のフラグ
			m_isInterruptedRoot = intent.getBooleanExtra(ConnectActivity.INTENT_KEY_IS_INTERRUPT_ROOT, false);
		} else {
			// 画面からの起動できていない
			m_data = new ConnectData();
			m_isInterruptedRoot = false;
		}
		// A launch flagged as an interrupted restart resets the host and goes on. Otherwise, a
		// launch with no activity below it in the task finishes at once. The early return leaves
		// m_loaderCallback and m_receiver null, so unregistReceiver does nothing, and finish
		// re-enables the keyguard because no connection was completed.
		if (m_isInterruptedRoot) {
			// 中断からの再開時はホストをリセットする
			OreApplication app = (OreApplication)getApplication();
			app.resetHost();
		} else if (isTaskRoot()){
			// アプリの実行ルートになっているときは、破棄する
			m_isInterruptedRoot = true;
			finish();
			return;
		}
		// ConnectServerのコールバック制御（遷移イベントの指定
		m_loaderCallback = new LoaderCallback();
		// GCMの受信オブジェクト生成
		m_receiver = ControlRequestReceiver.getRegistedReceiver(this, new GCMCallback());
	}
	@Override
	protected void onResume() {
		m_isResumed = true;
		super.onResume();
		// moveActivity sets m_isConnectComplete before this activity finishes. If the user comes
		// back to it, E90 is raised, and only the P00 column handles E90, where the action just
		// finishes.
		if (m_isConnectComplete) {
			// 画面遷移後に復帰した場合、終了
			stm(STM.E90);
		} else if (m_isRcvGcm) {
			// GCMが受信していたら表示する
			m_isRcvGcm = false;
			showInteruptDlg(m_interrupt);
		} else {
			// 自画面表示
			switch (m_data._mode) {
			case MODE_PASSIVE_INQUIRE_CONTROLLED:
				stm(STM.Ex03);
				break;
			case MODE_PASSIVE_INQUIRE_CONTROL:
				stm(STM.Ex04);
				break;
			case MODE_PASSIVE_QUICK_CONTROLLED:
				// A quick-connect request that has not been accepted takes Ex07, which declines
				// the session and finishes without changing the phase.
				stm(m_data._accepted ? STM.Ex05 : STM.Ex07);
				break;
			case MODE_PASSIVE_QUICK_CONTROL:
				stm(m_data._accepted ? STM.Ex06 : STM.Ex07);
				break;
			case MODE_ACTIVE_CONTROL:
				stm(STM.Ex01);	// アクティブ発信
				break;
			case MODE_ACTIVE_CONTROLLED:
				stm(STM.Ex02);	// アクティブ着信
				break;
			}
		}
	}
	@Override
	protected void onPause() {
		// While this is false, the E82/E83 actions defer the inquiry dialog by setting m_isRcvGcm
		// instead of showing it.
		m_isResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// finish has normally unregistered already. Because unregistReceiver nulls the field, this
		// second call does nothing.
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
		// レシーバーの解除
		unregistReceiver();
		// 遠隔操作画面へ移らずに終わる要求は、受信時に解除したスクリーンロックを戻す
		if (!m_isConnectComplete) {
			// A request that ends without opening the remote-control screen gets the keyguard
			// re-enabled here. After moveActivity has set m_isConnectComplete, this call is
			// skipped.
			ControlRequestReceiver.reenableKeyguard();
		}
		super.finish();
	}

	/** 
	 * GCM受信オブジェクトの登録解除
	 */
	private void unregistReceiver(){
		// Clearing the field after unregistering makes repeat calls from finish and onDestroy do
		// nothing.
		if (m_receiver != null) {
			ControlRequestReceiver.unregistReceiver(getApplicationContext(), m_receiver);
			m_receiver = null;
		}
	}
	/** 
	 * ダイアログフラグメントを閉じる
	 */
	private void dismissDlgFragment(DialogFragment df) {
		// A fragment that was never shown has no dialog, so nothing happens. Otherwise the dialog
		// is handed to the fragment's own onDismiss handler.
		Dialog dlg = df.getDialog();
		if (dlg != null) {
			df.onDismiss(dlg);
		}
	}
	/** 
	 * 中断の表示
	 * @param data 中断時のデータ
	 */
	private void showInteruptDlg(ConnectData data) {
		Log.d("#5570", "Show Dialog@connect");
		// GCM受信時の問い合わせダイアログ
		String sMessage;
		// Only MODE_PASSIVE_INQUIRE_CONTROLLED uses msg_rcv_control_request. Every other mode,
		// including MODE_PASSIVE_INQUIRE_CONTROL, uses msg_rcv_controlled_request.
		if (data._mode == MODE_PASSIVE_INQUIRE_CONTROLLED) {
			// 遠隔操作される側になる
			sMessage = getString(R.string.msg_rcv_control_request, data._opponent);
		} else {
			// 遠隔操作する側になる
			sMessage = getString(R.string.msg_rcv_controlled_request, data._opponent);
		}
		// When the dialog is already on screen, the session still held in m_data is declined and
		// only the text is swapped. Because m_data is then replaced below, the Accept and Reject
		// buttons act on the newest request.
		Dialog dlg = m_inquireDialog.getDialog();
		if (dlg != null && dlg.isShowing()){
			// 表示中のダイアログがある時は、辞退する
			sendRejectResponse(m_data._sessionID);
			// メッセージの差し替えのみ行う
			AlertDialog alertDialog = (AlertDialog)dlg;
			alertDialog.setMessage(sMessage);
		} else {
			// ダイアログを新規作成する
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.inquire_connect));
			args.putString("message", sMessage);
			m_inquireDialog.show(this.getSupportFragmentManager(), DLG_TAG_INQUIRE, args);
		}
		// From here on the newly shown request becomes the current connection. sendResponse and
		// moveActivity use its mode, session and device.
		m_data = data;
	}
	/**
	 * プログレスダイアログの表示
	 */
	private void showProgress() {
		String sMessage = getProgressMessage();
		Dialog dlg = m_progress.getDialog();
		// The dialog is shown only when it is missing or hidden, so phase changes between two
		// showing phases do not stack dialogs.
		if (dlg == null || !dlg.isShowing()){
			m_progress.show(this.getSupportFragmentManager(), DLG_TAG_PROGRESS, sMessage);
		}
	}
	/**
	 * ダイアログメッセージの取得(プログレス)
	 */
	private String getProgressMessage(){
		// MODE_NONE, or any mode not listed, leaves the progress message as an empty string.
		String message = "";
		switch(m_data._mode){
		case MODE_ACTIVE_CONTROL:
		case MODE_ACTIVE_CONTROLLED:
			message = this.getString(R.string.connection_request_to, m_data._opponent);
			break;
		case MODE_PASSIVE_INQUIRE_CONTROL:
		case MODE_PASSIVE_INQUIRE_CONTROLLED:
		case MODE_PASSIVE_QUICK_CONTROL:
		case MODE_PASSIVE_QUICK_CONTROLLED:
			message = getString(R.string.connection_response);
			break;
		}
		return message;
	}
	/**
	 * [接受する]ボタン
	 */
	public void onAccept(String tag) {
		// Only the inquiry dialog's tag is handled. E20 has actions only in phases P22 and P23, so
		// an accept arriving in any other phase is ignored.
		if (TextUtils.equals(tag, DLG_TAG_INQUIRE)){
			stm(STM.E20);
		}
	}
	/**
	 * [拒否する]ボタン
	 */
	public void onReject(String tag) {
		if (TextUtils.equals(tag, DLG_TAG_INQUIRE)){
			// In both P22 and P23, E21 runs P22E21, which declines the session and finishes.
			stm(STM.E21);
		}
	}
	/**
	 * 非表示（未使用）
	 */
	public void onDismiss(String tag) {
		// nothing to do.
	}
	/**
	 * キャンセル処理
	 */
	public void onCancel(DialogInterface dialog) {
		// キャンセルイベント -> システムへ戻る
		stm(STM.E30);
	}
	/**
	 * Backキー処理を行う　ステート遷移表での（キャンセル）への遷移 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. It maps to E30, which has no action in P00, so in that phase
		// the key does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stm(STM.E30);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/** ステート遷移表で使われるフェーズ数 */
	private int m_prePhase = 0;
	/** ステート遷移表で使われるフェーズ数 */
	private int m_phase = 0;
	/**
	 * フェーズの変更制御 
	 * STM遵守のため、m_phaseの代入はこAPIでのみ行う。 
	 * @param newPahse
	 */
	private void phaseChange(int newPahse) {
		// The progress dialog is updated only when the phase really changes. For example, P22E82
		// in phase P22 keeps P22, so the dialog is left as it is.
		m_prePhase = m_phase;
		m_phase = newPahse;
		if (m_phase != m_prePhase){
			progressUpdate();
		}
	}
	/** 
	 * プログレスバーの制御を表す。
	 */
	private void progressUpdate(){
		// P00, P22 and P23 hide the progress dialog, because either nothing is pending or the
		// inquiry dialog is up. P20, P21, P24 and P25 show it while a loader is running.
		switch (m_phase) {
		case STM.P00:
			dismissDlgFragment(m_progress);
			break;
		case STM.P20:
		case STM.P21:
			showProgress();
			break;
		case STM.P22:
		case STM.P23:
			dismissDlgFragment(m_progress);
			break;
		case STM.P24:
		case STM.P25:
			showProgress();
			break;
		}
	}

	/** ステート遷移表 */
	private final STM P00Ex01 = new STM() {	// 待ち受け＋接続要求（遠隔操作）
		public void execute() {	// 接続要求（発信）
			// The phase is switched first so that the progress dialog is already showing when the
			// wait loader starts.
			phaseChange(STM.P20);
			sendRequest();			// 接続要求送信（コネクトサーバ）
		}
	};
	private final STM P00Ex02 = new STM() {	// 待ち受け＋接続要求（被遠隔操作）
		public void execute() {
			phaseChange(STM.P21);
			sendRequest();			// 接続要求送信（コネクトサーバ）
		}
	};
	private final STM P00Ex03 = new STM() {	// 待ち受け＋問い合わせ（遠隔操作される側）
		public void execute() {
			phaseChange(STM.P22);
			showInteruptDlg(m_data);
		}
	};
	private final STM P00Ex04 = new STM() {	// 待ち受け＋問い合わせ（遠隔操作する側）
		public void execute() {
			phaseChange(STM.P23);
			showInteruptDlg(m_data);
		}
	};
	/**
	 * Reached when a quick-connect request has already been accepted. It skips the inquiry dialog
	 * and sends the response straight away in phase P24.
	 */
	private final STM P00Ex05 = new STM() {	// 待ち受け＋接続要求（着信）＋即時接続
		public void execute() {
			// 即時着信（リモート装置からのリモコン着信、本体が遠隔操作される）
			phaseChange(STM.P24);
			sendResponse();			// 接続応答送信（コネクトサーバ）
		}
	};
	private final STM P00Ex06 = new STM() {	// 待ち受け＋接続要求＋即時接続
		public void execute() {
			// 即時送信（本装置発信のリモコン着信、リモート装置が遠隔操作される）
			phaseChange(STM.P25);
			sendResponse();			// 接続応答送信（コネクトサーバ）
		}
	};
	private final STM P00Ex07 = new STM() { // 即時接続が未承諾の場合
		public void execute() {
			// m_data._sessionID may be null here if the intent had no session extra. The value is
			// passed on unchanged.
			sendRejectResponse(m_data._sessionID);
			finish();				// 終了
		}
	};
	private final STM P00E90 = new STM() { 	// 画面遷移後の復帰
		public void execute() {
			finish();				// 終了
		}
	};
	/**
	 * This row is shared by P20 and P21. The wait loader is destroyed before finishing so the
	 * abandoned request is no longer tracked by the loader manager.
	 */
	private final STM P20E30 = new STM() { 	// 接続要求 ＋ キャンセル
		public void execute() {
			phaseChange(STM.P00);
			getSupportLoaderManager().destroyLoader(R.id.loader_connect_wait);
			finish();
		}
	};
	private final STM P20E50 = new STM() { // 接続要求＋O.K.(接続成立)
		public void execute() {
			// Switching to P00 first hides the progress dialog. moveActivity then sets
			// m_isConnectComplete, so finish skips re-enabling the keyguard.
			phaseChange(STM.P00);
			moveActivity();			// 遠隔操作画面へ
			finish();				// このアクティビティ終了
		}
	};
	private final STM P20E51 = new STM() {	// 接続要求＋拒否
		public void execute() {
			phaseChange(STM.P00);
			// エラーコード内容表示：成立できなかったことを通知
			Toast.makeText(getApplicationContext(), m_loaderMsg, Toast.LENGTH_LONG).show();
			finish(); 	// 終了
		}
	};
	private final STM P20E70 = new STM() {
		public void execute() {
			phaseChange(STM.P00);
			// エラーコード内容表示：成立できなかったことを通知
			Toast.makeText(getApplicationContext(), m_loaderMsg, Toast.LENGTH_LONG).show();
			finish(); 	// 終了
		}
	};
	/**
	 * This row is shared by P20 and P21. An incoming request abandons the outgoing one by
	 * destroying the wait loader. It moves to the inquiry phase P22, showing the dialog now if
	 * resumed or flagging it for onResume.
	 */
	private final STM P20E82 = new STM() {
		public void execute() {
			phaseChange(STM.P22);
			getSupportLoaderManager().destroyLoader(R.id.loader_connect_wait);
			if (m_isResumed){
				showInteruptDlg(m_interrupt);
			}else{
				m_isRcvGcm= true;
			}
		}
	};
	private final STM P20E83 = new STM() {
		public void execute() {
			// Same as P20E82 but for a request of the other direction, which moves to phase P23 so
			// that accepting it leads to P25.
			phaseChange(STM.P23);
			getSupportLoaderManager().destroyLoader(R.id.loader_connect_wait);
			if (m_isResumed){
				showInteruptDlg(m_interrupt);
			}else{
				m_isRcvGcm= true;
			}
		}
	};
	private final STM P22E20 = new STM() {
		public void execute() {	// (O.K.)
			// m_data now holds the request shown by showInteruptDlg. The response therefore
			// carries that session, with accepted set to true, in phase P24.
			phaseChange(STM.P24);
			m_data._accepted = true;
			sendResponse();			// 接続応答送信（コネクトサーバ）
		}
	};
	private final STM P22E21 = new STM() {
		public void execute() {	// (拒否)
			// This row is also used for E21 and E30 in phase P23. Cancelling the inquiry dialog
			// therefore declines the session just as the Reject button does.
			phaseChange(STM.P00);
			m_data._accepted = false;
			sendRejectResponse(m_data._sessionID);
			finish();				// このアクティビティ終了
		}
	};	
	private final STM P22E82 = new STM() {
		public void execute() { // GCM受信（問い合わせ中）
			// A further request arrives while the inquiry dialog is up. If the dialog is showing,
			// showInteruptDlg declines the earlier request and swaps in the new one.
			phaseChange(STM.P22);
			if (m_isResumed){
				showInteruptDlg(m_interrupt);
			}else{
				m_isRcvGcm= true;
			}
		}
	};
	private final STM P22E83 = new STM() {
		public void execute() {
			phaseChange(STM.P23);
			if (m_isResumed){
				showInteruptDlg(m_interrupt);
			}else{
				m_isRcvGcm= true;
			}
		}
	};
	private final STM P23E20 = new STM() {	// 問い合わせ（遠隔操作する側）＋承諾
		public void execute() {
			// Accepting in phase P23 moves to P25. That phase behaves like P24 in the table and
			// also shows the progress dialog.
			phaseChange(STM.P25);
			m_data._accepted = true;
			sendResponse();		// 接続応答送信（コネクトサーバ）
		}
	};
	/**
	 * This row is shared by P24 and P25. The response loader is destroyed before the cancel toast
	 * is shown and the activity finishes.
	 */
	private final STM P24E30 = new STM() {	// 応答送信中＋キャンセル
		public void execute() {
			// on cancel
			phaseChange(STM.P00);
			getSupportLoaderManager().destroyLoader(R.id.loader_connect_response);
			// キャンセルを通知
			Toast.makeText(getApplicationContext(), R.string.msg_status_cancel, Toast.LENGTH_LONG).show();
			finish();
		}
	};
	/**
	 * E52 comes from STATUS_RESPONSE, the responder-side success, and moves to the remote-control
	 * screen as in P20E50.
	 */
	private final STM P24E52 = new STM() {
		public void execute() {
			phaseChange(STM.P00);
			moveActivity();
			finish();
		}
	};
	private final STM P24E70 = new STM() {
		public void execute() {
			phaseChange(STM.P00);
			// For an unlisted status with a valid error code, makeStatusMessage returns an empty
			// string, so this toast can be blank.
			Toast.makeText(getApplicationContext(), m_loaderMsg, Toast.LENGTH_LONG).show();
			finish();				// 終了
		}
	};
	private final STM P24E82 = new STM() {
		public void execute() {
			// While a response is in flight, any new request of either direction is declined at
			// once. The phase does not change.
			sendRejectResponse(m_interrupt._sessionID);
		}
	};

	/**
	 * ステート遷移テーブル [イベント][フェーズ]
	 */
	private final IStm[][] stmTable = {
	//  {	P00,		P20,		P21,		P22,		P23,		P24,		P25		}
		{	P00Ex01,	null,		null,		null,		null,		null,		null	},		// Ex01
		{	P00Ex02,	null,		null,		null,		null,		null,		null	},		// Ex02
		{	P00Ex03,	null,		null,		null,		null,		null,		null	},		// Ex03
		{	P00Ex04,	null,		null,		null,		null,		null,		null	},		// Ex04
		{	P00Ex05,	null,		null,		null,		null,		null,		null	},		// Ex05
		{	P00Ex06,	null,		null,		null,		null,		null,		null	},		// Ex06
		{	P00Ex07,	null,		null,		null,		null,		null,		null	},		// Ex07
		{	null,		null,		null,		P22E20,		P23E20,		null,		null	},		// E20：承諾
		{	null,		null,		null,		P22E21,		P22E21,		null,		null	},		// E21：拒否
		{	null,		P20E30,		P20E30,		P22E21,		P22E21,		P24E30,		P24E30	},		// E30：キャンセル
		{	null,		P20E50,		P20E50,		null,		null,		null,		null	},		// E50
		{	null,		P20E51,		P20E51,		null,		null,		null,		null	},		// E51
		{	null,		null,		null,		null,		null,		P24E52,		P24E52	},		// E52
		{	null,		P20E70,		P20E70,		null,		null,		P24E70,		P24E70	},		// E70
		{	null,		P20E82,		P20E82,		P22E82,		P22E82,		P24E82,		P24E82	},		// E82
		{	null,		P20E83,		P20E83,		P22E83,		P22E83,		P24E82,		P24E82	},		// E83
		{	P00E90,		null,		null,		null,		null,		null,		null	}		// E90
	};
	
	/**
	 * STMの実行
	 * @param iEvent 
	 */
	private void stm(int iEvent){
		// Rows are event indexes 0 to 16 and columns are phase indexes 0 to 6. For example, Accept
		// in phase P22 reads stmTable[7][3], which is P22E20. A null cell means the event is
		// ignored in that phase.
		m_event = iEvent;
		IStm stm = stmTable[ m_event ][ m_phase ];
		if (stm != null) {
			stm.execute();
		}
	}
	/** 
	 * 接続情報を保持するためのデータクラスのクラス宣言
	 * STM表に対応する形で接続画面を制御するためのパラメータ群
	 */
	private class ConnectData{
		/** コンストラクタ */
		public ConnectData() {
			// Empty strings and MODE_NONE mark a screen that was started without intent data. For
			// this data, onResume fires no event.
			_mode = MODE_NONE;
			_deviceID = "";
			_sessionID = "";
			_opponent = "";
			_accepted = false;
		}
		/**
		 * 初期化するコンストラクタ
		 * @param mode
		 * @param sessionID
		 * @param deviceID
		 * @param opponent
		 * @param accepted
		 */
		public ConnectData(int mode, String sessionID, String deviceID, String opponent, boolean accepted) {
			// Values are stored as given, so sessionID, deviceID and opponent can be null when the
			// intent lacked them.
			_mode = mode;
			_deviceID = deviceID;
			_sessionID = sessionID;
			_opponent = opponent;
			_accepted = accepted;
		}
		/** MODE フラグ */
		public int _mode = MODE_NONE;
		/** SESSION ID */
		public String _sessionID = "";
		/** デバイス ID */
		public String _deviceID = "";
		/** OPPONENT の文字列付きのデータ */
		public String _opponent = "";
		/** アクセプトフラグ */
		public boolean _accepted = false;
	}

	/** 
	 * ステート遷移表の処理単位と、イベント・フェーズ番号
	 */
	private static abstract class STM implements IStm {
		// Pxx：フェーズ　Exx：イベント
		// E20：承諾、E21：拒否、E30：キャンセル、E50/E52：接続成立、E51：拒否された、
		// E70：その他・エラー、E82/E83：接続要求（GCM受信）、E90：画面遷移後の復帰
		public static final int E20 = 7;
		/**
		 * The event values 7 to 16 are row indexes that follow Ex01 to Ex07 (0 to 6). Their order
		 * must match the row order of stmTable.
		 */
		public static final int E21 = 8;
		public static final int E30 = 9;
		public static final int E50 = 10;
		public static final int E51 = 11;
		public static final int E52 = 12;
		public static final int E70 = 13;
		public static final int E82 = 14;
		public static final int E83 = 15;
		public static final int E90 = 16;

		// Exx：画面表示時の初期イベント
		public static final int Ex01 = 0;
		/**
		 * The starting events take rows 0 to 6. Each has an action only in the P00 column.
		 */
		public static final int Ex02 = 1;
		public static final int Ex03 = 2;
		public static final int Ex04 = 3;
		public static final int Ex05 = 4;
		public static final int Ex06 = 5;
		public static final int Ex07 = 6;
		/**
		 * Phase values 0 to 6 are the stmTable column indexes, in the order P00, P20, P21, P22,
		 * P23, P24, P25.
		 */
		public static final int P00 = 0;
		public static final int P20 = 1;
		public static final int P21 = 2;
		public static final int P22 = 3;
		public static final int P23 = 4;
		public static final int P24 = 5;
		public static final int P25 = 6;

	}

	/**
	 * ConnectServerの結果をSTMのイベントへ変換する
	 */
	private class LoaderCallback implements LoaderManager.LoaderCallbacks<ConnectionStatus> {
		/**
		 * ローダーの種別（要求・応答）に応じてConnectServerを生成する
		 */
		@Override
		public Loader<ConnectionStatus> onCreateLoader(int id, Bundle bundle) {
			// Both loader ids build the same ConnectServer from the bundle given to restartLoader.
			// Any other id returns null.
			Loader<ConnectionStatus> loader = null;
			switch (id) {
			case R.id.loader_connect_wait:
				loader = new ConnectServer(getApplicationContext(), bundle);
				break;
			case R.id.loader_connect_response:
				loader = new ConnectServer(getApplicationContext(), bundle);
				break;
			}
			return loader;
		}
		
		/**
		 * まず受信の成否判定し、NGの場合の処理は上位固有のイベント、ＯＫ（成功）の場合はステートの制御からイベントを決定する。
		 */
		@Override
		public void onLoadFinished(Loader<ConnectionStatus> loader, ConnectionStatus status) {
			Message msg = new Message();
			msg.arg1 = 0;
			// コンテキストステータスからの処理
			m_data._sessionID = status.sessionID;
			m_loaderMsg = makeMessage(status);
			// With a valid error code, the server status picks the event. STATUS_TIMEOUT,
			// STATUS_WAIT, STATUS_CANCEL and any other status fall to E70.
			if (ErrMsgUtil.isValid(status.errorCode)) {
				msg.arg1 = 1;
				// サーバ転送が完了＋正常時の処理
				switch(status.status){
				case ConnectionStatus.STATUS_PERMIT:	// 許可された
					msg.arg2 = STM.E50;
					break;
				case ConnectionStatus.STATUS_DENIAL:	// 拒否された
					msg.arg2 = STM.E51;
					break;
				case ConnectionStatus.STATUS_RESPONSE: // 応答側の接続成立
					msg.arg2 = STM.E52;
					break;
				default:
					msg.arg2 = STM.E70;
					break;
				}
			} else {
				// サーバ転送が完了して、エラー時の処理
				msg.arg1 = 1;
				// A failed transfer is also sent as E70. In phases P20, P21, P24 and P25 it shows
				// m_loaderMsg and finishes.
				msg.arg2 = STM.E70;
			}
			finishCallbackHandler.sendMessage(msg);
		}
		/**
		 * リセット処理
		 */
		@Override
		public void onLoaderReset(Loader<ConnectionStatus> loader) {
			// NOT USE
		}
	}
	/**
	 * サーバからの着信時イベント
	 * GCMからの着信でイベント発生
	 */
	private class GCMCallback implements ControlRequestReceiver.IRequestCallback {
		/**
		 * リモート操作要求発行（ＧＣＭ）受信 
		 */
		@Override
		public void onRequestControl(String sSessionId, String sDeviceId, String sNickname) {
			// 実装上、GCM受信で中断し、ダイアログ表示と取消入力を行う。
			// 接続先の装置を操作する側になる
			// A request still waiting for onResume is declined, as showInteruptDlg declines one on
			// screen.
			if (m_isRcvGcm) {
				sendRejectResponse(m_interrupt._sessionID);
			}
			// This builds a push request in which this device will control the other side. E82
			// sends both P20 and P22 to phase P22, and accepting it there leads on to P24.
			m_interrupt = new ConnectData(MODE_PASSIVE_INQUIRE_CONTROL, sSessionId, sDeviceId, sNickname, false);
			stm(STM.E82);
		}
		/**
		 * リモート操作要求（GCM)受信した受信者側 
		 */
		@Override
		public void onRequestControlled(String sSessionId, String sDeviceId, String sNickname) {
			// 実装上、GCM受信で中断し、ダイアログ表示と取消入力を行う。
			// 接続先に装置を操作される側になる
			if (m_isRcvGcm) {
				// A request still held for onResume is declined before m_interrupt is overwritten.
				sendRejectResponse(m_interrupt._sessionID);
			}
			// In this request the other side will control this device. E83 moves to phase P23, and
			// accepting there leads to P25.
			m_interrupt = new ConnectData(MODE_PASSIVE_INQUIRE_CONTROLLED, sSessionId, sDeviceId, sNickname, false);
			stm(STM.E83);
		}
	}
	/**
	 * 発着信要求を行う場合のデータ設定
	 */
	protected void sendRequest(){
		Bundle bundle = new Bundle();
		bundle.putInt("ConnectServer_Mode", m_data._mode);
		bundle.putString("ConnectServer_DEVICEID", m_data._deviceID);
		bundle.putString("ConnectServer_SESSIONID", m_data._sessionID);
		bundle.putBoolean("ConnectServer_ACCEPTED", m_data._accepted);
		// restartLoader replaces any earlier loader with this id. The bundle reaches ConnectServer
		// through onCreateLoader.
		getSupportLoaderManager().restartLoader(R.id.loader_connect_wait, bundle, m_loaderCallback);
	}
	/**
	 * リモート接続のレスポンス(接受)を送信 
	 */
	protected void sendResponse(){	
		Bundle bundle = new Bundle();
		bundle.putInt("ConnectServer_Mode", m_data._mode);
		bundle.putString("ConnectServer_DEVICEID", m_data._deviceID);
		bundle.putString("ConnectServer_SESSIONID", m_data._sessionID);
		bundle.putBoolean("ConnectServer_ACCEPTED", m_data._accepted);
		// A separate loader id is used so that P24E30 can destroy the response loader without
		// touching the wait loader.
		getSupportLoaderManager().restartLoader(R.id.loader_connect_response, bundle, m_loaderCallback);
	}
	/**
	 * リモート接続のレスポンス（辞退）を送信 
	 */
	protected void sendRejectResponse(String sessionID) {
		// The decline is handed to the SupportRequestCancel service with only the session id. No
		// result comes back to this activity.
		Intent intent = new Intent(getApplicationContext(), SupportRequestCancel.class);
		intent.putExtra("session_id", sessionID);
		startService(intent);
	}
	
	/**
	 * 遠隔操作画面へ遷移する
	 */
	protected boolean moveActivity() {
		boolean result = false;
		Intent intent = null;
		boolean isRequester = false;
		// The active modes set isRequester and then fall through into their passive group, so one
		// intent is built per direction. MODE_NONE builds no intent, returns false and leaves
		// m_isConnectComplete unset.
		switch (m_data._mode) {
		case MODE_ACTIVE_CONTROL:	// 自身が要求元になる
			isRequester = true;
		case MODE_PASSIVE_INQUIRE_CONTROL:
		case MODE_PASSIVE_QUICK_CONTROL:
			// 自身が遠隔操作のクライアント側
			intent = new Intent(this, RemoteControlActivity.class);
			intent.putExtra(ConnectActivity.INTENT_KEY_SEND_SESSIONID, m_data._sessionID);
			intent.putExtra(ConnectActivity.INTENT_KEY_SEND_MOVEPHASE, ConnectActivity.PHASE_REMOTECONTROL);
			intent.putExtra("target_id", m_data._deviceID);
			intent.putExtra("target_nickname", m_data._opponent);
			intent.putExtra("is_requester", isRequester);
			break;
		case MODE_ACTIVE_CONTROLLED:	// 自身が要求元になる
			isRequester = true;
		case MODE_PASSIVE_INQUIRE_CONTROLLED:
		case MODE_PASSIVE_QUICK_CONTROLLED:
			// 自身が遠隔制御される側
			intent = new Intent(this, RemoteControlledActivity.class);
			intent.putExtra(ConnectActivity.INTENT_KEY_SEND_SESSIONID, m_data._sessionID);
			intent.putExtra(ConnectActivity.INTENT_KEY_SEND_MOVEPHASE, ConnectActivity.PHASE_REMOTECONTROLLED);
			intent.putExtra("target_id", m_data._deviceID);
			intent.putExtra("target_nickname", m_data._opponent);
			intent.putExtra("is_requester", isRequester);
			break;
		}
		if (intent != null){
			startActivity(intent);
			result = true;
			m_isConnectComplete = true;	// 移動済み
		}
		return result;
	}

	protected String makeMessage(ConnectionStatus status) {
		String message;
		// The same validity test as in onLoadFinished chooses between the status text and the
		// error text.
		if (ErrMsgUtil.isValid(status.errorCode)) {
			message = makeStatusMessage(status);
		} else {
			message = makeErrorMessage(status);
		}
		return message;
	}
	protected String makeStatusMessage(ConnectionStatus status) {
		String message = "";
		int messageID = -1;
		// Statuses not listed, such as STATUS_RESPONSE, leave messageID at -1, so the result is an
		// empty string.
		switch (status.status){
		case ConnectionStatus.STATUS_TIMEOUT:
			messageID = R.string.msg_status_timeout;
			break;
		case ConnectionStatus.STATUS_PERMIT:
			messageID = R.string.msg_status_permit;
			break;
		case ConnectionStatus.STATUS_DENIAL:
			messageID = R.string.msg_status_denial;
			break;
		case ConnectionStatus.STATUS_WAIT:
			messageID = R.string.msg_status_wait;
			break;
		case ConnectionStatus.STATUS_CANCEL:
			messageID = R.string.msg_status_cancel;
			break;
		default:
			break;
		}
		if (messageID != -1){
			message = getString(messageID);
		}
		return message;
	}
	@SuppressLint("DefaultLocale")
	protected String makeErrorMessage(ConnectionStatus status) {
		// The major part of the code picks the string resource and the minor part is appended. For
		// example, a message "X" with minor code 12 gives "X(12)".
		int codeMinor = ErrMsgUtil.getMinorErcd(status.errorCode);
		int messageID = ErrMsgUtil.getMajorErrMsgResourceId(status.errorCode);
		String error = getString(messageID);
		return String.format("%1$s(%2$d)", error, codeMinor);
	}

}
