/*
 * Supplies the hardware group's values for the system info screen. Each nested key hands its
 * context and resource id to ResourcedKey and reads one field of android.os.Build on every
 * getValue call, so nothing is cached here. IResId lists the resource ids a caller supplies for
 * these keys.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * Items of the hardware group.
 */
public class Hardware {
    public interface IResId {
        int key();

        int modelNumber();

        int modelName();

        int board();
    }

    public static class ModelNumber extends ResourcedKey {
        public ModelNumber(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.MODEL;
        }
    }

    public static class ModelName extends ResourcedKey {
        public ModelName(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // Joins manufacturer and product with a single space, so manufacturer M and product P
            // give "M P".
            return Build.MANUFACTURER + " " + Build.PRODUCT;
        }
    }

    public static class Board extends ResourcedKey {
        public Board(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.BOARD;
        }
    }
}
