/*
 * Manages one RFCOMM link and turns its byte stream into whole replies for the activity's handler.
 * connect() starts a ConnectThread; if it opens the socket, connected() hands that socket to a
 * ConnectedThread, which reads, cuts the input into replies with replyEnd() and posts them. Both
 * threads report back through synchronized methods that compare the calling thread with the
 * current field, so a replaced or cancelled thread changes nothing. start(), connect() and stop()
 * each cancel the running threads first.
 */
package nl.talvara.volterra.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import nl.talvara.volterra.R;
import nl.talvara.volterra.utils.DataUtils;

/**
 * Serial link (RFCOMM) to the device. It reports to the activity's handler: what 1 a state change
 * (arg1 one of the STATE_ values), 2 one whole reply, 3 the bytes written, 4 the device name, 6 a
 * failed connect and 7 a lost link, the last two with a text under "toast".
 */
public class BluetoothChatService {

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Serial port profile
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The binary data reply may hold line ends; it ends at the line end after its checksum.
    private static final byte[] DATA_REPLY = "D:READY".getBytes();
    private static final byte[] CHECKSUM_KEY = "CHECKSUM:".getBytes();

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private int mState = STATE_NONE;
    private int mMessageId = 0;
    /**
     * At most one of mConnectThread and mConnectedThread is set at a time: cancelThreads() clears
     * both, and connected() clears the first before setting the second.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public BluetoothChatService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Ends any link and waits for a connect.
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        mConnectThread = new ConnectThread(device, secure);
        // The thread starts before the state is set, but its callbacks connected() and
        // linkFailed() need the lock connect() still holds, so STATE_CONNECTING always reaches the
        // handler before the outcome.
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Writes to the connected device; does nothing without a link.
     */
    public void write(byte[] out) {
        ConnectedThread link;
        synchronized (this) {
            // State and thread are read together under the lock, but the write runs outside it, so
            // a slow socket write doesn't hold up connect(), stop() or the threads' callbacks.
            if (mState != STATE_CONNECTED) return;
            link = mConnectedThread;
        }
        link.write(out);
    }

    /**
     * Not synchronized itself: start, connect and stop call it under the lock. Closing a socket
     * makes the thread's blocking connect or read fail, and its later linkFailed() is ignored
     * because the fields no longer point at it.
     */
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

    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        // A ConnectThread that was replaced but still got a socket closes it here and leaves the
        // state alone.
        if (from != mConnectThread) {
            from.cancel();
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Reports a failed connect (what 6) or a lost link (what 7) of the current thread, then
     * listens again.
     */
    private synchronized void linkFailed(Thread from, int what, int textRes) {
        // Drops reports from threads that are no longer current, so a socket closed by
        // cancelThreads() shows no toast.
        if (from != mConnectThread && from != mConnectedThread) return;
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getString(textRes));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        start();
    }

    /**
     * Returns the index of the line end that closes the first reply in buf, or -1 while it is
     * incomplete.
     */
    private static int replyEnd(byte[] buf, int len) {
        int from = 0;
        // Compares only the bytes that have arrived: "D:" still waits as a possible data reply,
        // while "D\n" differs at its second byte and ends at index 1.
        int prefix = Math.min(len, DATA_REPLY.length);
        if (Arrays.equals(Arrays.copyOf(buf, prefix), Arrays.copyOf(DATA_REPLY, prefix))) {
            if (len < DATA_REPLY.length) return -1;
            // The copy is cut to len, so leftover bytes past len are not searched; in
            // "D:READY\n..\nCHECKSUM:7\n" the line ends before the key are skipped.
            from = DataUtils.indexOf(Arrays.copyOf(buf, len), CHECKSUM_KEY);
            if (from < 0) return -1;
        }
        for (int i = from; i < len; i++) {
            if (buf[i] == '\n') return i;
        }
        return -1;
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private final boolean mSecure;
        /**
         * volatile because cancel() runs on another thread; if it comes before the socket exists,
         * nothing is closed and connected() drops the socket instead.
         */
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            mSecure = secure;
        }

        public void run() {
            mAdapter.cancelDiscovery();
            try {
                mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                mSocket.connect();
            } catch (IOException e) {
                Log.e("MTW", "unable to connect", e);
                cancel();
                linkFailed(this, 6, R.string.unable_to_connect);
                return;
            }
            connected(this, mSocket, mDevice);
        }

        void cancel() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e("MTW", "close of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mIn;
        private OutputStream mOut;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mIn = socket.getInputStream();
                mOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("MTW", "streams not created", e);
            }
        }

        public void run() {
            byte[] pending = new byte[1024];
            int len = 0;
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int read = mIn.read(buffer);
                    if (read < 0) throw new IOException("end of stream");
                    // Grows to twice the need: with len 1000, a read of 100 makes pending 2200
                    // long, so long data replies don't copy on every read.
                    if (len + read > pending.length) pending = Arrays.copyOf(pending, 2 * (len + read));
                    System.arraycopy(buffer, 0, pending, len, read);
                    len += read;
                    int end;
                    while ((end = replyEnd(pending, len)) >= 0) {
                        // A '\r' before the '\n' is left out: for "V:1.0\r\n" end is 6 and
                        // replyLen 5.
                        int replyLen = end > 0 && pending[end - 1] == '\r' ? end - 1 : end;
                        // Empty lines are consumed without a message.
                        if (replyLen > 0) {
                            byte[] reply = Arrays.copyOf(pending, replyLen);
                            mHandler.obtainMessage(2, replyLen, ++mMessageId, reply).sendToTarget();
                        }
                        // Drops the reply and its line end and shifts the rest to the front: with
                        // len 10 and end 6, three bytes move to index 0.
                        len -= end + 1;
                        System.arraycopy(pending, end + 1, pending, 0, len);
                    }
                }
            } catch (IOException e) {
                Log.d("MTW", "link lost: " + e.getMessage());
                linkFailed(this, 7, R.string.connection_lost);
            }
        }

        void write(byte[] out) {
            try {
                mOut.write(out);
                mOut.flush();
                // Only a write that didn't throw is echoed as what 3 with the same array.
                mHandler.obtainMessage(3, -1, -1, out).sendToTarget();
            } catch (IOException e) {
                Log.e("MTW", "write failed", e);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e("MTW", "close of connected socket failed", e);
            }
        }
    }
}
