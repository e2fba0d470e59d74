/*
 * Extends the standard Iterator with two boolean-returning controls whose results the implementers
 * define.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import java.util.Iterator;

import jp.co.telvezo.orcp1.host.SysInfo;

/**
 * The items of one system-info category. update() gathers them afresh and rewinds; abort() stops
 * a gathering that is under way.
 */
public interface IItemIterator extends Iterator<SysInfo.IItem> {
    boolean update();

    boolean abort();
}
