/*
 * Base class for a host service. It fetches the power, window and layout inflater services and
 * builds a floating view manager on the window manager in onCreate, then hands them out through
 * getters. It also keeps a handler on the main looper.
 */
package jp.co.telvezo.ore1.host.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.WindowManager;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.util.AbstractService;

/**
 * Base of a host service: holds the system services and the main-looper handler that the
 * session's overlays use. Views are touched only through getHandler().
 */
public abstract class HostService extends AbstractService {
    private PowerManager mPowerManager;
    private WindowManager mWindowManager;
    private FloatingViewManager mFloatingViewManager;
    private LayoutInflater mLayoutInflater;
    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread whatever thread
     * posts them.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        // The parent's onCreate runs first, and the getters below return null until this method
        // has run.
        super.onCreate();
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Must come after the window manager lookup, since it is built on that instance.
        mFloatingViewManager = new FloatingViewManager(mWindowManager);
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Looper.getMainLooper is used rather than the current thread's looper, so the handler
        // does not depend on which thread creates the service.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public PowerManager getPowerManager() {
        return mPowerManager;
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public FloatingViewManager getFloatingViewManager() {
        return mFloatingViewManager;
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
