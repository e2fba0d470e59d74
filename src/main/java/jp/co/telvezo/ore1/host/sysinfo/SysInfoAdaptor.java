/*
 * Serves system-info items to a peer, grouped by one-byte category. Each category is registered
 * with add and its own iterator. pushItems picks the category from the request's first byte and
 * rewinds that iterator, and hasMoreItems and popItem then drain it one item at a time. getCaps
 * returns fixed capability bytes, and setPeerCaps parses the peer's role list and hands it to the
 * callback.
 */
package jp.co.telvezo.ore1.host.sysinfo;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.text.StringCharacterIterator;

import jp.co.telvezo.orcp1.host.SysInfo;

public class SysInfoAdaptor implements SysInfo.IProvider {
	private static final String FORMAT = "FMT1";
	/**
	 * The version value is escaped, so its quotes become &quot; and the string ends in
	 * =&quot;1.1&quot;.
	 */
	private static final String CAPS_BASE_1_1 =
		FORMAT + "SystemInfoPushProtocolVersion=" + SysInfoAdaptor.escape("\"1.1\"");

	private final ICallback mCallback;

	// SparseArray is more efficient with memory than HashMap<Byte, IItemIterator>
	private final SparseArray<IItemIterator> mIterators = new SparseArray<IItemIterator>();

	/**
	 * This is encoded once with the platform default charset, and getCaps returns the same array
	 * on every call.
	 */
	private final byte[] mCapsBytes = CAPS_BASE_1_1.getBytes();

	// last pushed iterator
	private IItemIterator mActiveIterator = null;

	public SysInfoAdaptor(ICallback callback) {
		mCallback = callback;
	}

	public SysInfoAdaptor() {
		this(new CallbackBase());
	}

	/**
	 * Add handler per category
	 * @param category category id to be handled with iterator
	 * @param iterator handler of items under the category
	 * @return true if added, false if the category exists already and not be added
	 */
	public boolean add(byte category, IItemIterator iterator) {
		if (iterator == null) {
			throw new IllegalArgumentException("iterator is null.");
		}

		boolean result;
		// The first registration for a category wins; a duplicate is refused rather than replacing
		// the existing iterator.
		if (mIterators.indexOfKey(category) >= 0) {
			// category already exists
			result = false;
		}
		else {
			mIterators.append(category, iterator);
			result = true;
		}

		return result;
	}

	/* 非 Javadoc)
	 * @see jp.co.telvezo.orcp1.host.SysInfo.IProvider#encodeForPeer(java.lang.String)
	 */
	public byte[] encodeForPeer(String text) {
		byte[] result = null;
		try {
			// MS932 is the Japanese Windows charset; if the runtime lacks it, the caller receives
			// null.
			result = text.getBytes("MS932");
		}
		catch (UnsupportedEncodingException e) {
			// result stays null
		}
		return result;
	}

	public byte[] getCaps() {
		return mCapsBytes;
	}

	public void abort() {
		// nothing
	}

	public void setPeerCaps(byte[] bytes) {
		String[] roles = extractRoles(bytes);
		if (roles != null) {
			mCallback.onRoles(roles);
		}
	}

	public void pushItems(byte[] ids) {
		// Only the first byte is used, and an empty array throws; an unregistered category clears
		// the active iterator, so hasMoreItems then reports false.
		byte key = ids[0];
		IItemIterator iterator = mIterators.get(key);
		if (iterator != null) {
			iterator.update();
			mActiveIterator = iterator;
		}
		else {
			mActiveIterator = null;
		}
	}

	public boolean hasMoreItems() {
		return (mActiveIterator == null) ? false : mActiveIterator.hasNext();
	}

	public SysInfo.Item popItem() {
		SysInfo.Item result = null;
		if (hasMoreItems()) {
			SysInfo.IItem item = mActiveIterator.next();
			// A null item consumes a position but yields null, the same return value as an
			// exhausted iterator.
			if (item != null) {
				result = new SysInfo.Item(item.getKey(), item.getValue());
			}
		}
		return result;
	}

	public static interface ICallback {
		void onRoles(String[] roles);
	}

	private static class CallbackBase implements ICallback {
		public void onRoles(String[] roles) {
			// no action
		}
	}

	private static String[] extractRoles(byte[] data) {
		String[] result = null;

		// Only data starting with the fixed two-byte header is accepted; the rest is decoded with
		// the default charset and split on commas, so the header followed by "a,b" gives
		// ["a","b"], while the header alone gives null and the callback is skipped.
		if ((data != null)
			&& (data.length >= 2)
			&& (data[0] == (byte)1)
			&& (data[1] == (byte)99)) {
			String text = new String(data, 2, data.length - 2);
			if (text.length() != 0) {
				result = text.split(",");
			}
		}

		return result;
	}

	/**
	 * Each &, double quote and space is replaced by its entity, so the string a "b" becomes
	 * a&nbsp;&quot;b&quot;; empty input gives an empty string.
	 */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		StringCharacterIterator iter = new StringCharacterIterator(text);
		char c = iter.current();
		while (c != StringCharacterIterator.DONE ) {
			if (c == '&') {
				sb.append("&amp;");
			}
			else if (c == '"') {
				sb.append("&quot;");
			}
			else if (c == ' ') {
				sb.append("&nbsp;");
			}
			else {
				sb.append(c);
			}
			c = iter.next();
		}
		return sb.toString();
	}
}
