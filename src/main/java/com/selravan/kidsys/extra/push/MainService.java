/*
 * Runs as a background Android service that registers the device for push delivery, fetches unread
 * counts per terminal from the server, stores the matching records and chat messages through
 * content-provider tables, and raises status-bar notifications while the app is not in the
 * foreground. Requests go out through NetworkHelper.requestOnline, and replies come back to one
 * handler whose what code picks the next step; a null reply usually reschedules the step after a
 * delay. Intents to onStartCommand carry a "type" extra that starts registration, unregistration,
 * a count fetch or an APK download. Bound clients use ServiceBinder to set a listener, refresh
 * terminal configs and start downloads. Two counters control fan-out: pendingRequests must fall
 * back to zero before unread notifications are built, and pendingConfigs before the listener is
 * told to refresh.
 */
package com.selravan.kidsys.extra.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.SplashActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.chat.ChatHelper;
import com.selravan.kidsys.extra.net.GetPushNotificationParams;
import com.selravan.kidsys.extra.net.GetPushNotificationResult;
import com.selravan.kidsys.extra.net.GetServiceIPParams;
import com.selravan.kidsys.extra.net.GetServiceIPResult;
import com.selravan.kidsys.extra.net.QueryChatMsgParams;
import com.selravan.kidsys.extra.net.QueryChatMsgResult;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.TerminalReadParams;
import com.selravan.kidsys.extra.net.TerminalReadResult;
import com.selravan.kidsys.extra.net.UpdatePushNotificationParams;
import com.selravan.kidsys.extra.net.UserReadParams;
import com.selravan.kidsys.extra.net.UserReadResult;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * State for one logged-in user is kept in fields and in GlobalState and ConfigPrefs, and the
 * handler, binder, worker tasks and download task all read and change it.
 */
public class MainService extends Service {
    /**
     * Counts the record and chat requests still outstanding from the latest push-count reply. It
     * is static, so every instance of the service shares it, and onRequestFinished builds
     * notifications only when it drops back to exactly zero.
     */
    private static int pendingRequests = 0;

    /**
     * Holds a single listener set through the binder. While it is null, kick events are stored in
     * a table rather than delivered, and refresh and terminal-read callbacks are dropped.
     */
    private PushDataListener listener;
    /**
     * True from the start of an APK download until its completion step runs; the binder reports it
     * through isDownloading.
     */
    private boolean downloading;
    private NotificationManager notificationManager;
    /**
     * Created by showDownloadNotification and then changed in place by the progress and completion
     * steps, each of which reposts it under id 8899.
     */
    private Notification progressNotification;
    /**
     * Push identifiers taken from a type-1040 start intent and reused by every later registration
     * update, retry or unregister request.
     */
    private String pushUserId;
    private String channelId;
    /**
     * Login credentials reloaded from the ConfigPrefs keys "userkey" and "userid" before each
     * registration or count fetch; a null key suppresses the request.
     */
    private String userKey;
    private String userId;

    /**
     * Number of terminal config tasks that have not yet reported back through message 9.
     */
    private int pendingConfigs;
    /**
     * Registration state: it flips between 0 and 1 on each successful registration reply, and the
     * retry and unregister steps read it to choose the flag they send.
     */
    private int pushEnabled;

    /** 消息处理器. */
    private ResultHandler messageHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes in the thousands carry a server reply string in msg.obj, and a null reply is
            // treated as a failed call; the small codes are follow-up steps such as retries,
            // config completion and listener hand-offs.
            switch (msg.what) {
                case 1065: // server address response
                    String data = (String) msg.obj;
                    // A null reply schedules message 100 one second later, which repeats the
                    // lookup; a reply with a non-zero code is not retried and leaves
                    // serviceEnabled false.
                    if (data == null) {
                        sendEmptyMessageDelayed(100, 1000);
                        break;
                    }
                    GetServiceIPResult result = new Gson().fromJson(
                        data, GetServiceIPResult.class);
                    if (result.code == 0) {
                        // Only code 0 publishes the host and port, and setting serviceEnabled
                        // makes onCreate skip the lookup later.
                        GlobalState.serverHost = result.result.ip;
                        GlobalState.serverPort = result.result.port;
                        GlobalState.serviceEnabled = true;
                    }
                    break;

                case 100: // retry the server address lookup
                    // Repeats the lookup for the configured channel; its reply comes back as 1065
                    // again, so the retry continues each second while replies stay null.
                    NetworkHelper.requestOnline(messageHandler,
                        new GetServiceIPParams(GlobalState.channel),
                        MainService.this);
                    break;

                case 1: // resend the push registration
                    // Resends registration after a failed reply. The flag is 1 while pushEnabled
                    // is not 1 and 0 otherwise; for example, pushEnabled 0 resends flag 1.
                    if (userKey != null) {
                        NetworkHelper.requestOnline(messageHandler,
                            new UpdatePushNotificationParams(userKey, userId,
                                channelId, pushUserId, pushEnabled != 1 ? 1 : 0),
                            MainService.this);
                    }
                    break;

                case 1040: // push registration response
                    data = (String) msg.obj;
                    if (data == null) {
                        // A failed registration reply retries through message 1 after one minute
                        // (60000 ms); onStartCommand type 2 removes such pending retries.
                        sendEmptyMessageDelayed(1, 1 * 60000);
                    } else if (NetworkHelper.getResultCode(data) == 0) {
                        // Each successful reply flips pushEnabled. A first registration moves it
                        // from 0 to 1, and a successful type-2 request moves it back to 0.
                        pushEnabled = (pushEnabled == 1) ? 0 : 1;
                    }
                    break;

                case 5: // retry fetching the push counts
                    // Reuses the credentials already in the fields, whereas message 7 reloads them
                    // from preferences first.
                    if (userKey != null) {
                        NetworkHelper.requestOnline(messageHandler, new GetPushNotificationParams(
                            userKey, userId), MainService.this);
                    }
                    break;

                case 7:
                    // Reloads the credentials from preferences before fetching counts; the reply
                    // arrives as 1044.
                    userKey = ConfigPrefs.getString(getApplicationContext(),
                        "userkey", null);
                    userId = ConfigPrefs.getString(getApplicationContext(),
                        "userid", null);
                    if (userKey != null) {
                        NetworkHelper.requestOnline(messageHandler, new GetPushNotificationParams(
                            userKey, userId), getApplicationContext());
                    }
                    break;

                case 1044: // push counts response
                    data = (String) msg.obj;
                    if (data == null) {
                        // A failed count fetch retries through message 5 after one minute.
                        sendEmptyMessageDelayed(5, 1 * 60000);
                        break;
                    } else if (NetworkHelper.getResultCode(data) == 0) {
                        GetPushNotificationResult res = NetworkHelper.parseResult(
                            GetPushNotificationResult.class, data);
                        // Each terminal with non-zero counts triggers up to three requests, and
                        // pendingRequests is raised before each one goes out. Example: terminal A
                        // with usercount 2 and chatcount 1, plus terminal B with terminalcount 4,
                        // gives three requests, and the third reply to finish triggers
                        // notifyUnreadMessages.
                        for (GetPushNotificationResult.MessageCount ti : res.terminallist) {
                            if (ti.usercount != 0) {
                                pendingRequests++;
                                NetworkHelper.requestOnline(messageHandler,
                                    new UserReadParams(userKey, userId,
                                        ti.terminalid), MainService.this);
                            }

                            // Terminal events such as charging, battery, fence, SOS and detach
                            // notices come from one TerminalReadParams request; the reply arrives
                            // as 1042.
                            if (ti.terminalcount != 0) {
                                pendingRequests++;
                                NetworkHelper.requestOnline(messageHandler, new TerminalReadParams(
                                    userKey, userId, ti.terminalid),
                                    MainService.this);
                            }

                            // Chat and image counts share one QueryChatMsgParams request, answered
                            // as 1066.
                            if (ti.chatcount != 0 || ti.imgcount != 0) {
                                pendingRequests++;
                                NetworkHelper.requestOnline(messageHandler,
                                    new QueryChatMsgParams(userId, userKey,
                                        ti.terminalid), MainService.this);
                            }
                        }
                    }
                    break;

                case 1041: // user records response
                    String jsons = (String) msg.obj;
                    logResponse(jsons);

                    if (jsons != null && NetworkHelper.getResultCode(jsons) == 0) {
                        UserReadResult ur = NetworkHelper.parseResult(
                                UserReadResult.class, jsons);

                        saveUserRecords(ur);
                    }
                    // Runs whether or not the reply parsed, so a failed request still lowers
                    // pendingRequests and cannot hold back notifications.
                    onRequestFinished();
                    break;

                case 1042: // terminal records response
                    jsons = (String) msg.obj;
                    logResponse(jsons);

                    if (jsons != null && NetworkHelper.getResultCode(jsons) == 0) {
                        TerminalReadResult tr = NetworkHelper.parseResult(
                                TerminalReadResult.class, jsons);
                        saveTerminalRecords(tr);
                    }
                    onRequestFinished();
                    break;

                case 9: // one terminal config finished
                    // Lowered once per TerminalConfigTask, failed tasks included. The listener
                    // refresh fires only on the message that brings the count to zero.
                    pendingConfigs--;
                    if (pendingConfigs == 0) {
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    break;

                case 10:
                    // Hands a TerminalReadResult posted to the handler over to the listener;
                    // without a listener it is discarded.
                    TerminalReadResult terminalData = (TerminalReadResult) msg.obj;
                    if (listener != null) {
                        listener.onTerminalRead(terminalData);
                    }
                    break;

                case 1066: // chat messages response
                    jsons = (String) msg.obj;
                    // Chat replies are parsed with Gson directly rather than through
                    // NetworkHelper.parseResult.
                    if (jsons != null && NetworkHelper.getResultCode(jsons) == 0) {
                        QueryChatMsgResult chatResult = new Gson().fromJson(jsons,
                            QueryChatMsgResult.class);
                        saveChatMessages(chatResult);
                    }
                    onRequestFinished();
                    break;

                case 6:
                    // Removes icon files that no terminal refers to; see cleanIconCache.
                    cleanIconCache();
                    break;

                case 8: // kicked user
                    // Kick events posted by saveUserRecords reach the listener here, on the
                    // handler's thread.
                    UserReadResult.KickUser ku = (UserReadResult.KickUser) msg.obj;
                    if (listener != null) {
                        listener.onKickUser(ku);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returned from onBind. Its methods act on the enclosing service's fields, so all bound
     * clients share one listener slot and one download flag.
     */
    private class ServiceBinder extends Binder implements PushCallback {
        @Override
        public void refreshTerminalConfigs() {
            // The whole terminal count is added before any task starts, so the counter cannot
            // reach zero while tasks are still being submitted. With three terminals it rises by
            // 3, and the listener is refreshed after the third message 9.
            pendingConfigs += (GlobalState.terminalList == null ? 0
                    : GlobalState.terminalList.size());

            // Each terminal gets its own task handed to NetworkHelper.execute; the tasks finish
            // independently and in any order.
            for (TerminalListResult d : GlobalState.terminalList) {
                NetworkHelper.execute(new TerminalConfigTask(d.terminalid));
            }
        }

        @Override
        public void addListener(PushDataListener listener) {
            // Replaces any previous listener, because only one is held.
            MainService.this.listener = listener;
        }

        @Override
        public void removeListener(PushDataListener listener) {
            // Clears the slot whichever listener is passed.
            MainService.this.listener = null;
        }

        @Override
        public void downloadApk(String url) {
            MainService.this.downloadApk(url);
        }

        @Override
        public boolean isDownloading() {
            return downloading;
        }
    }

    /**
     * Fetches one terminal's configuration with a blocking request off the handler, then reports
     * back to the handler through message 9.
     */
    private class TerminalConfigTask implements Runnable {
        private String terminalId;

        public TerminalConfigTask(String terminalId) {
            this.terminalId = terminalId;
        }

        @Override
        public void run() {
            // Uses GlobalState.userKey rather than the service's userKey field.
            String json = NetworkHelper.sendRequest(
                MainService.this,
                new TerminalConfigParams(GlobalState.userKey,
                    terminalId));
            // On success the config is stored twice: in memory keyed by terminalid, and as JSON in
            // ConfigPrefs under "TerminalConfigParams" plus the userterminalid that findTerminal
            // returns for this terminal.
            if (json != null && NetworkHelper.getResultCode(json) == 0) {
                TerminalConfigResult config = NetworkHelper.parseResult(
                    TerminalConfigResult.class, json);
                GlobalState.terminalConfigCache.put(terminalId, config);

                ConfigPrefs.putString2(
                    getApplicationContext(),
                    "TerminalConfigParams"
                            + findTerminal(terminalId).userterminalid,
                    new Gson().toJson(config));
            }

            // Sent on success and failure alike, so pendingConfigs always counts down.
            messageHandler.sendEmptyMessage(9);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object, but all of them share this service's state.
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Looks up the server address only when no earlier lookup has succeeded; the reply is
        // handled as message 1065.
        if (!GlobalState.serviceEnabled) {
            NetworkHelper.requestOnline(messageHandler,
                new GetServiceIPParams(GlobalState.channel),
                MainService.this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to the default handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // The "type" extra picks the action; an intent without it reads as 0 and matches no case.
        int msgCode = intent.getIntExtra("type", 0);
        switch (msgCode) {
            case 2015:
                messageHandler.sendEmptyMessageDelayed(2015, 1 * 60 * 1000);
                break;

            case 1040:
                // Stores the push identifiers carried by the intent and registers them with flag
                // 1; nothing is sent if no user key is stored.
                pushUserId = intent.getStringExtra("userId");
                channelId = intent.getStringExtra("channelId");
                userKey = ConfigPrefs.getString(getApplicationContext(), "userkey", null);
                userId = ConfigPrefs.getString(getApplicationContext(), "userid", null);

                if (userKey != null) {
                    NetworkHelper.requestOnline(
                        messageHandler,
                        new UpdatePushNotificationParams(userKey, userId,
                                channelId, pushUserId, 1), MainService.this);
                }
                break;

            case 2:
                // Drops any pending registration retry first, so that retry cannot re-register
                // after this request. Flag 2 goes out only when pushEnabled is 1.
                messageHandler.removeMessages(1);

                if (pushEnabled == 1) {
                    NetworkHelper.requestOnline(
                        messageHandler,
                        new UpdatePushNotificationParams(userKey, userId,
                                channelId, pushUserId, 2), MainService.this);
                }
                break;

            case 1044:
                // Same fetch as handler message 7; the reply arrives as 1044 and starts the
                // fan-out of record requests.
                userKey = ConfigPrefs.getString(getApplicationContext(), "userkey", null);
                userId = ConfigPrefs.getString(getApplicationContext(), "userid", null);

                if (userKey != null) {
                    NetworkHelper.requestOnline(
                        messageHandler,
                        new GetPushNotificationParams(userKey, userId),
                        getApplicationContext());
                }
                break;

            case 2016:
            	// Starts the APK download for the URL in the "url" extra.
            	downloadApk(intent.getStringExtra("url"));
            	break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Searches GlobalState.terminalList linearly by terminalid and returns null when no entry
     * matches.
     */
    private TerminalListResult findTerminal(String terminalId) {
        for (TerminalListResult tlg : GlobalState.terminalList) {
            if (tlg.terminalid.equals(terminalId)) {
                return tlg;
            }
        }
        return null;
    }

    /**
     * The method locks the service instance while the counter it changes is static. Only the call
     * that brings the count to exactly zero starts a notification pass.
     */
    private synchronized void onRequestFinished() {
        if (--pendingRequests == 0) {
            notifyUnreadMessages();
        }
    }

    private void notifyUnreadMessages() {
        // Notifications are built only when no foreground process of this app is found; otherwise
        // nothing is shown.
        if (!isAppInForeground()) {
            // The alert style comes from preferences and defaults to 1; showMessageNotification
            // maps the values to sound, vibration or both.
            int type = ConfigPrefs.getInt(this, "notify_setting", 1);

            int notificationId = 0;
            int terminalCount = 0;
            // For each cached terminal, record alerts (what 2014) and chat alerts (what 2015) get
            // separate ids counted up from 0, while terminalCount rises once per terminal that has
            // anything unread. Example: A with 3 records and 2 chats, and B with only 1 chat,
            // gives ids 0 and 1 for A with terminalCount 1, then id 2 for B with terminalCount 2.
            for (String terminalId : GlobalState.userTerminalInfoCache.keySet()) {
                int count = countUnread(terminalId);
                if (count > 0) {
                    terminalCount++;
                    showMessageNotification(terminalId, notificationId, count + "", terminalCount,
                        type, 2014);
                    notificationId++;
                }

                // The unread chat count comes from ChatHelper for this service's userId field.
                int chatCount = ChatHelper.countUnread(this, userId, terminalId);
                if (chatCount > 0) {
                    // If record alerts were already shown for this terminal, terminalCount is not
                    // raised again, so its chat alert keeps the same terminal number.
                    if (count > 0) {
                        showMessageNotification(terminalId, notificationId, chatCount + "", terminalCount,
                            type, 2015);
                        notificationId++;
                    } else {
                        terminalCount++;
                        showMessageNotification(terminalId, notificationId, chatCount + "", terminalCount,
                            type, 2015);
                        notificationId++;
                    }
                }
            }
        }
    }

    /**
     * Voice and image lists are stored independently, and a null list is skipped.
     */
    private void saveChatMessages(QueryChatMsgResult result) {
        if (result.result.voice != null) {
            saveVoiceMessages(result.result);
        }

        if (result.result.img != null) {
            saveImageMessages(result.result);
        }
    }

    private void saveVoiceMessages(QueryChatMsgResult.Result result) {
        // A single entry uses insert and several use bulkInsert; an empty list writes nothing.
        int s = result.voice.size();
        if (s == 1) {
            QueryChatMsgResult.Voice v = result.voice.get(0);

            ContentValues values = new ContentValues();
            // Rows are stored as incoming from the terminal to the current user, unread, with the
            // message id as content.
            values.put("fromid", result.terminalid);
            values.put("toid", userId);
            values.put("time", v.time);
            values.put("content", v.msgid);
            values.put("status", 0);
            values.put("isread", 0);
            // Category 0 maps to type 0, and any other category maps to type 2.
            values.put("type", v.category == 0 ? 0 : 2);
            getContentResolver().insert(MyContentProvider.CHAT_URI, values);
        } else if (s > 1) {
            ContentValues[] bulk = new ContentValues[s];

            for (int i = 0; i < s; i++) {
                QueryChatMsgResult.Voice v = result.voice.get(i);

                bulk[i] = new ContentValues();
                bulk[i].put("fromid", result.terminalid);
                bulk[i].put("toid", userId);
                bulk[i].put("time", v.time);
                bulk[i].put("content", v.msgid);
                bulk[i].put("status", 0);
                bulk[i].put("isread", 0);
                bulk[i].put("type", v.category == 0 ? 0 : 2);
            }
            getContentResolver().bulkInsert(MyContentProvider.CHAT_URI, bulk);
        }
    }

    private void saveImageMessages(QueryChatMsgResult.Result result) {
        // Follows the same single-versus-bulk rule as voice messages; images are stored as type 3.
        int s = result.img.size();
        if (s == 1) {
            QueryChatMsgResult.Img v = result.img.get(0);

            ContentValues values = new ContentValues();
            values.put("fromid", result.terminalid);
            values.put("toid", userId);
            values.put("time", v.time);
            values.put("content", v.msgid);
            values.put("duration", v.imgType); //用时长表示图片类型
            values.put("status", 0);
            values.put("isread", 0);
            values.put("type", 3);
            getContentResolver().insert(MyContentProvider.CHAT_URI, values);
        } else if (s > 1) {
            ContentValues[] bulk = new ContentValues[s];

            for (int i = 0; i < s; i++) {
                QueryChatMsgResult.Img v = result.img.get(i);

                bulk[i] = new ContentValues();
                bulk[i].put("fromid", result.terminalid);
                bulk[i].put("toid", userId);
                bulk[i].put("time", v.time);
                bulk[i].put("content", v.msgid);
                bulk[i].put("duration", v.imgType);
                bulk[i].put("status", 0);
                bulk[i].put("isread", 0);
                bulk[i].put("type", 3);
            }
            getContentResolver().bulkInsert(MyContentProvider.CHAT_URI, bulk);
        }
    }

    /**
     * Writes each non-empty event list of one terminal's reply to its own provider table, every
     * row marked unread and tagged with userId, terminalid and the terminal's display name. The
     * first four lists are used without a null check, while isdetached is checked.
     */
    private void saveTerminalRecords(TerminalReadResult tr) {
        ContentResolver contents = getContentResolver();
        if (tr.ischager.size() > 0) {
            ContentValues[] ivs = new ContentValues[tr.ischager.size()];
            for (int i = 0; i < tr.ischager.size(); i++) {
                TerminalReadResult.IsChager s = tr.ischager.get(i);
                ivs[i] = new ContentValues();
                ivs[i].put("isread", 0);
                ivs[i].put("userterminalname", tr.userterminalname);
                // The boolean is stored as 1 or 0.
                ivs[i].put("ischager", s.ischager ? 1 : 0);
                ivs[i].put("time", s.time);
                ivs[i].put("userid", userId);
                ivs[i].put("terminalid", tr.terminalid);

                // The date column is the time string with dashes, spaces and colons removed, so a
                // yyyy-MM-dd HH:mm:ss value becomes yyyyMMddHHmmss. These characters have no
                // special regex meaning here, so replaceAll removes them literally.
                String date = s.time.replaceAll("-", "").replaceAll(" ", "")
                    .replaceAll(":", "");
                ivs[i].put("date", date);
            }

            contents.bulkInsert(MyContentProvider.IS_CHARGER_URI, ivs);
        }

        if (tr.islowbat.size() > 0) {
            ContentValues[] ivs = new ContentValues[tr.islowbat.size()];
            for (int i = 0; i < tr.islowbat.size(); i++) {
                TerminalReadResult.IsLowbat s = tr.islowbat.get(i);
                ivs[i] = new ContentValues();
                ivs[i].put("isread", 0);
                ivs[i].put("userterminalname", tr.userterminalname);
                ivs[i].put("islowbat", s.islowbat ? 1 : 0);
                ivs[i].put("time", s.time);
                ivs[i].put("userid", userId);
                ivs[i].put("terminalid", tr.terminalid);

                String date = s.time.replaceAll("-", "").replaceAll(" ", "")
                    .replaceAll(":", "");
                ivs[i].put("date", date);
            }

            contents.bulkInsert(MyContentProvider.IS_LOW_BAT_URI, ivs);
        }

        if (tr.pushfencing.size() > 0) {
            ContentValues[] ivs = new ContentValues[tr.pushfencing.size()];
            for (int i = 0; i < tr.pushfencing.size(); i++) {
                TerminalReadResult.PushFencing s = tr.pushfencing.get(i);
                ivs[i] = new ContentValues();
                ivs[i].put("isread", 0);
                ivs[i].put("userterminalname", tr.userterminalname);
                ivs[i].put("time", s.time);
                // Fence rows also keep the coordinates, fence id and name, notice flag and push
                // description.
                ivs[i].put("origilng", s.origilng);
                ivs[i].put("origilat", s.origilat);
                ivs[i].put("fencingid", s.fencingid);
                ivs[i].put("fencingname", s.fencingname);
                ivs[i].put("notice", s.notice);
                ivs[i].put("pushdesc", s.pushdesc);
                ivs[i].put("userid", userId);
                ivs[i].put("terminalid", tr.terminalid);

                String date = s.time.replaceAll("-", "").replaceAll(" ", "")
                    .replaceAll(":", "");
                ivs[i].put("date", date);
            }

            contents.bulkInsert(MyContentProvider.PUSH_FENCING_URI, ivs);
        }

        if (tr.sosmsg.size() > 0) {
            ContentValues[] ivs = new ContentValues[tr.sosmsg.size()];
            for (int i = 0; i < tr.sosmsg.size(); i++) {
                TerminalReadResult.Sosmsg s = tr.sosmsg.get(i);
                ivs[i] = new ContentValues();
                ivs[i].put("isread", 0);
                ivs[i].put("userterminalname", tr.userterminalname);
                // SOS rows keep the coordinates and description along with the time.
                ivs[i].put("origilng", s.origilng);
                ivs[i].put("origilat", s.origilat);
                ivs[i].put("pushdesc", s.pushdesc);
                ivs[i].put("time", s.time);
                ivs[i].put("userid", userId);
                ivs[i].put("terminalid", tr.terminalid);

                String date = s.time.replaceAll("-", "").replaceAll(" ", "")
                    .replaceAll(":", "");
                ivs[i].put("date", date);
            }

            contents.bulkInsert(MyContentProvider.SOS_MSG_URI, ivs);
        }

        // This list alone may be null and is checked before use.
        if (tr.isdetached != null) {
        	int s = tr.isdetached.size();
        	if (s > 0) {
        		ContentValues[] ivs = new ContentValues[s];
        		for (int i = 0; i < s; i++) {
        			TerminalReadResult.IsDetached d = tr.isdetached.get(i);
        			ivs[i] = new ContentValues();
        			ivs[i].put("userid", userId);
        			ivs[i].put("terminalid", tr.terminalid);
        			ivs[i].put("isread", 0);
        			ivs[i].put("userterminalname", tr.userterminalname);
        			// The detach value is stored as received, not converted to 1 or 0.
        			ivs[i].put("isdetached", d.isdetached);
        			ivs[i].put("time", d.time);
        			String date = d.time.replaceAll("-", "").replaceAll(" ", "")
        					.replaceAll(":", "");
        			ivs[i].put("date", date);
        			ivs[i].put("origilng", d.origilng);
        			ivs[i].put("origilat", d.origilat);
        		}
        		contents.bulkInsert(MyContentProvider.DETACH_NOTICE_URI, ivs);
        	}
        }
    }

    /**
     * Stores auth-phone and owner-change events as unread rows, and sends each kick event either
     * to the listener or to a table.
     */
    private void saveUserRecords(UserReadResult ur) {
        ContentResolver contents = getContentResolver();
        if (ur.authphone.size() > 0) {
            ContentValues[] avs = new ContentValues[ur.authphone.size()];
            for (int i = 0; i < ur.authphone.size(); i++) {
                UserReadResult.AuthPhone adb = ur.authphone.get(i);
                avs[i] = new ContentValues();
                avs[i].put("isread", 0);
                // New auth-phone requests start with isauth 0, separate from their read state.
                avs[i].put("isauth", 0);
                avs[i].put("imei", adb.imei);
                avs[i].put("time", adb.time);
                avs[i].put("logid", adb.logid);
                avs[i].put("phone", adb.phone);
                avs[i].put("userid", userId);
                avs[i].put("terminalid", ur.terminalid);

                String date = adb.time.replaceAll("-", "").replaceAll(" ", "")
                    .replaceAll(":", "");
                avs[i].put("date", date);
            }

            contents.bulkInsert(MyContentProvider.AUTH_PHONE_URI, avs);
        }

        if (ur.ownerchange.size() > 0) {
            ContentValues[] avs = new ContentValues[ur.ownerchange.size()];
            for (int i = 0; i < ur.ownerchange.size(); i++) {
                UserReadResult.OwnerChange adb = ur.ownerchange.get(i);
                avs[i] = new ContentValues();
                avs[i].put("isread", 0);
                avs[i].put("imei", adb.imei);
                avs[i].put("time", adb.time);
                avs[i].put("userid", userId);
                avs[i].put("terminalid", ur.terminalid);

                String date = adb.time.replaceAll("-", "").replaceAll(" ", "")
                    .replaceAll(":", "");
                avs[i].put("date", date);
            }

            contents.bulkInsert(MyContentProvider.OWNER_CHANGE_URI, avs);
        }

        // The listener is checked per entry. With a listener, each kick is posted as message 8 and
        // not stored; without one, it is inserted into the kick-user table.
        if (ur.kickuser.size() > 0) {
            for (int i = 0; i < ur.kickuser.size(); i++) {
                if (listener != null) {
                    UserReadResult.KickUser ku = new UserReadResult.KickUser();
                    ku.terminalid = ur.terminalid;
                    ku.imei = ur.kickuser.get(i).imei;
                    ku.time = ur.kickuser.get(i).time;

                    Message m = Message.obtain();
                    m.what = 8;
                    m.obj = ku;
                    messageHandler.sendMessage(m);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("imei", ur.kickuser.get(i).imei);
                    values.put("userid", userId);
                    values.put("terminalid", ur.terminalid);
                    values.put("time", ur.kickuser.get(i).time);

                    contents.insert(MyContentProvider.KICK_USER_URI, values);
                }
            }
        }
    }

    private void logResponse(String json) {
    }

    /**
     * 显示消息提醒
     */
    private void showMessageNotification(String terminalId, int id,
        String msg, int terminalCount, int type, int what) {
        // Builds and posts one unread-count notification that opens SplashActivity with "what" and
        // "terminalid" extras.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        CharSequence title = getResources().getString(R.string.app_name);

        /** 大图标. */
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
            R.drawable.ic_launcher);

        String ticker = getString(R.string.new_message);

        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("what", what);
        intent.putExtra("terminalid", terminalId);

        // Request code 100 + id keeps each notification's PendingIntent distinct. With one shared
        // code, FLAG_UPDATE_CURRENT would overwrite the earlier intent's extras, and every
        // notification would open the last terminal.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
            100 + id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The text is the quoted terminal name, then the first message string, the count and the
        // second message string.
        String msgText = TerminalUtils.quotedTerminalName(terminalId)
                + getString(R.string.received_message1)
                + msg + getString(R.string.received_message2);
        
        if(what == 2014) {
        	msgText = TerminalUtils.quotedTerminalName(terminalId)
                    + getString(R.string.received_message1) + msg
                    + getString(R.string.received_message2);
        }else if(what == 2015){
        	msgText = TerminalUtils.quotedTerminalName(terminalId)
                    + getString(R.string.received_message1) + msg
                    + getString(R.string.received_message2);
        }

        Notification notification = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Sound and vibration apply only when terminalCount is 1, so only the first terminal's
        // notifications alert, and later ones post silently.
        if (terminalCount == 1) {
            // Type 1 plays the default notification sound, 2 vibrates, 3 does both, and any other
            // value is silent.
            switch (type) {
                case 1:
                    notification = builder.setContentTitle(title)
                        .setContentText(msgText).setTicker(ticker)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(bmp).setContentIntent(pi).build();
                    notification.sound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 2:
                    // Vibration uses the pattern below, which alternates 1000 ms waits and 1000 ms
                    // vibrations, starting with a wait.
                    notification = builder
                        .setContentTitle(title)
                        .setContentText(msgText)
                        .setTicker(ticker)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(bmp)
                        .setContentIntent(pi)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setVibrate(
                            new long[] { 1000, 1000, 1000, 1000, 1000 })
                        .build();
                    break;

                case 3:
                    notification = builder
                        .setContentTitle(title)
                        .setContentText(msgText)
                        .setTicker(ticker)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(bmp)
                        .setContentIntent(pi)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setVibrate(
                            new long[] { 1000, 1000, 1000, 1000, 1000 })
                        .build();
                    notification.sound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    break;

                default:
                    notification = builder.setContentTitle(title)
                        .setContentText(msgText).setTicker(ticker)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notification_small)
                        .setLargeIcon(bmp).setContentIntent(pi).build();
                    break;
            }
        } else {
            notification = builder.setContentTitle(title).setContentText(msgText)
                    .setTicker(ticker).setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_small)
                    .setLargeIcon(bmp).setContentIntent(pi).build();
        }

        // Posting with an id already in use replaces that notification, and each pass reuses ids
        // from 0 upward.
        nm.notify(id, notification);
    }

    /**
     * Adds up the unread counts of seven record tables for one terminal and GlobalState.userId;
     * chat messages are counted separately.
     */
    private int countUnread(String terminalId) {
        String currentUserId = GlobalState.userId;
        int count = 0;

        ContentResolver r = getContentResolver();

        count += PushDataQuery.countUnreadAuthPhone(r, currentUserId, terminalId);
        count += PushDataQuery.countUnreadChargers(r, currentUserId, terminalId);
        count += PushDataQuery.countUnreadLowBat(r, currentUserId, terminalId);
        count += PushDataQuery.countUnreadOwnerChange(r, currentUserId, terminalId);
        count += PushDataQuery.countUnreadFencing(r, currentUserId, terminalId);
        count += PushDataQuery.countUnreadSos(r, currentUserId, terminalId);
        count += PushDataQuery.countUnreadDetachNotices(r, currentUserId, terminalId);

        return count;
    }

    /**
     * Looks for a process whose name equals the package name and whose importance is foreground. A
     * null process list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();

        if (l != null) {
            boolean isTop = false;
            String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo ti : l) {
                if (ti.processName.equals(packageName)
                        && ti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isTop = true;
                    break;
                }
            }
            return isTop;
        }

        return false;
    }

    private void cleanIconCache() {
        // Nothing is deleted when there is no terminal list or the icon directory cannot be
        // listed.
        if (GlobalState.terminalList == null) {
            return;
        }

        List<TerminalListResult> tl = GlobalState.terminalList;
        File dir = new File(StoragePaths.iconDir);
        File[] fs = dir.listFiles();
        if (fs == null) {
            return;
        }

        // When the file count equals the terminal count, the directory is taken as already clean
        // and nothing is deleted.
        if (tl.size() == fs.length) {
            return;
        }

        // Paths come from ConfigPrefs keys made of userterminalid plus "icon". A file is kept only
        // when its absolute path equals one of them exactly.
        ArrayList<String> names = new ArrayList<String>();
        for (TerminalListResult d : tl) {
            String paths = ConfigPrefs.getString(this, d.userterminalid + "icon",
                null);
            if (paths != null) {
                names.add(paths);
            }
        }

        for (File f : fs) {
            if (!names.contains(f.getAbsolutePath())) {
                f.delete();
            }
        }
    }

    /**
     * Downloads an APK in an AsyncTask: the setup and result steps run on the main thread, and the
     * transfer runs in the background.
     */
    private void downloadApk(String url) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                // Marks the download as busy and creates notification 8899, which later progress
                // updates change.
                downloading = true;
                showDownloadNotification();
            }

            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection conn = null;
                try {
                    URL downloadUrl = new URL(params[0]);
                    conn = (HttpURLConnection) downloadUrl.openConnection();
                    conn.setConnectTimeout(15000);

                    // Only an HTTP 200 reply writes a file; any other status, like an IOException,
                    // makes the task return null.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The file name is everything from the last slash of the URL, slash
                        // included, appended to tempDir; a URL ending in "/app.apk" gives tempDir
                        // + "/app.apk".
                        String output = StoragePaths.tempDir
                                + params[0].substring(params[0]
                                    .lastIndexOf("/"));
                        InputStream is = conn.getInputStream();
                        FileOutputStream os = new FileOutputStream(output);
                        byte[] buffer = new byte[4096];
                        int total = conn.getContentLength();
                        int count = 0;
                        int chunks = 0;
                        int bytesRead;

                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                            count += bytesRead;
                            chunks++;
                            // Progress is published every 200 reads of up to 4096 bytes, so at
                            // most about every 800 KB, as a percentage of the reported content
                            // length.
                            if (chunks % 200 == 0) {
                                publishProgress(count * 100 / total);
                            }
                        }

                        // The final 100 switches the notification text to the install prompt.
                        publishProgress(100);
                        os.close();
                        return output;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the main thread, and only the first value is used.
                onDownloadProgress(values);
            }

            @Override
            protected void onPostExecute(String result) {
                onDownloadFinished(result);
            }

            protected void onDownloadProgress(Integer... values) {
                updateDownloadProgress(values[0]);
            }

            protected void onDownloadFinished(String result) {
                // The busy flag is cleared on both outcomes. On success, the progress
                // notification's tap intent is set to the installer and the installer starts at
                // once; on failure, the progress notification is removed.
                downloading = false;
                if (result != null) {
                    Uri uri = Uri.fromFile(new File(result));

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(uri,
                        "application/vnd.android.package-archive");

                    notifyWithIntent(i);
                    startActivity(i);
                } else {
                    notificationManager.cancel(8899);
                }
            }
        }.execute(url);
    }

    private void showDownloadNotification() {
        // Keeps the manager and notification in fields for later updates. This must run before
        // updateDownloadProgress, notifyWithIntent or the cancel in onDownloadFinished, or those
        // find null fields.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        RemoteViews mRemoteView = new RemoteViews(getPackageName(),
            R.layout.notification_progress);
        progressNotification = new NotificationCompat.Builder(this)
                .setAutoCancel(true).setContent(mRemoteView)
                .setTicker(getString(R.string.downloading))
                .setSmallIcon(R.drawable.ic_launcher).build();

        notificationManager.notify(8899, progressNotification);
    }

    private void updateDownloadProgress(long value) {
        // The bar has a maximum of 100 and shows determinate progress. A value of 100 shows the
        // install prompt, and any other value shows the downloading text plus the value and a
        // percent sign.
        progressNotification.contentView.setProgressBar(R.id.notification_progress, 100, (int) value,
                false);
        if (value == 100) {
            progressNotification.contentView.setTextViewText(R.id.notification_tv, getString(R.string.click_to_setup));
        } else {
            progressNotification.contentView.setTextViewText(R.id.notification_tv,
                    getString(R.string.downloading_progress) + value + "%");
        }
        // Reposting under 8899 replaces the shown notification with the changed one.
        notificationManager.notify(8899, progressNotification);
    }

    private void notifyWithIntent(Intent i) {
        // Tapping the finished notification launches the given installer intent; it uses request
        // code 0.
        progressNotification.contentIntent = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager.notify(8899, progressNotification);
    }
}
