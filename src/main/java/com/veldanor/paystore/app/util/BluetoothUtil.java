package com.veldanor.paystore.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import timber.log.Timber;

/**
 * Client end of a Bluetooth serial port (SPP) link to a printer. It connects on one thread, then
 * reads on another to notice a lost link, and tells the Handler: what=1 state change (arg1 is the
 * state), 4 device name ("device_name"), 5 toast ("toast"), 6 connection lost, 7 unable to connect.
 */
public class BluetoothUtil {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothUtil(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mState = STATE_NONE;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Drops any connection and waits for connect (state 1). */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /** Sends the bytes to the printer; nothing is sent unless connected (state 3). */
    public void write(byte[] data) {
        ConnectedThread connection;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            connection = mConnectedThread;
        }
        connection.write(data);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread attempt, ConnectedThread connection, BluetoothDevice device) {
        // An attempt that stop or a newer connect cancelled meanwhile is dropped.
        if (mConnectThread != attempt) {
            connection.cancel();
            return;
        }
        mConnectThread = null;
        mConnectedThread = connection;
        connection.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread attempt) {
        if (mConnectThread != attempt) return;
        mConnectThread = null;
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        mHandler.obtainMessage(7).sendToTarget();
        setState(STATE_LISTEN);
    }

    private synchronized void connectionLost(ConnectedThread connection) {
        // A link that stop or a new connect closed on purpose is not reported.
        if (mConnectedThread != connection) return;
        mConnectedThread = null;
        mHandler.obtainMessage(6).sendToTarget();
        setState(STATE_LISTEN);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            // Discovery slows a connection down, so it is stopped first.
            mAdapter.cancelDiscovery();
            ConnectedThread connection;
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
                connection = new ConnectedThread(mmSocket);
            } catch (IOException e) {
                Timber.e(e, "Unable to connect to %s", mmDevice.getAddress());
                cancel();
                connectionFailed(this);
                return;
            }
            connected(this, connection, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Timber.e(e, "close of connect socket failed");
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        @Override
        public void run() {
            // The printer's status bytes are not used; the read only ends when the link does.
            byte[] buffer = new byte[1024];
            try {
                while (mmInStream.read(buffer) >= 0) {
                    Timber.d("Printer sent data");
                }
            } catch (IOException e) {
                Timber.e(e, "Connection closed");
            }
            connectionLost(this);
        }

        void write(byte[] data) {
            try {
                mmOutStream.write(data);
                mmOutStream.flush();
            } catch (IOException e) {
                Timber.e(e, "Exception during write");
            }
        }

        void cancel() {
            // interrupt ends a read that closing the socket does not wake.
            interrupt();
            try {
                mmSocket.close();
            } catch (IOException e) {
                Timber.e(e, "close of connected socket failed");
            }
        }
    }
}
