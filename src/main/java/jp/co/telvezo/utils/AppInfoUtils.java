/*
 * Finds readable labels and memory use for running processes through the ActivityManager and
 * PackageManager taken in the constructor. getDisplayLabel tries its sources in order: the
 * application named by the process name, if its uid matches; the only package of the uid; a
 * shared-user label; a running service in that process; and last, the uid's first package.
 */
package jp.co.telvezo.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.os.Debug.MemoryInfo;
import android.text.TextUtils;

import java.util.List;

public class AppInfoUtils {

	private static final int MAX_SERVICES = 1000;

	private static final int FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;

	protected final ActivityManager mAM;

	protected final PackageManager mPM;

	public AppInfoUtils(Context context) {
		mAM = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		mPM = context.getPackageManager();
	}

	/**
	 * Strips a ':suffix' from a process name, e.g. "com.example:remote" gives "com.example"; a
	 * name without ':' comes back unchanged.
	 */
	public String getPackageName(String processName) {
		int i = processName.lastIndexOf(":");
		if (0 <= i && i < processName.length())
			return processName.substring(0, i);

		return processName;
	}

	public String getDisplayLabel(int uid, String processName) throws NameNotFoundException {
		try {
			ApplicationInfo ai = getApplicationInfo(getPackageName(processName));
			if (ai.uid == uid)
				return getDisplayLabel(ai);
		}
		catch (NameNotFoundException e) {
		}

		String[] pkgs = mPM.getPackagesForUid(uid);
		// A uid with no package has none of the labels below.
		if (pkgs == null)
			throw new NameNotFoundException(processName);

		if (pkgs.length == 1) {
			try {
				return getDisplayLabel(pkgs[0]);
			}
			catch (NameNotFoundException e) {
			}
		}

		for (String pkg : pkgs) {
			try {
				PackageInfo packageInfo = mPM.getPackageInfo(pkg, 0);
				if (packageInfo.sharedUserLabel != 0) {
					CharSequence cs = mPM.getText(pkg, packageInfo.sharedUserLabel,
							packageInfo.applicationInfo);
					if (cs != null)
						return cs.toString();
				}
			}
			catch (NameNotFoundException e) {
			}
		}

		List<ActivityManager.RunningServiceInfo> services =
				mAM.getRunningServices(MAX_SERVICES);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo si : services) {
				if (uid == si.uid && TextUtils.equals(processName, si.process)) {
					// getServiceInfo can throw NameNotFoundException here; it is not caught and
					// ends the method.
					ServiceInfo info = mPM.getServiceInfo(si.service, FLAGS);
					// The result is the service's own label, or its simple class name when it has
					// none.
					if (info != null)
						return String.valueOf(makeLabel(si.service.getClassName(), info));
				}
			}
		}

		try {
			return getDisplayLabel(pkgs[0]);
		}
		catch (NameNotFoundException e) {
			throw new NameNotFoundException(processName);
		}
	}

	public int getMemoryUsageInBytes(RunningAppProcessInfo procInfo) {
		int ret = 0;
		int[] pids = new int[] { procInfo.pid };
		for (MemoryInfo memoryInfo : mAM.getProcessMemoryInfo(pids)) {
			// getTotalPss reports kilobytes, hence the factor of 1024; only the first entry is
			// used, and 0 is returned if the array is empty.
			ret = (memoryInfo.getTotalPss() * 1024);
			break;
		}
		return ret;
	}

	private String getDisplayLabel(ApplicationInfo ai) {
		return ai.loadLabel(mPM).toString();
	}

	private String getDisplayLabel(String packageName) throws NameNotFoundException {
		return getDisplayLabel(getApplicationInfo(packageName));
	}

	private ApplicationInfo getApplicationInfo(String packageName) throws NameNotFoundException {
		return mPM.getApplicationInfo(packageName, FLAGS);
	}

	private CharSequence makeLabel(String className, PackageItemInfo item) {
		if (hasLabel(item)) {
			CharSequence cs = item.loadLabel(mPM);
			if (cs != null)
				return cs;
		}
		return makeLabel(className);
	}

	private CharSequence makeLabel(String className) {
		int i = className.lastIndexOf('.');
		// For "com.example.SyncService" this yields "SyncService"; a name without a dot is
		// returned whole.
		return (i >= 0) ? className.substring(i + 1, className.length()) : className;
	}

	private boolean hasLabel(PackageItemInfo item) {
		// A label exists when a resource id or a literal label is set; loadLabel is only tried
		// then.
		return (item != null) && (item.labelRes != 0 || item.nonLocalizedLabel != null);
	}

}
