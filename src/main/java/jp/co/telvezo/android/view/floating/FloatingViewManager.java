/*
 * Tracks which views it has placed through a WindowManager and checks that list before every add,
 * remove and layout update. Because of that check, adding a view twice or removing or updating an
 * unknown view returns false without reaching the WindowManager. An IllegalStateException from the
 * WindowManager becomes a false result. The list changes only after the WindowManager call
 * returns, so it stays in step with what was actually added.
 */
package jp.co.telvezo.android.view.floating;

import android.view.View;
import android.view.WindowManager;

import java.util.LinkedList;

public class FloatingViewManager {

	public FloatingViewManager(final WindowManager windowManager) {

		// check precondition
		{
			if(windowManager == null) {
				throw new NullPointerException("windowManager must be not null.");
			}
		}

		mWM = windowManager;
	}

	public boolean viewIsAdded(final View view) {

		// check precondition
		{
			if(view == null) {
				throw new NullPointerException("view must be not null.");
			}
		}

		// contains compares with equals, which for a View is identity, and scans the whole list,
		// so the cost grows with the number of added views.
		return mView.contains(view);
	}

	public boolean addView(final View view, final FloatingViewParams params) {

		// check precondition
		{
			if(view == null) {
				throw new NullPointerException("view must be not null.");
			}
			if(params == null) {
				throw new NullPointerException("params must be not null.");
			}
		}

		if(mView.contains(view)) {
			return false;
		}
		try {
			// The params are converted at each call, so later changes to a FloatingViewParams
			// object reach the window only through updateView.
			mWM.addView(view, params.toLayoutParams());
			mView.add(view);
			return true;
		} catch(IllegalStateException e) {
			return false;
		}
	}

	public boolean removeView(final View view) {

		// check precondition
		{
			if(view == null) {
				throw new NullPointerException("view must be not null.");
			}
		}

		if(mView.contains(view)) {
			try {
				mWM.removeView(view);
				// If removeView throws, the view stays in the list, so a later call tries again.
				mView.remove(view);
				return true;
			} catch(IllegalStateException e) {
				// nop
			}
		}
		return false;
	}

	public boolean updateView(final View view, final FloatingViewParams params) {

		// check precondition
		{
			if(view == null) {
				throw new NullPointerException("view must be not null.");
			}
			if(params == null) {
				throw new NullPointerException("params must be not null.");
			}
		}

		// Only views added through this manager can be updated; for any other view this returns
		// false without touching the WindowManager.
		if(mView.contains(view)) {
			try {
				mWM.updateViewLayout(view, params.toLayoutParams());
				return true;
			} catch(IllegalStateException e) {
				return false;
			}
		}
		return false;
	}

	public WindowManager getWindowManager() {
		return mWM;
	}

	// private

	private final WindowManager mWM;
	private final LinkedList<View> mView = new LinkedList<View>();
}
