/*
 * Reports storage use as an attribute-style string. Internal and External each pick a root
 * directory from Environment and pass it to describe, which queries StatFs on every getValue call.
 * A directory that StatFs cannot stat yields an empty string instead of an exception.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * Items of the storage group: free and total bytes of a volume.
 */
public class Storage {
    public interface IResId {
        int key();

        int internal();

        int external();
    }

    private static String describe(File dir) {
        try {
            StatFs fs = new StatFs(dir.getPath());
            // Both counts are bytes, for example free="1024" total="4096"; free is the count
            // available to this app.
            return String.format("free=\"%d\" total=\"%d\"", fs.getAvailableBytes(), fs.getTotalBytes());
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static class Internal extends ResourcedKey {
        public Internal(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return describe(Environment.getDataDirectory());
        }
    }

    public static class External extends ResourcedKey {
        public External(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return describe(Environment.getExternalStorageDirectory());
        }
    }
}
