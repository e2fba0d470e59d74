package jp.co.telvezo.optia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * A TableLayout whose RadioButtons, nested in its TableRows, are checked one at a time like a
 * RadioGroup's.
 */
public class TableRadioGroup extends TableLayout {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(TableRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener mListener = null;
    private boolean mProtectFromCheckedChange = false;

    private final CompoundButton.OnCheckedChangeListener mChildListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked || mProtectFromCheckedChange) {
                return;
            }
            // The other buttons are unchecked without reporting them.
            mProtectFromCheckedChange = true;
            setChecked(TableRadioGroup.this, buttonView);
            mProtectFromCheckedChange = false;
            if (mListener != null) {
                mListener.onCheckedChanged(TableRadioGroup.this, buttonView.getId());
            }
        }
    };

    public TableRadioGroup(Context context) {
        super(context);
    }

    public TableRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        attach(child);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void check(int id) {
        View view = findViewById(id);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    public void clearCheck() {
        setChecked(this, null);
    }

    // A row's buttons are already inflated when the row is added to the table.
    private void attach(View view) {
        if (view instanceof RadioButton) {
            ((RadioButton) view).setOnCheckedChangeListener(mChildListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                attach(group.getChildAt(i));
            }
        }
    }

    // Leaves only 'checked' (null for none) checked under view.
    private void setChecked(View view, View checked) {
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(view == checked);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                setChecked(group.getChildAt(i), checked);
            }
        }
    }
}
