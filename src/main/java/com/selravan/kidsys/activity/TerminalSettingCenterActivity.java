/*
 * Shows and edits one terminal's settings in a header (avatar and name) and a two-page pager: page
 * 0 edits the wearer's profile and page 1 shows the terminal's config. Most edit dialogs only
 * change the page's views and set dirty. Leaving through back or the title-bar button then sends
 * one update request and finishes when it succeeds. Every network reply, and the result of the
 * avatar upload thread, arrives on the shared handler. The handler switches on the message code
 * and updates fields, GlobalState caches and preferences. onCreate must run initViews before
 * initData, because initData uses the views and the loading dialog that initViews creates.
 */
package com.selravan.kidsys.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ImageSaver;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.DatePickerDialog2;
import com.selravan.kidsys.extra.dialog.ByteLengthInputFilter;
import com.selravan.kidsys.extra.dialog.CancelTerminalDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;
import com.selravan.kidsys.extra.dialog.GenderDialog;
import com.selravan.kidsys.extra.dialog.HeightDialog;
import com.selravan.kidsys.extra.dialog.RelationDialog;
import com.selravan.kidsys.extra.dialog.WeightDialog;
import com.selravan.kidsys.extra.net.ChangeTerminalOwnerParams;
import com.selravan.kidsys.extra.net.DeleteTerminalParams;
import com.selravan.kidsys.extra.net.GetUserTerminalListParams;
import com.selravan.kidsys.extra.net.GetUserTerminalListResult;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.SearchParams;
import com.selravan.kidsys.extra.net.SetSMSOpenParams;
import com.selravan.kidsys.extra.net.ShutDownParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.UpdateUserTerminalInfoParams;
import com.selravan.kidsys.extra.viewpager.InfoPage;
import com.selravan.kidsys.extra.viewpager.LazyViewPager;
import com.selravan.kidsys.extra.viewpager.MyAdapter;
import com.selravan.kidsys.extra.viewpager.MyViewPager;
import com.selravan.kidsys.extra.viewpager.PagerItem;
import com.selravan.kidsys.extra.viewpager.QrCodePage;
import com.selravan.kidsys.extra.viewpager.SettingPage;
import com.selravan.kidsys.view.PhoneDialog;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own listener for clicks, tab radio changes and pager page changes, which is
 * how the radio tabs, the pager and the sliding triangle stay in step.
 */
public class TerminalSettingCenterActivity extends AutoLoginActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, LazyViewPager.OnPageChangeListener {
    private MyViewPager viewPager;
    private List<PagerItem> pages;
    private RadioGroup radioGroup;
    /**
     * Set only while onPageSelected checks a radio button, so the resulting onCheckedChanged does
     * not call setCurrentItem again and feed back into the pager.
     */
    private boolean ignoreCheckChange;

    private ImageView headImageView;

    private TextView nameView;

    private RelationDialog headPickerDialog;
    private WaitDialog loadingDialog;

    private InputMethodManager inputMethodManager;

    private View triangleView;
    /**
     * 20dp converted to pixels in onCreate, before initViews reads it; it is subtracted from each
     * tab's centre so the triangle lines up under the tab.
     */
    private int triangleOffset;
    /**
     * Index of the tab the triangle currently points at, starting at 0 to match the pager's first
     * page; animateTabSwitch moves the triangle only when this differs from the requested tab.
     */
    private int currentTab;

    /**
     * True from the moment a leave-triggered save starts; while it stays true, back and the
     * title-bar button finish at once instead of starting another save.
     */
    private boolean saving = false;
    /**
     * Set by any edit dialog or picker that changes a value, and cleared only when the update
     * request succeeds in case 1037; back and title-bar navigation save first when it is true.
     */
    private boolean dirty = false;


    /**
     * Snapshot collected by saveUserInfo and sent to the server; it replaces userInfo only after
     * the server reports success.
     */
    private QueryUserTerminalInfoResult editedUserInfo;
    /**
     * Tells case 1037 to finish after a successful save; it is reset after every reply, whether or
     * not the save worked.
     */
    private boolean finishAfterSave;

    private TerminalListResult terminal;
    /**
     * Taken from GlobalState.userTerminalInfoCache in onCreate, so that cache must already hold
     * this terminal; showPhoneDialog writes area code and mobile into it directly.
     */
    private QueryUserTerminalInfoResult userInfo;
    /**
     * Stays null until case 1005 parses a reply or initData finds the terminal in the in-memory
     * cache; a copy restored from preferences is only bound to the page, not stored here.
     */
    private TerminalConfigResult terminalConfig;

    /**
     * The switch that last started an SMS request; case 1053 flips this view once the server
     * accepts the change.
     */
    private CompoundButton smsSwitch;
    /**
     * Other users of this terminal, fetched only when the current user is admin. Null means not
     * loaded yet and an empty list means there are none; delete and transfer both branch on that
     * difference.
     */
    private List<String> terminalUsers;
    /**
     * All requests post their replies here, with msg.obj holding the raw response string, or null
     * when there was no connection; only a result code of 0 counts as success.
     */
    private ResultHandler handler = new ResultHandler() {

        @Override
        public void handleMessage(Message msg) {
            String response;

            switch (msg.what) {
                // Terminal config reply: it is stored in the in-memory cache and in preferences
                // under the same key initData reads, and then bound to the second page.
                case 1005:
                    loadingDialog.dismiss();
                    // 获取网络结果
                    response = (String) msg.obj;
                    if (response != null) {
                        if (NetworkHelper.getResultCode(response) == 0) {
                            // 解析TerminalConfigResult
                            terminalConfig = NetworkHelper.parseResult(
                                    TerminalConfigResult.class, response);

                            // 保存在cache中
                            GlobalState.terminalConfigCache.put(terminal.terminalid, terminalConfig);
                            ConfigPrefs.putString2(getApplicationContext(), "TerminalConfigParams"
                                    + terminal.userterminalid, new Gson().toJson(terminalConfig));
                            ((QrCodePage) pages.get(1)).bindConfig(terminalConfig);
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Delete reply: on success it flags the global terminal list as changed so other
                // screens reload it, and closes this screen.
                case 1007:
                    loadingDialog.dismiss();

                    // 获取网络结果
                    response = (String) msg.obj;
                    if (response != null) {
                        if (NetworkHelper.getResultCode(response) == 0) {
                            GlobalState.terminalListChanged = true;
                            finish();
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(), "请检查网络连接");
                    }
                    break;
                // User list reply for an admin; a missing list becomes an empty one so that
                // terminalUsers is null only while nothing has been loaded.
                case 1046:
                    response = (String) msg.obj;
                    if (response != null && NetworkHelper.getResultCode(response) == 0) {
                        GetUserTerminalListResult result = NetworkHelper.parseResult(
                                GetUserTerminalListResult.class, response);
                        terminalUsers = result.terminaluserlist;
                        if (terminalUsers == null) {
                            terminalUsers = new ArrayList<String>();
                        }
                    }
                    break;
                // Transfer reply: the current user is now a regular user, so both this screen's
                // terminal and the matching GlobalState.terminalList entry get isowner 0.
                case 1038:
                    loadingDialog.dismiss();
                    response = (String) msg.obj;
                    if (response != null) {
                        if (NetworkHelper.getResultCode(response) == 0) {
                            ToastUtil.showShort(getApplicationContext(), "移交管理员成功");
                            ((SettingPage) pages.get(1)).setMode(0);
                            terminal.isowner = 0;
                            findTerminalById(terminal.terminalid).isowner = 0;
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(),
                                getString(R.string.app_no_connection));
                    }
                    break;
                // Save reply: success clears dirty and commits editedUserInfo as the new userInfo,
                // and finishes if the save was started by leaving the screen.
                case 1037:
                    loadingDialog.dismiss();
                    response = (String) msg.obj;
                    if (response != null) {
                        if (NetworkHelper.getResultCode(response) == 0) {
                            dirty = false;
                            ToastUtil
                                    .showShort(
                                            getApplicationContext(),
                                            getString(R.string.info_update_success));
                            userInfo = editedUserInfo;
                            GlobalState.terminalInfoChanged = true;
                            saving = false;
                            if (finishAfterSave) {
                                finish();
                            }
                        }
                    } else {
                        ToastUtil
                                .showShort(
                                        getApplicationContext(),
                                        getString(R.string.app_no_connection));
                    }

                    finishAfterSave = false;
                    break;
                case 1004:
                    // The refreshed terminal list: checks whether this user's admin status for the
                    // terminal changed. If it did, the settings page, the global list entry and
                    // the guide text follow the new status.
                    String result = (String) msg.obj;
                    if (result != null && NetworkHelper.getResultCode(result) == 0) {
                        // 解析用户所有终端List
                        Type listType = new TypeToken<List<TerminalListResult>>() {
                        }.getType();
                        List<TerminalListResult> list = NetworkHelper.parseResult(listType, result);
                        // Only the first entry with this terminal id is compared; isChanged stays
                        // false if the terminal is missing from the list or its isowner value is
                        // the same.
                        int isOwner = terminal.isowner;
                        boolean isChanged = false;
                        for (TerminalListResult tml : list) {
                            if (terminal.terminalid.equals(tml.terminalid)) {
                                if (isOwner != tml.isowner) {
                                    terminal.isowner = tml.isowner;
                                    findTerminalById(terminal.terminalid).isowner = terminal.isowner;
                                    isChanged = true;
                                }
                                break;
                            }
                        }
                        if (isChanged) {
                            ((SettingPage) pages.get(1)).setMode(terminal.isowner);
                            // A user who has just become admin needs the user list for delete and
                            // transfer, so it is requested here. This code runs inside the
                            // handler, so the reply comes back to it.
                            if (terminal.isowner == 1) {
                                NetworkHelper.requestIfEnabled(this,
                                        new GetUserTerminalListParams(
                                                GlobalState.userKey,
                                                GlobalState.userId,
                                                terminal.terminalid),
                                        getApplicationContext());
                                guideText.setText(getString(R.string.admin_permission));
                            } else {
                                guideText.setText("");
                            }
                        }
                    }
                    break;
                // Posted by showEditDialog after the edit dialog has set editText, so the keyboard
                // opens for that dialog's field.
                case 10:
                    // 弹出软键盘
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                    break;
                // Avatar upload failed, sent by AvatarUploadTask when the upload code is anything
                // other than 100.
                case 999:
                    // 关闭正在加载滚动条
                    loadingDialog.dismiss();
                    ToastUtil.showShort(getApplicationContext(),
                            getString(R.string.upload_pic_failure));
                    break;
                // Avatar upload succeeded: the saved file path is stored under the user-terminal
                // id plus "icon", the header is reloaded and other screens are told the terminal
                // info changed.
                case 1000:
                    // 关闭正在加载滚动条
                    loadingDialog.dismiss();
                    String filepath = (String) msg.obj;
                    ConfigPrefs.putString2(getApplicationContext(),
                            terminal.userterminalid + "icon", filepath);
                    loadHeadImage(null);
                    GlobalState.terminalInfoChanged = true;
                    break;
                // SMS switch reply: the switch is flipped here only after the server accepts the
                // change, so the view shows the server's state.
                case 1053: {
                    loadingDialog.dismiss();

                    response = (String) msg.obj;
                    if (response != null) {
                        if (NetworkHelper.getResultCode(response) == 0) {
                            // The listener is detached before setChecked so the programmatic flip
                            // does not send another request. The listener installed next undoes
                            // each user toggle and sends a request instead, leaving the real flip
                            // to this case.
                            smsSwitch.setOnCheckedChangeListener(null);
                            smsSwitch.setChecked(!smsSwitch.isChecked());
                            smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    buttonView.setChecked(!isChecked);
                                    onSmsSwitchChanged(buttonView, isChecked);
                                }
                            });

                            // The cached config is updated to match the switch. This lets later
                            // screens read smsopen without another request. It is skipped while
                            // the cache does not hold this terminal yet.
                            TerminalConfigResult cachedConfig = GlobalState.terminalConfigCache.get(terminal.terminalid);
                            if (smsSwitch.isChecked()) {
                                if (cachedConfig != null) {
                                    cachedConfig.smsopen = 1;
                                }
                                ToastUtil.showShort(getApplicationContext(), "低电或紧急情况, 发送短信通知");
                            } else {
                                if (cachedConfig != null) {
                                    cachedConfig.smsopen = 0;
                                }
                                ToastUtil.showShort(getApplicationContext(), "低电或紧急情况, 不发送短信通知");
                            }
                        }
                    } else {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    }
                    break;
                }
            }
        }
    };
    private TextView guideText;
    File tempFile = null;
    String sdDirPath = Environment.getExternalStorageDirectory() + "/Kids";
    String tempDirPath = sdDirPath + "/temp";

    private EditText editText;

    // 查询号码对应的联系人名称
    private List<String> queryContactNames(List<String> phoneNumbers) {
        // Returns one entry per input number in the same order, either the contact's display name
        // or the number itself when the lookup finds nothing or returns no cursor.
        // showTransferAdminDialog relies on that order to map a clicked row back to terminalUsers.
        List<String> resultNames = new ArrayList<String>();
        for (int i = 0; i < phoneNumbers.size(); i++) {
            Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumbers.get(i)));
            Cursor cs = getContentResolver().query(phoneLookupUri,
                    new String[] {
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                    }, null, null, null);
            if (cs != null) {
                if (cs.moveToFirst()) {
                    resultNames.add(cs.getString(0));
                } else {
                    resultNames.add(phoneNumbers.get(i));
                }
                cs.close();
            } else {
                resultNames.add(phoneNumbers.get(i));
            }
        }
        return resultNames;
    }

    // 裁减图片
    private void cropImage(Uri uri) {
        // The crop screen's result comes back to onActivityResult as request code 3, carrying the
        // cropped bitmap in the "data" extra.
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, 3);
    }

    private void loadHeadImage(String imagePath) {
        // The header bitmap comes from TerminalIcons using the user-terminal id and the gender in
        // userInfo, so it is rebuilt from that state each time rather than from a path.
        Bitmap head = TerminalIcons.loadIcon(this, terminal.userterminalid, userInfo.gender);
        headImageView.setImageBitmap(head);
    }

    private TerminalListResult findTerminalById(String terminalId) {
        // Linear search of the global list; returns the first entry whose terminalid matches, or
        // null when none does.
        for (TerminalListResult t : GlobalState.terminalList) {
            if (t.terminalid.equals(terminalId)) {
                return t;
            }
        }
        return null;
    }

    // 初始化数据
    private void initData() {
        // Page order is fixed: index 0 is the InfoPage and index 1 is the QrCodePage, and the
        // handler, saveUserInfo and the edit dialogs all reach pages by these indexes.
        pages = new ArrayList<PagerItem>();
        pages.add(new InfoPage(this, userInfo));
        pages.add(new QrCodePage(this));
        viewPager.setAdapter(new MyAdapter(pages));
        viewPager.setOnPageChangeListener(this);

        // Without a cached config, any copy saved in preferences is shown at once while a fresh
        // one is fetched. Malformed JSON is ignored, leaving the page unbound until the reply.
        if (GlobalState.terminalConfigCache.get(terminal.terminalid) == null) {
            {
                String cacheString = ConfigPrefs.getString(
                        getApplicationContext(),
                        "TerminalConfigParams" + terminal.userterminalid,
                        null);
                if (cacheString != null) {
                    try {
                        TerminalConfigResult config = new Gson().fromJson(
                                cacheString,
                                TerminalConfigResult.class);
                        ((QrCodePage) pages.get(1)).bindConfig(config);
                    } catch (Exception e) {
                    }
                }
            }
            // 获取终端的信息
            // 打开等待对话框
            loadingDialog.show();
            NetworkHelper.requestIfEnabled(
                    handler,
                    new TerminalConfigParams(GlobalState.userKey, terminal.terminalid),
                    this);
        } else {
            terminalConfig = GlobalState.terminalConfigCache.get(terminal.terminalid);
            ((QrCodePage) pages.get(1)).bindConfig(terminalConfig);
        }

        // isowner 1 marks the current user as admin; only then is the list of other users fetched,
        // since delete and transfer need it.
        if (terminal.isowner == 1) {
            // 获取对应管理员的所有用户
            NetworkHelper.requestIfEnabled(
                    handler,
                    new GetUserTerminalListParams(GlobalState.userKey,
                            GlobalState.userId,
                            terminal.terminalid),
                    this);
            guideText.setText(getString(R.string.admin_permission));
        } else {
            guideText.setText("");
        }

        loadHeadImage(null);
    }

    // 初始化控件
    private void initViews() {
        // 等待对话框
        loadingDialog = new WaitDialog(this, R.style.wait_dialog);
        // The loading dialog cannot be dismissed by touching outside; each request that shows it
        // relies on its handler case to dismiss it.
        loadingDialog.setCanceledOnTouchOutside(false);

        // 左上角返回按钮监听事件
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_bar_title_tv);
        title.setText(getString(R.string.userinfo));

        title.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the avatar opens the album/camera picker; the cropped result is uploaded as the
        // terminal's icon unless the relation dialog is showing.
        headImageView = (ImageView) findViewById(R.id.setting_center_head_iv);
        headImageView.setOnClickListener(this);

        nameView = (TextView) findViewById(R.id.setting_center_name_tv);
        nameView.setText(userInfo.name);

        findViewById(R.id.setting_center_name_edit_btn).setOnClickListener(this);

        guideText = (TextView) findViewById(R.id.setting_center_guide_tv);

        radioGroup = (RadioGroup) findViewById(R.id.setting_center_radiogroup);
        radioGroup.setOnCheckedChangeListener(this);

        // 调整小图标大小
        int w = DensityUtil.dip2px(this, 45);
        RadioButton myInfoRadioButton = (RadioButton) findViewById(R.id.setting_center_radiobtn_1);
        Drawable myInfoDrawable = getResources().getDrawable(
                R.drawable.selector_setting_center_radiobtn_1);
        myInfoDrawable.setBounds(0, 0, w, w);
        myInfoRadioButton.setCompoundDrawables(null, myInfoDrawable, null, null);
        RadioButton watchInfoRadioButton = (RadioButton) findViewById(R.id.setting_center_radiobtn_3);
        Drawable watchInfoDrawable = getResources().getDrawable(
                R.drawable.selector_setting_center_radiobtn_3);
        watchInfoDrawable.setBounds(0, 0, w, w);
        watchInfoRadioButton.setCompoundDrawables(null, watchInfoDrawable, null, null);

        // 三角
        triangleView = findViewById(R.id.setting_center_triangle1);
        // Starts the triangle under the first tab, matching currentTab 0; animateTabSwitch uses
        // the same formula for tab 0.
        ViewHelper.setTranslationX(triangleView, GlobalState.screenWidth / 4 - triangleOffset);

        // 左右可以滑动的控件
        viewPager = (MyViewPager) findViewById(R.id.viewpager);
    }

    // 跳转到相册
    private void pickFromAlbum() {
        // Album picks come back as request code 1, and onActivityResult sends their Uri straight
        // to cropping.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Bottom sheet offering album, camera or cancel; its choice starts an activity whose result
     * reaches onActivityResult.
     */
    public class PhotoPickDialog extends Dialog {
        Button albumButton;
        Button cameraButton;

        public PhotoPickDialog(Context context) {
            super(context);
        }

        public void setupWindow() {
            // Pinned to the bottom and stretched to full screen width, with a transparent window
            // background so the layout's own background shows.
            Window window = getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = GlobalState.screenWidth;
            window.setAttributes(lp);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        public void bindViews() {
            albumButton = (Button) findViewById(R.id.button_album);
            albumButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts on finger-up only and returns false, so the button's normal touch
                    // handling still runs; both sources need mounted external storage, and the
                    // sheet closes either way.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            pickFromAlbum();
                        } else {
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.check_sdcard));
                        }
                        dismiss();
                    }
                    return false;
                }
            });
            cameraButton = (Button) findViewById(R.id.button_camera);
            cameraButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            captureFromCamera();
                        } else {
                            ToastUtil.showShort(getApplicationContext(),
                                    getString(R.string.check_sdcard));
                        }
                        dismiss();
                    }
                    return false;
                }
            });
            findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.mybuttondialog);
            setupWindow();
            bindViews();
        }
    }

    // 拍照
    private void captureFromCamera() {
        // The camera writes the full image to tempFile, and request code 2 later crops that same
        // file, so tempFile must still hold this path when the result arrives.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        tempFile = new File(StoragePaths.tempDir + "/tempImage.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        startActivityForResult(intent, 2);
    }

    /**
     * 删除手表确认
     */
    private class DeleteConfirmDialog extends Dialog {
        /**
         * Confirms deleting the terminal; an admin may delete only when no other users remain,
         * otherwise the flow moves to transferring admin rights.
         */
        public DeleteConfirmDialog(Context context) {
            super(context);
        }

        public void setupWindow() {
            Window window = getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = GlobalState.contentWidth;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        public void bindViews() {
            ((TextView) findViewById(R.id.myTerminal))
                    .setText(getString(R.string.delete_watch));
            TextView msgText = (TextView) findViewById(R.id.dialog_msg_tv);
            String name = nameView.getText().toString().trim();
            // Message is the confirm text followed by the trimmed name and a question mark.
            String msg = getString(R.string.confirm_delete_watch)+name+'?';
            SpannableStringBuilder builder = new SpannableStringBuilder(msg);  
            ForegroundColorSpan nameSpan = new ForegroundColorSpan(getResources()
                    .getColor(R.color.app_blue));  
            // The blue span starts at character 7 and runs for the name's length; with
            // SPAN_EXCLUSIVE_INCLUSIVE, text typed at its end would also take the colour.
            builder.setSpan(nameSpan, 7, 7+name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            msgText.setText(builder);

            findViewById(R.id.sureBtn).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                        // Non-admins delete right away. For admins a null list triggers a fetch
                        // and asks the user to retry, an empty list allows deletion, and other
                        // users mean admin must be handed over first.
                        if (terminal.isowner == 1) {
                            if (terminalUsers == null) {
                                ToastUtil.showShort(getApplicationContext(), getString(R.string.try_again_later));
                                NetworkHelper.requestIfEnabled(
                                        handler,
                                        new GetUserTerminalListParams(
                                                GlobalState.userKey,
                                                GlobalState.userId,
                                                terminal.terminalid),
                                        TerminalSettingCenterActivity.this);
                            } else if (terminalUsers.isEmpty()) {
                                deleteTerminal();
                            } else {
                                ToastUtil.showShort(getApplicationContext(), "请先移交管理员");
                                showTransferAdminDialog();
                            }
                        } else {
                            deleteTerminal();
                        }
                    }
                    return false;
                }
            });
            findViewById(R.id.cancelBtn).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                    }
                    return false;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_cancelterminal);
            setupWindow();
            bindViews();
        }
    };

    /**
     * 删除手表
     */
    private void deleteTerminal() {
        // The reply is handled in case 1007, which dismisses this loading dialog and finishes on
        // success.
        loadingDialog.show();
        NetworkHelper.requestIfEnabled(
                handler,
                new DeleteTerminalParams(GlobalState.userKey, GlobalState.userId,
                        terminal.terminalid),
                this);
    }

    /**
     * 保存用户信息
     */
    private void saveUserInfo() {
        loadingDialog.show();

        // Values come from the InfoPage, but the name is taken from the header text because the
        // name edit dialog writes there.
        editedUserInfo = ((InfoPage) pages.get(0)).collectInfo();
        editedUserInfo.name = nameView.getText().toString();

        // The reply lands in case 1037, which commits editedUserInfo to userInfo only on success.
        NetworkHelper.requestIfEnabled(
                handler,
                new UpdateUserTerminalInfoParams(GlobalState.userKey,
                        terminal.userterminalid,
                        editedUserInfo.birthday, editedUserInfo.grade, editedUserInfo.mobile,
                        editedUserInfo.name, editedUserInfo.relation,
                        editedUserInfo.height, editedUserInfo.weight, editedUserInfo.gender,
                        editedUserInfo.areacode),
                this);
    }

    private class EditValueDialog extends Dialog {
        /**
         * Chooses the field being edited: 1 grade, 2 relation, 3 name, 4 phone, 5 height, 6
         * weight; -1 leaves the title and text unset.
         */
        private int type = -1;

        private TextView valueView;

        /**
         * valueView is the label being edited; confirming writes the new text straight back into
         * it.
         */
        public EditValueDialog(Context context, int type, TextView valueView) {
            super(context);
            this.type = type;
            this.valueView = valueView;
        }

        public void setupWindow() {
            Window window = getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = GlobalState.contentWidth;
            window.setAttributes(lp);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        public void bindViews() {
            TextView titleText = ((TextView) findViewById(R.id.titleText));
            // editText is an activity field so that handler case 10 can open the keyboard on it
            // once the dialog is shown.
            editText = (EditText) findViewById(R.id.myEdit);
            String value = valueView.getText().toString();
            switch (type) {
                case 1: // 年级
                    titleText.setText(getString(R.string.grade));
                    editText.setText(value);
                    editText.setSelection(value.length());
                    break;
                case 2: // 关系
                    titleText.setText(getString(R.string.relation));
                    editText.setText(value);
                    editText.setSelection(value.length());
                    // setFilters replaces any earlier filters; ByteLengthInputFilter limits the
                    // relation field by byte length rather than character count.
                    editText.setFilters(new InputFilter[] {
                        new ByteLengthInputFilter()
                    });
                    break;
                case 3: // 修改手表昵称
                    titleText.setText(getString(R.string.name));
                    editText.setText(value);
                    editText.setSelection(value.length());
                    editText.setFilters(new InputFilter[] {
                        new ByteLengthInputFilter()
                    });
                    break;
                case 4: // 手表号码
                    titleText.setText(getString(R.string.watch_phone_number));
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    editText.setText(value);
                    editText.setSelection(value.length());
                    break;
                case 5: // 身高
                    titleText.setText(getString(R.string.height));
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // At most three digits. A stored "150cm" is shown as "150"; a value without
                    // the "cm" suffix leaves the field empty.
                    editText.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(3)
                    });
                    if (value.endsWith("cm")) {
                        editText.setText(value.substring(0, value.length() - 2));
                        editText.setSelection(value.length() - 2);
                    }
                    ((TextView) findViewById(R.id.postfix_tv)).setText("cm");
                    break;
                case 6: // 体重
                    titleText.setText(getString(R.string.weight));
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(3)
                    });
                    if (value.endsWith("kg")) {
                        editText.setText(value.substring(0, value.length() - 2));
                        editText.setSelection(value.length() - 2);
                    }
                    ((TextView) findViewById(R.id.postfix_tv)).setText("kg");
                    break;
            }

            findViewById(R.id.cancelBtn).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        inputMethodManager.hideSoftInputFromWindow(
                                editText.getWindowToken(), 0);
                        dismiss();
                    }
                    return false;
                }
            });

            findViewById(R.id.sureBtn).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String text = editText.getText().toString().trim();

                        if (!"".equals(text)) {
                            // The phone field accepts 2 to 24 characters of any kind after
                            // trimming; anything else keeps the dialog open with an error toast.
                            if (type == 4 && !text.matches(".{2,24}")) {
                                ToastUtil.showShort(getContext(), getString(R.string.error_phonenumber_input));
                            } else {
                                dirty = true;
                                // A value of "0" clears height or weight, and any other value gets
                                // its unit back, so "150" becomes "150cm" and "0" becomes an empty
                                // label.
                                if (type == 5) {
                                    if ("0".equals(text)) {
                                        text = "";
                                    } else {
                                        text += "cm";
                                    }
                                } else if (type == 6) {
                                    if ("0".equals(text)) {
                                        text = "";
                                    } else {
                                        text += "kg";
                                    }
                                }

                                valueView.setText(text);

                                inputMethodManager.hideSoftInputFromWindow(
                                        editText.getWindowToken(), 0);
                                dismiss();
                                // A name change is also pushed into the InfoPage so both places
                                // show the same text.
                                if (type == 3) {
                                    ((InfoPage) pages.get(0)).setName(text);
                                }
                            }
                        } else {
                            ToastUtil.showShort(
                                    getApplicationContext(),
                                    getString(R.string.input_empty));
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_myedit);
            setupWindow();
            bindViews();
        }
    }

    /**
     * Only a move between the two tabs animates. With a 1080-pixel screen and a 60-pixel offset,
     * tab 0 sits at 1080/4-60 = 210 and tab 1 at 1080*3/4-60 = 750; any other pair returns without
     * animating.
     */
    private void animateTabSwitch(int tab) {
        float translationX;
        if (tab == 0 && currentTab == 1) {
            translationX = GlobalState.screenWidth / 4 - triangleOffset;
        } else if (tab == 1 && currentTab == 0) {
            translationX = GlobalState.screenWidth * 3 / 4 - triangleOffset;
        } else {
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(triangleView, "translationX", translationX);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        currentTab = tab;
    }

    @Override
    public void onPageSelected(int position) {
        // Checking a radio button calls onCheckedChanged synchronously, so the flag must be set
        // before check and cleared after it to keep the pager from being driven back.
        ignoreCheckChange = true;
        animateTabSwitch(position);

        if (position == 0) {
            radioGroup.check(R.id.setting_center_radiobtn_1);
        } else {
            radioGroup.check(R.id.setting_center_radiobtn_3);
        }

        ignoreCheckChange = false;
    }

    /**
     * The dialog gets the area code with a "+" added; onPhoneSet strips the first character again,
     * so "+44" is stored as "44". The new number goes into userInfo and the InfoPage.
     */
    public void showPhoneDialog() {
        phoneDialog = new PhoneDialog(this,
                "+" + userInfo.areacode,
                userInfo.mobile,
                new PhoneDialog.PhoneDialogListener() {

                    @Override
                    public void onPhoneSet(String areaCode, String phone) {
                        areaCode = areaCode.substring(1, areaCode.length());
                        ((InfoPage) pages.get(0)).setMobile(phone, areaCode);
                        userInfo.areacode = areaCode;
                        userInfo.mobile = phone;
                        dirty = true;
                    }

                    @Override
                    public void onChooseCountry() {
                        // The country list returns as request code 10000 and result 10001, and
                        // onActivityResult passes its "number" extra to this dialog.
                        startActivityForResult(new Intent(getApplicationContext(), ChooseCountryActivity.class), 10000);
                    }
                });
        phoneDialog.show();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The country-chooser result is checked first and needs the phone dialog to still exist;
        // every other request code needs RESULT_OK.
        if (requestCode == 10000 && resultCode == 10001 && phoneDialog != null) {
            String number = data.getStringExtra("number");
            phoneDialog.setAreaCode(number);
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 相册选择照片
                case 1:
                    cropImage(data.getData());
                    break;
                case 2:
                    cropImage(Uri.fromFile(tempFile));
                    break;
                case 3:
                    Bundle e = data.getExtras();
                    if (e != null) {
                        Bitmap bitmap = e.getParcelable("data");
                        if (bitmap != null) {
                            // getByteCount counts decoded pixel bytes, so the 204800-byte limit
                            // allows a 200x200 ARGB_8888 crop (160000 bytes) but rejects 250x250
                            // (250000 bytes).
                            if (bitmap.getByteCount() > 200 * 1024) {
                                ToastUtil.showShort(getApplicationContext(), getString(R.string.picture_too_big));
                            } else {
                                // A random UUID file name keeps each saved avatar from overwriting
                                // an earlier one in the icon directory.
                                String key = UUID.randomUUID().toString();
                                String fileTempPath = StoragePaths.iconDir + "/" + key + ".png";

                                // While the relation dialog is open, the cropped picture becomes
                                // its custom avatar and is saved locally only; otherwise it
                                // becomes the terminal's icon and is uploaded.
                                if (headPickerDialog != null && headPickerDialog.isShowing()) { // 用户更改头像
                                    try {
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(fileTempPath));
                                    } catch (FileNotFoundException e1) {
                                        e1.printStackTrace();
                                    }
                                    headPickerDialog.updateImage(fileTempPath);
                                } else { // 上传同时显示
                                    loadingDialog.show();
                                    // Saving and uploading happen off the main thread; the task
                                    // reports back through the handler as message 1000 or 999.
                                    new Thread(new AvatarUploadTask(bitmap, fileTempPath, terminal.userterminalid, handler)).start();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    public void showRelationDialog(TextView relationView) {
        // The relation avatar is keyed by user id and terminal id. "relationship_9.png" is used
        // when none is stored yet.
        String selectedAvatar = ConfigPrefs.getString(this, GlobalState.userId + terminal.terminalid + "header", "relationship_9.png");
        // Choosing a preset or custom avatar saves its path under the same key as above and marks
        // the screen dirty; the add-photo button opens the picker, whose crop result is routed
        // back into this dialog.
        headPickerDialog = new RelationDialog(this, relationView, selectedAvatar, new RelationDialog.OnPhotoChosenListener() {
            @Override
            public void onPhotoChosen(String path) {
                dirty = true;
                ConfigPrefs.putString2(TerminalSettingCenterActivity.this, GlobalState.userId + terminal.terminalid + "header",
                        path);
            }

            @Override
            public void onClick(View view) {
                new PhotoPickDialog(TerminalSettingCenterActivity.this).show();
            }
        });

        headPickerDialog.show();
    }

    public void searchWatch() {
        ToastUtil.showLong(getApplicationContext(),
                getString(R.string.search_watch_help));
        // No loading dialog is shown for this request; the long toast tells the user what happens
        // next.
        NetworkHelper.requestIfEnabled(
                handler,
                new SearchParams(GlobalState.userKey, GlobalState.userId,
                        terminal.terminalid),
                TerminalSettingCenterActivity.this);
    }

    public void shutdownWatch() {
        // Sends the shutdown request only after the user confirms in the dialog; cancelling does
        // nothing.
        new CancelTerminalDialog(this, "关机", "发出关机指令，手表将关机",
                new DialogInitializer() {

                    @Override
                    public void onConfirm() {
                        NetworkHelper.requestIfEnabled(
                                handler,
                                new ShutDownParams(GlobalState.userKey,
                                        GlobalState.userId,
                                        terminal.terminalid),
                                getApplicationContext());
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    public void showGenderDialog(final TextView genderText) {
        String value = genderText.getText().toString();
        // The current label selects the dialog's starting choice: the male string gives 1, any
        // other text gives 2.
        int gender = 2;
        if (getString(R.string.male).equals(value)) {
            gender = 1;
        }
        new GenderDialog(this, gender, genderText, new DialogInitializer() {

            @Override
            public void onConfirm() {
                dirty = true;

                int gender = 2;
                if (getString(R.string.male).equals(genderText.getText().toString())) {
                    gender = 1;
                }

                // The default header icon depends on gender, so the new choice is read back from
                // the label and the header is redrawn at once.
                Bitmap myBitmap = TerminalIcons.loadIcon(getApplicationContext(),
                        terminal.userterminalid, gender);
                headImageView.setImageBitmap(myBitmap);
            }

            @Override
            public void onCancel() {
            }

        }).show();
    }

    public void showHeightDialog(final TextView heightText) {
        // Starts at 140 unless the label ends in "cm", in which case its number is clamped to 30
        // through 200; "250cm" opens at 200 and "20cm" at 30. The text before the suffix must
        // parse as an integer.
        int value = 140;
        String text = heightText.getText().toString();
        if (text.endsWith("cm")) {
            int temp = Integer.parseInt(text.substring(0, text.length() - 2));
            if (temp < 30) {
                value = 30;
            } else if (temp > 200) {
                value = 200;
            } else {
                value = temp;
            }
        }

        new HeightDialog(this, value, heightText, new DialogInitializer() {

            @Override
            public void onConfirm() {
                dirty = true;
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    public void showWeightDialog(final TextView weightText) {
        // Starts at 40 unless the label ends in "kg", in which case its number is clamped to 5
        // through 185; "3kg" opens at 5 and "190kg" at 185.
        int value = 40;
        String valueStr = weightText.getText().toString();
        if (valueStr.endsWith("kg")) {
            int temp = Integer.parseInt(valueStr.substring(0, valueStr.length() - 2));
            if (temp < 5) {
                value = 5;
            } else if (temp > 185) {
                value = 185;
            } else {
                value = temp;
            }
        }

        new WeightDialog(this, value, weightText, new DialogInitializer() {

            @Override
            public void onConfirm() {
                dirty = true;
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Skipped while onPageSelected is syncing the radio group; otherwise a user tap scrolls
        // the pager, whose page change then animates the triangle.
        if (!ignoreCheckChange) {
            switch (checkedId) {
                case R.id.setting_center_radiobtn_1:
                    viewPager.setCurrentItem(0, true);
                    break;
                case R.id.setting_center_radiobtn_3:
                    viewPager.setCurrentItem(1, true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
                // Same leave rule as the back key: unsaved edits start one save that finishes on
                // success, and an empty or in-flight state finishes at once.
                if (dirty && !saving) {
                    saving = true;
                    finishAfterSave = true;
                    saveUserInfo();
                } else {
                    finish();
                }
                break;
            case R.id.setting_center_head_iv:
                new PhotoPickDialog(this).show();
                break;
            case R.id.setting_center_name_edit_btn:
                showEditDialog(3, nameView);
                break;
        }
    }

    public void showEditDialog(int type, TextView textView) {
        new EditValueDialog(this, type, textView).show();
        // Dialog.show runs the dialog's onCreate, which sets editText, before this message is
        // queued; the handler then opens the keyboard after the current event is done.
        handler.sendEmptyMessageDelayed(10, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terminal_setting_center);

        // The caller must pass the terminal as a Parcelable "terminal" extra, and its id must
        // already be in the user-info cache.
        terminal = getIntent().getParcelableExtra("terminal");
        userInfo = GlobalState.userTerminalInfoCache.get(terminal.terminalid);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Computed before initViews, which uses it to place the triangle.
        triangleOffset = DensityUtil.dip2px(getApplicationContext(), 20);

        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Marks the handler cancelled so a still-running AvatarUploadTask sends it nothing after
        // the activity is gone.
        handler.cancelled = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed here; with pending edits it saves first and finishSave
                // decides in case 1037, otherwise it finishes directly.
                if (dirty && !saving) {
                    saving = true;
                    finishAfterSave = true;
                    saveUserInfo();
                } else {
                    finish();
                }
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private PhoneDialog phoneDialog;

    public void showDeleteDialog() {
        new DeleteConfirmDialog(this).show();
    }

    /**
     * Lists the other users' display names for the transfer dialog; row positions match
     * terminalUsers indexes.
     */
    private class TransferAdapter extends BaseAdapter {
        private List<String> items;

        public TransferAdapter(List<String> items) {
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
            ItemViewHolder holder;
            // New rows hide the icon and centre the label with 10dp vertical margins; recycled
            // rows reuse their holder and only change the text.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.dialog_listview_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.dialog_listview_imageview);
                holder.label = (TextView) convertView.findViewById(R.id.dialog_listview_textview);
                convertView.setTag(holder);
                holder.icon.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int v = DensityUtil.dip2px(getApplicationContext(), 10);
                lp.setMargins(0, v, 0, v);
                holder.label.setLayoutParams(lp);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position));
            return convertView;
        }
    }

    private static class ItemViewHolder {
        public ImageView icon;
        public TextView label;
    }

    // 保存头像并上传, 结果通过handler返回
    private static class AvatarUploadTask implements Runnable {
        /**
         * Static, holding the handler through a WeakReference, so the thread does not keep the
         * activity alive.
         */
        private Bitmap bitmap;
        private String filePath;
        private String userTerminalId;
        private WeakReference<ResultHandler> handlerRef;

        public AvatarUploadTask(Bitmap bitmap, String filePath, String userTerminalId, ResultHandler handler) {
            this.bitmap = bitmap;
            this.filePath = filePath;
            this.userTerminalId = userTerminalId;
            this.handlerRef = new WeakReference<ResultHandler>(handler);
        }

        @Override
        public void run() {
            ImageSaver.saveBitmap(bitmap, filePath);
            // Only an upload code of 100 counts as success and reports the saved path; any other
            // code sends 999.
            int code = NetworkHelper.uploadFile(GlobalState.userKey, userTerminalId, filePath);
            ResultHandler handler = handlerRef.get();
            if (handler != null && !handler.cancelled) {
                if (code == 100) {
                    Message message = Message.obtain();
                    message.what = 1000;
                    message.obj = filePath;
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(999);
                }
            }
        }
    }

    public void showTransferAdminDialog() {
        // A null list means it has not arrived yet: it is requested again and the user is asked to
        // try later.
        if (terminalUsers == null) {
            ToastUtil.showShort(getApplicationContext(), getString(R.string.try_again_later));
            NetworkHelper.requestIfEnabled(
                    handler,
                    new GetUserTerminalListParams(GlobalState.userKey,
                            GlobalState.userId, terminal.terminalid),
                    this);
            return;
        }

        if (terminalUsers.isEmpty()) {
            // With no other users there is nobody to transfer to; machine type 0 is used when the
            // config is not loaded.
            int machineType = 0;
            if (terminalConfig != null) {
                machineType = terminalConfig.machinetype;
            }
            ToastUtil.showShort(getApplicationContext(), getString(R.string.no_others_follow) + TerminalUtils.getMachineType(machineType));
            return;
        }

        List<String> names = queryContactNames(terminalUsers);

        final Dialog dialog = new Dialog(this, R.style.list_dialog);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
        dialog.setContentView(v);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = GlobalState.contentWidth;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView listView = (ListView) v.findViewById(R.id.dialog_listview);
        listView.setAdapter(new TransferAdapter(names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View w, int index, long id) {
                // The imei comes from terminalConfig, so the transfer waits until the config has
                // loaded; the row index picks the matching user id from terminalUsers.
                dialog.dismiss();
                if (terminalConfig == null) {
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.try_again_later));
                    return;
                }
                loadingDialog.show();
                NetworkHelper.requestIfEnabled(
                        handler,
                        new ChangeTerminalOwnerParams(GlobalState.userKey,
                                GlobalState.userId, terminal.terminalid,
                                terminalConfig.imei, terminalUsers.get(index)),
                        TerminalSettingCenterActivity.this);
            }
        });

        v.findViewById(R.id.dialog_dismiss).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((TextView) v.findViewById(R.id.dialog_title)).setText(getString(R.string.transfer_admin));

        dialog.show();
    }

    public void onSmsSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch is remembered so case 1053 can flip it after the server accepts the new
        // state, sent as 1 for on and 0 for off.
        loadingDialog.show();
        this.smsSwitch = buttonView;
        NetworkHelper.requestIfEnabled(handler,
                new SetSMSOpenParams(GlobalState.userKey, terminal.terminalid,
                        isChecked ? 1 : 0),
                this);
    }

    public boolean isSmsOpen() {
        // Reports off while the config has not been loaded.
        return terminalConfig != null ? terminalConfig.smsopen == 1 : false;
    }

    public void openSilenceActivity() {
        Intent intent = new Intent(getApplicationContext(), SilenceActivity.class);
        intent.putExtra("terminalid", terminal.terminalid);
        startActivity(intent);
    }

    public void showBirthdayDialog(final TextView birthdayText) {
        int year;
        int month;
        int day;
        String birthday = birthdayText.getText().toString();
        // An empty label opens the picker on today's date; otherwise the text is split on "-" into
        // year, month and day, with the month reduced by one for the zero-based month the picker
        // gets.
        if (TextUtils.isEmpty(birthday)) {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DATE);
        } else {
            String[] temp = birthday.split("-");
            year = Integer.parseInt(temp[0]);
            month = Integer.parseInt(temp[1]) - 1;
            day = Integer.parseInt(temp[2]);
        }

        new DatePickerDialog2(this, new DatePickerDialog2.OnDateSetListener() {

            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
                String display = "";

                // Month and day are written as received and padded to two digits, so month 3 and
                // day 7 give "-03-07" after the year.
                if (monthOfYear < 10) {
                    display += year + "-0" + monthOfYear + "-";
                } else {
                    display += year + "-" + monthOfYear + "-";
                }

                if (dayOfMonth < 10) {
                    display += "0" + dayOfMonth;
                } else {
                    display += dayOfMonth;
                }

                birthdayText.setText(display);
                dirty = true;
            }

        }, year, month, day).show();
    }
}
