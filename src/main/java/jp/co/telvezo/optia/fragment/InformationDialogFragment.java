/*
 * Shows a one-button alert built from a title and a message passed as arguments. It tells a host
 * activity that implements ICallback when the OK button is pressed or the dialog closes, both
 * through onDismiss with the fragment's tag. The listener is taken from the activity on attach and
 * cleared on detach.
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
 * alart表示フラグメント
 *
 */
public class InformationDialogFragment extends DialogFragment
    implements DialogInterface.OnClickListener {
    /** タイトル取得用バンドルキー(String) */
    public static final String BUNDLE_KEY_TITLE = "title";
    /** メッセージ取得用バンドルキー(String) */
    public static final String BUNDLE_KEY_MESSAGE = "message";

    /** リスナインターフェース */
    public interface ICallback {
        /**
         * Receives the tag given to show(), so one host can tell several of these dialogs apart.
         */
        void onDismiss(String tag);
    }

    private ICallback m_listener;
    
    /**
     * Arguments must be set before the dialog is built, as show() does; without them getArguments
     * returns null and reading them throws.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //パラメータからタイトルを設定する
        Bundle args = getArguments();
        return new CustomAlertDialogBuilder(getActivity())
            .setTitle(args.getString(BUNDLE_KEY_TITLE))
            .setMessage(args.getString(BUNDLE_KEY_MESSAGE))
            .setPositiveButton(R.string.ok, this)
            .create();
        }

    /**
     * The dialog is dismissed after the cancel, so onDismiss below reports it once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        //ダイアログクローズ時
        super.onCancel(dialog);
    }

    /**
     * The host is optional here: an activity without ICallback leaves the listener null, and the
     * dialog then works without reporting anything.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ICallback) {
            m_listener = (ICallback)activity;
        } else {
            m_listener = null;
        }
    }

    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }

    /**
     * Only the positive button is reported; any other which value is ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (m_listener != null) {
            switch(which) {
            case Dialog.BUTTON_POSITIVE:
                m_listener.onDismiss(getTag());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs whenever the dialog closes, by button or back key, and reports only while a host
     * listener is attached.
     */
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
     * @param title タイトル
     * @param message メッセージ
     */
    public void show(FragmentManager manager,String tag,String title,String message) {
        //パラメータをセット
        Bundle b = new Bundle();
        // show() builds the argument bundle itself, so callers pass only the two strings.
        b.putString(BUNDLE_KEY_TITLE, title);
        b.putString(BUNDLE_KEY_MESSAGE, message);
        setArguments(b);
        //ダイアログ表示
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss avoids an exception when the dialog is shown after the activity
        // has saved its state, at the cost that it may not come back after a restore.
        ft.commitAllowingStateLoss();
    }
}
