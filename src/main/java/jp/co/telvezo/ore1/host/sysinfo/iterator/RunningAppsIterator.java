/*
 * Fills the base class's item list with one entry per running application process reported by
 * ActivityManager. For each process, AppInfoUtils resolves the package name, the display label and
 * the memory use in bytes. A process whose lookup throws NameNotFoundException is logged and
 * skipped, so the list can be shorter than the process list. The constructor flag selects the
 * package name as the label instead of the display label.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

import jp.co.telvezo.utils.AppInfoUtils;

public class RunningAppsIterator extends RunningAppsIteratorBase {

    private static final String TAG = RunningAppsIterator.class.getSimpleName();

	private final boolean mUsesPackageNameAsLabel;
    private final AppInfoUtils mAppInfoUtils;

	public RunningAppsIterator(Context context) {
		this(context, false);
	}

	public RunningAppsIterator(Context context, boolean usesPackageNameAsLabel) {
		super(context);

		mUsesPackageNameAsLabel = usesPackageNameAsLabel;

        mAppInfoUtils = new AppInfoUtils(context);
    }

	@Override
	public boolean updateImpl() {
	    // A null process list leaves the items empty; the method reports success either way.
	    List<ActivityManager.RunningAppProcessInfo> procs = mAM.getRunningAppProcesses();
	    if (procs != null) {
	    	for (ActivityManager.RunningAppProcessInfo info : procs) {
	    		try {
	    			mItems.add(createRunningAppItem(info));

	    		} catch (PackageManager.NameNotFoundException e) {
	    			Log.d(TAG, e.toString());
	    		}
	    	}
	    }
	    return true;
	}

    /**
     * NameNotFoundException from any lookup is passed to the caller, which skips that process.
     */
    RunningAppItem createRunningAppItem(ActivityManager.RunningAppProcessInfo info)
            throws PackageManager.NameNotFoundException {
        String packageName = mAppInfoUtils.getPackageName(info.processName);
        String label = getLabel(packageName, info);
        long memory = mAppInfoUtils.getMemoryUsageInBytes(info);

        return new RunningAppItem(packageName, label, memory);
    }

	private String getLabel(String packageName, ActivityManager.RunningAppProcessInfo info)
			throws PackageManager.NameNotFoundException {
		return mUsesPackageNameAsLabel ? packageName
				: mAppInfoUtils.getDisplayLabel(info.uid, info.processName);
	}
}
