/*
 * Listens on the beacon port for UDP datagrams and passes each one to a callback set by the
 * caller. It stops when a stop is requested or when the callback returns true.
 */
package jp.co.telvezo.orsdp;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class BeaconHost extends Beacon {
    public interface ICallback {
        // 検出：true を返すと受信を終了する、そうでなければ false を返す。
        boolean onFound(SocketAddress address, byte[] data, int dataLength);
    }

    public BeaconHost(Context context, int port, long intervalMillis) {
        super(context, port, intervalMillis);
    }

    /**
     * コールバックを設定します。設定しないと無意味ですので先に設定することを推奨します。
     * スレッド開始の前後に関わらず任意のタイミングで呼び出せます、
     */
    public void setCallback(ICallback callback) {
        synchronized (mCallbackLock) {
            mCallback = callback;
        }
    }

    @Override
    protected void runImpl(DatagramSocket socket) {
        try {
            // 送受信設定
            socket.setBroadcast(true);
            socket.setReuseAddress(true);

            // 例外：タイムアウト
            socket.setSoTimeout((int) mIntervalMillis);

            // 受信
            for (; ; ) {
                // A 1 ms wait reads the stop flag between receives.
                if (waitForStop(1)) {
                    break;
                }
                if (runOnce(socket)) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private boolean runOnce(DatagramSocket socket) {
        // 戻り値 true: コールバックが true を返した。
        boolean found = false;
        try {
            // Datagrams longer than 1024 bytes are cut to the buffer size; dataLength is the count
            // of valid bytes in data.
            byte[] buffer = new byte[1024];
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            socket.receive(datagram);

            // The callback runs under the lock, so setCallback blocks while a callback is running.
            // With no callback set, the datagram is dropped.
            synchronized (mCallbackLock) {
                if (mCallback != null) {
                    found = mCallback.onFound(datagram.getSocketAddress(), datagram.getData(), datagram.getLength());
                }
            }
        } catch (SocketTimeoutException e) {
            // ignore
        } catch (IOException e) {
            e.printStackTrace();
        }
        return found;
    }

    //----------------------------------------
    // フィールド
    //----------------------------------------
    private final Object mCallbackLock = new Object();
    private ICallback mCallback = null;
}
