/*
 * Produces one item per installed application, each under a fixed key, with a value line holding
 * the label, package name and a size. update() starts a background thread that lists installed
 * applications. Without the GET_PACKAGE_SIZE permission, it queues each application with size 0.
 * With the permission, it calls getPackageSizeInfo through reflection, and an observer queues each
 * item when its sizes arrive. mLock guards the queue, the thread reference and a count of size
 * requests still awaiting a callback. hasNext() stays true while the thread runs or requests are
 * pending, so next() can return null before results arrive; callers should skip null items.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.IItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.SysInfoAdaptor;

public class InstalledAppsIterator implements IItemIterator {
    // 「インストールアプリ」（key_mobile_installed_application） のキー
    private static final String KEY = "03//key_mobile_installed_application";

    private static final String TAG = InstalledAppsIterator.class.getSimpleName();

    // 「インストールアプリ」の１件分のフォーマット
    private final String FORMAT = "label=\"%s\" package_name=\"%s\" data_size=\"%d\"";

    private final boolean mUsesPackageNameAsLabel;
    private final boolean mPermitted;
    private final PackageManager mManager;
    /**
     * Looked up once on the PackageManager's runtime class; it stays null if the lookup fails, and
     * update() then never starts a scan.
     */
    private final Method mGetPackageSizeInfo;
    private LinkedList<InstalledAppItem> mItems;
    private final Object mLock = new Object();
    /**
     * Counts size requests invoked but not yet answered: it is incremented after each successful
     * invoke and decremented by each observer callback, found or not.
     */
    private int mGetPackageSizeInfoSucceededCount;

    public InstalledAppsIterator(Context context, boolean usesPackageNameAsLabel) {
        super();

        mGetPackageSizeInfoSucceededCount = 0;

        mUsesPackageNameAsLabel = usesPackageNameAsLabel;

        String permission = "android.permission.GET_PACKAGE_SIZE";
        mPermitted = PermissionUtil.check(context, permission);
        if (!mPermitted) {
            Log.d(TAG, "you don't have " + permission);
        }

        mManager = context.getPackageManager();

        Method getPackageSizeInfo = null;
        try {
            Class<?> c = mManager.getClass();
            getPackageSizeInfo = c.getMethod("getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);
        } catch (SecurityException e) {
            Log.d(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            Log.d(TAG, e.toString());
        }
        mGetPackageSizeInfo = getPackageSizeInfo;

        mItems = new LinkedList<InstalledAppItem>();
    }

    public InstalledAppsIterator(Context context) {
        this(context, false);
    }

    /**
     * Non-null only while the scan thread runs; the task clears it in a finally block, so a scan
     * that throws still lets update() start another one.
     */
    private Thread mThread = null;
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            try {
                addInfos();
            } finally {
                synchronized (mLock) {
                    mThread = null;
                }
            }
        }
    };

    private final IPackageStatsObserver.Stub mObserver = new IPackageStatsObserver.Stub() {
        @Override
        public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                throws RemoteException {
            try {
                // An entry is added whether or not succeeded is true. A package that can no longer
                // be found is skipped, and is no longer pending either.
                ApplicationInfo appInfo = mManager.getApplicationInfo(stats.packageName, 0);

                String packageName = stats.packageName;
                String label = getLabel(appInfo);
                // InstalledAppItem reports the sum of the two sizes, so data 4096 and code 8192
                // give data_size="12288".
                long data_size = stats.dataSize;
                long code_size = stats.codeSize;

                synchronized (mLock) {
                    mItems.add(new InstalledAppItem(packageName, label, data_size, code_size));

                    mGetPackageSizeInfoSucceededCount--;
                }
            } catch (PackageManager.NameNotFoundException e) {
                synchronized (mLock) {
                    mGetPackageSizeInfoSucceededCount--;
                }
            }
        }
    };

    @Override
    public boolean update() {
        boolean started = false;

        synchronized (mLock) {
            // update() returns false while a scan is already running or when the reflective method
            // is missing; otherwise it drops the previous results before starting.
            if (mThread == null && mGetPackageSizeInfo != null) {
                mItems.clear();
                mGetPackageSizeInfoSucceededCount = 0;

                mThread = new Thread(mTask);
                mThread.start();
                started = true;
            }
        }

        return started;
    }

    /**
     * Aborting is not supported; a running scan is never interrupted.
     */
    @Override
    public boolean abort() {
        return false;
    }

    @Override
    public boolean hasNext() {
        boolean result = false;
        synchronized (mLock) {
            if (mThread != null) {
                result = true;
            } else {
                // Once the thread has finished, more items can still come from pending observer
                // callbacks, so the count keeps hasNext() true until they are answered.
                result = mGetPackageSizeInfoSucceededCount > 0 || mItems.size() > 0;
            }
        }
        return result;
    }

    @Override
    public SysInfo.IItem next() {
        SysInfo.IItem result = null;

        synchronized (mLock) {
            // Items are removed from the head of the list, so they come out in the order they were
            // queued. With the permission, that is callback order rather than listing order. An
            // empty queue yields null.
            result = mItems.size() <= 0 ? null : mItems.pop();
        }

        return result;
    }

    @Override
    public void remove() {

    }

    private void addInfos() {
        List<ApplicationInfo> appInfos = getAppInfos();
        for (ApplicationInfo appInfo : appInfos) {
            // The permission was checked once in the constructor, so each application in a scan
            // takes the same path.
            if (!mPermitted) {
                // GET_PACKAGE_SIZEの権限が無い場合
                addInfo(appInfo);
            } else {
                // GET_PACKAGE_SIZEの権限がある場合
                addInfo(appInfo.packageName);
            }
        }
    }

    private List<ApplicationInfo> getAppInfos() {
        // This flag also lists packages that were uninstalled but still have data kept on the
        // device.
        int flags = PackageManager.GET_UNINSTALLED_PACKAGES;

        return mManager.getInstalledApplications(flags);
    }

    /**
     * パーミッションが無い場合の処理。
     */
    private void addInfo(ApplicationInfo appInfo) {
        String label = getLabel(appInfo);

        synchronized (mLock) {
            mItems.add(new InstalledAppItem(appInfo.packageName, label, 0, 0));
        }
    }

    /**
     * パーミッションがある場合の処理。
     */
    private void addInfo(String aPackageName) {
        try {
            // The observer receives the result asynchronously. The pending count is raised only if
            // invoke returns without an exception, so failed requests are logged and never
            // awaited.
            mGetPackageSizeInfo.invoke(mManager, aPackageName, mObserver);
            synchronized (mLock) {
                mGetPackageSizeInfoSucceededCount++;
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.d(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * With the package-name option, PackageManager is not asked for a display label.
     */
    private String getLabel(ApplicationInfo appInfo) {
        return mUsesPackageNameAsLabel ? appInfo.packageName : mManager.getApplicationLabel(appInfo).toString();
    }

    private class InstalledAppItem implements SysInfo.IItem {
        private final String mValue;

        public InstalledAppItem(String packageName, String label, long dataSize, long codeSize) {
            super();
            // The label and package name are escaped before formatting; the size placed in
            // data_size is dataSize + codeSize.
            mValue = String.format(FORMAT, SysInfoAdaptor.escape(label), SysInfoAdaptor.escape(packageName), dataSize + codeSize);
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
