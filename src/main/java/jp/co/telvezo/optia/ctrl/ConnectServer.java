/*
 * Runs one step of a relay connection handshake as an AsyncTaskLoader and hands back a
 * ConnectionStatus. The Bundle mode picks the role: modes 1 and 2 request a connection to
 * m_deviceID and poll the server until it answers. Modes 65793, 65794, 66049 and 66050 instead
 * answer an existing session with accept or decline. cancelLoad sets a synchronized flag that the
 * polling loop and both role methods check. The result is cached, so a restarted loader redelivers
 * it instead of contacting the server again.
 */
package jp.co.telvezo.optia.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.telvezo.optia.model.OutputLog;

public class ConnectServer extends AsyncTaskLoader<ConnectionStatus> {

	public static final String BUNDLE_KEY_MODE = "ConnectServer_Mode";
	public static final String BUNDLE_KEY_DEVICEID = "ConnectServer_DEVICEID";
	public static final String BUNDLE_KEY_SESSIONID = "ConnectServer_SESSIONID";
	public static final String BUNDLE_KEY_ACCEPTED = "ConnectServer_ACCEPTED";

	/**
	 * Default mode; 0 matches no case in the constructor or in loadInBackground.
	 */
	public static final int WAIT_REQUEST = 0;

	public static final int WAIT_RESPONSE = 0;
	public static final int OUTPUT_TYPE = 1;
	
	/**
	 * Static, so it is created with the first instance's context and shared by all later
	 * instances.
	 */
	private static OutputLog m_outputLog = null;
	/**
	 * Delay in milliseconds between session-response queries while the answer is still pending.
	 */
	private static final int POLLING_INTERVAL = 1000;

	private ServerClient m_serverClient = null;

	private OrePreference m_orePreference = null;

	private boolean m_isCancelRequested = false;

	private boolean mIsLoading = false;

	private int m_mode = WAIT_REQUEST;
	private String m_deviceID = "";
	/**
	 * True only for modes 1, 65793 and 66049, and false for every other mode. requestConnection
	 * inverts it into the patrol flag it sends.
	 */
	private boolean m_control = false;
	private String m_sessionID = "";
	private boolean m_accepted = false;

	private ConnectionStatus m_result = null;

	public ConnectServer(Context context, Bundle param) {
		super(context);
		// 接続ログクラスの生成(インスタンスは１つ)
		if (m_outputLog == null) {
			m_outputLog = new OutputLog(context, "[ConnectServer]");
		}
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "ConnectServer");
		// 要求キャンセルの初期化
		m_isCancelRequested = false;
		// 타스크의   구분
		m_mode = param.getInt(BUNDLE_KEY_MODE);
		m_deviceID = param.getString(BUNDLE_KEY_DEVICEID);
		m_sessionID = param.getString(BUNDLE_KEY_SESSIONID);
		m_accepted = param.getBoolean(BUNDLE_KEY_ACCEPTED);
		// 接続通信の生成
		m_serverClient = new ServerClient(context);
		m_orePreference = OrePreference.getInstance(context);
		switch (m_mode) {
		case 1:
		case 65793:
		case 66049:
			// 画面制御する
			m_control = true;
			break;
		case 2:
		case 65794:
		case 66050:
			// 画面制御しない
			m_control = false;
			break;
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "onStopLoading");
	}

	@Override
	public void waitForLoader() {
		super.waitForLoader();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "waitForLoader");
	}

	@Override
	public void onCanceled(ConnectionStatus data) {
		super.onCanceled(data);
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "onCanceled");
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "onForceLoad");
	}

	@Override
	protected ConnectionStatus onLoadInBackground() {
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "onLoadInBackground");
		return super.onLoadInBackground();
	}

	@Override
	protected void onAbandon() {
		super.onAbandon();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "onAbandon");
	}

	@Override
	protected void onReset() {
		// Cancelling also raises the cancel flag, so a poll that is still running stops at its
		// next check.
		if (mIsLoading) {
			cancelLoad();
		}
		// 接続ログ出力（デバッグ）
		super.onReset();
		m_outputLog.output(OUTPUT_TYPE, "onReset");
	}

	@Override
	protected void onStartLoading() {
		// A cached result is redelivered rather than reloaded, and mIsLoading keeps forceLoad from
		// starting a second handshake while one is running.
		if (m_result != null) {
			this.deliverResult(m_result);
		} else {
			if (!mIsLoading) {
				forceLoad();
				mIsLoading = true;
			}
		}
		super.onStartLoading();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "onStartLoading");
	}

	@Override
	public void deliverResult(ConnectionStatus data) {
		// Cached so that a later onStartLoading redelivers it instead of loading again.
		m_result = data;
		super.deliverResult(data);
	}

	@Override
	public boolean cancelLoad() {
		// ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "cancelLoad");
		// もしローダーが現在ロード中なら、これでロードがキャンセルできるかもしれない。
		// 戻り値は、ロードが実際にキャンセルされた場合のみ真となる。もしロードがキャンセルできなければ、 偽が返される。
		if (mIsLoading) {
			mIsLoading = false;
		}
		// 要求キャンセルを請求
		setCancelRequest();
		// 親クラスの要求キャンセルを処理
		return super.cancelLoad();
	}

	/**
	 * Clears the cancel flag before dispatching, so a cancel raised before the background work
	 * starts is forgotten. Unlisted modes return a STATUS_NONE result with error code 0.
	 */
	@Override
	public ConnectionStatus loadInBackground() {
		// 接続情報の生成
		ConnectionStatus ret = new ConnectionStatus();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "loadInBackground");
		// 要求キャンセルを解除
		clearCancelRequest();

		// 処理モードの判断
		switch (m_mode) {
		case 1:
		case 2:
			ret = loadInBackground_Active();
			break;
		case 65794:
		case 65793:
		case 66049:
		case 66050:
			ret = loadInBackground_Passive();
			break;
		}
		return ret;
	}

	// 要求側（アクティブ）の接続処理
	public ConnectionStatus loadInBackground_Active() {
		// 接続情報の生成
		ConnectionStatus ret = new ConnectionStatus();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "loadInBackground_Active");
		// 提携要求処理（[端末Ａ]画面制御の要求）(status != cancel)
		if (requestConnection(m_deviceID, m_control, ret)) {
			// 要求セッションIDを退避
			m_sessionID = m_orePreference.getSessionId();
			// 応答待受処理（[端末Ａ]画面制御の応答）(status != cancel)
			if (pollingRequestConnection(ret) || isCancelRequested()) {
				// Polling also ends on a cancel, which may follow a waiting answer and so return
				// false. In that case whatever status it stored is replaced with STATUS_CANCEL.
				if (isCancelRequested()) {
					// キャンセルを格納
					m_outputLog.output(OUTPUT_TYPE, "[端末Ａ]キャンセル");
					ret.status = ConnectionStatus.STATUS_CANCEL;
				}
			}
		}
		// テスト用コード
		if (m_outputLog.isDebug()) {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	// 応答側（パッシブ）の接続処理
	public ConnectionStatus loadInBackground_Passive() {
		// 接続情報の生成
		ConnectionStatus ret = new ConnectionStatus();
		// 接続ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "loadInBackground_Passive");
		// 応答処理（[端末Ｂ]画面制御の応答）(status != cancel)
		if (responceConnection(m_sessionID, m_accepted, ret)) {
			// A response that was already sent successfully is still reported as STATUS_CANCEL if
			// a cancel arrived meanwhile; no further server call is made.
			if (isCancelRequested()) {
				// キャンセルを格納
				m_outputLog.output(OUTPUT_TYPE, "[端末Ｂ]キャンセル");
				ret.status = ConnectionStatus.STATUS_CANCEL;
			}
		}
		// テスト用コード
		if (m_outputLog.isDebug()) {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	// 要求キャンセルの有無：真→要求キャンセル
	protected synchronized boolean isCancelRequested() {
		// The flag is written by cancelLoad and read by the background methods, so all three
		// accessors synchronize on this loader.
		return m_isCancelRequested;
	}

	// 要求キャンセルを請求：真→要求キャンセル
	private synchronized void setCancelRequest() {
		m_isCancelRequested = true;
	}

	// 要求キャンセル解除
	protected synchronized void clearCancelRequest() {
		m_isCancelRequested = false;
	}

	// 提携要求処理（[端末Ａ]画面制御の要求）
	protected boolean requestConnection(String deviceID, boolean control,
			ConnectionStatus status) {
		// 要求結果の初期化
		boolean ret = false;
		boolean patrol = false;
		// パトロールの設定
		// ※画面制御とパトロールとでは逆になる
		if (!control) {
			patrol = true;
		}
		// ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "requestConnection");
		// 接続情報の初期化
		status.status = ConnectionStatus.STATUS_NONE;
		status.sessionID = "";
		status.errorCode = 0;
		// セッション要求IDの削除
		int iErcd = 0;
		// Cleared first so that a relay session id left from an earlier session cannot turn this
		// request's poll into STATUS_PERMIT.
		m_orePreference.clearRelaySessionId();
		// 通信処理が失敗すれば抜けるように条件分岐
		iErcd = m_serverClient.requestRelayConnection(deviceID, patrol);
		// The request's code is kept in errorCode even on success, and the poll below reads it if
		// it is cancelled before its first query.
		status.errorCode = iErcd;
		if (ErrMsgUtil.isValid(iErcd)) {
			ret = true;
		}
		// 接続処理を復帰
		return ret;
	}

	// 応答待受処理（[端末Ａ]画面制御の応答）
	protected boolean pollingRequestConnection(ConnectionStatus status) {
		// 応答結果の初期化
		boolean ret = false;
		// ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "pollingRequestConnection");
		// 応答を受け取るかキャンセルされるまでポーリングする
		while (true) {
			// On a cancel before any query, errorCode still holds the request's valid code, so the
			// success block below still runs. loadInBackground_Active then overwrites the status
			// with STATUS_CANCEL.
			if (isCancelRequested()) {
				// 要求のキャンセル処理
				m_serverClient.cancelSessionRequest(m_sessionID);
				break;
			}
			// 接続情報の取得
			int iErcd = 0;
			iErcd = m_serverClient.getSessionResponse(m_sessionID);
			status.errorCode = iErcd;
			if (ErrMsgUtil.isValid(iErcd)) {
				// エラーなしの場合、通信終了
				break;
			} else {
				// 応答待ち(27)ならば待ってから再取得し、それ以外のエラーは抜ける
				if (ErrMsgUtil.getMinorErcd(iErcd) == ErrMsgUtil.EM_HTTP_RESPONSE_NOT_FOUND) {
					// An interrupt is printed and the loop goes on polling.
					try {
						Thread.sleep(POLLING_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Any other failure ends polling. Its code stays in errorCode, and the method
					// returns false with the status still STATUS_NONE.
					m_outputLog.output(OUTPUT_TYPE,
							"polling illigal response %1$x",
							iErcd);
					break;
				}
			}
		}
		// 接続エラーの判定
		if (ErrMsgUtil.isValid(status.errorCode)) {
			// 応答結果の成功を格納
			ret = true;
			// リレーセッションを格納
			String relaySession = m_orePreference.getRelaySessionId();
			// セッションIDを格納
			status.sessionID = m_orePreference.getSessionId();
			// 接続許可の判定
			if (relaySession.length() > 0) {
				status.status = ConnectionStatus.STATUS_PERMIT; // 接続許可
			} else {
				status.status = ConnectionStatus.STATUS_DENIAL; // 接続拒否
			}
		}
		// 接続処理を復帰
		return ret;
	}

	// 応答処理（[端末Ｂ]画面制御の応答）
	protected boolean responceConnection(String sessionID, boolean accept,
			ConnectionStatus status) {
		// 応答結果の初期化
		boolean ret = false;
		// ログ出力（デバッグ）
		m_outputLog.output(OUTPUT_TYPE, "responceConnection");
		// 接続情報の初期化
		status.status = ConnectionStatus.STATUS_NONE;
		// The given session id is reported even on failure; on success it is replaced by the one
		// read from preferences.
		status.sessionID = sessionID;
		status.errorCode = 0;
		// 要求セッションへ通知
		int iErcd = 0;
		iErcd = m_serverClient.responseRelayConnection(sessionID, accept);
		status.errorCode = iErcd;
		if (ErrMsgUtil.isValid(iErcd)) {
			// 応答結果の成功を格納
			ret = true;
			// 接続情報の格納
			status.status = ConnectionStatus.STATUS_RESPONSE;
			status.sessionID = m_orePreference.getSessionId();
		}
		// 接続処理を復帰
		return ret;
	}

}
