/*
 * Shows the action menu for one contact, with buttons to connect actively, connect passively or
 * remove the contact, plus Cancel. The hosting activity must implement both listener interfaces;
 * onAttach enforces this and stores the activity as the target of every button and cancel event.
 * The caller passes the contact's nickname and shareability through show(manager, tag, args), and
 * onCreateDialog reads them back to set the title and enable the buttons.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

public class ActionDialogFragment extends DialogFragment {

	public static final String DLG_TAG = "action_dlg";
	public static final String BUNDLE_KEY_TARGET_NAME = "targetNickName";
	public static final String BUNDLE_KEY_TARGET_IS_SHAREABLE = "targetSupportAvailable";

	private Button m_btnConActive = null;
	private Button m_btnConPassive = null;
	private Button m_btnRemoveThis = null;

	/**
	 * Callbacks carry no arguments; the host can get the contact's name back through
	 * getNickName().
	 */
	public interface IactionDlgBtnClickListener {
		public void onActionDlgActiveClicked();

		public void onActionDlgPassiveClicked();

		public void onActionDlgRemoveClicked();
	}

	public interface IactionDlgCancelListener {
		public void onActionDlgCanceled();
	}

	public IactionDlgCancelListener m_cancelListener;
	public IactionDlgBtnClickListener m_clickListener;

	/**
	 * ダイアログ生成
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		String clickedNickName = "";
		boolean targetIsShareable = false;

		TerminalUtil terminalUtil = TerminalUtil.getInstance(getActivity().getApplicationContext());

		// Passive connect depends on this device being shareable, while active connect depends on
		// the target's flag from the arguments; with no arguments the nickname is empty and active
		// connect stays disabled.
		boolean isShareable = terminalUtil.isShareable();
		Bundle args = getArguments();
		if (args != null) {
			clickedNickName = args.getString(BUNDLE_KEY_TARGET_NAME);
			targetIsShareable = args.getBoolean(BUNDLE_KEY_TARGET_IS_SHAREABLE);
		}

		View v = inflater.inflate(R.layout.contact_action_dlg, null, false);
		m_btnConActive = (Button) v.findViewById(R.id.button_connect_active);
		m_btnConActive.setEnabled(targetIsShareable);
		m_btnConPassive = (Button) v.findViewById(R.id.button_connect_passive);
		m_btnConPassive.setEnabled(isShareable);
		m_btnRemoveThis = (Button) v.findViewById(R.id.button_remove_contact);

		// イベントリスナーをボタンにセット
		m_btnConActive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_clickListener != null) {
					m_clickListener.onActionDlgActiveClicked();
				}
			}
		});
		m_btnConPassive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_clickListener != null) {
					m_clickListener.onActionDlgPassiveClicked();
				}
			}
		});
		m_btnRemoveThis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_clickListener != null) {
					m_clickListener.onActionDlgRemoveClicked();
				}
			}
		});

		String sTitle = getString(R.string.action_dlg_title, clickedNickName);

		// The Cancel button, back key and outside touch each reach onActionDlgCanceled, through
		// either the negative-button handler or a cancel callback.
		return new CustomAlertDialogBuilder(getActivity())
				.setTitle(sTitle)
				// タイトル
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//ダイアログを閉じるときに親のActivityに通知
								if (m_cancelListener != null) {
									m_cancelListener.onActionDlgCanceled();
								}
							}
						})
				// cancelボタン
				.setView(v).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (m_cancelListener != null) {
							m_cancelListener.onActionDlgCanceled();
						}
					}
				})
				.create();
	}

	/**
	 * ダイアログがキャンセルされた際に呼ばれる
	 * 
	 * @param dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		//ダイアログを閉じるときに親のActivityに通知
		if (m_cancelListener != null) {
			m_cancelListener.onActionDlgCanceled();
		}
	}

	/**
	 * フラグメントがAttachされた際（Activity側にセットされたとき）に呼ばれる
	 * 
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A missing interface throws ClassCastException, so this dialog cannot be attached to an
		// activity that lacks either listener.
		if (activity instanceof IactionDlgCancelListener) {
			//ダイアログを閉じるときに親のActivityに通知
			m_cancelListener = (IactionDlgCancelListener) activity;
		} else {
			throw new ClassCastException("listener faild");
		}
		if (activity instanceof IactionDlgBtnClickListener) {
			//ボタン押下を親のActivityに通知
			m_clickListener = (IactionDlgBtnClickListener) activity;
		} else {
			throw new ClassCastException("listener faild");
		}
	}

	/**
	 * フラグメントが外された際（Activity側で解除された場合）に呼ばれる
	 */
	@Override
	public void onDetach() {
		// Clearing the listeners means clicks that arrive after detaching call nothing, and the
		// activity is no longer referenced.
		m_cancelListener = null;
		m_clickListener = null;
		super.onDetach();
	}

	/**
	 * ダイアログに対して引数付きのshowを行う
	 * 
	 * @param manager
	 * @param tag
	 * @param args
	 */
	public void show(FragmentManager manager, String tag, Bundle args) {
		// The arguments are stored before the fragment is added, so onCreateDialog and getNickName
		// both read this bundle.
		setArguments(args);
		super.show(manager, tag);
	}

	/**
	 * 自身のBUNDLEからニックネームを取り出して返す
	 * 
	 * @return ニックネームの文字列を返す
	 */
	public String getNickName() {
		// Returns an empty string when there are no arguments, but null when the bundle lacks the
		// nickname key.
		Bundle args = getArguments();
		if (args != null) {
			return args.getString(BUNDLE_KEY_TARGET_NAME);
		}
		return "";
	}
}
