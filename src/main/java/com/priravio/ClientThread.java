/*
 * Opens an RFCOMM Bluetooth connection to one device, using a fixed service UUID. The constructor
 * creates the socket and run connects it, so run should run on a background thread because connect
 * blocks. The socket lives in a static field that getSocket exposes to other code. It is null when
 * creation or connection failed.
 */
package com.priravio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

public class ClientThread implements Runnable {
    /**
     * Static, so every instance shares it and each new ClientThread replaces the socket returned
     * by getSocket.
     */
    private static BluetoothSocket socket;
    private Handler handler;
    BluetoothDevice device;

    private static final UUID UUID
            = java.util.UUID.fromString("aeeb5480-1c74-45e2-bfd0-f592958cba2a");

    public ClientThread(BluetoothDevice device, Handler handler) {
        this.handler = handler;
        this.device = device;
        BluetoothSocket tmp = null;
        try {
            tmp = device.createRfcommSocketToServiceRecord(
                    UUID);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null if socket creation failed, and run then returns at once.
        socket = tmp;
    }

    @Override
    public void run() {
        // Discovery is cancelled first because an ongoing scan slows down or breaks the connection
        // attempt.
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // creating the socket failed in the constructor
        if (socket == null) {
            return;
        }
        try {
            // Blocks until the remote side accepts or the attempt fails.
            socket.connect();
        } catch (IOException connectException) {
            try {
                socket.close();
            } catch (IOException closeException) {
            }
            // After a failed connect getSocket returns null.
            socket = null;
            return;
        }
    }

    public static BluetoothSocket getSocket() {
        return socket;
    }
}
