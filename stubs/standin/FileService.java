// Stand-in for the watch service's file port (11647): kid avatars and chat voice / pictures in
// the vendor's binary layout: uint32 big-endian count of the bytes that follow, then a type byte.
package standin;

import static standin.Terminals.str;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Types: 1 download avatar, 2 upload avatar (keyed by the 16-byte userterminalid), 3 / 6
 * download voice / picture by msgid (5 / 7 are the app's acknowledgements), 4 upload voice
 * (queued for the watch's other members).
 */
public class FileService {

    private final Store store;
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    public FileService(Store store, InetAddress bindAddress, int port) throws IOException {
        this.store = store;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindAddress, port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-files");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        WatchServer.acceptLoop(serverSocket, () -> running, this::serve, "standin-file-conn");
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    break;
                }
                int len = readInt(head, 0);
                if (len < 1 || len > 64 * 1024 * 1024) break;
                byte[] body = new byte[len];
                in.readFully(body);
                byte[] answer;
                synchronized (store) {
                    answer = handle(body);
                }
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** body = type byte + the rest of the request; returns the whole answer or null. */
    private byte[] handle(byte[] body) {
        int type = body[0];
        switch (type) {
        case 2: { // upload avatar: token(32) id(16) path(256) file
            if (body.length < 305) return status(0);
            Object[] link = link(body);
            if (link == null) return status(0);
            ((Store.Terminal) link[0]).avatars.put(((Store.Member) link[1]).userterminalid,
                    Arrays.copyOfRange(body, 305, body.length));
            return status(2);
        }
        case 1: { // download avatar: token(32) id(16)
            if (body.length < 49) return frame(new byte[] {0});
            Object[] link = link(body);
            if (link == null) return frame(new byte[] {0});
            byte[] img = ((Store.Terminal) link[0]).avatars.get(((Store.Member) link[1]).userterminalid);
            if (img == null) return frame(new byte[] {1});
            byte[] payload = new byte[257 + img.length];
            payload[0] = 1;
            System.arraycopy(img, 0, payload, 257, img.length);
            return frame(payload);
        }
        case 3:
        case 6: { // download voice / picture: JSON {userkey, userid, msgid}
            JsonObject req = json(body, 1, body.length - 1);
            Store.User u = req == null ? null : store.userByKey(str(req, "userkey"));
            byte[] data = u == null ? null : store.chatFiles.get(str(req, "msgid"));
            if (data == null) return status(0);
            byte[] answer = new byte[5 + data.length];
            writeInt(answer, 0, data.length + 1);
            answer[4] = (byte) type;
            System.arraycopy(data, 0, answer, 5, data.length);
            return answer;
        }
        case 4: { // upload voice: jsonLen(4) JSON {userkey, userid, terminalid, time} recording
            if (body.length < 5) return status(0);
            int jsonLen = readInt(body, 1);
            if (jsonLen < 0 || 5 + jsonLen > body.length) return status(0);
            JsonObject req = json(body, 5, jsonLen);
            Store.User u = req == null ? null : store.userByKey(str(req, "userkey"));
            Store.Terminal t = req == null ? null : store.terminals.get(str(req, "terminalid"));
            if (u == null || t == null || t.member(u) == null) return status(0);
            long time;
            try {
                time = Long.parseLong(str(req, "time"));
            } catch (NumberFormatException e) {
                time = System.currentTimeMillis();
            }
            Messages.addVoice(store, t, u, Arrays.copyOfRange(body, 5 + jsonLen, body.length), time);
            return status(4);
        }
        default: // 5 / 7: acknowledgement of a download; nothing to answer
            return null;
        }
    }

    /** The user (by 32-byte token) and link (by 16-byte userterminalid) of an avatar request. */
    private Object[] link(byte[] body) {
        String token = new String(body, 1, 32, StandardCharsets.US_ASCII);
        String id = new String(body, 33, 16, StandardCharsets.US_ASCII).replace("\0", "").trim();
        Store.User u = store.userByKey(token);
        Object[] link = store.link(id);
        if (u == null || link == null || ((Store.Terminal) link[0]).member(u) == null) return null;
        return link;
    }

    private static JsonObject json(byte[] b, int off, int len) {
        try {
            return JsonParser.parseString(new String(b, off, len, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Four bytes count 1, then the type byte (the app checks the type). */
    private static byte[] status(int type) {
        return new byte[] {0, 0, 0, 1, (byte) type};
    }

    private static byte[] frame(byte[] payload) {
        byte[] b = new byte[4 + payload.length];
        writeInt(b, 0, payload.length);
        System.arraycopy(payload, 0, b, 4, payload.length);
        return b;
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8
                | (b[off + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
