/*
 * Wraps a BluetoothSocket as a StreamChannel. open keeps the socket, its streams and the emitter,
 * then starts a background thread; that thread connects the socket, reports the outcome to the
 * emitter and, if connected, loops reading 40-byte chunks that go to emit.onNext as ReadPacket
 * objects. write sends packets from the caller's thread. close, when the socket is connected, sets
 * the mQuit flag that ends the read loop, closes the socket and emits onDisconnect. The reader
 * thread and callers of write and close share the socket, the streams and mQuit.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class DefaultStreamChannel implements StreamChannel, Runnable {
    public static final String TAG = "DefaultStreamChannel";
    /**
     * Stop flag for the read loop, checked before each poll; open never resets it, so once set it
     * stays set.
     */
    private Boolean mQuit = false;

    public final Boolean getMQuit() {
        return this.mQuit;
    }

    public final void setMQuit(Boolean mQuit) {
        this.mQuit = mQuit;
    }

    public InputStream inputStream;

    public final InputStream getInputStream() {
        return this.inputStream;
    }

    public final void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public OutputStream outputStream;

    public final OutputStream getOutputStream() {
        return this.outputStream;
    }

    public final void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public StreamEmit emit;

    public final StreamEmit getEmit() {
        return this.emit;
    }

    public final void setEmit(StreamEmit emit) {
        this.emit = emit;
    }

    public BluetoothSocket socket;

    public final BluetoothSocket getSocket() {
        return this.socket;
    }

    public final void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public void open(BluetoothSocket socket, StreamEmit emit) throws IOException {
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.emit = emit;
        (new Thread(this)).start();
    }

    @Override
    public void run() {
        // The listen loop starts only if the socket reports connected after this call.
        this.connect();
        if (this.socket != null && this.socket.isConnected()) {
            this.doListenSocket();
        }

    }

    public final boolean isConnected() {
        return this.socket.isConnected();
    }

    private final void connect() {
        // Holds the connect exception, if any, for onConnectFail; it stays null when connect
        // returned normally or the socket was null.
        Exception tr = null;

        try {
            if (this.socket != null) {
                this.socket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            tr = e;
        }

        // Success is judged by the socket's state rather than by whether an exception was caught,
        // and each call emits exactly one of the two callbacks.
        if (this.isConnected()) {
            this.emit.onConnectSuccess(this.socket);
            Log.d(TAG, "connect sunccess ");
        } else {
            this.emit.onConnectFail(this.socket, tr);
            Log.d(TAG, "connect fail ");
        }

    }

    private final void doListenSocket() {
        // A read happens only once at least 40 bytes are available; a trailing 25 bytes, for
        // example, stay unread until more arrive.
        byte[] buffer = new byte[40];
        if (this.inputStream != null) {
            try {
                // Busy-polls the stream until enough bytes for a full packet are available
                while (!this.mQuit) {
                    if (this.inputStream.available() >= buffer.length) {
                        if (this.inputStream.read(buffer) != -1) {
                            // The copy keeps the packet from sharing the buffer that the next read
                            // overwrites.
                            byte[] realData = new byte[buffer.length];
                            System.arraycopy(buffer, 0, realData, 0, realData.length);

                            ReadPacket packet = new ReadPacket(realData);
                            Log.d(TAG, "onread " + packet.string());
                            this.emit.onNext(packet);
                        } else {
                            Log.d(TAG, "read inputstream size == -1 ");
                        }
                    } else {
                        Log.d(TAG, "inputStream available not enough ");
                    }
                }
            } catch (Exception e) {
                // Any exception from reading or emitting ends the loop and closes the channel,
                // which emits onDisconnect if the socket was still connected.
                e.printStackTrace();
                try {
                    close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

    }

    @Override
    public void write(List<Packet> packets) throws IOException {
        // Packets are written in list order and flushed once at the end; an IOException from any
        // write skips the rest and the flush.
        for (Packet packet : packets) {
            this.outputStream.write(packet.toByte());
        }
        this.outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        // Emits onDisconnect only when connected, so a repeat call, or one after a failed connect,
        // emits none; the socket is closed either way.
        if (isConnected()) {
            // Times closing the socket plus the onDisconnect emit and logs the milliseconds; mQuit
            // is set first so the read loop stops polling.
            long timestamp = System.currentTimeMillis();
            this.mQuit = true;
            this.socket.close();
            this.emit.onDisconnect();
            long duration = System.currentTimeMillis() - timestamp;
            Log.d(TAG, String.valueOf(duration));
        } else {
            this.socket.close();
        }
    }


    /**
     * Each create call returns a new, unopened channel, so one Factory can serve many connections.
     */
    public static Factory factory() {
        return new Factory() {
            @Override
            public StreamChannel create() {
                return new DefaultStreamChannel();
            }
        };
    }
}
