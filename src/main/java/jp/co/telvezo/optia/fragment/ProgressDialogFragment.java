/*
 * Shows a progress dialog whose message comes from the fragment arguments, and passes a user
 * cancel to the host activity. Callers must use show(manager, tag, message), which stores the
 * message before onCreateDialog reads it back. The host activity must implement
 * DialogInterface.OnCancelListener.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import jp.co.telvezo.optia.R;

public class ProgressDialogFragment extends DialogFragment {
	private static final String BUNDLE_KEY_MESSAGE  = "message";

	private DialogInterface.OnCancelListener m_listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CustomProgressDialog dlg = new CustomProgressDialog(getActivity());
		// Relies on show() having set the arguments; the fragment is not meant to be shown another
		// way.
		dlg.setMessage(getArguments().getString(BUNDLE_KEY_MESSAGE));
		return dlg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof DialogInterface.OnCancelListener)) {
			throw new ClassCastException("listener faild");
		}
		m_listener = (DialogInterface.OnCancelListener)activity;
	}

	@Override
	public void onDetach() {
		m_listener = null;
		super.onDetach();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (m_listener != null) {
			m_listener.onCancel(dialog);
		}
		// The host is told before the superclass handles the cancel.
		super.onCancel(dialog);
	}

	public void show(FragmentManager manager, String tag, String sMessage) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_MESSAGE, sMessage);
        setArguments(args);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss lets the dialog be added even after the activity state is saved,
        // though the add is then not restored with that state.
        transaction.commitAllowingStateLoss();
	}

	public class CustomProgressDialog extends Dialog {
	    	public CustomProgressDialog(Context context) {
	        	super(context, R.style.CustomProgressDialog);
	        	// The content view is set in the constructor so that setMessage can find the text
	        	// view right away.
	        	setContentView(R.layout.custom_progress_dialog);
	    	}

		public void setMessage(String message) {
	        	TextView text = (TextView) findViewById(R.id.progress_textview);
	        	text.setText(message);
	    	}
	}
}
