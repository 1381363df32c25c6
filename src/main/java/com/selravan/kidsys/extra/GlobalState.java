/*
 * Process-wide mutable settings and session data, read and written directly as static fields by
 * the rest of the app. These include the server endpoint used for every socket request, login
 * identity, screen metrics, the terminal list with the selected terminal, and two per-key result
 * caches.
 */
package com.selravan.kidsys.extra;

import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

import java.util.LinkedHashMap;
import java.util.List;

public class GlobalState {
    /**
     * SocketRequestTask reads host and port on each run, so changes apply to the next request
     * without a restart.
     */
    public static String serverHost = "api.watchservice.example";
    public static int serverPort = 11645;
    public static int refreshIntervalMinutes;
    public static boolean serviceEnabled = true;
    public static String defaultBoyIconPath;
    public static boolean logEnabled = true;
    public static String defaultIconPath;
    public static String defaultGirlIconPath;
    public static boolean terminalListChanged;
    public static boolean terminalInfoChanged;
    public static String channel;
    public static boolean isLoggedIn;
    /**
     * RequestSender sends userKey and userId with every request, and MapUtils uses userId as the
     * lookup key for the saved map type.
     */
    public static String userKey;
    public static String userId;
    public static int retryInterval;
    public static int maxRetries;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static List<TerminalListResult> terminalList;
    public static TerminalListResult currentTerminal;

    // Cache related fields
    public static LinkedHashMap<String, QueryUserTerminalInfoResult> userTerminalInfoCache 
            = new LinkedHashMap<String, QueryUserTerminalInfoResult>();
    public static LinkedHashMap<String, TerminalConfigResult> terminalConfigCache 
            = new LinkedHashMap<String, TerminalConfigResult>();
}
