/*
 * Supplies the operating system group's values. Each key class passes its context and resource id
 * to ResourcedKey and computes its value on every getValue call, from android.os.Build or from a
 * Java system property. IResId lists the resource ids a caller supplies for these keys.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * Items of the operating system group.
 */
public class Os {
    public interface IResId {
        int key();

        int name();

        int firmware();

        int baseband();

        int kernel();

        int build();
    }

    public static class Name extends ResourcedKey {
        public Name(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // A fixed text; unlike the other keys it reads no Build field.
            return "Android";
        }
    }

    public static class FirmwareVersion extends ResourcedKey {
        public FirmwareVersion(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.VERSION.RELEASE;
        }
    }

    public static class BasebandVersion extends ResourcedKey {
        public BasebandVersion(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // Build.getRadioVersion can return null when no radio version is available, and
            // String.valueOf then turns it into the text "null" rather than throwing.
            return String.valueOf(Build.getRadioVersion());
        }
    }

    public static class KenelVersion extends ResourcedKey {
        public KenelVersion(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // A missing os.version property also becomes the text "null" through String.valueOf
            // instead of a null value.
            return String.valueOf(System.getProperty("os.version"));
        }
    }

    public static class BuildNumber extends ResourcedKey {
        public BuildNumber(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            return Build.DISPLAY;
        }
    }
}
