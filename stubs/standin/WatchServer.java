// Stand-in for the watch service: the vendor's server that the app talks to and that commands the
// watches. Plain: it keeps in memory what it is sent and answers from it. JSON requests on one
// port (4-byte big-endian length + UTF-8 JSON, both ways), files on another (FileService), the
// app package over HTTP on a third.
// Runs alone (main) or in-process for tests (see src/test/.../TestServer.java).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Sockets, framing and dispatch of the stand-in watch server, plus seeding methods for tests and
 * start-up. Commands live in Accounts, Terminals, Settings, Places and Messages; files in
 * FileService.
 */
public class WatchServer {

    public static final int DEFAULT_PORT = 11645;
    public static final int DEFAULT_FILE_PORT = 11647;

    /** Commands answered without a logged-in user. */
    private static final Set<String> OPEN_COMMANDS = new HashSet<String>(Arrays.asList(
            "getvalidcode", "getmailvalidcode", "register", "mailregister", "login", "forgetpass",
            "getnewapp", "getdownloadurl", "getserviceip"));

    /** Commands whose terminalid may name a watch the user has left but still has news from. */
    private static final Set<String> QUEUE_COMMANDS = new HashSet<String>(Arrays.asList(
            "userread", "terminalread", "querychatmsg"));

    final Store store = new Store();
    final Map<String, Req.Command> commands = new HashMap<String, Req.Command>();
    private final List<JsonObject> requests = new ArrayList<JsonObject>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private final InetAddress bindAddress;
    private final int requestedPort;
    private final int requestedFilePort;
    private ServerSocket serverSocket;
    private FileService fileService;
    private HttpServer http;
    private volatile boolean running;

    /** Port 0 = any free port. bindAddress null = all interfaces. */
    public WatchServer(InetAddress bindAddress, int port, int filePort) {
        this.bindAddress = bindAddress;
        this.requestedPort = port;
        this.requestedFilePort = filePort;
        Accounts.install(commands, store);
        Terminals.install(commands, store);
        Settings.install(commands, store);
        Places.install(commands, store);
        Messages.install(commands, store);
    }

    public WatchServer(int port, int filePort) {
        this(null, port, filePort);
    }

    public synchronized WatchServer start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindAddress, requestedPort));
        try {
            fileService = new FileService(store, bindAddress, requestedFilePort);
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        http = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
        http.createContext("/kidsys.apk", this::serveApp);
        http.start();
        running = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        if (fileService != null) fileService.stop();
        if (http != null) http.stop(0);
        timer.shutdownNow();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getFilePort() {
        return fileService.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    // ---- sockets and framing ----

    private void acceptLoop() {
        acceptLoop(serverSocket, () -> running, this::serve, "standin-conn");
    }

    /** Serves each connection accepted on ss on a daemon thread of its own while running holds. */
    static void acceptLoop(ServerSocket ss, BooleanSupplier running, Consumer<Socket> serve,
            String threadName) {
        while (running.getAsBoolean()) {
            try {
                final Socket s = ss.accept();
                Thread t = new Thread(() -> serve.accept(s), threadName);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running.getAsBoolean()) return;
            }
        }
    }

    /** Reads frames until the client closes; never closes first while the client is there. */
    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                byte[] head = new byte[4];
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    break;
                }
                int len = (head[0] & 0xff) << 24 | (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8
                        | (head[3] & 0xff);
                if (len < 0 || len > 8 * 1024 * 1024) {
                    writeFrame(out, Req.fail(1, "bad frame length"));
                    break;
                }
                byte[] body = new byte[len];
                in.readFully(body);
                onFrame(s, out, new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** GET /kidsys.apk: the stored app package, 404 while there is none. */
    private void serveApp(HttpExchange exchange) throws IOException {
        byte[] apk;
        synchronized (store) {
            apk = store.appPackage;
        }
        exchange.sendResponseHeaders(apk == null ? 404 : 200, apk == null ? -1 : apk.length);
        if (apk != null) exchange.getResponseBody().write(apk);
        exchange.close();
    }

    static void writeFrame(OutputStream out, JsonObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) (body.length >> 24);
        frame[1] = (byte) (body.length >> 16);
        frame[2] = (byte) (body.length >> 8);
        frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        synchronized (out) {
            // header and body in one write: the app reads the header with a single read()
            out.write(frame);
            out.flush();
        }
    }

    private void onFrame(Socket s, OutputStream out, String text) throws IOException {
        JsonObject body;
        try {
            JsonElement e = JsonParser.parseString(text);
            body = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) {
            writeFrame(out, Req.fail(1, "unreadable request"));
            return;
        }
        synchronized (requests) {
            requests.add(body);
            requests.notifyAll();
        }
        Req r = new Req(body);
        r.localHost = s.getLocalAddress().getHostAddress();
        r.localPort = s.getLocalPort();
        r.httpPort = getHttpPort();
        if ("heart".equals(r.cmd)) {
            return; // heartbeats of a stream are not answered
        }
        JsonObject reply;
        synchronized (store) {
            reply = authorize(r);
        }
        if (reply == null && ("locationactive".equals(r.cmd) || "synctime".equals(r.cmd))) {
            stream(out, r);
            return;
        }
        if (reply == null) {
            reply = dispatch(r);
        }
        writeFrame(out, reply);
    }

    /** Checks userkey / userid / terminalid; null when the request may go on. */
    private JsonObject authorize(Req r) {
        if (!r.has("cmd")) return Req.fail(1, "no cmd");
        if (r.has("userkey")) {
            r.user = store.userByKey(r.str("userkey"));
            if (r.user == null) return Req.fail(3, "bad userkey");
            if (r.has("userid") && !r.user.userid.equals(r.str("userid"))) {
                return Req.fail(3, "bad userid");
            }
            for (String id : r.ids("terminalid")) {
                Store.Terminal t = store.terminals.get(id);
                boolean bound = t != null && t.member(r.user) != null;
                if (!bound && !(QUEUE_COMMANDS.contains(r.cmd) && store.hasQueue(r.user, id))) {
                    return Req.fail(4, "not bound to " + id);
                }
            }
        } else if (!OPEN_COMMANDS.contains(r.cmd)) {
            return Req.fail(3, "login required");
        }
        return null;
    }

    JsonObject dispatch(Req r) {
        Req.Command c = commands.get(r.cmd);
        if (c == null) return Req.fail(1, "unknown cmd " + r.cmd);
        synchronized (store) {
            try {
                return c.handle(r);
            } catch (RuntimeException e) {
                return Req.fail(1, "bad request: " + e);
            }
        }
    }

    /**
     * locationactive: after ~1 s an interim frame (state 2) with the latest fix, after ~3 s a new
     * fix (state 1). synctime: one frame (state 0) with the latest fix. No fix at all: state 3
     * (failed). Frames are spaced out, the socket stays open until the client closes it.
     */
    private void stream(final OutputStream out, final Req r) {
        final boolean locate = "locationactive".equals(r.cmd);
        final String terminalid = r.str("terminalid");
        schedule(out, locate ? 1000 : 500, new FrameMaker() {
            public JsonObject make() {
                Store.Terminal t = store.terminals.get(terminalid);
                JsonObject latest = t == null ? null : t.latestPosition();
                if (latest == null) return streamFrame(3, null);
                return streamFrame(locate ? 2 : 0, latest.deepCopy());
            }
        });
        if (!locate) return;
        schedule(out, 3000, new FrameMaker() {
            public JsonObject make() {
                Store.Terminal t = store.terminals.get(terminalid);
                JsonObject latest = t == null ? null : t.latestPosition();
                if (latest == null) return null;
                JsonObject fix = latest.deepCopy();
                String now = Store.packedNow();
                fix.addProperty("datetime", now);
                fix.addProperty("curdatetime", now);
                t.positions.add(fix);
                return streamFrame(1, fix.deepCopy());
            }
        });
    }

    private interface FrameMaker {
        JsonObject make();
    }

    private void schedule(final OutputStream out, long delayMs, final FrameMaker maker) {
        if (timer.isShutdown()) return;
        timer.schedule(new Runnable() {
            public void run() {
                JsonObject frame;
                synchronized (store) {
                    frame = maker.make();
                }
                if (frame == null) return;
                try {
                    writeFrame(out, frame);
                } catch (IOException ignored) {
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static JsonObject streamFrame(int state, JsonObject content) {
        JsonObject result = new JsonObject();
        result.addProperty("state", state);
        if (content != null) result.add("content", content);
        return Req.ok(result);
    }

    // ---- what the server was sent (for tests) ----

    /** Every request body received so far, in order. */
    public List<JsonObject> requests() {
        synchronized (requests) {
            return new ArrayList<JsonObject>(requests);
        }
    }

    /** The last request with that cmd, or null. */
    public JsonObject lastRequest(String cmd) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                JsonObject o = requests.get(i);
                if (o.has("cmd") && cmd.equals(o.get("cmd").getAsString())) return o;
            }
            return null;
        }
    }

    /** Waits up to timeoutMs for a request with that cmd; returns it or null. */
    public JsonObject awaitRequest(String cmd, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        synchronized (requests) {
            JsonObject o;
            while ((o = lastRequest(cmd)) == null) {
                long left = (end - System.nanoTime()) / 1000000L;
                if (left <= 0) return null;
                requests.wait(left);
            }
            return o;
        }
    }

    // ---- seeding ----

    public Store store() {
        return store;
    }

    /** Adds an account (phone-number style username); returns its userid. */
    public String addUser(String username, String password) {
        synchronized (store) {
            Store.User u = store.addUser(username, password);
            u.phone = username;
            return u.userid;
        }
    }

    public String userKey(String username) {
        synchronized (store) {
            return store.userByName(username).userkey;
        }
    }

    public String userId(String username) {
        synchronized (store) {
            return store.userByName(username).userid;
        }
    }

    /** Binds the user to the watch with that IMEI (created with the user as owner if new). */
    public String bindWatch(String username, String imei) {
        synchronized (store) {
            Store.User u = store.userByName(username);
            Store.Terminal t = store.terminalByCode(imei);
            if (t == null) {
                t = store.newTerminal(imei, "");
                store.addMember(t, u, 1);
            } else if (t.member(u) == null) {
                store.addMember(t, u, 0);
            }
            return t.terminalid;
        }
    }

    public String userTerminalId(String username, String terminalid) {
        synchronized (store) {
            return store.terminals.get(terminalid).member(store.userByName(username)).userterminalid;
        }
    }

    public Store.Terminal terminal(String terminalid) {
        return store.terminals.get(terminalid);
    }

    /** The watch's stored settings (TerminalConfigResult keys); live object. */
    public JsonObject config(String terminalid) {
        return store.terminals.get(terminalid).config;
    }

    /** Adds a fix (degrees, WGS-84; time packed "yyyyMMddHHmmss"). */
    public void addPosition(String terminalid, double lat, double lng, String packedTime, int battery) {
        synchronized (store) {
            store.terminals.get(terminalid).positions.add(
                    Store.position(terminalid, lat, lng, packedTime, battery));
        }
    }

    /** Step count of the day up to that hour ("yyyy-MM-dd HH"). */
    public void setSteps(String terminalid, String hour, int cumulative) {
        synchronized (store) {
            store.terminals.get(terminalid).hourSteps.put(hour, cumulative);
        }
    }

    /** The bill text the watch reports for a balance query of that kind (0 call charges, 1 data). */
    public void reportBill(String terminalid, int traffic, String text) {
        synchronized (store) {
            store.terminals.get(terminalid).bills.put(traffic, text);
        }
    }

    /** A friend the watch made (shake to befriend); returns the friendid. */
    public String addFriend(String terminalid, String phonenumber, String relation) {
        synchronized (store) {
            JsonObject f = new JsonObject();
            String id = store.newId();
            f.addProperty("friendid", id);
            f.addProperty("phonenumber", phonenumber);
            f.addProperty("relation", relation);
            store.terminals.get(terminalid).friends.add(f);
            return id;
        }
    }

    /**
     * Queues a watch event for every member: kind sosmsg, ischager, isdetached, islowbat or
     * pushfencing, item in the TerminalReadResult shape of that kind ("time" filled if absent).
     */
    public void pushWatchEvent(String terminalid, String kind, JsonObject item) {
        synchronized (store) {
            if (!item.has("time")) item.addProperty("time", Store.now());
            store.pushWatchEvent(store.terminals.get(terminalid), kind, item);
        }
    }

    /** Picture a watch sends on takepicture when it has no avatar. */
    public void setStockPicture(byte[] jpeg) {
        synchronized (store) {
            store.stockPicture = jpeg;
        }
    }

    /**
     * Fixture file: {"users":[{"username","password"}], "watches":[{"owner","imei","name",
     * "positions":[{"lat","lng","time","battery"}], "steps":{"yyyy-MM-dd HH":n},
     * "events":[{"kind":"sosmsg"|"ischager"|..., fields of that kind}], "bills":{"0"|"1":text}}],
     * "picture":"file.jpg"}
     * (picture: what takepicture returns, relative to the fixture file).
     */
    public void seed(File fixture) throws IOException {
        JsonObject f = JsonParser.parseString(new String(Files.readAllBytes(fixture.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (f.has("users")) {
            for (JsonElement e : f.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                addUser(u.get("username").getAsString(), u.get("password").getAsString());
            }
        }
        if (f.has("watches")) {
            for (JsonElement e : f.getAsJsonArray("watches")) {
                JsonObject w = e.getAsJsonObject();
                String id = bindWatch(w.get("owner").getAsString(), w.get("imei").getAsString());
                if (w.has("name")) config(id).addProperty("terminalname", w.get("name").getAsString());
                if (w.has("positions")) {
                    for (JsonElement pe : w.getAsJsonArray("positions")) {
                        JsonObject p = pe.getAsJsonObject();
                        addPosition(id, p.get("lat").getAsDouble(), p.get("lng").getAsDouble(),
                                Store.packed(p.get("time").getAsString()),
                                p.has("battery") ? p.get("battery").getAsInt() : 100);
                    }
                }
                if (w.has("steps")) {
                    for (Map.Entry<String, JsonElement> s : w.getAsJsonObject("steps").entrySet()) {
                        setSteps(id, s.getKey(), s.getValue().getAsInt());
                    }
                }
                if (w.has("bills")) {
                    for (Map.Entry<String, JsonElement> b : w.getAsJsonObject("bills").entrySet()) {
                        reportBill(id, Integer.parseInt(b.getKey()), b.getValue().getAsString());
                    }
                }
                if (w.has("events")) {
                    for (JsonElement ee : w.getAsJsonArray("events")) {
                        JsonObject item = ee.getAsJsonObject().deepCopy();
                        String kind = item.remove("kind").getAsString();
                        pushWatchEvent(id, kind, item);
                    }
                }
            }
        }
        if (f.has("picture")) {
            File picture = new File(fixture.getAbsoluteFile().getParentFile(),
                    f.get("picture").getAsString());
            setStockPicture(Files.readAllBytes(picture.toPath()));
        }
    }

    /** Usage: WatchServer [port [filePort [fixture.json]]] (defaults 11645, 11647). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int filePort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_FILE_PORT;
        WatchServer server = new WatchServer(port, filePort).start();
        if (args.length > 2) server.seed(new File(args[2]));
        System.out.println("stand-in watch server on ports " + server.getPort() + " and "
                + server.getFilePort() + ", app package on HTTP port " + server.getHttpPort());
        Thread.currentThread().join();
    }
}
