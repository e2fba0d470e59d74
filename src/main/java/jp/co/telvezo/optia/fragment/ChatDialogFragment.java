/*
 * Shows the chat log and a message input together in one dialog. onCreateDialog inflates the log
 * list and the input area into a single layout. onActivityCreated then attaches a cursor adapter
 * fed by a CursorLoader over the chat log provider, while the input widgets route clicks, released
 * Enter keys and text edits to sendMessage and updateView. Send mode, the waiting-for-answer flag
 * and the enabled flag are saved to and restored from the instance-state bundle across recreation.
 * The public setters and onRcvAnswer change that state from outside and redraw only while resumed,
 * and onResume redraws to catch up on anything set earlier. Typed text goes to the host activity
 * through ICallback, either as a message or as a question.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.LogCursorAdapter;
import jp.co.telvezo.optia.model.ChatLogProvider;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

/**
 * チャットログダイアログ用フラグメント
 *
 */
public class ChatDialogFragment extends DialogFragment 
    implements LoaderManager.LoaderCallbacks<Cursor>,
    TextWatcher,
    View.OnKeyListener,
    View.OnClickListener{
    /** 送信モード取得バンドルキー(Int) */
    public static final String BUNDLE_KEY_MODE = "mode";
    /** 回答待ちフラグ取得バンドルキー(boolean) */
    public static final String BUNDLE_KEY_WAIT_ANSWER = "wait_answer";
    /** 入力可能フラグ取得バンドルキー(boolean) */
    public static final String BUNDLE_KEY_ENABLED = "enabled";

    /** 文書送信モード */
    public static final int MODE_MESSAGE = 1;
    /** 質問送信モード */
    public static final int MODE_QUESTION = 2;
    /** 文書送信強制モード */
    public static final int MODE_FORCE_MESSAGE = 3;

    /** Loader ID */
    private static final int CURSOR_LOADER = 0x00;

    /** コンテントURI */
    private static final ChatLogProvider.Contract CHAT_LOG =  ChatLogProvider.Contract.CHAT_LOG;

    /** コールバックリスナ */
    public interface ICallback {
        /**
         * 文書送信要求イベント.
         * @param message 送信文章
         */
        void onSendMessage(String message);
        /**
         * 質問送信要求イベント.
         * @param message 送信文章
         */
        void onSendQuestion(String message);
    }

    /** ログ表示ListView */
    private ListView m_listLog = null;
    /** 入力ViewGroup */
    private View m_inputView = null;
    /** 送信方式切替ViewSwitcher */
    private ViewSwitcher m_vswMode = null;
    /** 文章送信ボタン */
    private Button m_btnMessage = null;
    /** 質問送信ボタン */
    private Button m_btnQuestion = null;
    /** 入力エリアEdit */
    private EditText m_editText = null;
    /** 入力残り文字数表示 */
    private TextView m_textLeft = null;
    /** 送信ボタン */
    private Button m_btnSend = null;
    /** ログ表示アダプタ */
    private LogCursorAdapter m_ca = null;

    /** コールバックリスナ */
    private ICallback m_listener = null;

    /** 現在の送信方式 */
    private int m_mode = MODE_MESSAGE;
    /** 回答待ち状態 */
    private boolean m_waitAnswer = false;
    /** 入力状態 */
    private boolean m_enabled = false;

    /** 入力可能文字数表示の色(OKカラー) */
    private static int COLOR_LEFT_COUNT_OK;
    /** 入力可能文字数表示の色(NGカラー) */
    private static int COLOR_LEFT_COUNT_NG;
    /** 最大入力可能数 */
    private static int INPUT_MAX;

    /**
     * The host activity becomes the listener only if it implements ICallback; otherwise m_listener
     * stays null and sendMessage does nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ICallback) {
            m_listener = (ICallback)activity;
        }
    }
    
    /**
     * On recreation the saved mode and flags come back from the bundle, with message mode, not
     * waiting and disabled as the defaults for any missing key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面回転復帰用
        if (savedInstanceState != null) {
            m_mode = savedInstanceState.getInt(BUNDLE_KEY_MODE,MODE_MESSAGE);
            m_waitAnswer = savedInstanceState.getBoolean(BUNDLE_KEY_WAIT_ANSWER,false);
            m_enabled = savedInstanceState.getBoolean(BUNDLE_KEY_ENABLED,false);
        }
        // These values are static, so all instances share them; each onCreate reloads them from
        // resources before the first updateView in onResume reads them.
        COLOR_LEFT_COUNT_OK = getResources().getColor(R.color.chatlog_left_count_ok);
        COLOR_LEFT_COUNT_NG = getResources().getColor(R.color.chatlog_left_count_ng);
        INPUT_MAX = getResources().getInteger(R.integer.chat_input_max_characters);
    }
    
    /**
     * Writes exactly the three keys that onCreate reads back, so mode and flags survive a
     * rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_KEY_MODE,m_mode);
        outState.putBoolean(BUNDLE_KEY_WAIT_ANSWER,m_waitAnswer);
        outState.putBoolean(BUNDLE_KEY_ENABLED,m_enabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //layoutの生成
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog becomes its container through setView.
        View rootView = inflater.inflate(R.layout.chat_log_dlg, null,false);
        //ログ部分を追加
        inflater.inflate(R.layout.chat_log,(ViewGroup)rootView.findViewById(R.id.layout_chat_log),true);
        //ListView(ログ部)
        m_listLog = (ListView)rootView.findViewById(android.R.id.list);
        // The view with id empty is shown in place of the list while the adapter has no rows.
        m_listLog.setEmptyView(rootView.findViewById(android.R.id.empty));
        //入力部分を追加
        m_inputView = inflater.inflate(R.layout.chat_input,(ViewGroup)rootView.findViewById(R.id.layout_chat_input),true);
        //表示関係初期化
        m_vswMode = (ViewSwitcher)rootView.findViewById(R.id.view_sw_sendmode);
        // m_inputView, set just above, is the layout_chat_input container itself, because inflate
        // with attachToRoot true returns the parent; updateView hides or shows that whole area.
        m_btnMessage = (Button)rootView.findViewById(R.id.button_message);
        m_btnMessage.setOnClickListener(this);
        m_btnQuestion = (Button)rootView.findViewById(R.id.button_question);
        m_btnQuestion.setOnClickListener(this);
        m_editText = (EditText)rootView.findViewById(R.id.edit_text);
        // Every edit reaches afterTextChanged, which redraws the remaining count and the send
        // button state.
        m_editText.addTextChangedListener(this);
        m_editText.setOnKeyListener(this);
        m_textLeft = (TextView)rootView.findViewById(R.id.text_left_count);
        m_btnSend = (Button)rootView.findViewById(R.id.button_send);
        m_btnSend.setOnClickListener(this);
        //ダイアログ作成
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.chat_log_dlg_title);
        builder.setView(rootView);
        builder.setCancelable(true);
        AlertDialog dlg = builder.create();
        // Back still cancels the dialog because it is cancelable, but a tap outside it does not.
        dlg.setCanceledOnTouchOutside(false);
        //キャンセルのリスナ(クローズ、インスタンスの破棄)
        dlg.setOnCancelListener(this);
        //ダイアログクローズ、インスタンスの破棄
        dlg.setOnDismissListener(this);

        return dlg;
    }

    /**
     * Runs after onCreateDialog, so m_listLog and the dialog window already exist here. initLoader
     * with a fixed ID reconnects to the existing loader after recreation instead of creating a new
     * one, and resizing the window for the soft keyboard keeps the input row above the keyboard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //ログ表示アダプタ生成
        m_ca = new LogCursorAdapter(getActivity());
        m_listLog.setAdapter(m_ca);
        //Loaderの生成
        getLoaderManager().initLoader(CURSOR_LOADER, null, this);
        //SoftkeyInput Modeの変更
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    /**
     * Brings the input area in line with state set by the setters or restored while the fragment
     * was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    // ----implements LoaderCallbacks----------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Loaderの作成
        // Null projection, selection and sort mean every column and row of the chat log, in the
        // provider's default order. initLoader reuses this loader by its ID across rotation.
        return new CursorLoader(getActivity(), 
                CHAT_LOG.CONTENT_URI, 
                null, 
                null,
                null, 
                null);
    }

    /**
     * The loader owns the cursor; swapCursor hands the new one to the adapter without closing the
     * previous one, which the loader closes itself.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //アダプタに設定
        m_ca.swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor, so the list never reads a
     * closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //アダプタのCursor解除
        m_ca.swapCursor(null);
    }
    // ---------------------------------------

    // ----implements TextWatcher----------
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Text changes, including the clear in sendMessage, land here, so the counter and send button
     * always follow the current text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateView();
    }
    // ---------------------------------
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on key release, so one Enter press sends once rather than on both down and up.
        // Returning false leaves the event unconsumed, so the EditText still gets its default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_UP){
            switch(v.getId()) {
            case R.id.edit_text:
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    //ENTERキーでメッセージ送信
                    sendMessage();
                }
                break;
            }
        }
        return false;
    }
    // ----implements OnclickListener----------
    @Override
    public void onClick(View v) {
        // Each showNext flips the ViewSwitcher between its two children. Tapping button_message
        // sets question mode unless an answer is awaited, in which case neither the mode nor the
        // switcher changes.
        switch(v.getId()) {
        case R.id.button_message:
            //メッセージモード
            if (!m_waitAnswer) {
                m_mode = MODE_QUESTION;
                m_vswMode.showNext();
            }
            break;
        // Sets message mode and flips the switcher with no check on the waiting flag.
        case R.id.button_question:
            //質問モード
            m_mode = MODE_MESSAGE;
            m_vswMode.showNext();
            break;
        case R.id.button_send:
            //送信ボタン
            sendMessage();
            break;
        }
    }
    //-----------------------------------------
    /**
     * 割り込みメッセージ受信イベント.
     */
    public void onRcvMessage() {
    }
    /**
     * 質問受信イベント.
     */
    public void onRcvQuestion() {
    }
    /**
     * 回答受信イベント.
     */
    public void onRcvAnswer() {
        // Clearing the flag lets button_message switch to question mode again; views are touched
        // only while resumed, otherwise onResume redraws later.
        m_waitAnswer = false;
        if (isResumed()) {
            updateView();
        }
    }
    /**
     * 強制メッセージ送信モード有効化.
     */
    public void setForceMessageMode() {
        // Force mode sends through onSendMessage, and updateView hides the mode switcher; no
        // statement in this class sets the switcher back to VISIBLE.
        m_mode = MODE_FORCE_MESSAGE;
        if (isResumed()) {
            updateView();
        }
    }
    /**
     * 入力の可否を設定する
     * @param enable 入力可能ならtrue
     */
    public void setEnabled(boolean enable) {
        // False hides the whole input area at the next redraw while the log list stays visible.
        m_enabled = enable;
        if (isResumed()) {
            updateView();
        }
    }

    /**
     * 表示更新
     */
    private void updateView() {
        // Disabled input is hidden rather than greyed out, so the counter and send button are
        // refreshed only while it is shown.
        if (m_enabled) {
            m_inputView.setVisibility(View.VISIBLE);
            switch(m_mode) {
            case MODE_MESSAGE:
                //文書モードのため変更なし
                break;
            // The switcher is advanced only when it is not already on m_btnQuestion, so repeated
            // redraws keep it on that button instead of flipping it back.
            case MODE_QUESTION:
                //質問モードのため変更必要なら更新
                if (!m_vswMode.getCurrentView().equals(m_btnQuestion)) {
                    m_vswMode.showNext();
                }
                break;
            case MODE_FORCE_MESSAGE:
                //強制文書モードのため非表示化
                m_vswMode.setVisibility(View.GONE);
                break;
            }
            //残り文字数
            int cnt = m_editText.getText().length();
            // The count can go negative: with a limit of 100 and 103 characters typed, it shows -3
            // in the NG colour and isSendPermit disables the send button.
            int num = INPUT_MAX - cnt;
            m_textLeft.setText(String.valueOf(num));
            m_textLeft.setTextColor(num >= 0 ? COLOR_LEFT_COUNT_OK : COLOR_LEFT_COUNT_NG);
            //送信ボタン
            m_btnSend.setEnabled(isSendPermit());
        } else {
            //入力部分は無効化
            m_inputView.setVisibility(View.GONE);
        }
    }
    /**
     * メッセージを送信する
     */
    private void sendMessage() {
        // Sends only when the text is non-empty and within the limit and a listener exists;
        // otherwise Enter or the send button does nothing and the text stays in the field.
        if (isSendPermit() && m_listener != null) {
            String sMessage = m_editText.getText().toString();
            // The text is copied before clearing, and clearing fires afterTextChanged, so the
            // counter resets to the full limit at once.
            m_editText.getEditableText().clear();
            switch(m_mode) {
            case MODE_MESSAGE:
            case MODE_FORCE_MESSAGE:
                m_listener.onSendMessage(sMessage);
                break;
            // After a question, the mode returns to message, the switcher is flipped back and the
            // waiting flag blocks question mode until onRcvAnswer clears it.
            case MODE_QUESTION:
                m_listener.onSendQuestion(sMessage);
                m_mode = MODE_MESSAGE;
                m_vswMode.showNext();
                m_waitAnswer = true;
                break;
            }
            // Redraws so the send button reflects the cleared text and the new mode.
            updateView();
        }
    }
    /**
     * 送信許可状態かどうかを判定する
     * @return 送信許可ならtrue
     */
    private boolean isSendPermit() {
        // cnt > 0 rejects empty text and num >= 0 rejects text over the limit, so from 1 up to
        // exactly INPUT_MAX characters is allowed.
        int cnt = m_editText.getText().length();
        int num = INPUT_MAX - cnt;
        return (cnt > 0 && num >= 0);
    }

    /**
     * 表示
     * @param manager マネージャ
     * @param tag タグ
     * @param arg バンドル
     */
    public void show(FragmentManager manager, String tag,Bundle arg) {
        //パラメータをセット
        setArguments(arg);
        //ダイアログ表示
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // setArguments must run before this add, since it throws once the fragment is active.
        // commitAllowingStateLoss lets the dialog be added after the activity has saved its state
        // without an exception, but such an add can be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
    }
}
