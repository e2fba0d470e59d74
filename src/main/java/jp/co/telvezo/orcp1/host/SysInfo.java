/*
 * Defines the host's system information channel. The native side exchanges capability bytes with
 * the provider through getCaps and setPeerCaps, then hands the requested ids to pushItems and
 * drains the answers with hasMoreItems and popItem. Lifecycle and state changes go to ICallback.
 */
package jp.co.telvezo.orcp1.host;

/**
 * The host side of system information: the native side asks the IProvider for items by
 * category and sends them to the guest. Built by the native side, handed over by
 * ICallback.onCreate.
 */
public class SysInfo {
    /**
     * Private, with 0 rejected, so every instance carries a non-zero native handle.
     */
    private SysInfo(long objectId) {
        if (objectId == 0L) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    /**
     * Set once in the constructor and never changed.
     */
    private final long mObjectId;

    public interface IItem {
        String getKey();

        String getValue();
    }

    /**
     * Immutable key and value pair; the constructor accepts null for either and the getters return
     * exactly what was given.
     */
    static public class Item implements IItem {
        public Item(String key, String value) {
            mKey = key;
            mValue = value;
        }
        public String getKey() {
            return mKey;
        }
        public String getValue() {
            return mValue;
        }
        private final String mKey;
        private final String mValue;
    }

    public interface IProvider {
        byte[] encodeForPeer(String text);

        byte[] getCaps();

        void abort();

        void setPeerCaps(byte[] caps);

        void pushItems(byte[] ids);

        /**
         * Used together with popItem: popItem is called only while this returns true.
         */
        boolean hasMoreItems();

        Item popItem();
    }

    public interface ICallback {
        void onCreate(SysInfo self);

        void onDestroy();

        void onStateChanged(int oldState, int newState);
    }
}
