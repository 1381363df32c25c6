/*
 * Settings screen for one terminal, picked by the "terminalid" intent extra. onCreate reads that
 * id and takes any cached TerminalConfigResult from GlobalState.terminalConfigCache. initViews
 * then finds the views and works out isAdmin, and loadConfig either reveals the optional entries
 * from the cached config or requests the config. messageHandler receives the replies for this
 * screen: its 1005 case parses and caches the config, then reveals the entries; its 1079 case
 * closes the screen on success. Clicks either open another activity with the same terminalid extra
 * or, after a confirmation dialog, send a command through NetworkHelper.requestIfEnabled to the
 * same handler. Shutdown and reset are limited to the owner.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.CancelTerminalDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.dialog.TimeDialog;
import com.selravan.kidsys.extra.net.ResetTerminalParams;
import com.selravan.kidsys.extra.net.SearchParams;
import com.selravan.kidsys.extra.net.ShutDownParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

public class NewTerminalSettingActivity extends AutoLoginActivity implements View.OnClickListener {

    /**
     * Shared callback for every request started here, switching on msg.what. A null msg.obj means
     * no reply text came back, so a no-connection toast is shown. Otherwise
     * NetworkHelper.getResultCode decides the outcome, and only code 0 leads to any action.
     */
    private ResultHandler messageHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1005: {
                    // Dismissed for every 1005 reply, whether null, failed or successful, so the
                    // wait dialog shown in loadConfig cannot stay on screen after the reply
                    // arrives.
                    waitDialog.dismiss();
                    String result = (String) msg.obj;
                    if (result != null) {
                        int res = NetworkHelper.getResultCode(result);
                        switch (res) {
                            // Nonzero result codes fall through with no message, which leaves all
                            // optional entries in whatever state they had.
                            case 0:
                                terminalConfig = NetworkHelper.parseResult(TerminalConfigResult.class, result);
                                // The config is cached twice. The in-memory map is keyed by
                                // terminalId, so a later onCreate finds it and skips the request.
                                // The preferences copy is Gson JSON stored under
                                // "TerminalConfigParams" plus userTerminalIdOf(terminalId).
                                GlobalState.terminalConfigCache.put(terminalId, terminalConfig);
                                ConfigPrefs.putString2(getApplicationContext(), "TerminalConfigParams" + TerminalUtils.userTerminalIdOf(terminalId), new Gson().toJson(terminalConfig));
                                // These six checks match the else branch of loadConfig, so any
                                // change to which entries appear must be made in both places. Each
                                // entry is only ever made visible and clickable, never hidden
                                // again. A listener is attached only after terminalConfig is set,
                                // which is what lets onClick read its fields unchecked.
                                if (terminalConfig.volume == 1) {
                                    setVolumeView.setVisibility(View.VISIBLE);
                                    setVolumeView.setOnClickListener(NewTerminalSettingActivity.this);
                                }
                                // The work mode entry needs a non-empty workmode that is not
                                // exactly "0@0". For example null, "" and "0@0" all keep it
                                // hidden, while any other string shows it.
                                if (!TextUtils.isEmpty(terminalConfig.workmode) && !"0@0".equals(terminalConfig.workmode)) {
                                    workModeView.setVisibility(View.VISIBLE);
                                    workModeView.setOnClickListener(NewTerminalSettingActivity.this);
                                }
                                if (terminalConfig.antioff == 1) {
                                    detachNoticeView.setVisibility(View.VISIBLE);
                                    detachNoticeView.setOnClickListener(NewTerminalSettingActivity.this);
                                }
                                if (terminalConfig.check_bill == 1) {
                                    checkBillView.setVisibility(View.VISIBLE);
                                    checkBillView.setOnClickListener(NewTerminalSettingActivity.this);
                                }
                                if (terminalConfig.time_set == 1) {
                                    datetimeView.setVisibility(View.VISIBLE);
                                    datetimeView.setOnClickListener(NewTerminalSettingActivity.this);
                                }
                                if (terminalConfig.end_call == 1) {
                                    endCallView.setVisibility(View.VISIBLE);
                                    endCallView.setOnClickListener(NewTerminalSettingActivity.this);
                                }
                                break;
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    }
                }
                break;
                case 1079:
                    // This branch does not touch waitDialog, because the command requests sent
                    // from onClick never show it.
                    String result = (String) msg.obj;
                    if (result != null) {
                        int res = NetworkHelper.getResultCode(result);
                        switch (res) {
                            case 0:
                                // Marks the watch list for reloading before closing the screen.
                                GlobalState.terminalListChanged = true;
                                finish();
                                break;
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    }
                    break;
            }
        }
    };
    /**
     * Created in initViews and first used in loadConfig, so onCreate must call initViews before
     * loadConfig.
     */
    private WaitDialog waitDialog;
    /**
     * Null until it is found in the memory cache or a 1005 reply with code 0 is parsed. The shut
     * down click checks it for null. The work mode and volume clicks read it directly, since their
     * listeners only exist once it is set.
     */
    private TerminalConfigResult terminalConfig;
    private String terminalId;
    /**
     * True only when GlobalState.terminalList holds an entry with this terminalid and isowner ==
     * 1. It gates both shutdown and reset.
     */
    private boolean isAdmin;
    /**
     * Optional entries: each one gets a click listener only when the config enables it, as shown
     * above.
     */
    private View detachNoticeView, workModeView, setVolumeView, datetimeView, checkBillView, endCallView;

    // Shows the optional setting entries, fetching the config first when it is not cached
    private void loadConfig() {
        // With no cached config, the wait dialog is shown and a TerminalConfigParams request goes
        // out with the user key and terminalId. The entries are then revealed later, in the
        // handler's 1005 case, not here.
        if (terminalConfig == null) {
            waitDialog.show();
            NetworkHelper.requestIfEnabled(messageHandler, new TerminalConfigParams(GlobalState.userKey, terminalId), this);
        } else {
            if (terminalConfig.volume == 1) {
                setVolumeView.setVisibility(View.VISIBLE);
                setVolumeView.setOnClickListener(this);
            }
            if (!TextUtils.isEmpty(terminalConfig.workmode) && !"0@0".equals(terminalConfig.workmode)) {
                workModeView.setVisibility(View.VISIBLE);
                workModeView.setOnClickListener(this);
            }
            if (terminalConfig.antioff == 1) {
                detachNoticeView.setVisibility(View.VISIBLE);
                detachNoticeView.setOnClickListener(this);
            }
            if (terminalConfig.check_bill == 1) {
                checkBillView.setVisibility(View.VISIBLE);
                checkBillView.setOnClickListener(this);
            }
            if (terminalConfig.time_set == 1) {
                datetimeView.setVisibility(View.VISIBLE);
                datetimeView.setOnClickListener(this);
            }
            if (terminalConfig.end_call == 1) {
                endCallView.setVisibility(View.VISIBLE);
                endCallView.setOnClickListener(this);
            }
        }
    }

    private void initViews() {
        initTitleBar();
        // A linear scan that stops at the first match. If terminalId is null, equals never
        // matches, so isAdmin stays false and the owner-only actions just show a toast.
        for (TerminalListResult terminal : GlobalState.terminalList) {
            if (terminal.terminalid.equals(terminalId) && terminal.isowner == 1) {
                isAdmin = true;
                break;
            }
        }
        waitDialog = new WaitDialog(this, R.style.wait_dialog);
        // These fixed entries are clickable whatever the config holds, unlike the six views kept
        // in fields below.
        findViewById(R.id.shut_down_rl).setOnClickListener(this);
        findViewById(R.id.search_terminal_rl).setOnClickListener(this);
        findViewById(R.id.alarm_list_rl).setOnClickListener(this);
        findViewById(R.id.silence_list_rl).setOnClickListener(this);
        findViewById(R.id.clean_rl).setOnClickListener(this);
        detachNoticeView = findViewById(R.id.detach_notice_rl);
        workModeView = findViewById(R.id.work_mode_rl);
        setVolumeView = findViewById(R.id.set_volume_rl);
        datetimeView = findViewById(R.id.datetime_rl);
        checkBillView = findViewById(R.id.check_bill_rl);
        endCallView = findViewById(R.id.end_call_rl);
    }

    private void initTitleBar() {
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
        titleTv.setText(getString(R.string.tools));
        // Tapping the title closes the screen, the same as the left icon handled in onClick.
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView iconIv = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        iconIv.setVisibility(View.VISIBLE);
        // The icon is looked up by the user-side id from userTerminalIdOf together with
        // terminalGender, while the name comes straight from the raw terminalId.
        iconIv.setImageBitmap(TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId), TerminalUtils.terminalGender(terminalId)));
        TextView nameTv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        nameTv.setVisibility(View.VISIBLE);
        nameTv.setText(TerminalUtils.terminalName(terminalId));
    }

    @Override
    public void onClick(View v) {
        // Each entry that opens another activity passes terminalId under the same "terminalid" key
        // that onCreate reads.
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                finish();
                break;
            case R.id.shut_down_rl:
                if (isAdmin) {
                    // With schpower == 2, TimeDialog lets the user either shut down now
                    // (ShutDownParams without a time) or pass the chosen time string as the extra
                    // fourth argument. Any other value, or a config that has not loaded yet, falls
                    // back to a plain confirmation that sends the immediate form.
                    if (terminalConfig != null && terminalConfig.schpower == 2) {
                        new TimeDialog(this, new TimeDialog.OnTimeConfirmListener() {
                            @Override
                            public void onConfirmWithoutDate() {
                                NetworkHelper.requestIfEnabled(messageHandler, new ShutDownParams(GlobalState.userKey, GlobalState.userId, terminalId),
                                        getApplicationContext());
                            }

                            @Override
                            public void onConfirm(String time) {
                                NetworkHelper.requestIfEnabled(messageHandler, new ShutDownParams(GlobalState.userKey, GlobalState.userId, terminalId, time),
                                        getApplicationContext());
                            }
                        }).show();
                    } else {
                        new CancelTerminalDialog(this, getString(R.string.power_off), getString(R.string.send_power_off_command), new DialogInitializer() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                NetworkHelper.requestIfEnabled(messageHandler, new ShutDownParams(GlobalState.userKey, GlobalState.userId, terminalId),
                                        getApplicationContext());
                            }
                        }).show();
                    }
                } else {
                    ToastUtil.showShort(this, getString(R.string.only_admin_can_shutdown));
                }
                break;
            case R.id.detach_notice_rl:
                Intent intent = new Intent(this, DetachNoticeActivity.class);
                intent.putExtra("terminalid", terminalId);
                startActivity(intent);
                break;
            case R.id.work_mode_rl:
                Intent intent1 = new Intent(this, LocationModeActivity.class);
                intent1.putExtra("terminalid", terminalId);
                // The location mode screen gets the interval from the config, along with the id.
                intent1.putExtra("interval", terminalConfig.interval);
                startActivity(intent1);
                break;
            case R.id.silence_list_rl:
                Intent intent2 = new Intent(this, SilenceActivity.class);
                intent2.putExtra("terminalid", terminalId);
                startActivity(intent2);
                break;
            case R.id.set_volume_rl:
                Intent intent3 = new Intent(this, WatchVolumeActivity.class);
                intent3.putExtra("terminalid", terminalId);
                // Both current volume levels are passed on, so the volume screen starts from the
                // values in the config.
                intent3.putExtra("callvolume", terminalConfig.call_vol);
                intent3.putExtra("ringvolume", terminalConfig.ring_vol);
                startActivity(intent3);
                break;
            case R.id.datetime_rl:
                Intent intent4 = new Intent(this, SetWatchTimeActivity.class);
                intent4.putExtra("terminalid", terminalId);
                startActivity(intent4);
                break;
            case R.id.alarm_list_rl:
                Intent intent5 = new Intent(this, AlarmListActivity.class);
                intent5.putExtra("terminalid", terminalId);
                startActivity(intent5);
                break;
            case R.id.search_terminal_rl:
                // The search command is sent only after this confirmation dialog, which has a
                // custom confirm button label. Cancel does nothing.
                new CancelTerminalDialog(this, getString(R.string.search_dialog_title), getString(R.string.search_watch_help), getString(R.string.search_dialog_sure_btn), new DialogInitializer() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        NetworkHelper.requestIfEnabled(messageHandler, new SearchParams(GlobalState.userKey, GlobalState.userId, terminalId),
                                NewTerminalSettingActivity.this);
                    }
                }).show();
                break;
            case R.id.check_bill_rl:
                Intent intent6 = new Intent(this, CheckBillActivity.class);
                intent6.putExtra("terminalid", terminalId);
                // The phone extra is the stored "username" preference, and an empty string is
                // passed if none was saved.
                intent6.putExtra("phone", ConfigPrefs.getString(this, "username", ""));
                startActivity(intent6);
                break;
            case R.id.end_call_rl:
                Intent intent7 = new Intent(this, EndCallActivity.class);
                intent7.putExtra("terminalid", terminalId);
                startActivity(intent7);
                break;
            case R.id.clean_rl:
                // Reset is owner-only. Other users get a toast, and no dialog is shown.
                if (isAdmin) {
                    // The reset goes through two nested dialogs. The second is opened from the
                    // first one's onConfirm, and only the inner one sends ResetTerminalParams.
                    new CancelTerminalDialog(this, getString(R.string.one_key_clean), getString(R.string.reset_watch_desc), getString(R.string.clear), new DialogInitializer() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            new CancelTerminalDialog(NewTerminalSettingActivity.this, getString(R.string.one_key_clean), getString(R.string.sure_clear), new DialogInitializer() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onConfirm() {
                                    NetworkHelper.requestIfEnabled(messageHandler, new ResetTerminalParams(GlobalState.userKey, GlobalState.userId, terminalId),
                                            getApplicationContext());
                                }
                            }).show();
                        }
                    }).show();
                } else {
                    ToastUtil.showShort(this, getString(R.string.only_admin_can_clearup));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_terminal_setting);
        // A missing extra leaves terminalId null, which then serves as the key for both the cache
        // lookup and every later request.
        terminalId = getIntent().getStringExtra("terminalid");
        // A cache hit here makes loadConfig show the entries at once, with no network call.
        terminalConfig = GlobalState.terminalConfigCache.get(terminalId);
        initViews();
        loadConfig();
    }

    @Override
    protected void onDestroy() {
        // Requests started from this screen may still reply after it is gone, so the shared
        // handler is flagged as cancelled before the activity is torn down.
        messageHandler.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics library's MobclickAgent.onPause here and MobclickAgent.onResume in
        // onResume are kept as a pair, so each resume is matched by a pause.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
