/*
 * Wraps one themed AlertDialog so callers can build it through one builder-style API whatever the
 * Android version. The constructor picks the backing object: on SDK 9 and 10 a themed AlertDialog
 * subclass is made directly, and on every other SDK a themed AlertDialog.Builder is made. Each
 * setter then forwards to whichever of the two exists, checking the direct dialog first. The title
 * is the exception: it is only stored, and create() turns it into a custom title view. On the
 * builder path, create() must run before either button getter, because only create() produces the
 * dialog those getters read.
 */
package jp.co.telvezo.optia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.telvezo.optia.R;

/**
 * <pre>
 * 機能 : AlertDialog/AlertDialog.Builderの代替クラス
 *      (バージョンに応じた方法でテーマを適用する)
 * </pre>
 */
public class CustomAlertDialogBuilder
{
    /**
     * 機能 : 代替AlertDialogクラス
     *       テーマを指定してAlertDialogを生成するためのクラス
     */
    private class CustomAlertDialog extends AlertDialog
    {
        /**
         * AlertDialog's (Context, int) constructor is protected, so this subclass exposes it to
         * make a dialog with the chosen theme on the direct-dialog path.
         */
        protected CustomAlertDialog(Context context, int theme)
        {
            super(context, theme);
        }
    }
    /**
     * Only used to resolve string resource IDs; every int overload does nothing when it is null.
     */
    private Context m_context = null;
    /**
     * 代替AlertDialog
     * (Android2.3系では使用される、それ以外では使用されない)
     */
    private AlertDialog m_dialog = null;
    /**
     * Set only on SDKs other than 9 and 10; exactly one of this and m_dialog is non-null after
     * construction.
     */
    private AlertDialog.Builder m_builder = null;
    /**
     * Filled by create() on the builder path; stays null until then, which is what the button
     * getters test.
     */
    private AlertDialog m_builder_created_dlg = null;
    /**
     * Kept here rather than passed to the dialog or builder, so the title takes effect only when
     * create() runs.
     */
    private String m_title;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public CustomAlertDialogBuilder(Context context)
    {
        m_context = context;

        // Both non-Gingerbread branches build the same themed Builder. For example, SDK 10 takes
        // the direct-dialog path, and SDK 11 or any later value falls through to a Builder.
        switch(android.os.Build.VERSION.SDK_INT)
        {
        case android.os.Build.VERSION_CODES.GINGERBREAD:
        case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
            m_dialog = new CustomAlertDialog(context, R.style.MyDialogTheme);
            break;

        case android.os.Build.VERSION_CODES.HONEYCOMB:
        case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
        case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:
            m_builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            break;

        default:
            m_builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            break;
        }
    }

    /**
     * サポートするリソースからタイトル文字列を設定する
     * @param textId タイトル文字列リソースID
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setTitle(int textId)
    {
        if (m_context != null) {
            // Resolves the resource to a string and reuses the String overload, so both title
            // paths end in m_title.
            setTitle(m_context.getString(textId));
        }
        return this;
    }

    /**
     * サポートする文字列からタイトル文字列を設定する
     * @param title タイトル文字列
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setTitle(String title)
    {
        // The last call wins, and a call made after create() does not change a dialog that was
        // already created.
        m_title = title;
        return this;
    }

    /**
     * サポートするリソースからメッセージ文字列を設定する
     * @param textId メッセージ文字列リソースID
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setMessage(int textId)
    {
        if (m_context != null) {
            setMessage(m_context.getString(textId));
        }
        return this;
    }

    /**
     * サポートする文字列からメッセージ文字列を設定する
     * @param message メッセージ文字列
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setMessage(CharSequence message)
    {
        // The same dispatch is used by every setter: the direct dialog is preferred, then the
        // builder, and nothing happens if neither exists.
        if (m_dialog != null) {
            m_dialog.setMessage(message);
        } else if (m_builder != null) {
            m_builder.setMessage(message);
        }

        return this;
    }

    /**
     * キャンセル可否を設定する
     * @param cancelable キャンセルを有効にする場合はtrue
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setCancelable(boolean cancelable)
    {
        if (m_dialog != null) {
            m_dialog.setCancelable(cancelable);
        } else if (m_builder != null) {
            m_builder.setCancelable(cancelable);
        }

        return this;
    }

    /**
     * キャンセルされたときのリスナを設定する
     * @param onCancelListener リスナインスタンス
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        if (m_dialog != null) {
            m_dialog.setOnCancelListener(onCancelListener);
        } else if (m_builder != null) {
            m_builder.setOnCancelListener(onCancelListener);
        }

        return this;
    }

    /**
     * サポートするリソースからPositiveボタンを設定する
     * @param textId ボタンテキスト文字列リソース
     * @param listener リスナインスタンス
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
    {
        if (m_context != null) {
            setPositiveButton(m_context.getString(textId), listener);
        }
        return this;
    }


    /**
     * サポートする文字列からPositiveボタンを設定する
     * @param text ボタンテキスト文字列
     * @param listener リスナインスタンス
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        if (m_dialog != null) {
            // AlertDialog has no setPositiveButton, so the direct path uses setButton with the
            // BUTTON_POSITIVE slot.
            m_dialog.setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
        } else if (m_builder != null) {
            m_builder.setPositiveButton(text, listener);
        }
        return this;
    }

    /**
     * サポートするリソースからNegativeボタンを設定する
     * @param textId ボタンテキスト文字列リソース
     * @param listener リスナインスタンス
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
    {
        if (m_context != null) {
            setNegativeButton(m_context.getString(textId), listener);
        }
        return this;
    }

    /**
     * サポートする文字列からNegativeボタンを設定する
     * @param text ボタンテキスト文字列
     * @param listener リスナインスタンス
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
    {
        if (m_dialog != null) {
            m_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
        } else if (m_builder != null) {
            m_builder.setNegativeButton(text, listener);
        }
        return this;
    }

    /**
     * Negativeボタンを返す
     * <br>(Builder使用時にcreate()メソッドを実行する前に呼ばれると例外発生)
     * @return Negativeボタン,無い場合はnull
     * @exception create()呼び出し前に例外発生
     */
    public Button getNegativeButton() throws Exception
    {
        Button button = null;

        if (m_dialog != null) {
            // On the direct path the dialog already exists, so no create() check is needed; the
            // value is whatever getButton reports at this moment.
            button = m_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        } else if (m_builder != null) {
            // A plain Exception is thrown instead of returning null, so a caller can tell "not
            // created yet" apart from "no such button".
            if(m_builder_created_dlg == null) {
               throw new Exception("Before Created Dialog");
            }
            button = m_builder_created_dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
        return button;
    }

    /**
     * Positiveボタンを返す
     * <br>(Builder使用時にcreate()メソッドを実行する前に呼ばれると例外発生)
     * @return Positiveボタン,無い場合はnull
     * @exception create()呼び出し前に例外発生
     */
    public Button getPositiveButton() throws Exception
    {
        Button button = null;

        if (m_dialog != null) {
            button = m_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        } else if (m_builder != null) {
            if(m_builder_created_dlg == null) {
              throw new Exception ("Before Created Dialog");
            }
            button = m_builder_created_dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        }
        return button;
    }

    /**
     * ウィンドウの中身を設定する
     * @param view ビューインスタンス
     * @return 本クラスインスタンス
     */
    public CustomAlertDialogBuilder setView(View view)
    {
        if (m_dialog != null) {
            // The four zeros remove the spacing AlertDialog would otherwise put around the custom
            // view.
            m_dialog.setView(view, 0, 0, 0, 0);
        } else if (m_builder != null) {
            m_builder.setView(view);
        }
        return this;
    }

    /**
     * このクラスに設定されたパラメータから、ダイアログを生成する
     * @return ダイアログインスタンス
     */
    public android.app.AlertDialog create()
    {
        android.app.AlertDialog dlg = null;

        // The direct path hands back the same dialog on every call. The builder path makes a new
        // dialog on each call and replaces m_builder_created_dlg, so the button getters follow the
        // most recent create().
        if (m_dialog != null) {
            dlg = m_dialog;
        } else if (m_builder != null) {
            m_builder_created_dlg = m_builder.create();
            dlg = m_builder_created_dlg;
        }

        // When no title was set, no title view is attached at all.
        if(m_title != null) {
            LayoutInflater inflater = dlg.getLayoutInflater();
            // The layout must contain a TextView with the id android.R.id.title, because its text
            // is set from m_title on the next two lines.
            View v = inflater.inflate(R.layout.common_dialog_custom_title, null, false);
            TextView titleText = (TextView)v.findViewById(android.R.id.title);
            titleText.setText(m_title);
            dlg.setCustomTitle(v);
        }

        return dlg;
    }

}
