package com.selravan.kidsys;

import com.selravan.kidsys.extra.GlobalState;

import java.net.InetAddress;

import standin.WatchServer;

/**
 * Starts the stand-in watch server in-process and points the app at it.
 *
 * <pre>
 * WatchServer server = TestServer.start();       // fresh, empty server; stops the previous one
 * String userid = server.addUser("13800000001", "secret");
 * String terminalid = server.bindWatch("13800000001", "123456789012345"); // owner if new
 * server.userKey(name) / server.userId(name) / server.userTerminalId(name, terminalid)
 * server.addPosition(terminalid, lat, lng, "20261214083000", battery);
 * server.setSteps(terminalid, "2026-12-14 09", 1200);     // day's count up to that hour
 * server.addFriend(terminalid, phone, relation);
 * server.reportBill(terminalid, 0, "Balance 9.80");        // the watch's bill (1: data)
 * server.pushWatchEvent(terminalid, "sosmsg", item);       // also ischager, isdetached, ...
 * server.config(terminalid)                               // live TerminalConfigResult JSON
 * server.terminal(terminalid) / server.store()            // everything else that is kept
 * server.lastRequest("login") / awaitRequest(cmd, ms) / requests()  // what the app sent
 * server.stop();                                        // first waits for the app's requests
 * </pre>
 * JSON port: a free port on 127.0.0.1; file port: 11647 (the app fixes it). If another JVM
 * holds 127.0.0.1:11647, both go on another loopback address (127.0.0.x): use
 * GlobalState.serverHost, not a literal, for the server's address.
 */
public class TestServer {

    /** JVM-wide (Robolectric loads this class once per sandbox): how to stop the last server. */
    private static final String STOPPER = "kidsys.standin.stop";

    public static WatchServer start() {
        // The stopper is kept in System properties because they are shared across Robolectric
        // sandboxes, while static fields are not; this lets a server started by an earlier test
        // class still be stopped.
        Object previous = System.getProperties().get(STOPPER);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        // 127.0.0.1 first; when another JVM on this machine holds its file port, another
        // loopback address (the app reaches the file port on GlobalState.serverHost too)
        WatchServer server = null;
        String host = null;
        for (int attempt = 0; server == null; attempt++) {
            host = attempt < 5 ? "127.0.0.1" : "127.0.0." + (2 + (attempt * 37) % 250);
            try {
                // Port 0 makes the JSON port a free one; the file port is fixed.
                server = new WatchServer(InetAddress.getByName(host), 0,
                        WatchServer.DEFAULT_FILE_PORT) {
                    @Override
                    public void stop() {
                        // the test's requests end (answered) before it does: see AppFlow
                        AppFlow.awaitBackground();
                        super.stop();
                    }
                }.start();
            } catch (java.io.IOException e) {
                // 61 attempts in all (0–60), then the start gives up.
                if (attempt == 60) throw new IllegalStateException("cannot start stand-in", e);
                if (attempt < 5) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        final WatchServer started = server;
        // Stored so that the next start() stops this server first.
        System.getProperties().put(STOPPER, new Runnable() {
            public void run() {
                started.stop();
            }
        });
        // The app's host and port are set only once a start has succeeded, and to the address
        // actually used.
        GlobalState.serverHost = host;
        GlobalState.serverPort = server.getPort();
        return server;
    }
}
