package com.selravan.kidsys.extra;

import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Process-wide mutable settings and caches shared through static fields. SocketRequestTask reads
 * serverHost and serverPort on its own worker thread each time it connects.
 */
public class GlobalState {
    public static String serverHost = "api.watchservice.example";
    public static int serverPort = 11645;
    public static int refreshIntervalMinutes;
    public static boolean serviceEnabled = true;
    /**
     * Filled in elsewhere; null until set.
     */
    public static String deviceImei;
    public static boolean logEnabled = true;
    public static String phoneNumber;
    public static String userToken;
    public static boolean isLoggedIn;
    public static boolean isBound;
    public static String currentUserAccount;
    public static boolean isTrackingEnabled;
    public static String selectedTerminalId;
    public static String mapTypeKey;
    public static int retryInterval;
    public static int maxRetries;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    /**
     * Null until a terminal list has been assigned.
     */
    public static List<TerminalListResult> terminalList;
    public static TerminalListResult currentTerminal;

    // Cache related fields
    public static LinkedHashMap<String, QueryUserTerminalInfoResult> userTerminalInfoCache 
            = new LinkedHashMap<String, QueryUserTerminalInfoResult>();
    public static LinkedHashMap<String, TerminalConfigResult> terminalConfigCache 
            = new LinkedHashMap<String, TerminalConfigResult>();
}
