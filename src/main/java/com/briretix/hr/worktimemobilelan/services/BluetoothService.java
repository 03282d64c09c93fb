/*
 * Runs at most one Bluetooth client connection through two threads. connect() starts a
 * ConnectThread that opens the socket off the caller's thread and passes it to connected(), which
 * starts a ConnectedThread that owns the streams. Each callback first checks that its thread is
 * still the current one, so a thread cancelled by connect() or stop() cannot reset the state or
 * report for a newer attempt. The thread fields and mState change only under this object's lock,
 * and results reach the UI only as Handler messages. The receiver registered at construction turns
 * discovery broadcasts into messages 8 and 9.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.briretix.hr.worktimemobilelan.dtos.BluetoothDeviceData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (RFCOMM) client connection to the Bluetooth door relay, and device discovery for the
 * configuration screen. Everything is reported to the handler given at construction:
 * what 0 availability (arg1 0 no adapter, 1 adapter off, 2 available);
 * what 1 connection state (arg1 0 none, 2 connecting, 3 connected);
 * what 6 connect failed; what 7 connection lost;
 * what 8 discovery (arg1 2 finished);
 * what 9 device found, a BluetoothDeviceData under "DEVICE".
 */
public class BluetoothService {

    /**
     * The service UUID looked up on the device, used for both the secure and the insecure socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int MESSAGE_AVAILABILITY = 0;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECT_FAILED = 6;
    public static final int MESSAGE_CONNECTION_LOST = 7;
    public static final int MESSAGE_DISCOVERY = 8;
    public static final int MESSAGE_DEVICE_FOUND = 9;

    public static final int NO_ADAPTER = 0;
    public static final int ADAPTER_OFF = 1;
    public static final int AVAILABLE = 2;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int DISCOVERY_FINISHED = 2;

    /**
     * Null on a device without Bluetooth; isAvailable and discoverDevices handle that case
     * themselves.
     */
    public BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Only STATE_NONE, STATE_CONNECTING and STATE_CONNECTED are ever set, and write sends only in
     * STATE_CONNECTED.
     */
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the application context, so discovery messages keep reaching this handler
        // whatever context was passed in.
        context.getApplicationContext().registerReceiver(discoveryReceiver, filter);
    }

    /**
     * Reports (what 0) and returns whether Bluetooth can be used.
     */
    public boolean isAvailable() {
        // For example, an adapter that exists but is switched off gives ADAPTER_OFF (1): the
        // handler gets what 0 with arg1 1, and false is returned.
        int availability = mBluetoothAdapter == null ? NO_ADAPTER : (mBluetoothAdapter.isEnabled() ? AVAILABLE : ADAPTER_OFF);
        mHandler.obtainMessage(MESSAGE_AVAILABILITY, availability, -1).sendToTarget();
        return availability == AVAILABLE;
    }

    /**
     * Drops any current connection and connects to the device on a thread of its own.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Cancelling first closes the old sockets and clears the thread fields, so any later
        // callback from the old threads fails its identity check and is ignored.
        closeConnection();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // The state is set after start, yet it still comes before any result of the attempt:
        // connected and connectFailed need this lock, which is held until connect returns.
        setState(STATE_CONNECTING);
    }

    /**
     * Sends the bytes to the connected device; nothing is sent while not connected.
     */
    public void write(byte[] out) {
        ConnectedThread connectedThread;
        // The thread is picked under the lock, but the write runs outside it, so a slow send does
        // not block connect, stop or the callbacks.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            connectedThread = mConnectedThread;
        }
        // If the connection closes between the check and this call, the write fails inside
        // ConnectedThread and goes to connectionLost, which ignores it once the thread is no
        // longer current.
        connectedThread.write(out);
    }

    /**
     * Starts a discovery; each device found comes as what 9 and the end as what 8 arg1 2.
     */
    public void discoverDevices() {
        if (mBluetoothAdapter == null) {
            mHandler.obtainMessage(MESSAGE_DISCOVERY, DISCOVERY_FINISHED, -1).sendToTarget();
            return;
        }
        // A discovery that is already running is cancelled so that startDiscovery begins a fresh
        // one.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // startDiscovery returns false when it cannot start, for example with the adapter off. The
        // finished message then lets the screen stop waiting, as it does when there is no adapter.
        if (!mBluetoothAdapter.startDiscovery()) {
            mHandler.obtainMessage(MESSAGE_DISCOVERY, DISCOVERY_FINISHED, -1).sendToTarget();
        }
    }

    /**
     * Reports STATE_NONE even when nothing was open. No connect-failed or connection-lost message
     * follows, because the cleared fields make those callbacks ignore the cancelled threads.
     */
    public synchronized void stop() {
        closeConnection();
        setState(STATE_NONE);
    }

    /**
     * The caller must hold the lock; its only callers, connect and stop, are both synchronized.
     */
    private void closeConnection() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void setState(int state) {
        mState = state;
        // Sent on every call, even when the state is unchanged, so a handler can see STATE_NONE
        // twice in a row.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Ignored when the attempt was cancelled, as stop() and connect() do.
     */
    private synchronized void connectFailed(ConnectThread thread) {
        // A thread that is no longer current was replaced or cancelled, so its failure says
        // nothing about the present attempt.
        if (mConnectThread != thread) {
            return;
        }
        mConnectThread = null;
        setState(STATE_NONE);
        mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
    }

    private synchronized void connected(ConnectThread thread, BluetoothSocket socket) {
        // The attempt was superseded while its socket was connecting, so that socket is closed and
        // the current state is left alone.
        if (mConnectThread != thread) {
            thread.cancel();
            return;
        }
        mConnectThread = null;
        try {
            // Getting the streams can throw. The socket is then closed and the attempt is reported
            // as a failed connect, not as a lost connection.
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            thread.cancel();
            setState(STATE_NONE);
            mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
            return;
        }
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    /**
     * Ignored when the connection was closed on purpose.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        // After stop or a new connect, the closed socket ends the old read loop and lands here;
        // this check keeps it from reporting a loss or resetting the new state.
        if (mConnectedThread != thread) {
            return;
        }
        mConnectedThread = null;
        setState(STATE_NONE);
        mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Bundle bundle = new Bundle();
                // Android gives a device without a name a null name; the list compares names, so it gets ""
                String name = device.getName() == null ? "" : device.getName();
                bundle.putParcelable("DEVICE", new BluetoothDeviceData(name, device.getAddress()));
                Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_FOUND);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                mHandler.obtainMessage(MESSAGE_DISCOVERY, DISCOVERY_FINISHED, -1).sendToTarget();
            }
        }
    };

    /**
     * Runs on its own thread because socket.connect() blocks until the device answers or the
     * attempt fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        /**
         * Volatile because connect and stop call cancel() from other threads while run() assigns
         * the socket; a cancel that comes before the assignment finds null and closes nothing.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            try {
                // a running discovery slows the connection down
                mBluetoothAdapter.cancelDiscovery();
                // secure asks for an authenticated link and insecure does not; both look up the
                // same service UUID.
                socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until connected or failed. Closing the socket from cancel() makes it
                // throw, which leads to connectFailed and its identity check.
                socket.connect();
            } catch (IOException e) {
                // Closes a partly opened socket before the failure is reported.
                cancel();
                connectFailed(this);
                return;
            }
            // Called outside the try, so connected() decides under the lock whether this socket is
            // still wanted.
            connected(this, socket);
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        /**
         * The relay's answers are not used: reading only notices when the connection drops.
         */
        @Override
        public void run() {
            // The bytes read are thrown away; 64 is only the chunk size.
            byte[] buffer = new byte[64];
            int read;
            try {
                do {
                    // read blocks. Either -1 at end of stream or an IOException from a closed
                    // socket ends the loop.
                    read = in.read(buffer);
                } while (read != -1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached however the loop ends, whether the link dropped or cancel() closed the
            // socket; connectionLost tells the two apart by the thread field.
            connectionLost(this);
        }

        void write(byte[] data) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write closes the socket, so the read loop also ends and calls
                // connectionLost. Only the first of the two calls passes the check, because it
                // clears the field.
                cancel();
                connectionLost(this);
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
