/*
 * The user scans or types a watch code, SetBaseInfoActivity adds the name and phone, and its
 * answer starts the add request, whose reply comes to resultHandler as what 1006. On success, or
 * when the watch is already bound, returnToMain closes the screen. It either answers 200 to the
 * caller or, when the finish_operation extra is set, opens MyMainActivity itself. The code field
 * links request and reply: it is set just before sending, and the handler reads it to choose the
 * CID follow-up and the wrong-code message.
 */
package com.selravan.kidsys.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.dialog.AddWatchDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.dialog.InputCallback;
import com.selravan.kidsys.extra.dialog.PromptDialog;
import com.selravan.kidsys.extra.net.AddTerminalParams;
import com.selravan.kidsys.extra.net.AddTerminalResult;
import com.selravan.kidsys.extra.net.SaveDetachNoticeParams;
import com.selravan.kidsys.extra.net.SaveSilenceParams;
import com.google.gson.Gson;

import com.selravan.kidsys.view.WaitDialog;

/**
 * Binds a watch by either identifier, for accounts whose products are neither IMEI-only nor
 * CID-only. A scanned code of 15 digits is an IMEI, 16 word characters a CID; a typed one goes
 * through AddWatchDialog in IMEI or CID mode, each with its own link. The name and phone come
 * from SetBaseInfoActivity (request 2). The replies are those of
 * AddDeviceWithImeiActivity/AddDeviceWithCidActivity; the owner of a CID watch sends the same
 * default notice and silence times.
 */
public class AddDeviceActivity extends AutoLoginActivity implements View.OnClickListener {
    /**
     * Non-empty when this screen must open the main screen itself on leaving instead of answering
     * with a result.
     */
    private String finishOperation;
    /**
     * The code last sent, kept so the reply can be told apart as IMEI or CID.
     */
    private String code;
    private WaitDialog loadingDialog;

    private ResultHandler resultHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1006, the add reply, is acted on; the same handler is also passed to the
            // sendOwnerDefaults requests.
            if (msg.what != 1006) {
                return;
            }
            loadingDialog.dismiss();
            String content = (String) msg.obj;
            // A null body is shown as no connection and leaves the screen open, so the user can
            // try again.
            if (content == null) {
                ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                return;
            }
            AddTerminalResult result = new Gson().fromJson(content, AddTerminalResult.class);
            if (result.code == 0) {
                // With any confirmstate other than 1, the failure prompt shows ownerphone between
                // the two switch texts, and its OK returns to the main screen.
                if (result.result.confirmstate == 1) {
                    if (result.result.isOwner == 1) {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.add_terminal_success));
                        // Only the owner of a CID watch sends the default notice and the two
                        // silence periods; a 15-digit IMEI code skips them.
                        if (!isImei(code)) {
                            sendOwnerDefaults(result.result.terminalid);
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.add_success));
                    }
                    // Set before leaving so MyMainActivity reloads its list in onResume; leave
                    // clears it again when it opens the main screen itself.
                    GlobalState.terminalListChanged = true;
                    returnToMain();
                } else {
                    showPrompt(getString(R.string.please_turn_on_switch1) + result.result.ownerphone
                            + getString(R.string.please_turn_on_switch2));
                }
            } else if (result.code == 5) {
                // An already bound watch leaves as on success but without the change flag, so the
                // caller reloads only through the 200 result.
                ToastUtil.showShort(getApplicationContext(), getString(R.string.already_add_watch));
                returnToMain();
            } else if (result.code == 101) {
                showPrompt(getString(R.string.family_member_limit));
            } else if (result.code == 300) {
                // The message names the kind of code that was refused: a 15-digit code gets the
                // watch id text, anything else the CID text.
                ToastUtil.showShort(getApplicationContext(),
                        getString(isImei(code) ? R.string.wid_error : R.string.cid_error));
            } else {
                ToastUtil.showShort(getApplicationContext(), getString(R.string.add_failed));
            }
        }
    };

    /**
     * Whole-string match of exactly 15 digits; a 14- or 16-digit string fails, and code must not
     * be null.
     */
    static boolean isImei(String code) {
        return code.matches("\\d{15}");
    }

    /**
     * Exactly 16 letters, digits or underscores; since the lengths differ, no code passes both
     * this test and isImei.
     */
    static boolean isCid(String code) {
        return code.matches("\\w{16}");
    }

    /**
     * The three requests go out one after another without waiting on each other, and returnToMain
     * runs right after this call.
     */
    private void sendOwnerDefaults(String terminalid) {
        NetworkHelper.requestIfEnabled(resultHandler, new SaveDetachNoticeParams(GlobalState.userKey,
                GlobalState.userId, terminalid, "00:00", "23:59", 1, 0x7f), getApplicationContext());
        NetworkHelper.requestIfEnabled(resultHandler, new SaveSilenceParams(GlobalState.userKey,
                GlobalState.userId, terminalid, "08:00", "12:00", 0, 62), getApplicationContext());
        NetworkHelper.requestIfEnabled(resultHandler, new SaveSilenceParams(GlobalState.userKey,
                GlobalState.userId, terminalid, "14:00", "17:00", 0, 62), getApplicationContext());
    }

    private void showPrompt(String message) {
        new PromptDialog(this, getString(R.string.add_failed), message, new DialogInitializer() {
            @Override
            public void onConfirm() {
                returnToMain();
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * Result 200 is what MyMainActivity waits for on request 1 before it reloads the watch list;
     * with finish_operation set, no result is given because leave opens the main screen instead.
     */
    private void returnToMain() {
        if (TextUtils.isEmpty(finishOperation)) {
            setResult(200);
        }
        leave();
    }

    /**
     * Back and the title arrow call this directly, so they leave without the 200 result; with
     * finish_operation set, the change flag is cleared before the main screen is opened.
     */
    private void leave() {
        if (!TextUtils.isEmpty(finishOperation)) {
            GlobalState.terminalListChanged = false;
            startActivity(new Intent(this, MyMainActivity.class));
        }
        finish();
    }

    /**
     * Both kinds of code travel in the imei extra, and onActivityResult reads them back from it
     * under request 2 together with name and phone.
     */
    private void openBaseInfo(String code) {
        Intent intent = new Intent(this, SetBaseInfoActivity.class);
        intent.putExtra("imei", code);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 1 is the scanner, whose text comes in result; anything that is neither 15 digits
        // nor 16 word characters is refused before the base info screen.
        if (requestCode == 1) {
            String scanned = data.getStringExtra("result");
            if (isImei(scanned) || isCid(scanned)) {
                openBaseInfo(scanned);
            } else {
                ToastUtil.showShort(getApplicationContext(), getString(R.string.wid_format_error));
            }
        } else if (requestCode == 2) {
            code = data.getStringExtra("imei");
            loadingDialog.show();
            boolean imei = isImei(code);
            // An IMEI fills the first slot and a CID the sixth, the other slot staying empty; for
            // example, a 16-character code fills only the sixth.
            NetworkHelper.requestIfEnabled(resultHandler, new AddTerminalParams(imei ? code : "",
                    GlobalState.userKey, GlobalState.userId, data.getStringExtra("name"),
                    data.getStringExtra("phone"), imei ? "" : code, ""), this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                leave();
                break;
            case R.id.scan_qrcode_btn:
                Intent intent = new Intent(this, MipcaActivityCapture.class);
                // If a scanner already runs in this task, CLEAR_TOP closes the screens above it
                // instead of starting another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
                break;
            case R.id.input_qrcode_tv:
            case R.id.input_cid_tv:
                // The flag is true for the IMEI entry and false for the CID one; the typed value
                // goes to openBaseInfo without the format check a scan gets.
                new AddWatchDialog(this, v.getId() == R.id.input_qrcode_tv, new InputCallback() {
                    @Override
                    public void onSubmit(String imei, String unused) {
                        openBaseInfo(imei);
                    }
                }).show();
                break;
            case R.id.lookup_tv:
                returnToMain();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adddevice_withimei_activity);
        // The camera is asked for up front for the scanner; a refusal closes this screen in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        finishOperation = getIntent().getStringExtra("finish_operation");
        loadingDialog = new WaitDialog(this, R.style.wait_dialog);
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_bar_title_tv)).setText(getString(R.string.add_watch));
        findViewById(R.id.scan_qrcode_btn).setOnClickListener(this);
        findViewById(R.id.input_qrcode_tv).setOnClickListener(this);
        // The CID entry is made visible because this screen accepts both kinds of code.
        findViewById(R.id.input_cid_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.input_cid_tv).setOnClickListener(this);
        findViewById(R.id.lookup_tv).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resultHandler.cancelled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, also counts as a refusal.
        if (requestCode == 1 && !(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }
}
