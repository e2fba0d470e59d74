/*
 * Provides a standalone send box for chat text: a switcher between message and question mode, an
 * edit field with a remaining-character counter, and a send button. Text edits, the Enter key and
 * button clicks lead to updateView or sendMessage, which hand the text to the host activity
 * through ICallback and clear the field. Mode, the waiting-for-answer flag and the enabled flag
 * are saved across recreation. The public setters and onRcvAnswer change them from outside,
 * redrawing only while resumed, and while disabled the whole fragment view is hidden.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import jp.co.telvezo.optia.R;

/**
 * 入力画面フラグメント
 *
 */
public class ChatInputFragment extends Fragment
    implements TextWatcher,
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

    /** ルートビュー */
    private View m_rootView = null;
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

    /**
     * The listener is set only when the host activity implements ICallback; otherwise it stays
     * null and sending is skipped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ICallback) {
            m_listener = (ICallback)activity;
        }
    }

    /**
     * Dropping the listener on detach keeps a later send from calling an activity that is gone.
     */
    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }
    
    /**
     * Mode and flags come back from the saved bundle on recreation; the static colours and limit
     * are shared by all instances and reloaded here before onResume first uses them.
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
        COLOR_LEFT_COUNT_OK = getResources().getColor(R.color.chatlog_left_count_ok);
        COLOR_LEFT_COUNT_NG = getResources().getColor(R.color.chatlog_left_count_ng);
        INPUT_MAX = getResources().getInteger(R.integer.chat_input_max_characters);
    }
    
    /**
     * Writes the same three keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_KEY_MODE,m_mode);
        outState.putBoolean(BUNDLE_KEY_WAIT_ANSWER,m_waitAnswer);
        outState.putBoolean(BUNDLE_KEY_ENABLED,m_enabled);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflated with attachToRoot false, so the returned view is the layout's own root; the
     * fragment manager adds it to the container, and updateView hides or shows it as a whole.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //layoutの生成
        View v = inflater.inflate(R.layout.chat_input, container, false);
        //表示関係初期化
        m_vswMode = (ViewSwitcher)v.findViewById(R.id.view_sw_sendmode);
        m_btnMessage = (Button)v.findViewById(R.id.button_message);
        m_btnMessage.setOnClickListener(this);
        m_btnQuestion = (Button)v.findViewById(R.id.button_question);
        m_btnQuestion.setOnClickListener(this);
        m_editText = (EditText)v.findViewById(R.id.edit_text);
        m_editText.addTextChangedListener(this);
        m_editText.setOnKeyListener(this);
        m_textLeft = (TextView)v.findViewById(R.id.text_left_count);
        m_btnSend = (Button)v.findViewById(R.id.button_send);
        m_btnSend.setOnClickListener(this);
        m_rootView = v;
        return m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Brings the views in line with state set by the setters or restored while the fragment was
     * not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    // ----implements TextWatcher----------
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Every edit, including the clear in sendMessage, refreshes the counter and the send button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateView();
    }
    // ---------------------------------
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key release is handled, so one Enter press sends once; returning false leaves the
        // event to the EditText's own handling.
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
        // Each showNext flips the two-child switcher. button_message enters question mode only
        // when no answer is awaited, while button_question returns to message mode
        // unconditionally.
        switch(v.getId()) {
        case R.id.button_message:
            //メッセージモード
            if (!m_waitAnswer) {
                m_mode = MODE_QUESTION;
                m_vswMode.showNext();
            }
            break;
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
        // Clearing the wait lets question mode be chosen again; if not resumed, the redraw waits
        // for onResume.
        m_waitAnswer = false;
        if (isResumed()) {
            updateView();
        }
    }
    /**
     * 強制メッセージ送信モード有効化.
     */
    public void setForceMessageMode() {
        // Force mode sends as a message and hides the mode switcher in updateView; nothing in this
        // class shows the switcher again.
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
        // False hides the whole fragment view at the next redraw.
        m_enabled = enable;
        if (isResumed()) {
            updateView();
        }
    }

    /**
     * 表示更新
     */
    private void updateView() {
        if (m_enabled) {
            m_rootView.setVisibility(View.VISIBLE);
            switch(m_mode) {
            case MODE_MESSAGE:
                //文書モードのため変更なし
                break;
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
            // The counter may go negative: a limit of 100 with 103 characters typed shows -3 in
            // the NG colour and disables send.
            int num = INPUT_MAX - cnt;
            m_textLeft.setText(String.valueOf(num));
            m_textLeft.setTextColor(num >= 0 ? COLOR_LEFT_COUNT_OK : COLOR_LEFT_COUNT_NG);
            //送信ボタン
            m_btnSend.setEnabled(isSendPermit());
        } else {
            //入力部分は無効化
            m_rootView.setVisibility(View.GONE);
        }
    }
    /**
     * メッセージを送信する
     */
    private void sendMessage() {
        // Nothing happens without a listener or with empty or over-limit text, and the typed text
        // then stays in the field.
        if (isSendPermit() && m_listener != null) {
            String sMessage = m_editText.getText().toString();
            m_editText.getEditableText().clear();
            switch(m_mode) {
            case MODE_MESSAGE:
            case MODE_FORCE_MESSAGE:
                m_listener.onSendMessage(sMessage);
                break;
            // A question resets the mode to message, flips the switcher back and sets the wait
            // flag until onRcvAnswer.
            case MODE_QUESTION:
                m_listener.onSendQuestion(sMessage);
                m_mode = MODE_MESSAGE;
                m_vswMode.showNext();
                m_waitAnswer = true;
                break;
            }
            updateView();
        }
    }
    /**
     * 送信許可状態かどうかを判定する
     * @return 送信許可ならtrue
     */
    private boolean isSendPermit() {
        // Allows from 1 to INPUT_MAX characters inclusive; an empty field is never sendable.
        int cnt = m_editText.getText().length();
        int num = INPUT_MAX - cnt;
        return (cnt > 0 && num >= 0);
    }

}
