/*
 * Shows a notice about device support, which the user can mute until the app's version name
 * changes. isShowRequired tells the caller whether to show it: only when the terminal is not
 * shareable and the stored skip value differs from the current version name. The dialog shows
 * linked HTML text when RealVnc is available, and plain text otherwise. It can only be closed with
 * OK, which may store the skip value and then calls the host's ICallback.onOk if the host
 * implements it.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

public class SupportCheckDialogFragment extends DialogFragment {
	
	public interface ICallback {
		public void onOk();
	}
	private final static String TAG = SupportCheckDialogFragment.class.getSimpleName();
	
	private ICallback m_listener;
	
	private TerminalUtil m_terminalUtil;
	private OrePreference m_pref;
	
	private String m_versionName;
	
	private CheckBox m_checkShowSkip;
	private TextView m_textAnnounce;
	
	/**
	 * Loads helpers on demand so isShowRequired can run before the fragment is attached; the
	 * version name and preferences are only fetched if not yet set.
	 */
	private void initialize(Context context) {
		m_terminalUtil = TerminalUtil.getInstance(context);
		if (TextUtils.isEmpty(m_versionName)) {
			m_versionName = m_terminalUtil.getVersionName();
		}
		if (m_pref == null) {
			m_pref = OrePreference.getInstance(context);
		}
	}
	
	/**
	 * For example, if the stored skip value equals the current version name, this returns false
	 * even on a non-shareable terminal.
	 */
	public boolean isShowRequired(Context context) {
		initialize(context);

		return (!m_terminalUtil.isShareable() &&
				!TextUtils.equals(m_versionName, m_pref.getSupportCheckSkip()));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		initialize(activity.getApplicationContext());
		
		// The callback is optional here: a host without ICallback is accepted and simply gets no
		// onOk.
		if (activity instanceof ICallback) {
			m_listener = (ICallback)activity;
		}
	}
	
	@Override
	public void onDetach() {
		m_listener = null;
		super.onDetach();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.support_check_dlg, null, false);

		m_textAnnounce = (TextView)view.findViewById(R.id.text_support_check_announce);
		m_checkShowSkip = (CheckBox)view.findViewById(R.id.support_check_dlg_skip);
		
		if (m_terminalUtil.isRealVncAvailable()) {
			String sHtml = getString(R.string.support_check_dlg_text_vnc);
		    CharSequence charSequence = Html.fromHtml(sHtml);
		    m_textAnnounce.setText(charSequence);
		    
		    MovementMethod movement = LinkMovementMethod.getInstance();
		    // LinkMovementMethod makes the links in the HTML text respond to taps.
		    m_textAnnounce.setMovementMethod(movement);
		} else {
			m_textAnnounce.setText(R.string.support_check_dlg_text);
		}

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Storing the current version name as the skip value keeps isShowRequired false
				// until the version name changes.
				if (m_checkShowSkip.isChecked()) {
					m_pref.setSupportCheckSkip(m_versionName);
				}
				if (m_listener != null) {
					m_listener.onOk();
				}
			}
		});
		builder.setTitle(getString(R.string.support_check_dlg_title));
		builder.setView(view);
		// Not cancelable, so the back key does not dismiss it and OK is the only way out.
		setCancelable(false);

		return builder.create();
    }
}
