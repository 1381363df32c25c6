/*
 * Runs the password-recovery screen, which has two pages, an email step and a phone step, in a
 * MyViewPager2 kept in sync with a two-button RadioGroup and a sliding triangle indicator. The
 * next-step button calls submit on whichever page is current. The pages call back into
 * submitForgetPassword, and on result code zero the handler returns to LoginActivity, clearing the
 * activities above it. onActivityResult passes a picked country back into the phone page. A layout
 * listener drops the root's bottom padding while the soft keyboard is open.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.net.ForgetPassParams;
import com.selravan.kidsys.extra.pedometer.BasePage;
import com.selravan.kidsys.extra.register.MyViewPager2;
import com.selravan.kidsys.extra.pedometer.PedometerAdapter;
import com.selravan.kidsys.extra.register2.EmailRegisterStep;
import com.selravan.kidsys.extra.register2.PhoneRegisterStep;
import com.selravan.kidsys.extra.viewpager.LazyViewPager.OnPageChangeListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberGetPasswordActivity extends Activity implements OnClickListener, OnCheckedChangeListener, OnPageChangeListener {
    
    /**
     * Set in onCreate to 20 dp in pixels before initViews uses it to place the triangle.
     */
    private int triangleOffset;
    /**
     * True while onPageSelected updates the tabs itself, so onCheckedChanged does not move the
     * pager again and loop.
     */
    private boolean ignoreCheckChange;
    /**
     * Page the triangle currently points at; it starts at 0, matching PAGE_FIRST and the initial
     * triangle position set in initViews.
     */
    private int currentPage;
    private View triangle;
    private RadioButton tab1;
    private RadioButton tab3;
    private RadioGroup tabGroup;
    private MyViewPager2 viewPager;
    public static String addWatchHint;
    public String appTitle;
    private InputMethodManager inputManager;
    private View rootView;
    /**
     * True while the keyboard branch has cleared the bottom padding; the flag stops setPadding
     * from running on every layout pass.
     */
    boolean paddingApplied;
    private TextView titleView;
    private int lastPage;
    private List<BasePage> pages;
    private PedometerAdapter pagerAdapter;
    int countdown;
    private TextView nextStepButton;
    private static int PAGE_SECOND = 1;
    private static int PAGE_FIRST = 0;
    
    /**
     * Only one message code is handled; a null result is shown as no connection, and a non-zero
     * result code as an unknown phone number.
     */
    private ResultHandler handler = new ResultHandler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.getInstance().logInfo("发送消息完成");
            String result = null;
            switch (msg.what) {
                case 1034: {
                    Logger.getInstance().logInfo("发送消息完成==========2");
                    result = (String) msg.obj;
                    if (result != null) {
                        if (NetworkHelper.getResultCode(result) == 0) {
                            ToastUtil.showShort(PhoneNumberGetPasswordActivity.this,
                                getString(R.string.sending_sms));
                            Intent intent = new Intent(PhoneNumberGetPasswordActivity.this, LoginActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above an
                            // existing LoginActivity, so back does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtil.showShort(PhoneNumberGetPasswordActivity.this,
                                getString(R.string.phonenumber_not_exist));
                        }
                    } else {
                        ToastUtil.showShort(PhoneNumberGetPasswordActivity.this,
                            getString(R.string.app_no_connection));
                    }
                    break;
                }
            }
        }
    };
    
    private void initViews() {
        findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_bar_title_tv);
        titleView.setText(this.getString(R.string.get_password));
        titleView.setOnClickListener(this);
        viewPager = (MyViewPager2) findViewById(R.id.pager);
        nextStepButton = (TextView) findViewById(R.id.next_step_btn);
        nextStepButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The casts depend on pages holding an EmailRegisterStep at index 0 and a
                // PhoneRegisterStep at index 1, as onCreate adds them.
                if (viewPager.getCurrentItem() == PAGE_FIRST) {
                    ((EmailRegisterStep)pages.get(PAGE_FIRST)).submit();
                }
                else if (viewPager.getCurrentItem() == PAGE_SECOND) {
                    ((PhoneRegisterStep)pages.get(PAGE_SECOND)).submit();
                }
            }
        });
        tab1 = (RadioButton) findViewById(R.id.setting_center_radiobtn_1);
        tab3 = (RadioButton) findViewById(R.id.setting_center_radiobtn_3);
        tabGroup = (RadioGroup) findViewById(R.id.setting_center_radiogroup);
        tabGroup.setOnCheckedChangeListener(this);
        triangle = findViewById(R.id.setting_center_triangle1);
        // Starts the triangle under the first tab using the same formula that moveTriangle uses
        // for PAGE_FIRST.
        ViewHelper.setTranslationX(triangle, GlobalState.screenWidth / 4 - triangleOffset);
        rootView = findViewById(R.id.root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // a large gap between window and root height means the soft keyboard is showing
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                // A root view more than 100 px shorter than the window is taken as the keyboard
                // being open.
                if (heightDiff > 100) {
                    if (!paddingApplied) {
                        rootView.setPadding(0, 0, 0, 0);
                        paddingApplied = true;
                    }
                } else {
                    if (paddingApplied) {
                        // The 20 dp bottom padding is put back only after the keyboard branch has
                        // cleared it once, since the flag starts false.
                        rootView.setPadding(0, 0, 0, DensityUtil.dip2px(PhoneNumberGetPasswordActivity.this, 20));
                        paddingApplied = false;
                    }
                }
            }
        });
    }
    
    /**
     * Animates only a real switch between the two pages; any other pair returns early and leaves
     * this.currentPage unchanged. With screenWidth 1080 and a triangleOffset of 40 px, the targets
     * are 270-40=230 for the first page and 810-40=770 for the second.
     */
    private void moveTriangle(int currentPage) {
        float offset = 0;
        if (currentPage == PAGE_FIRST && this.currentPage == PAGE_SECOND) {
            offset = GlobalState.screenWidth / 4 - triangleOffset;
        }
        else if (currentPage == PAGE_SECOND && this.currentPage == PAGE_FIRST) {
            offset = (GlobalState.screenWidth * 3) / 4 - triangleOffset;
        }
        else {
            return;
        }
        ObjectAnimator oa = ObjectAnimator.ofFloat(triangle, "translationX", offset);
        oa.setDuration(500);
        oa.setInterpolator(new AccelerateDecelerateInterpolator());
        oa.start();
        this.currentPage = currentPage;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_get_password);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        triangleOffset = DensityUtil.dip2px(getApplicationContext(), 20);
        // Screen size is measured only when no earlier screen has stored it, and it must be known
        // before initViews places the triangle.
        if (GlobalState.screenWidth == 0) {
            initScreenSize();
        }
        initViews();
        // Pages are added after initViews because the pager must already be found; their order
        // fixes which index PAGE_FIRST and PAGE_SECOND refer to.
        pages = new ArrayList<BasePage>();
        pages.add(new EmailRegisterStep(this));
        pages.add(new PhoneRegisterStep(this));
        pagerAdapter = new PedometerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        lastPage = -1;
        countdown = 120;
        appTitle = getString(R.string.open_app_prefix) + getString(R.string.app_name);
        // Static, so it is shared across all instances and is overwritten on each onCreate.
        addWatchHint = getString(R.string.add_watch);
    }
    
    private void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GlobalState.screenWidth = metrics.widthPixels;
        GlobalState.screenHeight = metrics.heightPixels;
        // contentWidth is the screen width less 30 dp.
        GlobalState.contentWidth = GlobalState.screenWidth - DensityUtil.dip2px(this, 30);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // The flag wraps the programmatic tab check so that onCheckedChanged ignores the change it
        // triggers.
        ignoreCheckChange = true;
        moveTriangle(position);
        if (position == PAGE_FIRST) {
            tabGroup.check(R.id.setting_center_radiobtn_1);
        }
        else
        {
            tabGroup.check(R.id.setting_center_radiobtn_3);
        }
        ignoreCheckChange = false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Tab taps move the pager with animation; the resulting onPageSelected then moves the
        // triangle and re-checks the same tab.
        if (ignoreCheckChange) {
            return;
        }
        switch (checkedId) {
            case R.id.setting_center_radiobtn_1:
                viewPager.setCurrentPage(PAGE_FIRST, true);
                break;
            case R.id.setting_center_radiobtn_3:
                viewPager.setCurrentPage(PAGE_SECOND, true);
                break;
        }
    }
    
    /**
     * Called by the page steps; the response arrives in handler.
     */
    public void submitForgetPassword(String email, String phone) {
        Logger.getInstance().logInfo("开始提交数据");
        NetworkHelper.requestIfEnabled(handler, new ForgetPassParams(email, phone), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left_iv:
            case R.id.title_bar_title_tv:
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10000 answered with result code 10001 carries the "number" and "name"
        // extras, which are passed as (name, number) to the phone page.
        if (requestCode == 10000 && resultCode == 10001) {
            String number = data.getStringExtra("number");
            String name = data.getStringExtra("name");
            ((PhoneRegisterStep)pages.get(PAGE_SECOND)).setCountry(name, number);
        }
    }
}
