/*
 * Collects system-information items into a StaticItemIterator, in the order the add methods are
 * called. Each add method first appends a ResourcedKey header built from its resource-id set's
 * key, then that group's items, all created with the constructor's Context. A per-group flag makes
 * a repeated call for the same group add nothing. Every add method returns this, so calls can be
 * chained, and build() hands the accumulated items to the wrapped StaticItemIterator.Builder.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.sysinfo.ResourcedKey;
import jp.co.telvezo.ore1.host.sysinfo.StaticItemIterator;
import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;

public class BasicItemsBuilder {
    private final Context mContext;
    private final StaticItemIterator.Builder mBuilder;

    /**
     * One flag per group: each is set after its group is appended, so the group's header and items
     * appear at most once however often its add method is called.
     */
    private boolean mAddedOsItems;
    private boolean mAddedHardwareItems;
    private boolean mAddedCpuItems;
    private boolean mAddedStorageItems;
    private boolean mAddedDeviceStatusItems;

    public BasicItemsBuilder(Context context) {
        mAddedOsItems = false;
        mAddedHardwareItems = false;
        mAddedCpuItems = false;
        mAddedStorageItems = false;
        mAddedDeviceStatusItems = false;

        mContext = context;
        mBuilder = new StaticItemIterator.Builder();
    }

    /**
     * The Os items follow their header in this order: name, firmware, baseband, kernel, build
     * number.
     */
    public BasicItemsBuilder addOsItems(Os.IResId resIdSet) {
        if (!mAddedOsItems) {
            add(new ResourcedKey(mContext, resIdSet.key()));
            add(new Os.Name(mContext, resIdSet.name()));
            add(new Os.FirmwareVersion(mContext, resIdSet.firmware()));
            add(new Os.BasebandVersion(mContext, resIdSet.baseband()));
            add(new Os.KenelVersion(mContext, resIdSet.kernel()));
            add(new Os.BuildNumber(mContext, resIdSet.build()));

            mAddedOsItems = true;
        }

        return this;
    }

    public BasicItemsBuilder addHardwareItems(Hardware.IResId resIdSet) {
        if (!mAddedHardwareItems) {
            add(new ResourcedKey(mContext, resIdSet.key()));
            add(new Hardware.ModelNumber(mContext, resIdSet.modelNumber()));
            add(new Hardware.ModelName(mContext, resIdSet.modelName()));
            add(new Hardware.Board(mContext, resIdSet.board()));

            mAddedHardwareItems = true;
        }

        return this;
    }

    public BasicItemsBuilder addCpuItems(Cpu.IResId resIdSet) {
        if (!mAddedCpuItems) {
            add(new ResourcedKey(mContext, resIdSet.key()));
            add(new Cpu.Processor(mContext, resIdSet.processor()));
            add(new Cpu.ClockFrequency(mContext, resIdSet.clockFrequency()));

            mAddedCpuItems = true;
        }

        return this;
    }

    public BasicItemsBuilder addStorageItems(Storage.IResId resIdSet) {
        if (!mAddedStorageItems) {
            add(new ResourcedKey(mContext, resIdSet.key()));
            add(new Storage.Internal(mContext, resIdSet.internal()));
            add(new Storage.External(mContext, resIdSet.external()));

            mAddedStorageItems = true;
        }

        return this;
    }

    /**
     * When needsWifiMacAddress is false, only the Wi-Fi MAC item is left out; the header,
     * su-existence and battery items are still added. The su-existence and battery-status items
     * take the whole resIdSet rather than one id, unlike the other items.
     */
    public BasicItemsBuilder addDeviceStatusItems(DeviceStatus.IResId resIdSet, boolean needsWifiMacAddress) {
        if (!mAddedDeviceStatusItems) {
            add(new ResourcedKey(mContext, resIdSet.key()));
            add(new DeviceStatus.SuExistence(mContext, resIdSet));
            if (needsWifiMacAddress) {
                add(new DeviceStatus.WifiMacAddress(mContext, resIdSet.wifiMacAddress()));
            }
            add(new DeviceStatus.Battery.Status(mContext, resIdSet));
            add(new DeviceStatus.Battery.Voltage(mContext, resIdSet.batteryVoltage()));

            mAddedDeviceStatusItems = true;
        }

        return this;
    }

    /**
     * Same as the two-argument form with the Wi-Fi MAC address item included.
     */
    public BasicItemsBuilder addDeviceStatusItems(DeviceStatus.IResId resIdSet) {
        return addDeviceStatusItems(resIdSet, true);
    }

    /**
     * The flags are not reset here, so a group already added cannot be added again through this
     * instance, even after building.
     */
    public StaticItemIterator build() {
        return mBuilder.build();
    }

    private void add(SysInfo.IItem item) {
        mBuilder.add(item);
    }
}
