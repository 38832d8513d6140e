/*
 * Receives a binary WebSocket stream through OkHttp and copies each incoming frame into a fixed
 * 2048-byte buffer. connect opens the socket, and OkHttp then drives the listener callbacks on its
 * own thread: onOpen stores the socket and sets connected, and onClosed or onFailure clear the
 * flag. The connected flag both blocks a second connect and gates the copy loop in onMessage, so
 * frames arriving after a close or failure are not copied. disconnect closes through the socket
 * stored by onOpen, so it has no effect before the connection has opened.
 */
package com.syrerix.net;

import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixNetworkCallback;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class SyrerixWebClient extends WebSocketListener {
    private static final String TAG = "SyreRix";
    private static final String THREAD_RECORD = "SyrerixRecord";

    private final SyrerixJni jniInstanceRef;

    private WebSocket socket;
    /**
     * Set only in onOpen and cleared in onClosed and onFailure; it stays false while a connect is
     * still pending.
     */
    private boolean connected;
    /**
     * Written as a wrapping window: when it is full it is cleared and filling restarts at position
     * 0.
     */
    private final ByteBuffer audioBuf = ByteBuffer.allocate(2048);
    private Thread recordThread;

    public SyrerixWebClient(SyrerixJni jniInstance) {
        jniInstanceRef = jniInstance;
    }

    public interface Callback {
        void onData(byte[] bytes);
    }

    public void connect(String webSocketUrl, SyrerixNetworkCallback callback) {
        if (webSocketUrl == null) {
            SyrerixLog.e(TAG, "web connect url==null");
            return;
        }

        if (connected) {
            SyrerixLog.v(TAG, "web connected...");
            return;
        }

        // A new OkHttpClient is built on each call. newWebSocket returns at once, and the outcome
        // arrives through the listener callbacks below.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(webSocketUrl).build();
        client.newWebSocket(request, this);
    }

    public void disconnect() {
        SyrerixLog.d(TAG, "web disconnect");

        if (null != socket) {
            SyrerixLog.d(TAG, "web socket close");
            try {
                // 1000 is the WebSocket normal-closure code. OkHttp's close returns false when the
                // socket is already closing or closed, and in that case the reference is kept.
                if (socket.close(1000, "disconnect")) {
                    socket = null;
                } else {
                    SyrerixLog.e(TAG, "web socket close fail");
                }
            } catch (IllegalArgumentException e) {
                SyrerixLog.e(TAG, "web " + e.getMessage());
            }
        }
    }

    private void startRecordThread(InetSocketAddress serverAddress) {
    }

    /**
     * join makes the caller wait until the thread ends. The field is reset even when the wait is
     * interrupted.
     */
    private void stopRecordThread() {
        if (recordThread == null) {
            return;
        }
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            SyrerixLog.e(TAG, "web " + e.getMessage());
        } finally {
            recordThread = null;
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        SyrerixLog.d(TAG, "web onOpen");

        socket = webSocket;

        // Only the first open after a close resets the buffer. The cast to Buffer binds clear() to
        // the Buffer method, so it links on runtimes older than Java 9.
        if (!connected) {
            SyrerixLog.d(TAG, "web connected");

            ((Buffer) audioBuf).clear();
            connected = true;

            startRecordThread(null);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        SyrerixLog.d(TAG, "web onClosing code:" + code + " reason:" + reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        SyrerixLog.d(TAG, "web onClosed");

        connected = false;
        // Runs on the OkHttp listener thread, which stays blocked in join until the record thread
        // ends.
        stopRecordThread();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        SyrerixLog.e(TAG, "web onFailure " + t.toString() + " Response:" + response);
        // cancel drops the socket at once without a close handshake. Clearing connected lets a
        // later connect start a fresh socket.
        webSocket.cancel();
        connected = false;
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);

        byte[] aData = bytes.toByteArray();
        // A one-byte frame is treated as a heartbeat and not buffered.
        if (1 == aData.length) {
            SyrerixLog.d(TAG, "web device 100ms heartbeat");
            return;
        }

        ByteBuffer inBuf = ByteBuffer.wrap(aData);
        // When the frame holds more than the buffer's free space, only that much is copied per
        // pass, and the full buffer is then cleared for the next pass. For example, with 3000
        // bytes into an empty buffer, the first pass copies 2048 and the second the other 952.
        while (connected) {
            try {
                if (inBuf.remaining() > audioBuf.remaining()) {
                    byte[] nextBytes = new byte[audioBuf.remaining()];
                    inBuf.get(nextBytes);
                    audioBuf.put(nextBytes);
                    ((Buffer) audioBuf).clear();
                } else {
                    audioBuf.put(inBuf);
                    break;
                }
            } catch (IllegalStateException e) {
                SyrerixLog.e(TAG, "web AudioTrack " + e.getMessage());
                continue;
            } catch (BufferOverflowException | BufferUnderflowException e) {
                SyrerixLog.e(TAG, "web ByteBuffer " + e.getMessage());
                ((Buffer) audioBuf).clear();
                break;
            }
        }
    }
}
