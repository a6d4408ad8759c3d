/*
 * Writes lists of packets to a Bluetooth socket on its own HandlerThread and reports connection
 * events through a StreamEmit. The constructor starts the thread and binds a Handler to it. open()
 * stores the socket's streams and the callback, then posts a connect message, so the blocking
 * connect and every later write run one after another on that thread in the order they were
 * posted. write() posts a list, which the callback copies and writes packet by packet before one
 * flush. A write IOException closes the channel, which quits the thread, closes the socket and
 * calls onDisconnect.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class WriteStreamChannel implements StreamChannel, Runnable {

    /**
     * Message codes that callBackImpl dispatches on; MSG_WRITE carries the packet list as msg.obj.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_WRITE = 2;
    public static final String TAG = "WriteStreamChannel";
    private Handler handler;
    /**
     * Set to true by close() only when a socket is present; outside code reads it through
     * getMQuit.
     */
    private Boolean mQuit = false;
    /**
     * HandlerThread.getLooper waits until the started thread has its Looper, so the constructor
     * can build the Handler right after start().
     */
    private final HandlerThread thread = new HandlerThread("WriteStreamChannel Thread");

    private final Handler.Callback callBackImpl = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the worker thread, so the blocking socket.connect() never blocks the caller
            // of open().
            if (msg.what == MSG_CONNECT) {
                connect();
            } else if (msg.what == MSG_WRITE) {
                try {
                    // The copy lets packets be removed as they are written without touching the
                    // caller's list; for [a, b] the bytes of a are written, then b, then one
                    // flush.
                    List<Packet> dataList = new ArrayList<>((List<Packet>) msg.obj);
                    while (dataList.size() > 0) {
                        byte[] d = dataList.get(0).toByte();
                        if (outputStream != null) {
                            outputStream.write(d);
                        }
                        Log.d(TAG, "write data size " + d.length);
                        dataList.remove(0);
                    }
                    // One flush per batch, after every packet in the list has been written.
                    if (outputStream != null) {
                        outputStream.flush();
                    }
                } catch (IOException e) {
                    // A failed write closes the channel, which reports the disconnect.
                    e.printStackTrace();
                    try {
                        close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
            // Returning true marks each message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    };
    private OutputStream outputStream;
    public InputStream inputStream;
    public StreamEmit emit;
    public BluetoothSocket socket;

    public WriteStreamChannel() {
        thread.start();
        handler = new Handler(thread.getLooper(), callBackImpl);
    }

    public final Boolean getMQuit() {
        return mQuit;
    }

    public final void setMQuit(Boolean quit) {
        mQuit = quit;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }

    public final void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final void setInputStream(InputStream stream) {
        inputStream = stream;
    }

    public final StreamEmit getEmit() {
        return emit;
    }

    public final void setEmit(StreamEmit streamEmit) {
        emit = streamEmit;
    }

    public final BluetoothSocket getSocket() {
        return socket;
    }

    public final void setSocket(BluetoothSocket bluetoothSocket) {
        socket = bluetoothSocket;
    }

    /**
     * If getOutputStream or getInputStream throws, nothing is posted and the socket is never
     * connected; otherwise writes posted after this call run after the connect, because the
     * handler queue is first in, first out.
     */
    @Override
    public void open(BluetoothSocket sk, StreamEmit cb) throws IOException {
        socket = sk;
        outputStream = sk.getOutputStream();
        inputStream = sk.getInputStream();
        emit = cb;
        handler.obtainMessage(MSG_CONNECT).sendToTarget();
    }

    public void doStartWrite() {
    }

    /**
     * Connects on the calling thread instead of the worker; on success it calls doStartWrite,
     * whose body is empty, and otherwise reports onDisconnect.
     */
    @Override
    public void run() {
        connect();
        if (socket != null && socket.isConnected()) {
            doStartWrite();
        } else {
            emit.onDisconnect();
        }
    }

    /**
     * Only enqueues, without copying; the copy is made on the worker thread, so changes the caller
     * makes to the list before then are written.
     */
    @Override
    public void write(List<Packet> packet) {
        handler.obtainMessage(MSG_WRITE, packet).sendToTarget();
    }

    public final boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * Success is judged by isConnected() afterwards, not by the absence of an exception; a caught
     * exception is passed to onConnectFail so the listener sees the cause.
     */
    private void connect() {
        Log.d(TAG, "do connect , thread : " + Thread.currentThread().getName());
        Exception exception = null;
        try {
            if (socket != null) {
                socket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        if (isConnected()) {
            emit.onConnectSuccess(socket);
            Log.d(TAG, "connect sunccess ");
        } else {
            emit.onConnectFail(socket, exception);
            Log.d(TAG, "connect fail ");
        }
    }

    /**
     * Quitting the looper first drops posted messages that have not run yet. onDisconnect sits in
     * finally, so it fires even when the socket close throws or no socket is set.
     */
    @Override
    public void close() throws IOException {
        thread.quit();
        try {
            if (socket != null) {
                mQuit = true;
                socket.close();
                Log.d(TAG, "on close ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            emit.onDisconnect();
        }

    }

    /**
     * Each create() call builds a fresh channel with its own worker thread.
     */
    public static Factory factory() {
        return new Factory() {
            @Override
            public StreamChannel create() {
                return new WriteStreamChannel();
            }
        };
    }
}
