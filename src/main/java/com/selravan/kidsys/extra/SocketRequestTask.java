/*
 * Performs one request/response exchange over a new TCP connection to GlobalState.serverHost and
 * serverPort. Both directions use a 4-byte big-endian length prefix. The UTF-8 reply string is
 * posted to a weakly held ResultHandler as a Message whose `what` is the request's type. Nothing
 * is sent when the handler has already been collected or cancelled.
 */
package com.selravan.kidsys.extra;

import android.os.Message;

import com.selravan.kidsys.extra.net.Params;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;

public class SocketRequestTask implements Runnable {

    private WeakReference<ResultHandler> handlerRef;
    private Params params;

    public SocketRequestTask(ResultHandler handler, Params params) {
        this.handlerRef = new WeakReference<ResultHandler>(handler);
        this.params = params;
    }

    /**
     * Counts as cancelled when the handler has been garbage collected or its flag is set.
     */
    private boolean isCancelled() {
        ResultHandler handler = this.handlerRef.get();
        return handler == null || handler.cancelled;
    }

    @Override
    public void run() {
        if (!isCancelled()) {
            Logger.getNetLogger().logInfo("联网参数:" + this.params.getParams());
            String response = null;
            Socket socket = null;
            try {
                socket = new Socket(GlobalState.serverHost, GlobalState.serverPort);
                // Reads that stall for 15 seconds throw, which ends in a null response.
                socket.setSoTimeout(15000);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                byte[] payload = this.params.getParams().getBytes("UTF-8");
                int payloadLen = payload.length;
                byte[] lenBytes = new byte[4];
                byte[] data = new byte[payloadLen + 4];
                // 4-byte big-endian length prefix followed by the UTF-8 payload
                for (int i = 3; i >= 0; i--) {
                    // With i running from 3 down to 0, index 0 gets the highest byte. For a
                    // 300-byte payload (0x12C) the prefix is 00 00 01 2C.
                    lenBytes[Math.abs(i - 3)] = (byte) (payloadLen >> i * 8);
                }
                System.arraycopy(lenBytes, 0, data, 0, 4);
                System.arraycopy(payload, 0, data, 4, payloadLen);
                out.write(data);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] chunk = new byte[102400];
                byte[] lenHeader = new byte[4];
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int read = 0;
                in.read(lenHeader);
                // Masking each byte with 0xFF stops negative bytes from sign-extending before they
                // are shifted into place.
                int expectedLen = (lenHeader[0] & 0xFF) << 24 | (lenHeader[1] & 0xFF) << 16 | (lenHeader[2] & 0xFF) << 8 | (lenHeader[3] & 0xFF);
                // Keeps reading until the byte count equals the announced length or the stream
                // ends.
                do {
                    int c = in.read(chunk);
                    if (c == -1) break;
                    read += c;
                    sb.write(chunk, 0, c);
                } while (read != expectedLen);
                response = new String(sb.toByteArray(), "UTF-8");
                Logger.getNetLogger().logInfo("返回结果:" + response);
                in.close();
                out.close();
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the socket even when an exception skipped the normal close above.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If any step threw, response is still null and is delivered anyway, so handlers must
            // accept a null obj. The handler is fetched again because it may have been cancelled
            // or collected during the network call.
            ResultHandler handler = this.handlerRef.get();
            if (handler != null && !handler.cancelled) {
                Message msg = Message.obtain();
                msg.what = this.params.getType();
                msg.obj = response;
                handler.sendMessage(msg);
            }
        }
    }
}
