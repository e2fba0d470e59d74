/*
 * Asks a yes-or-no question in an alert built from a title, a message and optional button label
 * IDs taken from the arguments, and reports the answer to the host activity through ICallback by
 * tag. A positive click calls onAccept, a negative click or a cancel calls onReject, and the close
 * that follows calls onDismiss. The host must implement ICallback, or attaching throws.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

/**
 * ダイアログフラグメント
 *
 */
public class InquireDialogFragment extends DialogFragment
    implements DialogInterface.OnClickListener {
    /** タイトル取得用バンドルキー(String) */
    public static final String BUNDLE_KEY_TITLE = "title";
    /** メッセージ取得用バンドルキー(String) */
    public static final String BUNDLE_KEY_MESSAGE = "message";
    /** 肯定ボタンタイトル取得用バンドルキー(int) */
    public static final String BUNDLE_KEY_YES_BTN_TITLE = "yes_title";
    /** 否定ボタンタイトル取得用バンドルキー(int) */
    public static final String BUNDLE_KEY_NO_BTN_TITLE = "no_title";

    /** リスナインターフェース */
    public interface ICallback {
        void onAccept(String tag);
        void onReject(String tag);
        void onDismiss(String tag);
    }

    private ICallback m_listener;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //パラメータからタイトルを設定する
        Bundle args = getArguments();
        // getInt returns 0 for a missing key, and 0 is never a valid resource ID, so a bundle
        // without label IDs falls back to the yes and no strings.
        int iYesId = args.getInt(BUNDLE_KEY_YES_BTN_TITLE);
        if (iYesId == 0) {
            iYesId = R.string.yes;
        }
        int iNoId = args.getInt(BUNDLE_KEY_NO_BTN_TITLE);
        if (iNoId == 0) {
            iNoId = R.string.no;
        }
        return new CustomAlertDialogBuilder(getActivity())
            .setTitle(args.getString(BUNDLE_KEY_TITLE))
            .setMessage(args.getString(BUNDLE_KEY_MESSAGE))
            .setPositiveButton(iYesId,this)
            .setNegativeButton(iNoId,this)
            .create();
        }

    /**
     * Cancelling with the back key counts as a rejection, so the host gets onReject and then
     * onDismiss when the dialog closes.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        //ダイアログクローズ時
        if (m_listener != null) {
            m_listener.onReject(getTag());
        }
        super.onCancel(dialog);
    }

    /**
     * Attachment fails with ClassCastException when the activity lacks ICallback, so a missing
     * host implementation shows up at once instead of silently losing answers.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ICallback) {
            m_listener = (ICallback)activity;
        } else {
            throw new ClassCastException("listener faild");
        }
    }

    /**
     * Cleared so that no callback reaches a detached activity.
     */
    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }

    /**
     * Only positive and negative buttons are set on this dialog, so those are the only which
     * values that reach the listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (m_listener != null) {
            switch(which) {
            case Dialog.BUTTON_POSITIVE:
                m_listener.onAccept(getTag());
                break;
            case Dialog.BUTTON_NEGATIVE:
                m_listener.onReject(getTag());
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDismiss(getTag());
        }
    }

    /**
     * 表示
     * @param manager マネージャ
     * @param tag タグ
     * @param arg パラメータ
     */
    public void show(FragmentManager manager,String tag,Bundle arg) {
        //パラメータをセット
        setArguments(arg);
        //ダイアログ表示
        FragmentTransaction ft = manager.beginTransaction();
        // arg must not be null, since onCreateDialog reads it without a check;
        // commitAllowingStateLoss allows showing after the state is saved, though the dialog may
        // then be lost on restore.
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
