/*
 * Listens for Bluetooth RFCOMM connections under a fixed service name and UUID, accepting them one
 * after another on whatever thread runs it until accept fails. The server socket is opened once in
 * the constructor; if that fails, run returns at once.
 */
package com.priravio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

public class ServerThread implements Runnable {

    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothServerSocket serverSocket;
    private Handler handler;
    private final String APPNAME = "Quick";
    private final UUID UUID = java.util.UUID.fromString("aeeb5480-1c74-45e2-bfd0-f592958cba2a");

    public ServerThread(Handler handler) {
        BluetoothServerSocket tmp = null;
        this.handler = handler;
        try {
            tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(APPNAME,UUID);
        } catch (IOException e) {

        }
        serverSocket = tmp;
    }

    public void run() {
        // listening failed in the constructor
        if (serverSocket == null) {
            return;
        }
        // accept blocks until a client connects; an IOException, such as after the socket is
        // closed, ends the loop.
        while (true) {
            try {
                serverSocket.accept();
            } catch (IOException e) {
                break;
            }
        }
        }
}
