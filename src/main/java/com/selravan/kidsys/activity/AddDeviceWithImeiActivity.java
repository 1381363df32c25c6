/*
 * Binds a watch to the signed-in user by its 15-digit IMEI, taken from a camera scan or typed into
 * a dialog, and sends the binding to the server. Both paths pass through
 * SetWeightAndHeightActivity, whose returned UserInfo is stored and later used by the response
 * handler, so the add request follows that result. On a confirmed add the handler sends the user's
 * profile for the terminal, caches the avatar path locally and raises
 * GlobalState.terminalListChanged. Exits depend on finish_operation: empty returns to the caller,
 * anything else opens MyMainActivity.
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
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfoParams;
import com.selravan.kidsys.extra.register.UserInfo;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class AddDeviceWithImeiActivity extends AutoLoginActivity implements
        View.OnClickListener {
    /**
     * Taken from the "finish_operation" intent extra, and only tested for emptiness to choose
     * between returning to the caller and opening MyMainActivity.
     */
    private String finishOperation;
    /**
     * Assigned when SetWeightAndHeightActivity returns OK for request code 2. The handler depends
     * on it being set before the add reply arrives.
     */
    private UserInfo userInfo;
    /**
     * Shown right before the add request. A confirmed add leaves it visible until a 1037 message
     * dismisses it; every other 1006 outcome dismisses it at once.
     */
    private WaitDialog loadingDialog;
    private View scanAnimationView;
    /**
     * Recreated in every onResume and cancelled in onPause, which Android always calls after
     * onResume.
     */
    private ObjectAnimator xAnimation;
    private ObjectAnimator yAnimation;
    /**
     * Handles the add reply (1006) and 1037. The profile update below also passes this handler,
     * and any other msg.what is ignored.
     */
    private ResultHandler resultHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1006:
                    String content = (String) msg.obj;
                    // A null body shows app_no_connection and keeps the screen open.
                    if (content != null) {
                        Gson gson = new Gson();
                        AddTerminalResult result = gson.fromJson(content,
                                AddTerminalResult.class);
                        if (result.code == 0) {
                            // Within code 0, only confirmstate 1 completes the add. Any other
                            // value prompts with the owner's phone number inserted between two
                            // strings.
                            if (result.result.confirmstate == 1) {
                                // Owners and other members get different toasts, but both then
                                // continue to the same profile update below.
                                if (result.result.isOwner == 1) {
                                    ToastUtil.showShort(
                                            getApplicationContext(),
                                            getString(R.string.add_terminal_success));
                                } else {
                                    ToastUtil
                                            .showShort(
                                                    getApplicationContext(),
                                                    getString(R.string.add_success));
                                }
                                // Sends the profile gathered by SetWeightAndHeightActivity for the
                                // new user-terminal link. Gender 1 is kept as 1 and every other
                                // value becomes 2, so 0 is sent as 2.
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
                                        AddDeviceWithImeiActivity.this
                                                .getApplicationContext()
                                );
                                // 个人信息本地缓存
                                ConfigPrefs.putString2(AddDeviceWithImeiActivity.this, GlobalState.userId + result.result.terminalid + "header", userInfo.picPath);
                                // Set after caching picPath under a key built from
                                // GlobalState.userId, the terminal id and "header". returnToMain
                                // sets it back to false when finish_operation is non-empty.
                                GlobalState.terminalListChanged = true;
                            } else {
                                // When unconfirmed, confirm exits through returnToMain and cancel
                                // leaves the user here.
                                loadingDialog.dismiss();
                                new PromptDialog(
                                        AddDeviceWithImeiActivity.this,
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
                            // Code 5 exits right after its toast.
                            loadingDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.already_add_watch));
                            returnToMain();
                        } else if (result.code == 101) {
                            // Code 101 prompts with family_member_limit; only the confirm button
                            // leaves.
                            loadingDialog.dismiss();
                            new PromptDialog(
                                    AddDeviceWithImeiActivity.this,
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
                            // Code 300 shows wid_error and stays, so another IMEI can be entered.
                            loadingDialog.dismiss();
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.wid_error));
                        } else {
                            // Any unlisted code shows add_failed and stays.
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
                case 1037:
                    // On a confirmed add this is the only dismissal of the loading dialog,
                    // followed by the normal exit.
                    loadingDialog.dismiss();
                    returnToMain();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the back icon, scan button and both text links to onClick. A tap on the title text
     * finishes directly, with no result code and no finish_operation check.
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
        ((TextView) findViewById(R.id.input_qrcode_tv)).setOnClickListener(this);
        ((TextView) findViewById(R.id.lookup_tv)).setOnClickListener(this);
        scanAnimationView = findViewById(R.id.scan_animation_iv);
    }

    /**
     * Only called while GlobalState.screenWidth is 0. It stores the display size, and contentWidth
     * is the width less DensityUtil.dip2px(this, 30); for example, 720 minus 60 gives 660 if that
     * call returns 60.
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
     * Finishes with result 200 to the caller when finish_operation is empty. Otherwise it resets
     * terminalListChanged and starts MyMainActivity first.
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
     * Requests the camera under code 1 only if it is missing. Scanner results also use code 1, but
     * they arrive through onActivityResult, not the permission callback.
     */
    void requestCameraPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AddDeviceWithImeiActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String imei = data.getStringExtra("result");
                // Scanned text must be exactly 15 ASCII digits. For example, 15 digits pass, while
                // 14 digits or any letter shows wid_format_error.
                if (imei.matches("\\d{15}")) {
                    Intent intent = new Intent(AddDeviceWithImeiActivity.this,
                            SetWeightAndHeightActivity.class);
                    intent.putExtra("imei", imei);
                    startActivityForResult(intent, 2);
                } else {
                    ToastUtil.showShort(getApplicationContext(),
                            getString(R.string.wid_format_error));
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Stores the UserInfo for the handler and shows the wait dialog, then sends the
                // IMEI as the first argument with the sixth left empty.
                userInfo = (UserInfo) data.getSerializableExtra("userinfo");
                loadingDialog.show();
                NetworkHelper.requestIfEnabled(resultHandler,
                        new AddTerminalParams(userInfo.imei, GlobalState.userKey,
                                GlobalState.userId, userInfo.nickName,
                                userInfo.phoneNumber, "", userInfo.areaCode),
                        this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Matches returnToMain except that no setResult(200) is made, so the caller sees
            // RESULT_CANCELED.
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
                Intent intent = new Intent(AddDeviceWithImeiActivity.this,
                        MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The scanner's text returns as "result" under request code 1.
                startActivityForResult(intent, 1);
                break;
            case R.id.input_qrcode_tv:
                // The dialog gets true as its second argument. Submitted text is forwarded as the
                // "imei" extra without the 15-digit check used for scans.
                new AddWatchDialog(AddDeviceWithImeiActivity.this, true,
                        new InputCallback() {

                            @Override
                            public void onSubmit(String imei,
                                                 String unused) {
                                Intent intent = new Intent(
                                        AddDeviceWithImeiActivity.this,
                                        SetWeightAndHeightActivity.class);
                                intent.putExtra("imei", imei);
                                startActivityForResult(intent, 2);
                            }
                        }).show();
                break;
            case R.id.lookup_tv:
                // Takes the normal exit, so the caller gets 200 when no finish_operation is set.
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

        // Asks for the camera first; finish_operation is read before any exit can need it.
        AddDeviceWithImeiActivity.this.requestCameraPermission();
        finishOperation = getIntent().getStringExtra("finish_operation");
        if (GlobalState.screenWidth == 0) {
            initScreenSize();
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flags the handler cancelled because replies to requests already sent can arrive after
        // destruction.
        resultHandler.cancelled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back is handled like the back icon and returns true, so the key does not reach the
        // default handling as well.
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
        // Halts the pulse while paused; fresh animators replace these in onResume.
        scanAnimationView.clearAnimation();
        xAnimation.cancel();
        yAnimation.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Denial, or an empty result array from an interrupted request, finishes the
                // activity.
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
        // Each axis scales from 1 to 0.8 in 800 ms and then reverses, a 1.6 s cycle repeated
        // Integer.MAX_VALUE times until onPause cancels it.
        xAnimation = ObjectAnimator.ofFloat(
                scanAnimationView, "scaleX", 1f, 0.8f).setDuration(800);
        xAnimation.setRepeatMode(ValueAnimator.REVERSE);
        xAnimation.setRepeatCount(Integer.MAX_VALUE);

        yAnimation = ObjectAnimator.ofFloat(
                scanAnimationView, "scaleY", 1f, 0.8f).setDuration(800);
        yAnimation.setRepeatMode(ValueAnimator.REVERSE);
        yAnimation.setRepeatCount(Integer.MAX_VALUE);
        xAnimation.start();
        yAnimation.start();
    }
}
