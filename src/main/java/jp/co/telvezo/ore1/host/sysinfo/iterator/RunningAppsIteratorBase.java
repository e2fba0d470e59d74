/*
 * Base for iterators over running applications. update() clears the item list and the read
 * position, then calls the subclass's updateImpl() to refill mItems. hasNext() and next() then
 * walk that list by index. Each item's value is a formatted line of label, package name and memory
 * usage under a fixed key.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.SysInfoAdaptor;

public abstract class RunningAppsIteratorBase implements IItemIterator {
	private static final String KEY = "04//key_mobile_running_application";
	// 「稼働アプリ」の１件分のフォーマット
	private static final String FORMAT = "label=\"%s\" package_name=\"%s\" usage_mem=\"%d\"";

	protected final ActivityManager mAM;
	protected final PackageManager mPM;
	protected final ArrayList<RunningAppItem> mItems;

	/**
	 * Position of the next item to return; update() resets it to 0 along with the list.
	 */
	private int mIndex = 0;

	public RunningAppsIteratorBase(Context context) {
		super();

		mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mPM = context.getPackageManager();
	    mItems = new ArrayList<RunningAppItem>();
	}

	@Override
	public boolean update() {
		mItems.clear();
		mIndex = 0;
	    return updateImpl();
	}

	/**
	 * Nothing runs in the background here, so aborting does nothing and reports true.
	 */
	@Override
	public boolean abort() {
	    return true;
	}

	@Override
	public boolean hasNext() {
	    return mIndex < mItems.size();
	}

	@Override
	public SysInfo.IItem next() {
	    SysInfo.IItem result = null;
	    // Past the end, next() returns null instead of throwing.
	    if (hasNext()) {
	    	result = mItems.get(mIndex);
	    	mIndex++;
	    }
	    return result;
	}

	@Override
	public void remove() {
	}

	/**
	 * 稼働アプリの項目を mItems に追加する。
	 */
	protected abstract boolean updateImpl();

    public static class RunningAppItem implements SysInfo.IItem {
		private final String mValue;

		public RunningAppItem(String packageName, String label, long usageMem) {
			super();
			// The label and package name are escaped first; usageMem 1048576, for example, yields
			// usage_mem="1048576".
			mValue = String.format(FORMAT, SysInfoAdaptor.escape(label), SysInfoAdaptor.escape(packageName), usageMem);
		}

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public String getValue() {
			return mValue;
		}

	}
}
