/*
 * Binds a watch to the signed-in user by its CID, which is either scanned with the camera or typed
 * into a dialog, and then sends the binding to the server. Either entry leads to
 * SetWeightAndHeightActivity, which returns a UserInfo. That object is kept in a field and read
 * later by the response handler, so the add request is only sent after that result arrives. On
 * success the handler pushes the profile (and, for owners, default schedules), caches the avatar
 * path and raises GlobalState.terminalListChanged. Every exit checks finish_operation: if it is
 * empty the screen returns to the caller, otherwise it opens MyMainActivity.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.dialog.AddWatchDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.dialog.InputCallback;
import com.selravan.kidsys.extra.dialog.PromptDialog;
import com.selravan.kidsys.extra.net.AddTerminalParams;
import com.selravan.kidsys.extra.net.AddTerminalResult;
import com.selravan.kidsys.extra.net.SaveDetachNoticeParams;
import com.selravan.kidsys.extra.net.SaveSilenceParams;
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfoParams;
import com.selravan.kidsys.extra.register.UserInfo;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class AddDeviceWithCidActivity extends AutoLoginActivity implements
        View.OnClickListener {
    /**
     * Read from the launching intent's "finish_operation" extra. Only its emptiness matters: empty
     * (or missing) returns to the caller, and any other value opens MyMainActivity before
     * finishing.
     */
    private String finishOperation;
    /**
     * Set only when SetWeightAndHeightActivity returns OK for request code 2. The handler reads it
     * for the profile update and the avatar cache key, so a 1006 reply is only expected after that
     * point.
     */
    private UserInfo userInfo;
    /**
     * Created in initViews and shown just before the add request. Every 1006 branch dismisses it
     * except full success, where it stays up until a 1037 message arrives.
     */
    private WaitDialog loadingDialog;
    private View scanAnimationView;
    /**
     * Both animators are rebuilt in each onResume and cancelled in onPause. Android always runs
     * onResume before onPause, so they are set by the time they are cancelled.
     */
    private ObjectAnimator xAnimation;
    private ObjectAnimator yAnimation;
    /**
     * Receives the add reply and also replies to the follow-up requests, which pass this same
     * handler. Only msg.what values 1006 and 1037 are acted on; any other value is ignored.
     */
    private ResultHandler resultHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1006:
                    // A null body is reported as no connection and leaves the user on this screen
                    // to try again.
                    String content = (String) msg.obj;
                    if (content != null) {
                        Gson gson = new Gson();
                        AddTerminalResult result = gson.fromJson(content,
                                AddTerminalResult.class);
                        // Code 0 leads to a second check on confirmstate. A value of 1 completes
                        // the add here; any other value shows a prompt that embeds
                        // result.result.ownerphone between two strings.
                        if (result.code == 0) {
                            if (result.result.confirmstate == 1) {
                                // isOwner == 1 picks the add_terminal_success toast and also posts
                                // three default settings for the new terminal. Other users get
                                // only the add_success toast.
                                if (result.result.isOwner == 1) {
                                    // Inside this anonymous class, this is the ResultHandler
                                    // itself, so replies to these settings requests come back to
                                    // handleMessage. The detach notice covers 00:00 to 23:59, and
                                    // its trailing 1 and 0x7f are passed unchanged.
                                    ToastUtil.showShort(
                                            getApplicationContext(),
                                            getString(R.string.add_terminal_success));
                                    // 设置通知
                                    NetworkHelper.requestIfEnabled(
                                            this,
                                            new SaveDetachNoticeParams(
                                                    GlobalState.userKey,
                                                    GlobalState.userId,
                                                    result.result.terminalid,
                                                    "00:00", "23:59", 1,
                                                    0x7f), AddDeviceWithCidActivity.this.getApplicationContext());
                                    // Two silence windows, 08:00–12:00 and 14:00–17:00, each with
                                    // trailing values 0 and 62. They are posted back to back, and
                                    // nothing here waits for or orders their replies.
                                    NetworkHelper.requestIfEnabled(
                                            this,
                                            new SaveSilenceParams(
                                                    GlobalState.userKey,
                                                    GlobalState.userId,
                                                    result.result.terminalid,
                                                    "08:00", "12:00", 0, 62
                                            ),
                                            AddDeviceWithCidActivity.this
                                                    .getApplicationContext()
                                    );
                                    NetworkHelper.requestIfEnabled(
                                            this,
                                            new SaveSilenceParams(
                                                    GlobalState.userKey,
                                                    GlobalState.userId,
                                                    result.result.terminalid,
                                                    "14:00", "17:00", 0, 62
                                            ),
                                            AddDeviceWithCidActivity.this
                                                    .getApplicationContext()
                                    );
                                } else {
                                    ToastUtil
                                            .showShort(
                                                    getApplicationContext(),
                                                    getString(R.string.add_success));
                                }
                                // Runs for owners and non-owners once confirmstate is 1. Gender 1
                                // stays 1 and any other value, such as 0, is sent as 2. The two
                                // empty strings are sent as they are.
                                NetworkHelper.requestIfEnabled(
                                        this,
                                        new UpdateUserTerminalInfoParams(
                                                GlobalState.userKey,
                                                result.result.userterminalid,
                                                "",
                                                "",
                                                userInfo.phoneNumber,
                                                userInfo.nickName,
                                                userInfo.relation,
                                                userInfo.height,
                                                userInfo.weight,
                                                userInfo.gender == 1 ? 1 : 2,
                                                userInfo.areaCode
                                        ),
                                        AddDeviceWithCidActivity.this
                                                .getApplicationContext()
                                );
                                // 个人信息本地缓存
                                ConfigPrefs.putString2(AddDeviceWithCidActivity.this, GlobalState.userId + result.result.terminalid + "header", userInfo.picPath);
                                // Raised after the avatar path is stored under a key made of
                                // GlobalState.userId, the terminal id and "header". A later
                                // returnToMain resets it to false when finish_operation is
                                // non-empty.
                                GlobalState.terminalListChanged = true;
                            } else {
                                // When the binding is not confirmed, the dialog's confirm button
                                // leaves through returnToMain, while cancel keeps the user on this
                                // screen.
                                loadingDialog.dismiss();
                                new PromptDialog(
                                        AddDeviceWithCidActivity.this,
                                        getString(R.string.add_failed),
                                        getString(R.string.please_turn_on_switch1)
                                                + result.result.ownerphone
                                                + getString(R.string.please_turn_on_switch2),
                                        new DialogInitializer() {

                                            @Override
                                            public void onConfirm() {
                                                returnToMain();
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        }
                                ).show();
                            }
                        } else if (result.code == 5) {
                            // Code 5 ends the flow: after the toast the screen exits at once, with
                            // no prompt.
                            loadingDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.already_add_watch));
                            returnToMain();
                        } else if (result.code == 101) {
                            // Code 101 shows a prompt with the family_member_limit text; confirm
                            // leaves and cancel stays.
                            loadingDialog.dismiss();
                            new PromptDialog(
                                    AddDeviceWithCidActivity.this,
                                    getString(R.string.add_failed),
                                    getString(R.string.family_member_limit),
                                    new DialogInitializer() {

                                        @Override
                                        public void onConfirm() {
                                            returnToMain();
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    }
                            ).show();
                        } else if (result.code == 300) {
                            // Code 300 only shows cid_error and keeps the screen open, so the user
                            // can scan or type the code again.
                            loadingDialog.dismiss();
                            ToastUtil.showShort(
                                    getApplicationContext(),
                                    getString(R.string.cid_error)
                            );
                        } else {
                            // Any other code gets the generic add_failed toast and stays on this
                            // screen.
                            loadingDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.add_failed));
                        }
                    } else {
                        loadingDialog.dismiss();
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Dismisses the loading dialog and leaves through returnToMain. On the full
                // success path above, this is the only place the dialog is dismissed.
                case 1037:
                    loadingDialog.dismiss();
                    returnToMain();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Routes the back icon, scan button and the two text links to onClick. Tapping the title text
     * instead calls finish directly, skipping both the finish_operation check and any result code.
     * The layout named for IMEI is reused here, so the input link is relabelled with
     * input_cid_cid.
     */
    private void initViews() {
        loadingDialog = new WaitDialog(this, R.style.wait_dialog);
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.title_bar_title_tv);
        tv.setText(getString(R.string.add_watch));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.scan_qrcode_btn).setOnClickListener(this);
        tv = (TextView) findViewById(R.id.input_qrcode_tv);
        tv.setOnClickListener(this);
        tv.setText(R.string.input_cid_cid);
        tv = (TextView) findViewById(R.id.lookup_tv);
        tv.setOnClickListener(this);
        scanAnimationView = findViewById(R.id.scan_animation_iv);
    }

    /**
     * onCreate calls this only while GlobalState.screenWidth is 0, so later screens reuse the
     * stored sizes. contentWidth is the width minus DensityUtil.dip2px(this, 30); for example,
     * 1080 minus 90 gives 990 when that call returns 90.
     */
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        GlobalState.screenWidth = dm.widthPixels;
        GlobalState.screenHeight = dm.heightPixels;
        GlobalState.contentWidth = GlobalState.screenWidth
                - DensityUtil.dip2px(this, 30);
    }

    /**
     * Exit used after a server outcome or the lookup link. With no finish_operation it hands
     * result code 200 back to the caller. Otherwise it clears terminalListChanged and starts
     * MyMainActivity. It finishes in both cases.
     */
    private void returnToMain() {
        if (TextUtils.isEmpty(finishOperation)) {
            setResult(200);
            finish();
        } else {
            GlobalState.terminalListChanged = false;
            startActivity(new Intent(this, MyMainActivity.class));
            finish();
        }
    }

    /**
     * Asks for the camera only when it is not already granted, so later visits get no callback.
     * Request code 1 is also used for the scanner launch, but the two don't clash: permission
     * answers go to onRequestPermissionsResult and activity results go to onActivityResult.
     */
    void requestCameraPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AddDeviceWithCidActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String cid = data.getStringExtra("result");
                // A scanned code must be exactly 16 word characters (letters, digits or
                // underscore). A 16-character alphanumeric code passes; 15 characters, or any
                // hyphen, gets the format toast.
                if (cid.matches("\\w{16}")) {
                    Intent intent = new Intent(AddDeviceWithCidActivity.this,
                            SetWeightAndHeightActivity.class);
                    intent.putExtra("imei", cid);
                    startActivityForResult(intent, 2);
                } else {
                    ToastUtil.showShort(getApplicationContext(),
                            "CID号码格式不正确");
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The UserInfo is kept for the handler, and the loading dialog is shown before the
                // request so it covers the whole wait. The CID travels as userInfo.imei in the
                // sixth argument, with the first argument left empty.
                userInfo = (UserInfo) data.getSerializableExtra("userinfo");
                loadingDialog.show();
                NetworkHelper.requestIfEnabled(resultHandler,
                        new AddTerminalParams("", GlobalState.userKey,
                                GlobalState.userId, userInfo.nickName,
                                userInfo.phoneNumber, userInfo.imei,
                                userInfo.areaCode), this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaves the same way returnToMain does but without setResult(200), so the caller
            // receives the default RESULT_CANCELED.
            case R.id.title_bar_left_iv:
                if (TextUtils.isEmpty(finishOperation)) {
                    finish();
                } else {
                    GlobalState.terminalListChanged = false;
                    startActivity(new Intent(this, MyMainActivity.class));
                    finish();
                }
                break;
            case R.id.scan_qrcode_btn:
                Intent intent = new Intent(AddDeviceWithCidActivity.this,
                        MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The scanner's text comes back under request code 1 in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.input_qrcode_tv:
                // Passes false as the dialog's second argument. Whatever is submitted goes
                // straight to SetWeightAndHeightActivity as the "imei" extra; only scanned codes
                // get the format check.
                new AddWatchDialog(AddDeviceWithCidActivity.this, false,
                        new InputCallback() {

                            @Override
                            public void onSubmit(String cid,
                                                 String unused) {
                                Intent intent = new Intent(
                                        AddDeviceWithCidActivity.this,
                                        SetWeightAndHeightActivity.class);
                                intent.putExtra("imei", cid);
                                startActivityForResult(intent, 2);
                            }
                        }).show();
                break;
            case R.id.lookup_tv:
                // Exits as a finished flow, so the caller gets 200 when no finish_operation is
                // set.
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

        // The permission request is issued before the views exist, and finish_operation is read
        // before any exit path can run.
        AddDeviceWithCidActivity.this.requestCameraPermission();
        finishOperation = getIntent().getStringExtra("finish_operation");
        if (GlobalState.screenWidth == 0) {
            initScreenSize();
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the handler cancelled once the activity is gone, since requests it issued may
        // still be pending.
        resultHandler.cancelled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Mirrors the back icon: no result code is set, and returning true consumes the key so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TextUtils.isEmpty(finishOperation)) {
                finish();
            } else {
                GlobalState.terminalListChanged = false;
                startActivity(new Intent(this, MyMainActivity.class));
                finish();
            }
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pulse while the screen is hidden. onResume builds new animators, so these
        // cancelled ones are simply dropped.
        scanAnimationView.clearAnimation();
        xAnimation.cancel();
        yAnimation.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Any refusal closes the whole screen, the manual entry path included. An empty
                // grantResults, which comes back when the request is interrupted, counts as a
                // refusal.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scales the view between 1 and 0.8 over 800 ms and reverses on each repeat, so it shrinks
        // for 800 ms and grows back for 800 ms. The repeat count of Integer.MAX_VALUE keeps it
        // pulsing until onPause.
        xAnimation = ObjectAnimator.ofFloat(
                scanAnimationView, "scaleX", 1f, 0.8f).setDuration(800);
        xAnimation.setRepeatMode(ValueAnimator.REVERSE);
        xAnimation.setRepeatCount(Integer.MAX_VALUE);

        yAnimation = ObjectAnimator.ofFloat(
                scanAnimationView, "scaleY", 1f, 0.8f).setDuration(800);
        yAnimation.setRepeatMode(ValueAnimator.REVERSE);
        yAnimation.setRepeatCount(Integer.MAX_VALUE);
        // Both axes start together so the pulse stays uniform.
        xAnimation.start();
        yAnimation.start();
    }
}
