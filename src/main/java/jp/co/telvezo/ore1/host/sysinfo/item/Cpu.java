/*
 * Supplies CPU group items: the processor name from the build properties and the first core's top
 * clock read from sysfs. Each is keyed by a string resource, and IResId lists the ids for the
 * group heading and both items.
 */
package jp.co.telvezo.ore1.host.sysinfo.item;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;

/**
 * Items of the CPU group.
 */
public class Cpu {
    public interface IResId {
        int key();

        int processor();

        int clockFrequency();
    }

    public static class Processor extends ResourcedKey {
        public Processor(Context context, int resId) {
            super(context, resId);
        }

        @Override
        public String getValue() {
            // Read from the build properties, so the value is fixed for the device and needs no
            // file or permission access.
            return Build.HARDWARE;
        }
    }

    public static class ClockFrequency extends ResourcedKey {
        private static final String MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

        public ClockFrequency(Context context, int resId) {
            super(context, resId);
        }

        /**
         * The highest clock of the first core in MHz, or an empty value where it cannot be read.
         */
        @Override
        public String getValue() {
            try (BufferedReader reader = new BufferedReader(new FileReader(MAX_FREQ))) {
                // The file holds kHz, so 1800000 becomes 1800MHz, with integer division dropping
                // any fraction. An empty file makes readLine return null and trim throw, which the
                // RuntimeException branch turns into an empty value, as it does for non-numeric
                // text.
                return (Long.parseLong(reader.readLine().trim()) / 1000) + "MHz";
            } catch (IOException | RuntimeException e) {
                return "";
            }
        }
    }
}
