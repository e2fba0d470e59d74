/*
 * Builds the device-status items, each a ResourcedKey whose value is read at the moment getValue
 * is called. They report whether an su binary exists in fixed system directories, the Wi-Fi MAC
 * address from WifiManager, and two battery readings taken from the last battery-changed
 * broadcast. The battery items share one helper that fetches that broadcast. IResId supplies the
 * string resource ids for the keys; some constructors take the whole set and pick their own id,
 * others take a single id.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import java.io.File;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * Items of the device status group.
 */
public class DeviceStatus {
    public interface IResId {
        int key();

        int suExistence();

        int wifiMacAddress();

        int batteryStatus();

        int batteryVoltage();
    }

    /**
     * Searched in this order; the first directory holding an su file ends the search.
     */
    private static final String[] SU_DIRS = { "/system/bin/", "/system/xbin/", "/sbin/" };

    /**
     * Whether an su binary lies on one of the usual paths.
     */
    public static class SuExistence extends ResourcedKey {
        public SuExistence(Context context, IResId resIdSet) {
            super(context, resIdSet.suExistence());
        }

        @Override
        public String getValue() {
            for (String dir : SU_DIRS) {
                // Only existence is checked, not whether the file can be run, so any file named su
                // gives true.
                if (new File(dir, "su").exists()) {
                    return "true";
                }
            }
            return "false";
        }
    }

    public static class WifiMacAddress extends ResourcedKey {
        private final Context mContext;

        public WifiMacAddress(Context context, int resId) {
            super(context, resId);
            mContext = context;
        }

        @Override
        public String getValue() {
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Gives an empty value when the service or its connection info is missing, while a
            // null address from getMacAddress becomes the text null through String.valueOf.
            return (wm == null || wm.getConnectionInfo() == null) ? "" : String.valueOf(wm.getConnectionInfo().getMacAddress());
        }
    }

    public static class Battery {
        private static Intent sticky(Context context) {
            // A null receiver registers nothing and only returns the latest sticky
            // ACTION_BATTERY_CHANGED intent, or null if none has been sent; each battery item
            // calls it anew, so every reading is current at the time of the call.
            return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        public static class Status extends ResourcedKey {
            private final Context mContext;

            public Status(Context context, IResId resIdSet) {
                super(context, resIdSet.batteryStatus());
                mContext = context;
            }

            /**
             * The charge in percent and BatteryManager's status code.
             */
            @Override
            public String getValue() {
                Intent i = sticky(mContext);
                if (i == null) {
                    return "";
                }
                int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // A missing scale defaults to 100, which leaves level as a percentage already;
                // level 45 with scale 50 gives 45*100/50 = 90. A scale of 0 or less skips the
                // division and reports level unchanged, and a missing level gives -1.
                int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The status is left as BatteryManager's integer code, not a word, and a missing
                // status extra reports BATTERY_STATUS_UNKNOWN.
                return String.format("level=\"%d\" status=\"%d\"", (scale > 0) ? level * 100 / scale : level,
                        i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
            }
        }

        public static class Voltage extends ResourcedKey {
            private final Context mContext;

            public Voltage(Context context, int resId) {
                super(context, resId);
                mContext = context;
            }

            @Override
            public String getValue() {
                Intent i = sticky(mContext);
                // A missing voltage extra reports 0mV, whereas no battery broadcast at all gives
                // an empty value.
                return (i == null) ? "" : i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + "mV";
            }
        }
    }
}
