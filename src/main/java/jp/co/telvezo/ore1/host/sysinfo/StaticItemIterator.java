/*
 * Replays a fixed array of system-info items as an iterator. update rewinds to the first item, so
 * each push sends the same items again, and abort does nothing. Builder gathers items in a list
 * and copies them into a fresh array on build, so changing the builder afterwards leaves iterators
 * already built unchanged.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import java.util.ArrayList;

import jp.co.telvezo.orcp1.host.SysInfo;

public class StaticItemIterator implements IItemIterator {
	private final SysInfo.IItem[] mItems;
	private int mIndex = 0;

	public StaticItemIterator(SysInfo.IItem[] items) {
		mItems = items;
	}

	public boolean update() {
		mIndex = 0;
		return true;
	}

	public boolean abort() {
		return true;
	}

	public boolean hasNext() {
		return mIndex < mItems.length;
	}

	public SysInfo.IItem next() {
		// No bounds check is done, so callers must check hasNext first; calling next past the end
		// throws ArrayIndexOutOfBoundsException.
		return mItems[mIndex++];
	}

	public void remove() {
		// not support
	}

	public static class Builder {
		private final ArrayList<SysInfo.IItem> mItems = new ArrayList<SysInfo.IItem>();

		public void reset() {
			mItems.clear();
		}

		public Builder add(SysInfo.IItem item) {
			mItems.add(item);
			return this;
		}

		public StaticItemIterator build() {
			SysInfo.IItem[] items = new SysInfo.IItem[mItems.size()];
			mItems.toArray(items);
			return new StaticItemIterator(items);
		}
	}
}
