/*
 * Shows and edits the people linked to one selected watch terminal: its watchers (the owner first,
 * then the other family members), its white-list phone numbers and, when the terminal's config has
 * shake enabled, its friends. Every server call goes through NetworkHelper with the single
 * resultHandler, whose switch on the message code parses the reply and, after a successful change,
 * calls requestFamilyData to reload. requestFamilyData sets pendingRequests to 2 and sends the
 * watcher and white-list queries; each of those two replies calls onRequestFinished, and when both
 * are in, refreshList rebuilds the groups shown by GroupAdapter. Tapping a row calls
 * showMemberActions, which picks edit, delete, transfer or kick actions from the row's priority
 * and from whether the current user owns the terminal. Owner changes, terminal deletion and
 * results from the terminal settings screen also update the shared terminal list in GlobalState.
 */
package com.selravan.kidsys.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.entity.RecordInfo;
import com.selravan.kidsys.extra.ContactNameResolver;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.dialog.ActionDialog;
import com.selravan.kidsys.extra.dialog.CancelTerminalDialog;
import com.selravan.kidsys.extra.dialog.ContactInputDialog;
import com.selravan.kidsys.extra.dialog.DialogController;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.dialog.InputCallback;
import com.selravan.kidsys.extra.dialog.InputTextDialog;
import com.selravan.kidsys.extra.dialog.WatchBindCallback;
import com.selravan.kidsys.extra.net.ChangeTerminalOwnerParams;
import com.selravan.kidsys.extra.net.DeleteFriendParams;
import com.selravan.kidsys.extra.net.DeleteTerminalParams;
import com.selravan.kidsys.extra.net.DeleteWhiteListParams;
import com.selravan.kidsys.extra.net.KickTermimalUserParams;
import com.selravan.kidsys.extra.net.QueryFriendParams;
import com.selravan.kidsys.extra.net.QueryFriendResult;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.QueryWatcherListParams;
import com.selravan.kidsys.extra.net.QueryWatcherListResult;
import com.selravan.kidsys.extra.net.QueryWhiteListParams;
import com.selravan.kidsys.extra.net.QueryWhiteListResult;
import com.selravan.kidsys.extra.net.SaveWhiteListParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListParams;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.UpdateFriendParams;
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfo2Params;
import com.selravan.kidsys.extra.net.UpdateWhiteListParams;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.view.FamilyGroupView;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewFamilySettingActivity extends AutoLoginActivity implements View.OnClickListener {

    /**
     * Passed to each ContactInputDialog; fetched once in onCreate.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Add-member button in the title bar; refreshList hides it when no member slots are left.
     */
    private ImageView titleAddButton;

    /**
     * Created in initViews before any request goes out, so replies can always call
     * notifyDataSetChanged on it.
     */
    private GroupAdapter groupAdapter;

    private PullRefreshListView familyListView;

    /**
     * Last white list parsed from a successful reply. A failed reply leaves the old value, so it
     * is null only until the first success; refreshList needs it and watcherList both non-null.
     */
    private List<QueryWhiteListResult> whiteList;

    /**
     * Last watcher list parsed from a successful reply; exactly one entry is expected to have
     * isowner 1, which the transfer and settings code rely on to size and map their lists.
     */
    private List<QueryWatcherListResult> watcherList;

    /**
     * Count of outstanding watcher and white-list replies. requestFamilyData sets it to 2;
     * onRequestFinished lowers it on every such reply, success or not. The friend query is not
     * counted, and showFriends reads it to decide whether the family groups are already built.
     */
    private int pendingRequests;

    /**
     * Shared progress dialog: shown before each change request and dismissed either on failure or
     * when the follow-up reload finishes in onRequestFinished.
     */
    private WaitDialog waitDialog;

    /**
     * The add or edit dialog currently open, kept so onActivityResult can put a picked contact's
     * number into it.
     */
    private ContactInputDialog memberDialog;

    private TextView memberCountView;

    /**
     * Current login name in upper case, compared with watcher usernames that refreshList also
     * upper-cases to mark the user's own row.
     */
    private String currentUsername;

    /**
     * Row groups shown by GroupAdapter, one list per group, in the order owner, other watchers,
     * white list, friends; empty groups are left out.
     */
    private ArrayList<ArrayList<RecordInfo>> groups = new ArrayList<ArrayList<RecordInfo>>();

    /**
     * Terminal passed in by the launching intent. Its isowner flag decides which actions
     * showMemberActions offers and is kept in step with the copy in GlobalState.terminalList.
     */
    private TerminalListResult selectedTerminal;

    /**
     * True only while an owner transfer is meant to be followed by deleting the terminal for this
     * user; the 1038 reply reads it and always resets it.
     */
    private boolean transferring;
    
    /**
     * Position of the owner in watcherList, set by getTransferCandidates and used to map picker
     * positions back to watchers.
     */
    private int ownerIndex;

    /**
     * Text parts joined by formatRelation: the terminal's display name, the wording for an empty
     * relation, and the joining word placed before a given relation.
     */
    private String terminalName, defaultRelation, possessiveText;

    /**
     * True while a pull-to-refresh is running; it keeps the wait dialog hidden and makes
     * refreshList close the pull header.
     */
    private boolean refreshing;

    /**
     * Friend rows parsed before the family lists finished loading; refreshList appends and clears
     * them.
     */
    private ArrayList<RecordInfo> friendItems;

    /**
     * Read by GroupAdapter each time it builds a group view; comes from the config's wechat field.
     */
    private boolean wechatEnabled;

    /**
     * Last user-terminal info update sent, kept so the 1063 reply can copy its relation into
     * GlobalState.userTerminalInfoCache once the server accepts it.
     */
    private UpdateUserTerminalInfo2Params pendingUpdate;

    /**
     * Terminal config from the cache or a 1005 reply; while null, adding members, owner transfer
     * and the friend query are not available.
     */
    private TerminalConfigResult terminalConfig;

    /**
     * Single handler for every request made here. Replies arrive as JSON text in msg.obj; a null
     * body is treated as no connection and a result code of 0 as success.
     */
    private ResultHandler resultHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            String json;
            switch (msg.what) {
                case 1058: // watcher list
                    json = (String) msg.obj;
                    if (json != null && NetworkHelper.getResultCode(json) == 0) {
                        watcherList = NetworkHelper.parseResult(
                                new TypeToken<List<QueryWatcherListResult>>() {
                                }.getType(), json);
                    }
                    // Runs on failure as well, so the pending count still reaches zero and the
                    // wait dialog is closed.
                    onRequestFinished();
                    break;
                case 1021: // white list
                    json = (String) msg.obj;
                    if (json != null && NetworkHelper.getResultCode(json) == 0) {
                        whiteList = NetworkHelper.parseResult(
                                new TypeToken<List<QueryWhiteListResult>>() {
                                }.getType(), json);
                    }
                    onRequestFinished();
                    break;
                // Reply to an add (the only toast here is add_failed). On success the reload
                // dismisses the dialog later, so it is only dismissed here on failure.
                case 1022:
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            requestFamilyData();
                        } else {
                            waitDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.add_failed));
                        }
                    } else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Two edit replies share one handler: on success reload, on failure show
                // modify_failed.
                case 1023:
                case 1069:
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            requestFamilyData();
                        } else {
                            waitDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.modify_failed));
                        }
                    } else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Two delete replies share one handler: on success reload, on failure show
                // delete_failed.
                case 1024:
                case 1068:
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            requestFamilyData();
                        } else {
                            waitDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.delete_failed));
                        }
                    } else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Closes the screen and flags the terminal list as changed only on a result code
                // of 0; a non-zero code just closes the wait dialog without a message.
                case 1007:
                    waitDialog.dismiss();
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            GlobalState.terminalListChanged = true;
                            finish();
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Owner-change reply. After a transfer begun from the owner's own delete action,
                // the same terminal delete that showDeleteWatchDialog sends goes out next and the
                // wait dialog stays up; after a plain transfer this user is no longer owner in
                // both the local and the shared terminal copies, and the list reloads with the
                // reduced actions.
                case 1038:
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            if (transferring) {
                                NetworkHelper
                                        .requestIfEnabled(
                                                resultHandler,
                                                new DeleteTerminalParams(
                                                        GlobalState.userKey,
                                                        GlobalState.userId,
                                                        selectedTerminal.terminalid),
                                                getApplicationContext());
                            } else {
                                selectedTerminal.isowner = 0;
                                findTerminal(selectedTerminal.terminalid).isowner = 0;
                                requestFamilyData();
                            }
                        } else {
                            waitDialog.dismiss();
                        }
                    } else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    // Reset after every reply so a later owner change cannot inherit a delete
                    // step.
                    transferring = false;
                    break;
                // Reply to an update of a user's own name and relation: the list is reloaded and
                // the cached relation for this terminal is updated in memory.
                case 1063:
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            requestFamilyData();
                            if (pendingUpdate != null) {
                                QueryUserTerminalInfoResult item = GlobalState.userTerminalInfoCache
                                        .get(pendingUpdate.getTerminalid());
                                if (item != null) {
                                    item.relation = pendingUpdate.getRelation();
                                }
                            }
                        } else {
                            waitDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.modify_failed));
                        }
                    } else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Only the selected terminal is synced, matched by terminalid; if its isowner
                // differs, both the local object and the GlobalState copy take the server value,
                // so later taps offer the right actions.
                case 1004: // terminal list
                    json = (String) msg.obj;
                    if (json != null && NetworkHelper.getResultCode(json) == 0) {
                        List<TerminalListResult> list = NetworkHelper.parseResult(
                                new TypeToken<List<TerminalListResult>>() {
                                }.getType(), json);
                        for (TerminalListResult terminalListResult : list) {
                            if (selectedTerminal.terminalid.equals(terminalListResult.terminalid)) {
                                if (selectedTerminal.isowner != terminalListResult.isowner) {
                                    selectedTerminal.isowner = terminalListResult.isowner;
                                    findTerminal(selectedTerminal.terminalid).isowner = selectedTerminal.isowner;
                                }
                                break;
                            }
                        }
                    }
                    break;
                // Reply to a kick or another delete; handled like the other deletes.
                case 1051:
                    json = (String) msg.obj;
                    if (json != null) {
                        if (NetworkHelper.getResultCode(json) == 0) {
                            requestFamilyData();
                        } else {
                            waitDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.delete_failed));
                        }
                    } else {
                        waitDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Cached by terminal id so a later visit can skip the request; wechatEnabled is
                // not pushed to the list until the next notifyDataSetChanged.
                case 1005: // terminal config
                    json = (String) msg.obj;
                    if (json != null && NetworkHelper.getResultCode(json) == 0) {
                        terminalConfig = NetworkHelper.parseResult(TerminalConfigResult.class, json);
                        GlobalState.terminalConfigCache.put(selectedTerminal.terminalid, terminalConfig);
                        wechatEnabled = terminalConfig.wechat == 1;
                    }
                    break;
                // Friends only come back when requestFamilyData found shake set to 1.
                case 1067: // friend list
                    json = (String) msg.obj;
                    if (json != null && NetworkHelper.getResultCode(json) == 0) {
                        QueryFriendResult result = NetworkHelper.parseResult(
                                QueryFriendResult.class, json);
                        showFriends(result);
                    }
                    break;
            }
        }
    };

    /**
     * Called from the watcher and white-list branches once each per requestFamilyData. When the
     * count hits zero the list is rebuilt and the wait dialog closed; for example after
     * requestFamilyData sets 2, the first reply leaves 1 and the second leaves 0 and triggers
     * refreshList.
     */
    private synchronized void onRequestFinished() {
        pendingRequests--;
        if (pendingRequests == 0) {
            refreshList();
            if (waitDialog.isShowing())
                waitDialog.dismiss();
        }
    }

    /**
     * Builds priority-4 rows from the friend reply: detail holds the friend id used by edit and
     * delete, subtitle the raw relation, title the formatted relation, summary the phone number,
     * remark the contact name. An empty or missing friend list changes nothing, so old friend rows
     * stay until the next full rebuild.
     */
    private void showFriends(QueryFriendResult result) {
        if (result.friends == null || result.friends.isEmpty())
            return;
        friendItems = new ArrayList<RecordInfo>();
        for (QueryFriendResult.Friend friend : result.friends) {
            RecordInfo info = new RecordInfo();
            info.priority = 4;
            info.detail = friend.friendid;
            info.subtitle = friend.relation;
            info.title = formatRelation(friend.relation);
            info.summary = friend.phonenumber;
            info.remark = resolveContactName(0, info.summary);
            friendItems.add(info);
        }
        // If the family lists are already loaded, append now; otherwise refreshList appends them
        if (pendingRequests == 0) {
            groups.add(friendItems);
            friendItems = null;
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends an owner change to the given username, which needs the terminal's imei from the
     * config. Whether the terminal is then deleted depends on transferring, which callers set
     * before calling.
     */
    private void confirmTransferAdmin(final String username) {
        if (terminalConfig != null) {
            new CancelTerminalDialog(this, getString(R.string.transfer_admin),
                    getString(R.string.confirm_transfer_admin) + " " + username + " ?",
                    new DialogInitializer() {

                        @Override
                        public void onConfirm() {
                            waitDialog.show();
                            NetworkHelper.requestIfEnabled(
                                    resultHandler,
                                    new ChangeTerminalOwnerParams(GlobalState.userKey,
                                            GlobalState.userId, selectedTerminal.terminalid,
                                            terminalConfig.imei, username),
                                    getApplicationContext());
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();
        } else {
            // Without a config the transfer is dropped: the user is asked to retry, the config is
            // fetched, and transferring is cleared so no later owner-change reply deletes the
            // terminal.
            ToastUtil.showShort(getApplicationContext(), getString(R.string.try_again_later));
            NetworkHelper.requestIfEnabled(resultHandler, new TerminalConfigParams(
                    GlobalState.userKey, selectedTerminal.terminalid),
                    getApplicationContext());
            transferring = false;
        }
    }

    // Returns 0 when the number is already listed, -1 otherwise
    private int findPhoneIndex(String phone) {
        // Looks first in the white list and then in the watcher list by exact string match, so
        // numbers that differ only in spaces or prefixes count as different.
        if (whiteList != null && whiteList.size() > 0) {
            for (int i = 0; i < whiteList.size(); i++) {
                if (phone.equals(whiteList.get(i).phone.phonenumber)) {
                    return 0;
                }
            }
        }
        if (watcherList != null && watcherList.size() > 0) {
            for (int i = 0; i < watcherList.size(); i++) {
                if (phone.equals(watcherList.get(i).phone.phonenumber)) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Fetches this user's terminals; the 1004 reply only updates the selected terminal's owner
     * flag.
     */
    private void loadTerminalList() {
        NetworkHelper.requestIfEnabled(resultHandler, new TerminalListParams(
                GlobalState.userKey, GlobalState.userId), getApplicationContext());
    }

    /**
     * Linear search of the shared terminal list by id; returns null when no entry matches.
     */
    private TerminalListResult findTerminal(String terminalid) {
        for (TerminalListResult item : GlobalState.terminalList) {
            if (item.terminalid.equals(terminalid))
                return item;
        }
        return null;
    }

    /**
     * Rebuilds every group from the current watcherList and whiteList and stamps the refresh time.
     * When a pull-to-refresh started the load, the header is closed with the time; otherwise only
     * the time label is set.
     */
    private void refreshList() {
        String date = getString(R.string.refresh_time)
                + new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
        // Cleared here so the next requestFamilyData shows the wait dialog again.
        if (refreshing) {
            refreshing = false;
            familyListView.finishRefresh(date);
        } else {
            familyListView.setRefreshTime(date);
        }
        // Both lists must have loaded at least once; otherwise the old groups stay and a
        // no-connection message is shown.
        if (whiteList != null && watcherList != null) {
            groups.clear();
            ArrayList<RecordInfo> ownerRows = new ArrayList<RecordInfo>();
            ArrayList<RecordInfo> watcherRows = new ArrayList<RecordInfo>();
            ArrayList<RecordInfo> whiteListRows = null;
            for (int i = 0; i < watcherList.size(); i++) {
                RecordInfo entity = new RecordInfo();
                QueryWatcherListResult watcher = watcherList.get(i);
                entity.subtitle = watcher.phone.phonename;
                entity.title = formatRelation(entity.subtitle);
                entity.summary = watcher.phone.phonenumber;
                // Upper-cased so it can be compared with currentUsername, which onCreate
                // upper-cases the same way.
                entity.tag = watcher.username.toUpperCase(Locale.getDefault());
                // Remark choice: the user's own row reads as me; a watcher without a phone number
                // is looked up by username; others by phone number. Each lookup returns an empty
                // string while contacts permission is missing.
                if (entity.tag.equals(currentUsername)) {
                    entity.remark = getString(R.string.me);
                } else if (entity.summary.isEmpty()) {
                    entity.remark = resolveContactName(0, entity.tag);
                } else {
                    entity.remark = resolveContactName(0, entity.summary);
                }
                // Priority 1 marks the owner and 2 the other watchers; showMemberActions switches
                // on these values.
                if (watcher.isowner == 1) {
                    entity.priority = 1;
                    ownerRows.add(entity);
                } else {
                    entity.priority = 2;
                    watcherRows.add(entity);
                }
            }
            if (whiteList.size() > 0) {
                whiteListRows = new ArrayList<RecordInfo>();
                for (int i = 0; i < whiteList.size(); i++) {
                    RecordInfo entity = new RecordInfo();
                    QueryWhiteListResult whiteListEntry = whiteList.get(i);
                    entity.subtitle = whiteListEntry.phone.phonename;
                    entity.title = formatRelation(entity.subtitle);
                    entity.summary = whiteListEntry.phone.phonenumber;
                    // phoneid is kept in detail because the white-list update and delete requests
                    // identify the entry by it; tag keeps the username that the update request
                    // also sends.
                    entity.detail = whiteListEntry.phoneid;
                    entity.remark = resolveContactName(0, entity.summary);
                    entity.priority = 3;
                    entity.tag = whiteListEntry.username;
                    whiteListRows.add(entity);
                }
            }
            // Sixteen slots are shared by watchers and white-list numbers. For example 5 watchers
            // and 3 numbers show 8 and keep the add button; 10 and 6 show 0 and hide it.
            int count = 16 - watcherList.size() - whiteList.size();
            memberCountView.setText(" " + count + " ");
            if (count <= 0)
                titleAddButton.setVisibility(View.INVISIBLE);
            else
                titleAddButton.setVisibility(View.VISIBLE);

            // Groups are added in fixed order; an empty group is skipped rather than shown with no
            // rows.
            if (ownerRows.size() > 0) {
                groups.add(ownerRows);
            }
            if (watcherRows.size() > 0) {
                groups.add(watcherRows);
            }
            if (whiteListRows != null && whiteListRows.size() > 0) {
                groups.add(whiteListRows);
            }
            // Friend rows that arrived while the family lists were still loading are added last
            // and cleared, so they are not added twice.
            if (friendItems != null && friendItems.size() > 0) {
                groups.add(friendItems);
                friendItems = null;
            }
            groupAdapter.notifyDataSetChanged();
        } else {
            ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
        }
    }

    /**
     * Joins the terminal name with the relation. An empty relation yields terminalName followed by
     * defaultRelation; any other relation yields terminalName, then possessiveText, then the
     * relation, so with a name Tom and relation dad the text is Tom, the joining word, then dad. A
     * null relation is not treated as empty and goes to the second branch.
     */
    private String formatRelation(String relation) {
        StringBuilder sb = new StringBuilder(terminalName);
        if ("".equals(relation)) {
            sb.append(defaultRelation);
        } else {
            sb.append(possessiveText).append(relation);
        }
        return sb.toString();
    }

    /**
     * Reloads the family lists for the selected terminal and, if the config allows it, the friend
     * list. The count is set before sending so that both replies decrement from 2.
     */
    private void requestFamilyData() {
        if (!refreshing)
            waitDialog.show();
        pendingRequests = 2;
        NetworkHelper.requestIfEnabled(
                resultHandler,
                new QueryWatcherListParams(GlobalState.userKey,
                        selectedTerminal.terminalid), this);
        NetworkHelper.requestIfEnabled(
                resultHandler,
                new QueryWhiteListParams(GlobalState.userKey,
                        selectedTerminal.terminalid), this);
        // On the first visit without a cached config this is skipped, so friends only appear after
        // a later reload once the 1005 reply has stored the config.
        if (terminalConfig != null && terminalConfig.shake == 1) {
            NetworkHelper.requestIfEnabled(resultHandler, new QueryFriendParams(
                    GlobalState.userId, GlobalState.userKey,
                    selectedTerminal.terminalid, terminalConfig.imei), this);
        }
    }

    /**
     * Must run after onCreate has set selectedTerminal and terminalName, which the title bar uses,
     * and before any request, since replies use waitDialog, familyListView and groupAdapter.
     */
    private void initViews() {
        initTitleBar();
        waitDialog = new WaitDialog(this, R.style.wait_dialog);
        familyListView = (PullRefreshListView) findViewById(R.id.family_listview);
        familyListView.setCanRefresh(true);
        familyListView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {

            @Override
            public void onRefresh() {
                // Set before requestFamilyData so that the wait dialog is not shown during a pull.
                refreshing = true;
                requestFamilyData();
                loadTerminalList();
            }

            @Override
            public void onLoadMore() {

            }
        });
        groupAdapter = new GroupAdapter();
        familyListView.setAdapter(groupAdapter);
        memberCountView = (TextView) findViewById(R.id.family_count_tv);
    }

    /**
     * Picker of non-owner watchers shown when the owner deletes their own row while others remain;
     * choosing one transfers ownership with transferring set, so the terminal is deleted for this
     * user after the transfer succeeds.
     */
    private void showTransferOwnerDialog() {
        List<String> names = getTransferCandidates();
        final Dialog dialog = new Dialog(this, R.style.list_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
        dialog.setContentView(view);
        android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = GlobalState.contentWidth;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ListView listView = (ListView) view.findViewById(R.id.dialog_listview);
        listView.setAdapter(new StringListAdapter(names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Maps the picker position back to watcherList, because getTransferCandidates left
                // the owner out. For watchers [A, owner, B, C], ownerIndex is 1 and the picker
                // shows [A, B, C]; position 0 maps to 0 (A) and position 1 maps to 2 (B).
                int index = position >= ownerIndex ? position + 1 : position;
                transferring = true;
                confirmTransferAdmin(watcherList.get(index).username);
            }
        });
        view.findViewById(R.id.dialog_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        titleView.setText(getString(R.string.transfer_admin));
        dialog.show();
    }

    /**
     * Builds picker labels for every watcher except the owner, in watcherList order, and records
     * the owner's position in ownerIndex as a side effect. A label is the contact name for the
     * phone number, or the number itself when no name is found or contacts permission is missing.
     */
    private List<String> getTransferCandidates() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < watcherList.size(); i++) {
            QueryWatcherListResult watcher = watcherList.get(i);
            if (watcher.isowner != 1) {
                String phonename = resolveContactName(0, watcher.phone.phonenumber);
                if ("".equals(phonename))
                    phonename = watcher.phone.phonenumber;
                names.add(phonename);
            } else {
                ownerIndex = i;
            }
        }
        return names;
    }

    /**
     * Asks for confirmation, then sends the terminal delete for this user; the reply handler
     * closes the screen on success.
     */
    private void showDeleteWatchDialog() {
        new CancelTerminalDialog(this, getString(R.string.delete_watch),
                getString(R.string.confirm_delete_watch) + terminalName + "?",
                new DialogInitializer() {

                    @Override
                    public void onConfirm() {
                        waitDialog.show();
                        NetworkHelper.requestIfEnabled(
                                resultHandler,
                                new DeleteTerminalParams(GlobalState.userKey,
                                        GlobalState.userId, selectedTerminal.terminalid),
                                getApplicationContext());
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    /**
     * The left icon and the title text both close the screen; the add icon and the second right
     * icon are handled in onClick. The terminal icon is chosen from the user terminal id and
     * gender that TerminalUtils derives from the terminal id.
     */
    private void initTitleBar() {
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_bar_title_tv);
        title.setText(getString(R.string.family_member));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleAddButton = (ImageView) findViewById(R.id.title_bar_right_iv);
        titleAddButton.setBackgroundResource(R.drawable.selector_title_add_btn);
        titleAddButton.setOnClickListener(this);

        ImageView terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        terminalIcon.setVisibility(View.VISIBLE);
        terminalIcon.setImageBitmap(TerminalIcons.loadIcon(this,
                TerminalUtils.userTerminalIdOf(selectedTerminal.terminalid),
                TerminalUtils.terminalGender(selectedTerminal.terminalid)));
        TextView terminalNameView = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        terminalNameView.setVisibility(View.VISIBLE);
        terminalNameView.setText(terminalName);
        findViewById(R.id.title_bar_right_iv2).setOnClickListener(this);
    }

    /**
     * Looks up a contact name for a phone number or username when READ_CONTACTS is granted.
     * Otherwise it returns an empty string and asks for the permission with the given request
     * code; all callers here pass 0, which onRequestPermissionsResult handles by rebuilding the
     * list.
     */
    String resolveContactName(int requestCode, String phoneNumber) {
        String name = "";
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) 
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_CONTACTS }, requestCode);
        } else {
            name = ContactNameResolver.getContactName(this, phoneNumber);
        }
        return name;
    }

    /**
     * Opens the action dialog for a tapped row. The dialog title is the contact name, or the phone
     * number when no name was found. An owner gets actions by row priority: 1 own row, 2 other
     * watcher, 3 white-list number, 4 friend. A non-owner gets edit and delete that only work on
     * their own row.
     */
    public void showMemberActions(final RecordInfo record) {
        final String name;
        // TextUtils.isEmpty covers both null and empty remarks, since remark can be unset or an
        // empty lookup result.
        if (TextUtils.isEmpty(record.remark)) {
            name = record.summary;
        } else {
            name = record.remark;
        }
        if (selectedTerminal.isowner == 1) {
            switch (record.priority) {
                case 1:
                    // 自己是管理员，点击管理组
                    ActionDialog dialog = new ActionDialog(this, name, new DialogController() {

                        @Override
                        public void onFirstAction() {
                            new InputTextDialog(NewFamilySettingActivity.this, name, terminalName,
                                    new InputCallback() {

                                        @Override
                                        public void onSubmit(String name, String number) {
                                            waitDialog.show();
                                            // Kept in pendingUpdate so the 1063 reply can copy the
                                            // new relation into the cache; record.tag is the
                                            // watcher's username.
                                            pendingUpdate = new UpdateUserTerminalInfo2Params(
                                                    GlobalState.userKey,
                                                    selectedTerminal.terminalid,
                                                    record.tag, name, number);
                                            NetworkHelper.requestIfEnabled(resultHandler,
                                                    pendingUpdate, getApplicationContext());
                                        }

                                    }, record.subtitle, record.summary, record.tag).show();
                        }

                        @Override
                        public void onSecondAction() {
                            // With other watchers present the owner must hand over ownership
                            // before leaving; when they are alone the terminal is deleted
                            // directly.
                            if (watcherList.size() > 1) {
                                showTransferOwnerDialog();
                            } else {
                                showDeleteWatchDialog();
                            }
                        }

                        @Override
                        public void onThirdAction() {

                        }
                    }, 2);
                    dialog.setButtonTexts(getResources().getString(R.string.edit), getResources()
                            .getString(R.string.delete), null);
                    dialog.show();
                    break;
                case 2:
                    // 自己是管理员，点击家庭成员
                    dialog = new ActionDialog(this, name, new DialogController() {

                        @Override
                        public void onFirstAction() {
                            // Cleared so the 1038 reply only demotes this user and reloads, with
                            // no terminal delete.
                            transferring = false;
                            confirmTransferAdmin(record.tag);
                        }

                        @Override
                        public void onSecondAction() {
                            new InputTextDialog(NewFamilySettingActivity.this, name, terminalName,
                                    new InputCallback() {

                                        @Override
                                        public void onSubmit(String name, String number) {
                                            waitDialog.show();
                                            pendingUpdate = new UpdateUserTerminalInfo2Params(
                                                    GlobalState.userKey,
                                                    selectedTerminal.terminalid,
                                                    record.tag, name, number);
                                            NetworkHelper.requestIfEnabled(resultHandler,
                                                    pendingUpdate, getApplicationContext());
                                        }

                                    }, record.subtitle, record.summary, record.tag).show();
                        }

                        @Override
                        public void onThirdAction() {
                            waitDialog.show();
                            // Removes this watcher, identified by username, from the terminal.
                            NetworkHelper.requestIfEnabled(
                                    resultHandler,
                                    new KickTermimalUserParams(record.tag,
                                            GlobalState.userKey,
                                            GlobalState.userId, selectedTerminal.terminalid),
                                    getApplicationContext());
                        }
                    }, 3);
                    dialog.setButtonTexts(getResources().getString(R.string.transfer_admin), getResources()
                            .getString(R.string.edit), getResources().getString(R.string.delete));
                    dialog.show();
                    break;

                case 3:
                    // 自己是管理员，点击白名单成员
                    dialog = new ActionDialog(this, name, new DialogController() {

                        @Override
                        public void onFirstAction() {
                            // Edits a white-list entry. The dialog is filled with the current
                            // relation and number after show; the update sends record.detail
                            // (phoneid) and record.tag (username) so the server can find the
                            // entry.
                            memberDialog = new ContactInputDialog(NewFamilySettingActivity.this,
                                    new WatchBindCallback() {

                                        @Override
                                        public void onWatchBind(String name,
                                                String unused, String phone, String username) {
                                            waitDialog.show();
                                            NetworkHelper.requestIfEnabled(
                                                    resultHandler,
                                                    new UpdateWhiteListParams(
                                                            GlobalState.userKey,
                                                            GlobalState.userId,
                                                            selectedTerminal.terminalid, phone,
                                                            name, record.detail,
                                                            record.tag),
                                                    getApplicationContext());
                                        }

                                    }, inputMethodManager, terminalName, name);
                            memberDialog.show();
                            memberDialog.fillInput(record.subtitle,
                                    record.summary);
                        }

                        @Override
                        public void onSecondAction() {
                            waitDialog.show();
                            // Deletes the white-list entry by its phoneid.
                            NetworkHelper.requestIfEnabled(
                                    resultHandler,
                                    new DeleteWhiteListParams(GlobalState.userKey,
                                            GlobalState.userId, selectedTerminal.terminalid,
                                            record.detail),
                                    getApplicationContext());
                        }

                        @Override
                        public void onThirdAction() {

                        }
                    }, 2);
                    dialog.setButtonTexts(getResources().getString(R.string.edit), getResources()
                            .getString(R.string.delete), null);
                    dialog.show();
                    break;
                case 4:
                    dialog = new ActionDialog(this, name, new DialogController() {

                        @Override
                        public void onFirstAction() {
                            new InputTextDialog(NewFamilySettingActivity.this, name, terminalName,
                                    new InputCallback() {

                                        @Override
                                        public void onSubmit(String name, String number) {
                                            waitDialog.show();
                                            // Friend edits and deletes carry the terminal imei;
                                            // while the config is not loaded, the literal string
                                            // imei is sent in its place.
                                            NetworkHelper.requestIfEnabled(
                                                    resultHandler,
                                                    new UpdateFriendParams(
                                                            GlobalState.userId,
                                                            GlobalState.userKey,
                                                            selectedTerminal.terminalid,
                                                            terminalConfig == null ? "imei"
                                                                    : terminalConfig.imei,
                                                            record.detail, name),
                                                    getApplicationContext());
                                        }

                                    }, record.subtitle, record.summary,
                                    currentUsername).show();
                        }

                        @Override
                        public void onSecondAction() {
                            waitDialog.show();
                            NetworkHelper.requestIfEnabled(
                                    resultHandler,
                                    new DeleteFriendParams(GlobalState.userId,
                                            GlobalState.userKey,
                                            selectedTerminal.terminalid,
                                            terminalConfig == null ? "imei" : terminalConfig.imei,
                                            record.detail),
                                    getApplicationContext());

                        }

                        @Override
                        public void onThirdAction() {

                        }
                    }, 2);
                    dialog.setButtonTexts(getResources().getString(R.string.edit), getResources()
                            .getString(R.string.delete), null);
                    dialog.show();
                    break;
            }
        } else {
            // 自己不是管理员，查看或编辑自己
            ActionDialog dialog = new ActionDialog(this, name, new DialogController() {

                @Override
                public void onFirstAction() {
                    // A non-owner can act only on the row whose username equals their own; other
                    // rows get a toast saying only the owner can do this.
                    if (currentUsername.equals(record.tag)) {
                        new InputTextDialog(NewFamilySettingActivity.this, name, terminalName,
                                new InputCallback() {

                                    @Override
                                    public void onSubmit(String name, String number) {
                                        waitDialog.show();
                                        pendingUpdate = new UpdateUserTerminalInfo2Params(
                                                GlobalState.userKey,
                                                selectedTerminal.terminalid,
                                                record.tag, name, number);
                                        NetworkHelper.requestIfEnabled(resultHandler,
                                                pendingUpdate, getApplicationContext());
                                    }

                                }, record.subtitle, record.summary, currentUsername).show();
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.only_admin_can_edit));
                    }
                }

                @Override
                public void onSecondAction() {
                    if (currentUsername.equals(record.tag)) {
                        // Removing oneself runs the same terminal delete confirmation that the
                        // owner uses.
                        showDeleteWatchDialog();
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.only_admin_can_delete));
                    }
                }

                @Override
                public void onThirdAction() {

                }
            }, 2);
            
            dialog.setButtonTexts(getResources().getString(R.string.edit), getResources()
                    .getString(R.string.delete), null);
            dialog.show();
        }
    }

    /**
     * Adapter for the transfer picker; rows are reused by keeping the TextView in the view tag.
     */
    private class StringListAdapter extends BaseAdapter {

        private List<String> items;

        public StringListAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView nameView;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.change_owner_list_item, null);
                nameView = (TextView) convertView.findViewById(R.id.dialog_listview_textview);
                convertView.setTag(nameView);
            } else {
                nameView = (TextView) convertView.getTag();
            }
            nameView.setText(items.get(position));
            return convertView;
        }
    }

    /**
     * Adapter whose items are whole groups. It builds a new FamilyGroupView on every getView, so
     * wechatEnabled and the group rows are read fresh after each notifyDataSetChanged.
     */
    private class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return new FamilyGroupView(NewFamilySettingActivity.this, groups.get(position),
                    wechatEnabled);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two results are handled: code 100 returns a contact URI whose number goes into the open
        // member dialog, and code 99 returns from the terminal settings screen started in onClick.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                String phone = null;
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                // Reads the phone numbers stored for the picked contact id and uses only the first
                // one, with spaces removed so it matches the exact comparison in findPhoneIndex.
                Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] {
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
                                + ContentUris.parseId(uri), null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        phone = cursor.getString(0);
                        phone = phone.replaceAll(" ", "");
                    }
                    cursor.close();
                    // No number means the query returned no rows, reported as a permission
                    // problem; the number is only filled in while the member dialog is still open.
                    if (phone == null) {
                        String app_name = getResources().getString(R.string.app_name);
                        ToastUtil.showShort(getApplicationContext(), app_name
                                + getString(R.string.permission_error));
                    } else if (this.memberDialog.isShowing()) {
                        this.memberDialog.fillInput(null, phone);
                    }
                }
            } else if (requestCode == 99) {
                // 通过编辑终端的界面传回结果
                String action = data.getStringExtra("operation");
                // refresh means this user is no longer owner, so both terminal copies drop the
                // owner flag and the lists reload; finish means the terminal is gone, so the
                // screen closes and the terminal list is marked as changed.
                if ("refresh".equals(action)) {
                    selectedTerminal.isowner = 0;
                    findTerminal(selectedTerminal.terminalid).isowner = 0;
                    requestFamilyData();
                } else if ("finish".equals(action)) {
                    GlobalState.terminalListChanged = true;
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                finish();
                break;
            // Adding a member needs a loaded config with confirmstate not 0; otherwise the owner
            // is told to turn the switch on and others are told the owner turned it off.
            case R.id.title_bar_right_iv:
                if (terminalConfig != null && terminalConfig.confirmstate != 0) {
                    memberDialog = new ContactInputDialog(this, new WatchBindCallback() {

                        @Override
                        public void onWatchBind(String name, String unused, String phone,
                                String username) {
                            // Duplicates of any white-list or watcher number are refused before
                            // any request is sent.
                            int index = findPhoneIndex(phone);
                            if (index == -1) {
                                waitDialog.show();
                                NetworkHelper.requestIfEnabled(resultHandler,
                                        new SaveWhiteListParams(GlobalState.userKey,
                                                GlobalState.userId, selectedTerminal.terminalid,
                                                phone, name), getApplicationContext());
                            } else {
                                ToastUtil.showShort(getApplicationContext(),
                                        getString(R.string.phonenumber_exists));
                            }
                        }

                    }, inputMethodManager, terminalName, getString(R.string.add_member));
                    memberDialog.show();
                } else {
                    if (selectedTerminal.isowner == 1) {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.open_switch));
                    } else {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.admin_turn_off_switch));
                    }
                }
                break;
            case R.id.title_bar_right_iv2:
                // The settings screen gets the terminal and the usernames of non-owner watchers.
                // Only an owner who is not the sole watcher gets names; everyone else gets an
                // empty array.
                Intent intent = new Intent(this, NewTerminalSettingActivity2.class);
                intent.putExtra("terminal", selectedTerminal);
                if (watcherList != null && watcherList.size() > 1
                        && selectedTerminal.isowner == 1) {
                    // The array is sized for every watcher except one owner. After the owner is
                    // passed, ownerOffset shifts later entries down by one. For example, with
                    // watchers [A, owner, B] the array becomes [A, B].
                    String[] watcherNames = new String[watcherList.size() - 1];
                    int ownerOffset = 0;
                    for (int i = 0; i < watcherList.size(); i++) {
                        QueryWatcherListResult watcher = watcherList.get(i);
                        if (watcher.isowner == 0) {
                            watcherNames[i - ownerOffset] = watcher.username;
                        } else {
                            ownerOffset = 1;
                        }
                    }
                    intent.putExtra("watcher", watcherNames);
                } else {
                    intent.putExtra("watcher", new String[0]);
                }
                startActivityForResult(intent, 99);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_family_setting);

        // The terminal must be in the intent; every later step reads selectedTerminal without a
        // null check.
        selectedTerminal = getIntent().getParcelableExtra("terminal");
        terminalName = TerminalUtils.terminalName(selectedTerminal.terminalid);
        defaultRelation = getString(R.string.default_relation);
        possessiveText = getString(R.string.de);
        // Defaults to & when no username is saved, then is upper-cased to match how refreshList
        // compares watcher names.
        currentUsername = ConfigPrefs.getString(getApplicationContext(), "username", "&")
                .toUpperCase(
                        Locale.getDefault());
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A cached config lets the friend query and wechat state work on the first load; without
        // one it is requested below, after the family lists.
        terminalConfig = GlobalState.terminalConfigCache.get(selectedTerminal.terminalid);
        wechatEnabled = terminalConfig != null && terminalConfig.wechat == 1;
        initViews();

        // The terminal list is reloaded alongside so that an owner flag changed elsewhere is
        // picked up.
        requestFamilyData();
        loadTerminalList();
        if (terminalConfig == null) {
            NetworkHelper.requestIfEnabled(resultHandler, new TerminalConfigParams(GlobalState.userKey,
                    selectedTerminal.terminalid), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flags the shared handler as cancelled once the activity is gone; requests still in
        // flight reply to this same handler.
        resultHandler.cancelled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page session started in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 0: // resolveContactName asks with request code 0
                // When granted, the rows are rebuilt so remarks now show contact names instead of
                // the empty strings resolveContactName returned before.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshList();
                    groupAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showShort(this, "访问通讯录失败，您可以通过应用管理开启此权限");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page session that onPause closes.
        MobclickAgent.onResume(this);
    }

}
