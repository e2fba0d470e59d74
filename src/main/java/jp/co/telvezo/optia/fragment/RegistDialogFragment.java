/*
 * Asks the user for a nickname in a dialog whose OK button is enabled only while the text field
 * holds between 1 and 256 characters. onCreateDialog builds the dialog and attaches this fragment
 * as a TextWatcher on the field. onShow disables OK and logs an analytics view and event.
 * afterTextChanged then re-checks the length on each edit. OK, Cancel and a dismiss by cancel each
 * report to the host activity through IRegistDialogActionListener, and cancel and the Cancel
 * button both call onRegistCanceled.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

public class RegistDialogFragment extends DialogFragment implements
		DialogInterface.OnShowListener, TextWatcher {
	public interface IRegistDialogActionListener {
		public void onRegistCanceled();

		public void onRegistOkClicked();
	}

	public IRegistDialogActionListener m_listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.regist_nickname_dlg, null, false);

		m_builder = new CustomAlertDialogBuilder(getActivity());
		m_builder.setCancelable(true);
		m_builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (m_listener != null) {
							m_listener.onRegistOkClicked();
						}
					}
				});
		m_builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (m_listener != null) {
							m_listener.onRegistCanceled();
						}
					}
				});
		// Caches the field from the freshly inflated view; later calls to getEditText return this
		// same instance.
		m_edit_text_nickname = getEditText(view);
		m_edit_text_nickname.addTextChangedListener(this);
		m_builder.setTitle(getString(R.string.register_nickname_dlg_title));
		m_builder.setView(view);
		m_dlg = m_builder.create();
		m_dlg.setOnShowListener(this);
		return m_dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A cancel (for example the back key) is reported the same way as the Cancel button. It is
		// set after the superclass call so this listener is the one in place on the dialog.
		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (m_listener != null) {
					m_listener.onRegistCanceled();
				}

			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement IRegistDialogActionListener or attaching fails.
		if (!(activity instanceof IRegistDialogActionListener)) {
			throw new ClassCastException("listener faild");
		}
		m_listener = (IRegistDialogActionListener) activity;
	}

	/**
	 * Set in onCreateDialog; the button getters and the no-argument getEditText dereference it, so
	 * they only work after the dialog has been created.
	 */
	AlertDialog m_dlg;
	CustomAlertDialogBuilder m_builder;

	@Override
	public void onShow(DialogInterface dialog) {
		GoogleAnalytics.sendViewAndEvent(getActivity(), "RegistNicknameDlg",
				"RegistNicknameDlg");

		AlertDialog dlg = (AlertDialog) getDialog();
		Button positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK starts disabled because afterTextChanged runs only on edits, so an untouched empty
		// field cannot be submitted.
		positiveButton.setEnabled(false);
	}

	public Button getNegativeButton() {
		return m_dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
	}

	public Button getPositiveButton() {
		return m_dlg.getButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The length is re-evaluated on every edit, which turns OK on or off as the text crosses
		// the limits.
		Button b = getPositiveButton();
		b.setEnabled(isEnabled(s));
	}

	/**
	 * Null or empty text gives false, lengths 1 to 256 give true, and 257 or more give false.
	 */
	public Boolean isEnabled(Editable s) {
		Boolean b;
		if (s == null) {
			b = false;
		} else {
			int len = s.length();
			if (0 < len && len < 257) {
				b = true;
			} else {
				b = false;
			}
		}

		return b;
	}

	EditText m_edit_text_nickname;


	public EditText getEditText(View layout_dlg) {
		
		if(m_edit_text_nickname == null){
			m_edit_text_nickname = (EditText) layout_dlg
					.findViewById(R.id.edit_nickname);
		}
		return m_edit_text_nickname;
	}



	/**
	 * Falls back to searching the created dialog when the field was not cached from the layout.
	 */
	public EditText getEditText() {

		if(m_edit_text_nickname == null){
			m_edit_text_nickname = (EditText) m_dlg
					.findViewById(R.id.edit_nickname);
		}
		return m_edit_text_nickname;
	}

	class MyAlertDialog extends AlertDialog {
		public MyAlertDialog(Context context) {
			super(context);
		}

		public MyAlertDialog(Context context, int theme) {
			super(context, theme);
		}
	}
}
