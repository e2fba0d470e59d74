/*
 * Broadcasts one fixed UDP datagram over and over. The constructor keeps the payload and passes
 * the port and interval to Beacon. runImpl builds the packet once from mData, mAddress and mPort,
 * then sends it until waitForStop returns true.
 */
package jp.co.telvezo.orsdp;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Sends the given data to the broadcast address on mPort every interval until stopped; BeaconHost
 * is the receiving side.
 */
public class BeaconGuest extends Beacon {
    public BeaconGuest(Context context, byte[] data, int port, long intervalMillis) {
        super(context, port, intervalMillis);
        mData = data;
    }

    @Override
    protected void runImpl(DatagramSocket socket) {
        try {
            socket.setBroadcast(true);
            DatagramPacket datagram = new DatagramPacket(mData, mData.length, mAddress, mPort);
            do {
                // The packet is sent before the first stop check, so at least one datagram goes
                // out; any IOException ends the loop.
                socket.send(datagram);
            } while (!waitForStop());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final byte[] mData;
}
