/*
 * Resolves the key text once, when the object is built, so later getKey calls return it without
 * touching resources; subclasses override only getValue.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import android.content.Context;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * An item whose key is a string resource. Alone it heads a group and has an empty value; the
 * items of sysinfo.item extend it with their value.
 */
public class ResourcedKey implements SysInfo.IItem {
    private final String mKey;

    public ResourcedKey(Context context, int resId) {
        mKey = context.getString(resId);
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getValue() {
        return "";
    }
}
