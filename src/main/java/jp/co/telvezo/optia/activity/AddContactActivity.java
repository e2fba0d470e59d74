/*
 * Runs the friend-adding screen as a table-driven state machine: each event is looked up in
 * stmTable by the current phase, and the matching STM handler moves to a new phase and starts or
 * destroys a loader. On resume the screen fires either a start event or a return-from-connect
 * event. LoaderCallback turns each loader result into an event and passes it through
 * finishCallbackHandler, which closes the progress dialog before calling stm. Button presses,
 * confirmation dialogs, the back key and incoming connection requests also become events, and
 * connection requests hand over to ConnectActivity. Shared state includes the phase fields, the
 * preference object, the last restore response and the last loader error message id; friends are
 * stored through the ContentResolver.
 */
package jp.co.telvezo.optia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.telvezo.optia.FriendReceiptCancel;
import jp.co.telvezo.optia.FriendRequestCancel;
import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.fragment.AddressBookFragment;
import jp.co.telvezo.optia.fragment.InquireDialogFragment;
import jp.co.telvezo.optia.fragment.ProgressDialogFragment;
import jp.co.telvezo.optia.fragment.TelSelectedFragment;
import jp.co.telvezo.optia.loader.FaildRestoreLoader;
import jp.co.telvezo.optia.loader.FaildRestoreStatusLoader;
import jp.co.telvezo.optia.loader.FriendReceiptLoader;
import jp.co.telvezo.optia.loader.FriendRequestLoader;
import jp.co.telvezo.optia.loader.FriendResponseLoader;
import jp.co.telvezo.optia.loader.GetReceiptNumberLoader;
import jp.co.telvezo.optia.loader.HttpTaskLoader;
import jp.co.telvezo.optia.model.ContactProvider;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;
import jp.co.telvezo.optia.widget.TextViewAnimation;

/**
 * 友達追加画面です。
 */
public class AddContactActivity extends FragmentActivity implements View.OnClickListener,
																	DialogInterface.OnCancelListener,
																	InquireDialogFragment.ICallback,
																	AddressBookFragment.ICallback,
																	TelSelectedFragment.ICallback,
																	TextWatcher {
	/** ログ出力用タグ */
	private static final String TAG = AddContactActivity.class.getSimpleName();
	/** Google Analytics 用ラベル */
	private static final String TRAC_LABEL = "AddContact";
	/**
	 * 受付番号の桁数。<br>
	 * ユーザ入力される受付番号は6桁固定です。<br>
	 */
	private static final int RECEIPT_NUMBER_DIGITS = 6;


	/**
	 * Contract for the contact table; its CONTENT_URI is used for every count, lookup, insert and
	 * update of friends here.
	 */
	private static final ContactProvider.Contract CONTACT = ContactProvider.Contract.CONTACT;
	/**
	 *  機器ID検索条件文字列。<br>
	 */
	private static final String BY_DEVICE_ID = new StringBuilder()
																.append("contact_id")
																.append(" = ?").toString();

	/** 設定 */
	private OrePreference pref;
	/** 接続画面へ遷移したかどうか */
	private boolean isInterrupted = false;
	/** 入力中のステータスを伝えるためのTextView末尾で点加算するアニメーションの管理 */
	private TextViewAnimation infoTextAnim = new TextViewAnimation();
	/** GCMで受けた接続要求が操作要求かどうか */
	private boolean rcvIsControlRequest;
	/** GCMで受けた接続要求のセッションID */
	private String rcvSessionId;
	/** GCMで受けた接続要求の機器ID */
	private String rcvDeviceId;
	/** GCMで受けた接続要求のニックネーム */
	private String rcvNickname;
	/** UI */
	private TextView myReceiptNoText;
	private TextView infoText;
	/**
	 * Text length controls whether the register button is enabled, and its text is sent as the
	 * target unless a phone-number request is active.
	 */
	private EditText editTargetReceiptNo;
	private Button registButton;
	private Button btnAddressBook;
	/** 登録確認ダイアログ */
	private InquireDialogFragment registInquireDlg;
	/**
	 * The arguments shown with this dialog carry the chosen phone number under
	 * BUNDLE_KEY_TARGET_TEL_NUMBER, and onAccept reads the number back from them.
	 */
	private InquireDialogFragment telRegistInquireDlg;
	/** 電話番号による友達申請かどうか */
	private boolean isTelRequest = false;
	/** 電話帳から選択された電話番号 */
	private String selectedTelNumber;
	/**
	 * Dialog tags also serve as identifiers: onAccept and onReject compare the tag they receive
	 * against these constants to pick an event.
	 */
	private static final String DLG_TAG_REGIST = "regist";
	/**
	 * onReject has no branch for this tag, so rejecting the phone-number confirmation fires no
	 * event and leaves the phase unchanged.
	 */
	private final String DLG_TAG_TEL_REGIST = "tel_regist";
	/**
	 * Bundle key used both to store and to read back the selected phone number in the phone
	 * confirmation dialog's arguments.
	 */
	private static final String BUNDLE_KEY_TARGET_TEL_NUMBER= "TARGET_TEL_NUMBER";
	/** 復旧確認ダイアログ */
	private InquireDialogFragment restoreInquireDlg;
	/**
	 * Tag for the restore confirmation; accepting it maps to E13 and rejecting it maps to E14.
	 */
	private static final String DLG_TAG_RESTORE = "restore";
	/** 進捗ダイアログ */
	private ProgressDialogFragment progressDlg;
	/**
	 * Tag under which the single progressDlg instance is shown each time.
	 */
	private static final String DLG_TAG_PROGRESS = "progress";
	/** 受付番号取得などのローダ */
	private LoaderCallback loaderCallback = null;
	/**
	 * Kept so onLoadFinished can call getMsg() on the same instance that onCreateLoader built.
	 */
	private FaildRestoreStatusLoader loaderFaildRestoreStatus;
	/**
	 * Kept so P22E70 can ask the last friend-request loader whether it used a phone number.
	 */
	private FriendRequestLoader loaderFriendRequest;
	/** ローダエラー時のメッセージリソースID */
	private int loaderErrMsgId;
	/**
	 * Set back to null after unregistering, so the second unregister call (from finish and then
	 * onDestroy) does nothing.
	 */
	private ControlRequestReceiver receiver = null;
	/** 復旧ステータス取得ローダを呼び出した際に返却されたレスポンス情報 */
	private FaildRestoreStatusLoader.FaildRestoreMsgStatus resMsgObject;


	/**
	 * ローダの完了通知を受け、ステートマシンへイベントを発行します。<br>
	 */
	@SuppressLint("HandlerLeak")
	private Handler finishCallbackHandler = new Handler() {
		// Runs on the thread that created the handler, so stm and the UI work it does stay off the
		// loader callback's stack. The progress dialog is closed for every message; an event is
		// fired only when arg1 is non-zero.
		public void handleMessage(Message msg) {

			dismissDlgFragment(progressDlg);
			if (msg.arg1 != 0) {
				// arg2 holds an event index such as STM.E50, which stm uses as the row of
				// stmTable.
				stm(msg.arg2); // イベントを発行
	 		}
		}
	};


	/**
	 * The layout must be set before init, because init looks up the views. The receiver is
	 * registered last, so its callbacks find the views and dialogs already set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		GoogleAnalytics.sendViewAndEvent(this, TRAC_LABEL, TRAC_LABEL);
		pref = OrePreference.getInstance(getApplicationContext());
		setContentView(R.layout.add_contact);
		init();
		// GCMに登録
		receiver = ControlRequestReceiver.getRegistedReceiver(this, new GCMCallback());
	}


	/**
	 * Every resume picks exactly one event. E90 leads to finishing only in phase P00, and E00
	 * starts the flow only in P00. In any other phase both table cells are null, so resuming
	 * mid-flow changes nothing.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		infoTextAnim.start();
		// 接続画面から戻ったときのみ、復帰イベントを発行する。
		if (isInterrupted) {
			// callConnectActivity sets phase P00 and isInterrupted, so this reaches P00E90, which
			// shows a cancel toast and finishes.
			stm(STM.E90);
			// Cleared so a later resume that did not come from the connect screen fires E00
			// instead.
			isInterrupted = false; // リセット
		} else {
			// From P00 this runs P00E00 and starts the restore-status check.
			stm(STM.E00);
		}
	};


	@Override
	protected void onStart() {

		super.onStart();
		// Google Analyticsのセッション開始
		GoogleAnalytics.trackActivityStart(this);
	}


	@Override
	public void onStop() {

		// The dots animation is stopped before the framework stop; onResume restarts it.
		infoTextAnim.stop();
		super.onStop();
		// Google Analyticsのセッション終了
		GoogleAnalytics.trackActivityStop(this);
	}


	@Override
	protected void onDestroy() {

		unregistReceiver();
		super.onDestroy();
	}

	/**
	 * Stops the animation and drops the receiver as soon as finishing begins, so no E82 or E83 is
	 * fired during teardown.
	 */
	@Override
	public void finish() {

		infoTextAnim.stop();
		unregistReceiver();
		super.finish();
	}

	/**
	 * The null check makes repeated calls harmless; finish and onDestroy both call this.
	 */
	private void unregistReceiver() {

		if (receiver != null) {
			ControlRequestReceiver.unregistReceiver(getApplicationContext(), receiver);
			receiver= null;
		}
	}

	/**
	 * 初期化です。<br>
	 * テキスト入力の監視を設定します。<br>
	 */
	private void init() {


		registButton = (Button) findViewById(R.id.button_regist);
		editTargetReceiptNo = (EditText) findViewById(R.id.edit_target_receipt_no);
		infoText = (TextView) findViewById(R.id.text_info);
		myReceiptNoText= (TextView) findViewById(R.id.text_my_receipt_number);
		btnAddressBook = (Button) findViewById(R.id.button_address_book);

		// The activity is its own TextWatcher; afterTextChanged enables the register button.
		editTargetReceiptNo.addTextChangedListener(this);

		// 受付番号入力補助のためのアドレス帳ボタン
		btnAddressBook.setOnClickListener(this);

		// 登録ボタンは受付番号が6桁入力されるまで非活性
		registButton.setOnClickListener(this);
		registButton.setEnabled(false);

		// Hides any soft keyboard now and sets the window to keep it hidden when the screen opens.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTargetReceiptNo.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 初期表示
		infoText.setText(getString(R.string.in_preparation));
		// Placeholder until P20E50 shows the number stored in the preference.
		myReceiptNoText.setText("???????");
		// Binds the animation to infoText, which phaseChange fills with the status messages it
		// appends dots to.
		infoTextAnim.setTextView(infoText);

		registButton.setEnabled(false);

		// ===== ダイアログ =====
		// 登録確認ダイアログの生成
		registInquireDlg = new InquireDialogFragment();
		registInquireDlg.setCancelable(true);
		// 電話帳からの登録確認も同様
		telRegistInquireDlg = new InquireDialogFragment();
		telRegistInquireDlg.setCancelable(true);
		// 復旧要求確認のダイアログ
		restoreInquireDlg = new InquireDialogFragment();
		restoreInquireDlg.setCancelable(true);
		// 進捗ダイアログ
		progressDlg = new ProgressDialogFragment();
		progressDlg.setCancelable(true);

		// ===== ローダ生成 =====
		loaderCallback = new LoaderCallback();
	}


	/**
	 * 受付番号取得ローダに渡すパラメータをセットします。
	 *
	 * @return パラメータ
	 */
	private Bundle getReceiptNumberParam() {

		// Bundle for GetReceiptNumberLoader; friend_count is the number of rows in the contact
		// table right now.
		Bundle param = new Bundle();
		param.putInt("friend_count", getFriendCount());
		return param;
	}


	/**
	 * 友達申請ローダに渡すパラメータをセットします。
	 *
	 * @return パラメータ
	 */
	private Bundle getFriendRequestParam() {

		Bundle param = new Bundle();
		// The phone number picked from the address book wins when isTelRequest is set; otherwise
		// the typed receipt number is sent, under the same key in both cases.
		String target = (isTelRequest)?selectedTelNumber:editTargetReceiptNo.getText().toString();
		param.putString("receipt_number", target);
		param.putInt("friend_count", getFriendCount());
		// Lets the loader tell the phone-number form of the request apart from the receipt-number
		// form.
		param.putBoolean("is_phone", isTelRequest);
		return param;
	}


	/**
	 * 友達申請への応答ローダに渡すパラメータをセットします。
	 *
	 * @param isAccept 承諾 or 拒否
	 * @return パラメータ
	 */
	private Bundle getFriendResponseParam(boolean isAccept) {

		Bundle param = new Bundle();
		// true is sent from P23E11, and false from P23E12, P23E82 and P23E83.
		param.putBoolean("accept", isAccept);
		return param;
	}


	/**
	 * 現在の友達数をDBから取得します。<br>
	 *
	 * @return カウント
	 */
	private int getFriendCount() {

		// Queries every row without a projection and uses only the row count; for example, three
		// stored friends give 3.
		Cursor cursor = getContentResolver().query(CONTACT.CONTENT_URI, null, null, null, null);
		// A null cursor or an empty table both yield 0.
		int iFriendCount = 0; // 連絡先0件の状態でも問題なし
		if (cursor != null) {
			iFriendCount = cursor.getCount();
			cursor.close();
		}
		return iFriendCount;
	}


	/**
	 * 連絡先を登録します。<br>
	 * 既に友達となっている場合はニックネームと共有可否を更新します。<br>
	 * @param targetId 対象連絡先ID
	 * @param targetNickname 連絡先ニックネーム
	 * @param targetShareableCd 共有可否
	 */
	private void addContact(String targetId, String targetNickname, String targetShareableCd) {

		// The sharable code is stored in the connection_state column.
		ContentValues values = new ContentValues();
		values.put("contact_id", targetId);
		values.put("nickname", targetNickname);
		values.put("connection_state", targetShareableCd);

		String sMsg;
		// Acts as an upsert keyed on contact_id: an existing row is updated and a toast says
		// "updated"; otherwise a new row is inserted and a toast says "added".
		if (hasContact(targetId)) { // 既に友達の場合は更新
			getContentResolver().update(CONTACT.CONTENT_URI, values, BY_DEVICE_ID, new String[] { targetId });
			sMsg = getString(R.string.msg_friend_updated, targetNickname);
			Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
		} else { // 初めての登録
			getContentResolver().insert(CONTACT.CONTENT_URI, values);
			sMsg = getString(R.string.msg_friend_added, targetNickname);
			Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * 該当者がDBに格納されているか確認します。<br>
	 * @param targetId 対象連絡先ID
	 * @return 確認結果
	 */
	private boolean hasContact(String targetId) {

		// Selects rows whose contact_id equals targetId, using the same condition that addContact
		// uses for its update.
		Cursor c = getContentResolver().query(
											CONTACT.CONTENT_URI,
											null,
											BY_DEVICE_ID,
											new String[] { targetId },
											null);
		// moveToFirst succeeds only when at least one row matched; a null cursor counts as no
		// match.
		boolean b = ((c != null) && c.moveToFirst()) ? true : false;
		if (c != null) c.close();
		return b;
	}


	/**
	 * ダイアログを消去します。
	 * @param df 対象ダイアログ
	 */
	private void dismissDlgFragment(DialogFragment df) {

		// getDialog is null until the fragment has been shown, so a fragment that was never shown
		// is skipped without error.
		Dialog dlg = df.getDialog();
		// ダイアログが生成されている場合のみ閉じる
		if (dlg != null) df.onDismiss(dlg);
	}


	/**
	 * 友達申請を受けた際の登録確認ダイアログを表示します。<br>
	 */
	private void showRegistDlg() {

		// Closes any earlier copy before showing again, because the same fragment instance is
		// reused.
		dismissDlgFragment(registInquireDlg);
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.inquire_register_request_accept));
		// The requester's nickname is read from the preference.
		args.putString("message", getString(R.string.msg_rcv_friend_request, pref.getRequestorNickname()));
		registInquireDlg.show(getSupportFragmentManager(), DLG_TAG_REGIST, args);
	}


	/**
	 * 進捗ダイアログを表示します。
	 */
	private void showProgress(String sMessage) {

		// Closes the current progress dialog so it can be reshown with a new message, since the
		// one instance serves every phase.
		dismissDlgFragment(progressDlg);
		progressDlg.show(getSupportFragmentManager(), DLG_TAG_PROGRESS, sMessage);
	}


	/**
	 * 友達受付の取消を行います。<br>
	 */
	private void cancelFriendReceipt() {

		// The cancel is sent through the FriendReceiptCancel service, and then the local loader is
		// dropped so no late result arrives.
		startService(new Intent(getApplicationContext(), FriendReceiptCancel.class));
		getSupportLoaderManager().destroyLoader(R.id.loader_friend_receipt); // ローダを廃棄
	}


	/**
	 * 友達申請の取消を行います。<br>
	 */
	private void cancelFriendRequest() {

		// Same pattern as cancelFriendReceipt, but using the FriendRequestCancel service and the
		// friend-request loader.
		startService(new Intent(getApplicationContext(), FriendRequestCancel.class));
		getSupportLoaderManager().destroyLoader(R.id.loader_friend_request); // ローダを廃棄
	}


	/**
	 * 接続画面を呼び出します。<br>
	 */
	private void callConnectActivity() {

		// Set before the new activity starts, so the onResume that runs on return fires E90 and
		// closes this screen.
		isInterrupted = true;
		Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
		// The mode depends on which callback last filled the rcv fields: control requests and
		// controlled requests get different modes.
		intent.putExtra("mode", (rcvIsControlRequest)?ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROL:ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROLLED);
		intent.putExtra("session_id", rcvSessionId);
		intent.putExtra("device_id", rcvDeviceId);
		intent.putExtra("opponent", rcvNickname);
		startActivity(intent);
	}


	/**
	 * ボタン押下時の処理
	 */
	@Override
	public void onClick(View v) {

		// Both buttons share this handler and are told apart by view id.
		int iViewId = v.getId();
		if (iViewId == R.id.button_regist) {
			// 登録ボタン押下で友達申請イベントを発行
			phaseChange(STM.P21);
			stm(STM.E10);


		} else if (iViewId == R.id.button_address_book) {
			// The address book is read only with the user's consent (API 23+); it opens once given.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				// Request code 0. The address book opens from onRequestPermissionsResult if the
				// permission is granted.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, 0);
				return;
			}
			// A new AddressBookFragment is created on every press; its item clicks come back
			// through onListItemClick.
			AddressBookFragment a_dlg = new AddressBookFragment();
			a_dlg.show(getSupportFragmentManager(), "address_book");
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any granted result replays the address-book button click, which now passes the
		// permission check. The request code is not checked.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onClick(btnAddressBook);
		}
	}


	/**
	 * 確認ダイアログで承諾された場合の処理
	 * @param tag ダイアログのタグ
	 */
	@Override
	public void onAccept(String tag) {

		// Routes each confirmation dialog to its own event; an unknown tag is ignored.
		if (TextUtils.equals(tag, DLG_TAG_REGIST)) { // 登録確認
			stm(STM.E11);

		} else if (TextUtils.equals(tag, DLG_TAG_TEL_REGIST)) { // 電話帳からの連絡先追加
			// Sets the phone flag and number before E10, because getFriendRequestParam reads them
			// when P21E10 starts the request loader.
			isTelRequest = true;
			selectedTelNumber = telRegistInquireDlg.getArguments().getString(BUNDLE_KEY_TARGET_TEL_NUMBER);
			phaseChange(STM.P21);
			stm(STM.E10);
		} else if (TextUtils.equals(tag, DLG_TAG_RESTORE)) {
			stm(STM.E13);
		}
	}


	/**
	 * 確認ダイアログで拒否された場合の処理
	 */
	@Override
	public void onReject(String tag) {

		// Rejecting the accept-request dialog fires E12 and rejecting the restore dialog fires
		// E14; other tags are ignored.
		if (TextUtils.equals(tag, DLG_TAG_REGIST)) {
			stm(STM.E12);
		} else if (TextUtils.equals(tag, DLG_TAG_RESTORE)) {
			stm(STM.E14);
		}
	}


	/**
	 * 確認ダイアログが閉じられた場合の処理
	 */
	@Override
	public void onDismiss(String tag) {
		// 何もしない
	}


	/**
	 * ダイアログキャンセル時、キャンセルイベントを発行します。<br>
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		// E30 means "cancel" in every non-initial phase. In P00 the cell is null, so nothing
		// happens.
		stm(STM.E30);
	}

	/**
	 * 戻るボタンをキャッチしてキャンセルイベントを発行します。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b =false;
		// The back key is always consumed and turned into E30. For example, in P21 it runs P21E30,
		// which cancels the receipt and finishes. In P00, where E30 has no handler, back does
		// nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
		stm(STM.E30);
		b = true;
		}else{
		 b = super.onKeyDown(keyCode, event);
		}


		return b;
	}


	/**
	 * 6桁入力時のみ登録ボタンを有効にします。<br>
	 */
	@Override
	public void afterTextChanged(Editable e) {

		// Only an exact length of 6 enables the button, so 5 characters leave it disabled and so
		// would 7.
		registButton.setEnabled((e.length() == RECEIPT_NUMBER_DIGITS));
	}


	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}


	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}


	// =========== インナークラス・ステートマシン =================================================


	/** 直前のフェイズと現在のフェイズ（状態遷移表の列） */
	private int prePhase = STM.P00;
	/**
	 * Column index into stmTable. Only phaseChange changes it, and prePhase keeps the value from
	 * before the last change.
	 */
	private int phase = STM.P00;

	/**
	 * Going to P10 shows the restore-status progress first. restartLoader then starts a fresh
	 * check even if an earlier loader with this id exists.
	 */
	private final STM P00E00 = new STM() {@ Override public void execute() { //  起動して直後のイベントもしくは、ポーズ復帰直後
		phaseChange(STM.P10);
		getSupportLoaderManager().restartLoader(R.id.loader_failed_restore_status, null, loaderCallback);
	}};

	/**
	 * Reached only through the return-from-connect path in onResume, after a handoff has already
	 * reset the phase to P00.
	 */
	private final STM P00E90 = new STM() {@ Override public void execute() { //  接続画面から戻った場合
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_cancel, Toast.LENGTH_LONG).show();
		finish();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・



	private final STM P10E30 = new STM() {@ Override public void execute() { //  復旧ステータス取得中のキャンセル
		// The phase is reset before finishing, so a later event finds only null cells or P00
		// entries.
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore_status);
		Toast.makeText(getApplicationContext(), getString(R.string.err_restore_status_cancel), Toast.LENGTH_SHORT).show();
		finish();
	}};

	/**
	 * The cancel-delete flag, cancel-receipt flag and restore URL are always cleared first, so
	 * each branch below sets only what it needs.
	 */
	private final STM P10E55 = new STM() {@ Override public void execute() { //  復旧ステータス取得完了
		pref.clearCancelDeleteFlg();
		pref.clearCancelReceiptFlg();
		pref.clearRestoreUrl();
		// With no restore data, only the input flag is cleared and the flow goes straight to
		// fetching a receipt number.
		if (!FaildRestoreStatusLoader.FaildRestoreMsgStatus.isExistRestoreData(resMsgObject.getMsgCd())) {
			// 復旧データなし
			pref.clearIsInputFlg();
		} else {
			String recipts = resMsgObject.getReceipts();
			String url     = resMsgObject.getUrl();
			String requestId = resMsgObject.getRequestId();
			// The returned receipt number is stored as this device's own number before the
			// restore/no-restore decision.
			pref.setMyReceiptNumber(recipts); // 自分の受付番号を保存
			pref.setFriendRequestId(requestId);
			// With a pending restore, the same receipt number is also stored as the target, the
			// flow waits in P11 for the user, and the return skips the receipt-number fetch below.
			if (resMsgObject.isRestore()) {  // 復旧要求あり
				pref.setTargetReceiptNumber(recipts); // 相手の受付番号として扱う
				pref.setRestoreUrl(url);
				phaseChange(STM.P11);
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.title_restore_dlg));
				args.putString("message", getString(R.string.msg_restore_information_dlg));
				restoreInquireDlg.show(getSupportFragmentManager(), DLG_TAG_RESTORE, args); // ボタン操作はイベントへ変換
				return;
			}
			// When restore data exists but no restore is pending, one of two flags is set:
			// cancel-delete if the input flag was set, cancel-receipt otherwise.
			if (pref.getIsInputFlg()) {
				pref.setCancelDeleteFlg(true);
			} else {
				pref.setMyReceiptNumber(resMsgObject.getReceipts()); // 自分の受付番号を保存
				pref.setCancelReceiptFlg(true);
			}
		}
		// Moving to P20 shows the receipt-number progress. The loader then gets the current friend
		// count as its parameter.
		phaseChange(STM.P20);

		// 受付番号取得処理
		getSupportLoaderManager().restartLoader(R.id.loader_receipt_number, getReceiptNumberParam(), loaderCallback);
	}};

	/**
	 * loaderErrMsgId was set in onLoadFinished before the E70 message was posted, so it holds the
	 * message id for this failure.
	 */
	private final STM P10E70 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		Toast.makeText(getApplicationContext(), loaderErrMsgId, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * Both push events are handled alike; the mode for ConnectActivity comes from
	 * rcvIsControlRequest, which the callback set before firing.
	 */
	private final STM P10E82 = new STM() {@ Override public void execute() { // 接続要求を受けたので接続画面へ遷移
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore_status);
		callConnectActivity();
	}};

	private final STM P10E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore_status);
		callConnectActivity();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・
	// 復旧確認フロー


	private final STM P11E13 = new STM() {@ Override public void execute() { // 復旧を承諾
		// Accepting the restore moves to P12, shows restore progress and starts the restore
		// loader, which takes no arguments.
		phaseChange(STM.P12);
		String recipts = resMsgObject.getReceipts();
		pref.setTargetReceiptNumber(recipts); // 相手の受付番号として扱う
		showProgress(getString(R.string.progress_restore_information));
		getSupportLoaderManager().restartLoader(R.id.loader_failed_restore, null, loaderCallback);
	}};

	/**
	 * Rejecting the restore sets the cancel-delete flag and continues into the normal
	 * receipt-number fetch, as when no restore was pending.
	 */
	private final STM P11E14 = new STM() {@ Override public void execute() { // 復旧を拒否
		pref.setCancelDeleteFlg(true);
		phaseChange(STM.P20);
		getSupportLoaderManager().restartLoader(R.id.loader_receipt_number, getReceiptNumberParam(), loaderCallback);
	}};


	/**
	 * Unlike the P10 handlers, no loader is destroyed here; the flow goes straight to the connect
	 * screen.
	 */
	private final STM P11E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		callConnectActivity();
	}};

	private final STM P11E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		callConnectActivity();
	}};

	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・
	// 復旧処理フロー


	private final STM P12E30 = new STM() {@ Override public void execute() {
		// Cancelling during the restore drops its loader and shows the restore-failed message
		// rather than a cancel message.
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore);
		Toast.makeText(getApplicationContext(), getString(R.string.err_http_relay_restore_information_failed), Toast.LENGTH_LONG).show();
		finish();
	}};

	private final STM P12E56 = new STM() {@ Override public void execute() {
		// 復旧完了

		phaseChange(STM.P00);

		// On a finished restore, the friend is saved from the target id, nickname and sharable
		// code held in the preference, and the pending friend request is cancelled.
		addContact(pref.getTargetId(), pref.getTargetNickname(), pref.getTargetSharableCd());
		cancelFriendRequest();
		finish();
	}};

	private final STM P12E70 = new STM() {@ Override public void execute() {  // 復旧失敗

		// Shows the same text as the cancel path, but leaves the restore loader in place.
		phaseChange(STM.P00);
		Toast.makeText(getApplicationContext(), getString(R.string.err_http_relay_restore_information_failed), Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * Drops the restore loader before handing off, so its result cannot arrive after the phase
	 * resets.
	 */
	private final STM P12E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore);
		callConnectActivity();
	}};

	private final STM P12E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore);
		callConnectActivity();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・
	// 受付番号取得フロー


	private final STM P20E30 = new STM() {@ Override public void execute() { // ユーザ操作によるキャンセル
		// A user cancel while fetching the number drops that loader and closes the screen.
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_receipt_number);
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_cancel, Toast.LENGTH_LONG).show();
		finish();
	}};

	private final STM P20E50 = new STM() {@ Override public void execute() { // 受付番号を取得した
		// Moving to P21 closes the progress dialog and shows the waiting status. The
		// friend-receipt loader then waits for another user's request.
		phaseChange(STM.P21);
		myReceiptNoText.setText(pref.getMyReceiptNumber());
		// 受付通知処理
		getSupportLoaderManager().restartLoader(R.id.loader_friend_receipt, null, loaderCallback);
	}};

	/**
	 * Handles a failed receipt-number fetch: shows the error stored by onLoadFinished and
	 * finishes.
	 */
	private final STM P20E70 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		Toast.makeText(getApplicationContext(), loaderErrMsgId, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * The receipt-number loader is destroyed before the handoff, as the other pre-handoff handlers
	 * do for their own loaders.
	 */
	private final STM P20E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_receipt_number);
		callConnectActivity();
	}};

	private final STM P20E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_receipt_number);
		callConnectActivity();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・
	// 受付通知フロー


	private final STM P21E10 = new STM() {@ Override public void execute() { // 友達リクエストを発行
		// Clears the shown own number, starts the outgoing request, then drops the receipt
		// listener because an incoming request is no longer awaited.
		phaseChange(STM.P22);
		myReceiptNoText.setText(R.string.blank);
		getSupportLoaderManager().restartLoader(R.id.loader_friend_request, getFriendRequestParam(), loaderCallback);
		getSupportLoaderManager().destroyLoader(R.id.loader_friend_receipt); // 受付通知は不要
	}};

	/**
	 * A cancel while waiting tells the server through cancelFriendReceipt before finishing.
	 */
	private final STM P21E30 = new STM() {@ Override public void execute() { // ユーザ操作によるキャンセル
		phaseChange(STM.P00);
		cancelFriendReceipt();
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_cancel, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * Moving to P23 closes progress. The user's answer in the dialog becomes E11 or E12, and a
	 * cancel becomes E30, which maps to P23E12.
	 */
	private final STM P21E51 = new STM() {@ Override public void execute() { // 友達追加リクエストを受けた
		phaseChange(STM.P23);
		showRegistDlg();
	}};

	/**
	 * On a receipt error, the server-side receipt is cancelled as well before finishing.
	 */
	private final STM P21E70 = new STM() {@ Override public void execute() { // 受付通知のエラー
		phaseChange(STM.P00);
		cancelFriendReceipt();
		Toast.makeText(getApplicationContext(), loaderErrMsgId, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * The waiting receipt is cancelled before handing off to the connect screen.
	 */
	private final STM P21E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		cancelFriendReceipt();
		callConnectActivity();
	}};

	private final STM P21E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		cancelFriendReceipt();
		callConnectActivity();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・
	// 友達追加申請フロー


	private final STM P22E30 = new STM() {@ Override public void execute() { // ユーザ操作によるキャンセル
		// A cancel while the request is pending withdraws it through the cancel service.
		phaseChange(STM.P00);
		cancelFriendRequest();
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_cancel, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * When the other side accepts, the friend is saved from the target values in the preference,
	 * and the request is then cleared through cancelFriendRequest.
	 */
	private final STM P22E52 = new STM() {@ Override public void execute() {             // 相手が承諾
		phaseChange(STM.P00);
		addContact(pref.getTargetId(), pref.getTargetNickname(), pref.getTargetSharableCd());
		cancelFriendRequest();
		finish();
	}};

	/**
	 * When the other side rejects, a rejection toast is shown and the request is cleared the same
	 * way.
	 */
	private final STM P22E53 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_reject, Toast.LENGTH_LONG).show();
		cancelFriendRequest();
		finish();
	}};

	private final STM P22E70 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		int iErrRes;
		// Picks the error text according to whether the last request loader used a phone number.
		if (loaderFriendRequest.isTelAccess()) {
			iErrRes = R.string.err_http_apply_tel_number_failed;
		} else {
			iErrRes = R.string.err_http_apply_failed;
		}
		Toast.makeText(getApplicationContext(), iErrRes, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * The pending request is withdrawn before handing off.
	 */
	private final STM P22E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		cancelFriendRequest();
		callConnectActivity();
	}};

	private final STM P22E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		cancelFriendRequest();
		callConnectActivity();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・
	// 友達認可フロー


	private final STM P23E11 = new STM() {@ Override public void execute() { // 承諾
		// Moving to P24 shows response progress while the accept answer is sent.
		phaseChange(STM.P24);
		getSupportLoaderManager().restartLoader(R.id.loader_friend_response, getFriendResponseParam(true), loaderCallback);
	}};

	private final STM P23E12 = new STM() {@ Override public void execute() { // 拒否
		// The reject answer is started and the activity finishes without waiting for the loader's
		// result.
		phaseChange(STM.P00);
		getSupportLoaderManager().restartLoader(R.id.loader_friend_response, getFriendResponseParam(false), loaderCallback);
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_cancel, Toast.LENGTH_LONG).show();
		finish();
	}};

	/**
	 * Sends a reject answer before handing off, so the incoming request is declined.
	 */
	private final STM P23E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().restartLoader(R.id.loader_friend_response, getFriendResponseParam(false), loaderCallback);
		callConnectActivity();
	}};

	private final STM P23E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().restartLoader(R.id.loader_friend_response, getFriendResponseParam(false), loaderCallback);
		callConnectActivity();
	}};


	// ・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-・-
	// 返事フロー


	private final STM P24E30 = new STM() {@ Override public void execute() { // ユーザ操作によるキャンセル
		// A cancel while the answer is being sent drops the response loader and finishes.
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_friend_response);
		Toast.makeText(getApplicationContext(), R.string.err_add_friend_cancel, Toast.LENGTH_LONG).show();
		finish();
	}};

	private final STM P24E54 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		// Saves the requester using the requester id and nickname, together with the target
		// sharable code from the preference.
		addContact(pref.getRequestorId(), pref.getRequestorNickname(), pref.getTargetSharableCd());
		finish();
	}};

	/**
	 * Drops the response loader before handing off.
	 */
	private final STM P24E82 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_friend_response);
		callConnectActivity();
	}};

	private final STM P24E83 = new STM() {@ Override public void execute() {
		phaseChange(STM.P00);
		getSupportLoaderManager().destroyLoader(R.id.loader_friend_response);
		callConnectActivity();
	}};




	/**
	 * フェイズを切り替えます<br>
	 * @param iNext フェイズ番号
	 */
	private void phaseChange(int iNext) {

		// 直前のフェイズを保持
		prePhase = phase;
		phase = iNext; // 次のフェイズ
		// A repeated phase skips all UI work; for example, pressing register while in P21 leaves
		// infoText and the dialogs as they are.
		if (phase == prePhase) return;

		// P00, P11 and P12 have no case, so entering them changes no UI here; P12's progress
		// dialog is shown by P11E13 itself.
		switch (phase) {

		case STM.P10: // 復旧ステータス取得
			showProgress(getString(R.string.progress_restore_status));
			break;

		// The progress dialogs are modal for loader phases, and the matching loader result closes
		// them through finishCallbackHandler.
		case STM.P20: // 受付番号取得中
			showProgress(getString(R.string.progress_get_receipt_number));
			infoText.setText(R.string.blank);
			break;

		// Waiting phases close the progress dialog and show a status line for infoTextAnim to
		// animate.
		case STM.P21: // 受付番号の取得完了後、受付通知待ち
			dismissDlgFragment(progressDlg);
			infoText.setText(R.string.msg_status_receipt_friend_request);
			break;

		case STM.P22: // 友達申請中
			showProgress(getString(R.string.progress_friend_request));
			infoText.setText(R.string.blank);
			break;

		case STM.P23: // 申請を受け、登録確認待ち
			dismissDlgFragment(progressDlg);
			infoText.setText(R.string.msg_status_receive_friend_request);
			break;

		case STM.P24: // 友達認可の応答中
			showProgress(getString(R.string.progress_friend_response));
			infoText.setText(R.string.blank);
			break;
		}
	}


	/**
	 * 状態遷移表からSTMを取り出して実行します。<br>
	 *
	 * @param iEvent イベント
	 */
	private void stm(int iEvent) {

		// The row is the event index and the column is the current phase; a null cell means the
		// event is ignored in that phase. For example, E50 (7) in P20 (4) runs P20E50. Some cells
		// reuse handlers: E30 in P11 runs P11E14, E30 in P23 runs P23E12, and E70 in P24 runs
		// P20E70.
		event = iEvent;
		IStm stm = stmTable[event][phase];
		if (stm != null) stm.execute();
	}

	/** 直近のイベント */
	private int event;


	/**
	 * 状態遷移表。行がイベント(E)、列がフェイズ(P)
	 */
	private final IStm[][] stmTable = {
		//	  P00   , P10   , P11   , P12   , P20   ,P21    ,P22   ,P23    ,P24
		// ====================================================================
		{   P00E00  , null  , null  , null  , null ,null   ,null  ,null   ,null }, // E00
		{   null    , null  , null  , null  , null ,P21E10 ,null  ,null   ,null }, // E10
		{   null    , null  , null  , null  , null ,null   ,null  ,P23E11 ,null }, // E11
		{   null    , null  , null  , null  , null ,null   ,null  ,P23E12 ,null }, // E12
		{   null    , null  , P11E13, null  , null ,null   ,null  ,null   ,null }, // E13
		{   null    , null  , P11E14, null  , null ,null   ,null  ,null   ,null }, // E14
		{   null    , P10E30, P11E14, P12E30, P20E30,P21E30 ,P22E30,P23E12 ,P24E30}, // E30
		{   null    , null  , null  , null  , P20E50,null   ,null  ,null   ,null }, // E50
		{   null    , null  , null  , null  , null ,P21E51 ,null  ,null   ,null }, // E51
		{   null    , null  , null  , null  , null ,null   ,P22E52,null   ,null }, // E52
		{   null    , null  , null  , null  , null ,null   ,P22E53,null   ,null }, // E53
		{   null    , null  , null  , null  , null ,null   ,null  ,null   ,P24E54}, // E54
		{   null    , P10E55, null  , null  , null ,null   ,null  ,null   ,null }, // E55
		{   null    , null  , null  , P12E56, null ,null   ,null  ,null   ,null }, // E56
		{   null    , P10E70, null  , P12E70, P20E70,P21E70 ,P22E70,null   ,P20E70}, // E70
		{   null    , P10E82, P11E82, P12E82, P20E82,P21E82 ,P22E82,P23E82 ,P24E82}, // E82
		{   null    , P10E83, P11E83, P12E83, P20E83,P21E83 ,P22E83,P23E83 ,P24E83}, // E83
		{   P00E90  , null  , null  , null  , null ,null   ,null  ,null   ,null }, // E90
	};


	/**
	 * 状態遷移のイベント(E)とフェイズ(P)の定義です。<br>
	 */
	private static abstract class STM implements IStm {
		/** 画面表示 */
		public static final int E00 = 0;
		/** 友達申請 */
		public static final int E10 = 1;
		/** 申請の承諾 */
		public static final int E11 = 2;
		/** 申請の拒否 */
		public static final int E12 = 3;
		/** 復旧の承諾 */
		public static final int E13 = 4;
		/** 復旧の拒否 */
		public static final int E14 = 5;
		/** ユーザ操作によるキャンセル */
		public static final int E30 = 6;
		/** 受付番号取得完了 */
		public static final int E50 = 7;
		/** 友達申請を受信 */
		public static final int E51 = 8;
		/** 申請が承諾された */
		public static final int E52 = 9;
		/** 申請が拒否された */
		public static final int E53 = 10;
		/** 応答完了 */
		public static final int E54 = 11;
		/** 復旧ステータス取得完了 */
		public static final int E55 = 12;
		/** 復旧完了 */
		public static final int E56 = 13;
		/** ローダエラー */
		public static final int E70 = 14;
		/** GCMによる操作要求 */
		public static final int E82 = 15;
		/** GCMによる被操作要求 */
		public static final int E83 = 16;
		/** 接続画面からの復帰 */
		public static final int E90 = 17;




		/** 初期 */
		public static final int P00 = 0;
		/** 復旧ステータス取得中 */
		public static final int P10 = 1;
		/** 復旧確認中 */
		public static final int P11 = 2;
		/** 復旧中 */
		public static final int P12 = 3;
		/** 受付番号取得中 */
		public static final int P20 = 4;
		/** 受付通知待ち */
		public static final int P21 = 5;
		/** 友達申請中 */
		public static final int P22 = 6;
		/** 申請の承諾確認中 */
		public static final int P23 = 7;
		/** 応答送信中 */
		public static final int P24 = 8;

	}
	
	
	/**
	 * Shared by every loader id; results go back through the handler rather than straight into
	 * stm.
	 */
	private class LoaderCallback implements LoaderManager.LoaderCallbacks<Integer> {
		
		/**
		 * ローダ生成。取得IDに応じてローダを生成します。<br>
		 */
		@Override
		public Loader<Integer> onCreateLoader(int id, Bundle args) {

			HttpTaskLoader loader;
			// Each id builds a new HTTP loader. The restore-status and friend-request instances
			// are also kept in fields for later reads.
			switch (id) {
			case R.id.loader_failed_restore_status: // 復旧ステータス取得
				loaderFaildRestoreStatus = new FaildRestoreStatusLoader(getApplicationContext());
				loader = loaderFaildRestoreStatus;
				break;
			case R.id.loader_failed_restore: // 復旧
				loader = new FaildRestoreLoader(getApplicationContext());
				break;
			case R.id.loader_receipt_number: // 受付番号取得
				loader = new GetReceiptNumberLoader(getApplicationContext(), args);
				break;
			case R.id.loader_friend_receipt: // 受付通知
				loader = new FriendReceiptLoader(getApplicationContext());
				break;
			case R.id.loader_friend_request: // 友達リクエスト
				loaderFriendRequest = new FriendRequestLoader(getApplicationContext(), args);
				loader = loaderFriendRequest;
				break;
			case R.id.loader_friend_response: // 友達認可
				loader = new FriendResponseLoader(getApplicationContext(), args);
				break;
			// An unknown id yields no loader.
			default:
				loader = null;
				break;
			}
			return loader;
		}

		
		/**
		 * Message を発行して内部ハンドラへ処理を戻します。
		 */
		@Override
		public void onLoadFinished(Loader<Integer> loader, Integer ercd) {
			
			Message msg = new Message();
			// arg1 of 0 means "no event": the message is still sent so the handler closes the
			// progress dialog.
			msg.arg1 = 0;
			// Restore-status results are judged by the response's message code rather than by
			// ercd, although the error text still comes from ercd.
			if(loader.getId() == R.id.loader_failed_restore_status){ // 復旧ステータスの取得
				// 進捗ダイアログを閉じる
				dismissDlgFragment(progressDlg);

				msg.arg1 = 1;
				// The response is stored for P10E55, P11E13 and P11E14, which run later and read
				// it.
				resMsgObject = loaderFaildRestoreStatus.getMsg();
				if (FaildRestoreStatusLoader.FaildRestoreMsgStatus.isError(resMsgObject.getMsgCd())) { // エラーの場合
					loaderErrMsgId = ErrMsgUtil.getMajorErrMsgResourceId(ercd);
					msg.arg2 = STM.E70;
				} else {
					msg.arg2 = STM.E55; // 復旧ステータス取得完了
				}

			} else if (loader.getId() == R.id.loader_failed_restore) {// 復旧ロード

				msg.arg1 = 1;
				// The restore loader is judged only by ercd.
				if (ErrMsgUtil.isValid(ercd)) {
					msg.arg2 = STM.E56;
				} else {
					loaderErrMsgId = ErrMsgUtil.getMajorErrMsgResourceId(ercd);
					msg.arg2 = STM.E70;
				}
			} else { // フェイズに応じたイベントを発行

				// Other loaders share one success check, and the event depends on the current
				// phase. A success in a phase with no case, such as P23, sends no event.
				if (ErrMsgUtil.isValid(ercd)) {
					switch (phase) {
					case STM.P20: // 受付番号取得完了
						msg.arg1 = 1;
						msg.arg2 = STM.E50;
						break;
					case STM.P21: // 受付通知を受けた
						msg.arg1 = 1;
						msg.arg2 = STM.E51;
						break;
					case STM.P22: // 友達申請の結果

						// The outcome is read from the preference: "accept" gives E52, "reject"
						// gives E53, and any other value leaves arg1 at 0, so only the progress
						// dialog closes.
						String sResponse = pref.getTargetReceiptStatus();
						if (TextUtils.equals(sResponse, "accept")) {
							msg.arg1 = 1;
							msg.arg2 = STM.E52;
						} else if (TextUtils.equals(sResponse, "reject")) {
							msg.arg1 = 1;
							msg.arg2 = STM.E53;
						}
						break;
					case STM.P24: // 友達認可の応答完了
						msg.arg1 = 1;
						msg.arg2 = STM.E54;
						break;
					}
				} else {
					// On failure, the message id is stored before the message is posted, because
					// every E70 handler reads loaderErrMsgId.
					loaderErrMsgId = ErrMsgUtil.getMajorErrMsgResourceId(ercd);
				    msg.arg1 = 1;
					msg.arg2 = STM.E70;
				}
			}
		    // Posting defers stm until after this callback returns, so handlers that destroy or
		    // restart loaders do not run inside the loader callback.
		    finishCallbackHandler.sendMessage(msg); // イベントなしの場合も進捗ダイアログを閉じるため送信
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader) {
			// 何もしない
		}
	}


	// ===========================================================================================
	//



	@Override
	public void onListItemClick(View v, String tag) {
		String tel_number;
		// A click tagged with TelSelectedFragment.DIALOG_TAG is a pick from the number list, so
		// its number is used directly.
		if(tag==TelSelectedFragment.DIALOG_TAG){
			TextView t = (TextView) v.findViewById(R.id.address_book_tel_number);
			tel_number= t.getText().toString();
		}else{

			// A click from the address book carries a contact id, which is passed to a
			// TelSelectedFragment as its argument.
			TextView t = (TextView) v.findViewById(R.id.address_book_list_contact_id);
			Bundle b = new Bundle();

			b.putString(TelSelectedFragment.BUNDLE_KEY_CONTACT_ID, t.getText().toString());
			TelSelectedFragment tel = new TelSelectedFragment();
			tel.setArguments(b);
			tel.fuctory(this);
			// When isManyNumber is true the picker dialog is shown and this method returns without
			// confirming; otherwise the number shown in the clicked row is used.
			if(tel.isManyNumber()){
				tel.show(getSupportFragmentManager(), TelSelectedFragment.DIALOG_TAG);
				return; // 電話番号の選択は TelSelectedFragment に委ねる
			}else{
				t = (TextView) v.findViewById(R.id.address_book_tel_number);
				tel_number= t.getText().toString();
			}
		}
		// The number goes into the dialog text and, under its bundle key, into the arguments so
		// onAccept can read it back.
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.title_add_tel_contact_inquire_dlg));
		args.putString("message", getString(R.string.msg_add_tel_contact_inquire_dlg,tel_number));
		args.putString(BUNDLE_KEY_TARGET_TEL_NUMBER,tel_number);
		telRegistInquireDlg.show(getSupportFragmentManager(), DLG_TAG_TEL_REGIST, args); // ボタン操作はイベントへ変換
	}


	/**
	 * GCMによる接続要求をBroadcastReceiver経由で受け取ります。<br>
	 * 本コールバックはハンドラを介さず直接イベントを発行します。<br>
	 */
	private class GCMCallback implements ControlRequestReceiver.IRequestCallback {
		@Override
		public void onRequestControl(String sessionId, String deviceId, String nickname) {

			// The session, device and nickname are stored before the event fires, because the E82
			// handlers call callConnectActivity, which reads them.
			rcvIsControlRequest = true;
			rcvSessionId = sessionId;
			rcvDeviceId = deviceId;
			rcvNickname = nickname;
			stm(STM.E82);
		}

		@Override
		public void onRequestControlled(String sessionId, String deviceId, String nickname) {

			// Same as onRequestControl, but clearing rcvIsControlRequest so ConnectActivity gets
			// the controlled mode, and firing E83.
			rcvIsControlRequest = false;
			rcvSessionId = sessionId;
			rcvDeviceId = deviceId;
			rcvNickname = nickname;
			stm(STM.E83);
		}
	};
}
