/*
 * Runs a background thread that opens a UDP socket on a fixed port and hands it to the subclass's
 * runImpl. The constructor checks the port and interval and derives a broadcast address from the
 * Wi-Fi DHCP info. start refuses while a thread exists or when that address is null. stop only
 * raises a flag, which runImpl reads through waitForStop. When runImpl returns, the socket is
 * closed and the thread slot is cleared so start can run again.
 */
package jp.co.telvezo.orsdp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class Beacon {
    //----------------------------------------
    // コンストラクタ
    //----------------------------------------
    /**
     * コンストラクタ。
     * IllegalArgumentException: 引数が不正。
     */
    public Beacon(Context context, int port, long intervalMillis) {
        WifiManager wifi = getWifiManager(context);
        verifyPort(port);
        verifyIntervalMillis(intervalMillis);
        // 前準備
        mPort = port;
        mIntervalMillis = intervalMillis;
        // Null when DHCP reports no address; construction still succeeds, but start then returns
        // false.
        mAddress = getBroadcastAddress(wifi);
    }

    //----------------------------------------
    // 公開メソッド
    //----------------------------------------
    /**
     * スレッドを実行します。
     * true: 開始成功。
     * false: すでに開始済み/開始失敗。
     */
    public boolean start() {
        synchronized (mThreadLock) {
            if (mThread != null) {
                Log.d(TAG, "already started.");
                return false;
            }
            if (mAddress == null) {
                Log.d(TAG, "cannot use address.");
                return false;
            }

            Log.d(TAG, "start...");
            // Clearing the flag first keeps a stop from an earlier run from ending the new thread
            // at its first check.
            synchronized (mStopRequestedLock) {
                mStopRequested = false;
            }
            mThread = new Thread(mThreadTask);
            mThread.start();
            return true;
        }
    }

    /**
     * スレッド終了リクエストを出します。
     * 戻り値: stopImpl() の結果。実行中でない場合は false。
     */
    public boolean stop() {
        synchronized (mThreadLock) {
            if (mThread == null) {
                Log.d(TAG, "already stopped.");
                return false;
            }

            Log.d(TAG, "stop...");
            // Returns without waiting for the thread; runImpl ends only when it next checks the
            // flag.
            return stopImpl();
        }
    }

    //----------------------------------------
    // 非公開メソッド
    //----------------------------------------
    // 派生クラス用：UDP メッセージを送受信する。
    abstract protected void runImpl(DatagramSocket socket);

    // 停止要求フラグを立てる。
    protected boolean stopImpl() {
        synchronized (mStopRequestedLock) {
            mStopRequested = true;
        }
        return true;
    }

    // mIntervalMillis分の時間待って、停止要求がなければ false、そうでなければ true を返す。
    protected boolean waitForStop() {
        return waitForStop(mIntervalMillis);
    }

    // milliseconds分の時間待って、停止要求がなければ false、そうでなければ true を返す。
    protected boolean waitForStop(long milliseconds) {
        try {
            synchronized (mStopRequestedLock) {
                // Nothing in this class calls notify on this lock, so a wait normally lasts its
                // full timeout before the flag is read. A timeout of 0 would wait without limit,
                // which is why the interval must be positive. An interrupt counts as a stop.
                mStopRequestedLock.wait(milliseconds);
                return mStopRequested;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return true;
        }
    }

    //----------------------------------------
    // フィールド
    //----------------------------------------
    protected final int mPort;
    protected final long mIntervalMillis;
    protected final InetAddress mAddress;

    private final Runnable mThreadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // If binding fails, such as when the port is already in use, the SocketException
                // is printed and runImpl never runs.
                DatagramSocket socket = new DatagramSocket(mPort);
                try {
                    runImpl(socket);
                } finally {
                    socket.close();
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
            synchronized (mThreadLock) {
                // Cleared on every exit path so a later start can launch a new thread.
                mThread = null;
            }
        }
    };
    private final Object mThreadLock = new Object();
    private Thread mThread = null;

    private final Object mStopRequestedLock = new Object();
    private boolean mStopRequested = false;

    private static final String TAG = "Beacon";

    //----------------------------------------
    // // -> Utils
    //----------------------------------------
    private static WifiManager getWifiManager(Context context) {
        return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    private static void verifyPort(int port) {
        if (port <= 0) {
            throw new IllegalArgumentException("port <= 0.");
        }
        // 1 << Short.SIZE is 65536, so ports 1 to 65535 pass.
        if (port >= (1 << Short.SIZE)) {
            throw new IllegalArgumentException("port >= " + (1 << Short.SIZE) + ".");
        }
    }

    private static void verifyIntervalMillis(long intervalMillis) {
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException("intervalMillis <= 0.");
        }
    }

    private static InetAddress getBroadcastAddress(WifiManager wifi) {
        return getBroadcastAddress(wifi.getDhcpInfo());
    }

    // 戻り値 null: 失敗
    private static InetAddress getBroadcastAddress(DhcpInfo dhcp) {
        try {
            // An address of 0 gives null, and a null DhcpInfo ends in the caught
            // NullPointerException, which also gives null.
            if (dhcp.ipAddress != 0) {
                return InetAddress.getByAddress(getAddressBytes(dhcp));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] getAddressBytes(DhcpInfo dhcp) {
        // Setting every host bit to 1 gives the broadcast address: with netmask 0x00FFFFFF the
        // complement is 0xFF000000, so only the top byte turns to 0xFF.
        int address = dhcp.ipAddress | ~dhcp.netmask;
        return getAddressBytes(address);
    }

    private static byte[] getAddressBytes(int address) {
        byte[] result = new byte[(Integer.SIZE + 7) / Byte.SIZE];
        int BYTE_MASK = (1 << Byte.SIZE) - 1;
        for (int i = 0; i < result.length; ++i) {
            // The array has (32 + 7) / 8 = 4 bytes, and byte i takes bits 8i to 8i+7, lowest
            // first: 0xFF01A8C0 gives 0xC0, 0xA8, 0x01, 0xFF.
            result[i] = (byte)((address >> (Byte.SIZE * i)) & BYTE_MASK);
        }
        return result;
    }
}
