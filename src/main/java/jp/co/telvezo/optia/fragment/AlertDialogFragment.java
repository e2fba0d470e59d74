/*
 * Shows a simple message dialog whose title and message come from the arguments, with a single OK
 * button. The host activity must implement InquireDialogFragment.ICallback, and closing the dialog
 * reports this fragment's tag to it through onDismiss. show commits its own transaction, allowing
 * state loss, instead of calling DialogFragment.show.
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
 * アラートダイアログ
 *
 */
public class AlertDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_MESSAGE = "message";

    private InquireDialogFragment.ICallback m_listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are required here; the keys read below match BUNDLE_KEY_TITLE and
        // BUNDLE_KEY_MESSAGE, and show(manager, tag, args) is where they are set.
        Bundle args = getArguments();

        // The OK button has no listener, so pressing it just dismisses the dialog, which leads to
        // onDismiss.
        return new CustomAlertDialogBuilder(getActivity())
                .setTitle(args.getString("title"))
                // タイトル
                .setMessage(args.getString("message"))
                // メッセージ
                .setPositiveButton(R.string.ok, null) // OKボタン
                .create();
    }

    /**
     * ダイアログがキャンセルされた際に呼ばれる
     * The dialog is dismissed after the cancel, so onDismiss below notifies the host once.
     *
     * @param dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * フラグメントがAttachされた際（Activity側にセットされたとき）に呼ばれる
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof InquireDialogFragment.ICallback) {
            // ダイアログを閉じるときに親のActivityに通知
            m_listener = (InquireDialogFragment.ICallback) activity;
        } else {
            throw new ClassCastException("listener faild");
        }
    }

    /**
     * フラグメントが外された際（Activity側で解除された場合）に呼ばれる
     */
    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // ダイアログを閉じるときに親のActivityに通知
        if (m_listener != null) {
            m_listener.onDismiss(getTag());
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Runs for OK, the back key and outside touches alike; after onDetach the listener is null
        // and nothing is reported.
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDismiss(getTag());
        }
    }

    /**
     * アラートダイアログに対して引数付きのshowを行う
     *
     * @param manager
     * @param tag
     * @param args
     */
    public void show(FragmentManager manager, String tag, Bundle args) {
        setArguments(args);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // Unlike commit, this does not throw when the host has already saved its state, but the
        // added dialog may then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }
}
