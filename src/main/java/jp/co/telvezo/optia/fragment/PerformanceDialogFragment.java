/*
 * Edits the remote-display performance settings (automatic adjustment, codec version, quality,
 * progressive level and scale) in a dialog and hands the result to the host activity.
 * onCreateDialog inflates the layout and caches its widgets, and setCurrentConfig loads the stored
 * values from OrePreference into both the widgets and five int fields. The widget listeners are
 * registered only after that. From then on the two onCheckedChanged overloads and
 * onProgressChanged keep the fields in step with the widgets. Pressing OK passes all five fields
 * to IConfigChangeListener.onChangeConfig, and nothing is saved here. The host activity must
 * implement that interface.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.loader.RelayControlLoader;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;
import jp.co.telvezo.optia.widget.TableRadioGroup;

public class PerformanceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, TableRadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Callback to the host activity, which receives the five values in RelayControlLoader terms;
	 * the parameter called progress carries the progressive level (PROGRESSIVE_L0 or
	 * PROGRESSIVE_L1).
	 */
	public interface IConfigChangeListener {
		public void onChangeConfig(int autoAdjustment, int codecVersion, int quality, int progress, int scale);
	}
	private IConfigChangeListener m_listener;

	private LinearLayout m_layoutManualAdjustment = null;
	private CheckBox m_cbAutoAdjustment = null;
	
	private TableRadioGroup m_rgCodecVersion = null;

	private SeekBar m_seekQuality = null;
	private TextView m_textQuality = null;
	
	private RelativeLayout m_layoutProgressive = null;
	private CheckBox m_cbProgressive = null;
	
	private SeekBar m_seekScale = null;
	private TextView m_textScale = null;
	
	/**
	 * Working copies of the settings, reported on OK; quality and scale are percentages, and the
	 * others are RelayControlLoader constants (codec version is -1 when the stored codec is
	 * unknown).
	 */
	private int m_iAutoAdjustment;
	private int m_iCodecVersion;
	private int m_iQuality;
	private int m_iProgressive;
	private int m_iScale;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.performance_dlg, null, false);

		m_layoutManualAdjustment = (LinearLayout)view.findViewById(R.id.layout_config_manual_adjustment);
		m_cbAutoAdjustment = (CheckBox)view.findViewById(R.id.check_auto_adjustment);

		m_rgCodecVersion = (TableRadioGroup)view.findViewById(R.id.radio_codec_version);

		m_seekQuality = (SeekBar)view.findViewById(R.id.seek_quality);
		m_textQuality = (TextView)view.findViewById(R.id.text_quality);

		m_layoutProgressive = (RelativeLayout)view.findViewById(R.id.layout_config_progressive);
		m_cbProgressive = (CheckBox)view.findViewById(R.id.check_progressive);

		m_seekScale = (SeekBar)view.findViewById(R.id.seek_scale);
		m_textScale = (TextView)view.findViewById(R.id.text_scale);

		// Runs before the listeners are attached, so its check() and setProgress() calls fire no
		// handlers; it sets the fields itself for the same reason.
		setCurrentConfig();

		m_cbAutoAdjustment.setOnCheckedChangeListener(this);
		m_rgCodecVersion.setOnCheckedChangeListener(this);
		m_seekQuality.setOnSeekBarChangeListener(this);
		m_cbProgressive.setOnCheckedChangeListener(this);
		m_seekScale.setOnSeekBarChangeListener(this);

		return new CustomAlertDialogBuilder(getActivity())
			.setTitle(R.string.performance_dlg_title)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this)
			.setView(view)
			.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement IConfigChangeListener, otherwise attaching fails at
		// once.
		if (!(activity instanceof IConfigChangeListener)) {
			throw new ClassCastException("listener faild");
		}
		m_listener = (IConfigChangeListener)activity;
	}

	@Override
	public void onDetach() {
		m_listener = null;
		super.onDetach();
	}

	/**
	 * Only the positive button reports; Cancel just lets the dialog close, so the edited fields
	 * are dropped.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (m_listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				m_listener.onChangeConfig(m_iAutoAdjustment, m_iCodecVersion,
						m_iQuality, m_iProgressive, m_iScale);
			}
		}
	}

	@Override
	public void onCheckedChanged(TableRadioGroup group, int checkedId) {
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		if (rb.isChecked()) {
			// The codec choice is recorded only while attached (listener set); a checked id other
			// than the two codec buttons leaves the field unchanged.
			if (m_listener != null) {
				if (checkedId == R.id.radio_codec_v1) {
					// Progressive encoding is only offered for codec V3, so its row is hidden for
					// V1.
					m_layoutProgressive.setVisibility(View.GONE);
					m_iCodecVersion = RelayControlLoader.CODEC_V1;
				} else if (checkedId == R.id.radio_codec_v3) {
					m_layoutProgressive.setVisibility(View.VISIBLE);
					m_iCodecVersion = RelayControlLoader.CODEC_V3;
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.check_progressive) {
			m_iProgressive = isChecked ? RelayControlLoader.PROGRESSIVE_L1 : RelayControlLoader.PROGRESSIVE_L0;
		} else if (buttonView.getId() == R.id.check_auto_adjustment) {
			m_iAutoAdjustment = isChecked ? RelayControlLoader.AUTO_ADJUSTMENT_ON : RelayControlLoader.AUTO_ADJUSTMENT_OFF;
			// Manual controls are hidden while automatic adjustment is on, but their field values
			// are kept and still reported.
			m_layoutManualAdjustment.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		}
	}

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(m_seekQuality)) {
        	// Maps the seek position to a 10% step, e.g. progress 0 gives 10%, progress 6 gives
        	// 70%.
        	m_iQuality = (progress + 1) * 10;
    		m_textQuality.setText(String.format("%3d%%", m_iQuality));
        } else if (seekBar.equals(m_seekScale)) {
        	// Maps the seek position to a 5% step starting at 10%, e.g. progress 0 gives 10%,
        	// progress 3 gives 25%.
        	m_iScale = (progress + 1) * 5 + 5;
    		m_textScale.setText(String.format("%3d%%", m_iScale));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No use
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // No use
    }

	private void setCurrentConfig() {
		OrePreference pref = OrePreference.getInstance(getActivity());

		switch (pref.getRemoteCodec()) {
		case RelayControlLoader.CODEC_V1:
			m_iCodecVersion = RelayControlLoader.CODEC_V1;
			m_rgCodecVersion.check(R.id.radio_codec_v1);
			m_layoutProgressive.setVisibility(View.GONE);
			break;
		case RelayControlLoader.CODEC_V3:
			m_iCodecVersion = RelayControlLoader.CODEC_V3;
			m_rgCodecVersion.check(R.id.radio_codec_v3);
			m_layoutProgressive.setVisibility(View.VISIBLE);
			break;
		default:
			// An unrecognised stored codec leaves no radio button checked and reports -1 unless
			// the user picks one.
			m_iCodecVersion = -1;
			m_rgCodecVersion.clearCheck();
			m_layoutProgressive.setVisibility(View.GONE);
			break;
		}

		m_iQuality = pref.getRemoteQuality();
		// Inverse of the mapping in onProgressChanged, e.g. 70 gives position 6; a stored value
		// below 10 is kept in the field but the seek bar and label are left as laid out.
		if (m_iQuality >= 10) {
			m_seekQuality.setProgress(m_iQuality / 10 - 1);
			m_textQuality.setText(String.format("%3d%%", m_iQuality));
		}

		m_iProgressive = pref.getRemoteProgressiveLv();
		m_cbProgressive.setChecked(m_iProgressive == RelayControlLoader.PROGRESSIVE_L1);

		m_iScale = pref.getRemoteScale();
		if (m_iScale >= 10) {
	        	// Inverse of the scale mapping, e.g. 25 gives (25-5)/5-1 = 3; values below 10
	        	// leave the seek bar untouched.
	        	m_seekScale.setProgress((m_iScale - 5) / 5 - 1);
	        	m_textScale.setText(String.format("%3d%%", m_iScale));
		}

		m_iAutoAdjustment = pref.getRemoteAutoAdjustment();
		m_cbAutoAdjustment.setChecked(m_iAutoAdjustment == RelayControlLoader.AUTO_ADJUSTMENT_ON);
		m_layoutManualAdjustment.setVisibility(m_cbAutoAdjustment.isChecked() ? View.GONE : View.VISIBLE);
	}
}
