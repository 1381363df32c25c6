/*
 * Shows a four-page swipeable introduction with a row of indicator dots. On the last page it
 * reveals a finish button and, for channels outside a fixed list, an agreement row whose checkbox
 * must be ticked before leaving. onCreate builds one ImageView and one dot per guide image, gives
 * the pager an adapter over those views, and adds a page listener that moves the enabled dot and
 * toggles the last-page controls. Finishing stores "showguide" as false, opens LoginActivity and
 * closes this screen. At creation it also asks the server about a newer app version when external
 * storage is mounted, and UpdateHandler offers an update dialog from the reply.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.dialog.OnCheckToggleListener;
import com.selravan.kidsys.extra.dialog.UpdateAppDialog;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.net.GetNewAppParams;
import com.selravan.kidsys.extra.net.GetNewAppResult;
import com.selravan.kidsys.extra.push.MainService;
import com.selravan.kidsys.extra.viewpager.LazyViewPager;
import com.selravan.kidsys.extra.viewpager.MyViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * Drawable ids of the pages in display order; the length of this array sets both the page
     * count and the dot count.
     */
    private int[] guideImages = new int[]{R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4};
    /**
     * Filled in onCreate with one view per entry of guideImages, at the same index; the adapter
     * hands these same instances to the pager.
     */
    private List<ImageView> guideViews = new ArrayList<ImageView>();
    private View overButton;
    private LinearLayout pointGroup;
    /**
     * Index of the dot that is currently enabled. It starts at 0, matching the dot enabled at the
     * end of onCreate, and onPageSelected uses it to disable the old dot before moving.
     */
    private int currentPosition;

    /**
     * Set in onCreate when the channel is not one of the listed names. It controls both whether
     * the agreement row is shown and whether the checkbox is required to finish.
     */
    private boolean showAgreement;
    private View agreementLayout;
    private CheckBox agreementCheckBox;
    private FrameLayout rootLayout;

    /**
     * Static and holding only a weak reference, so a pending reply does not keep the activity
     * alive; a reply that arrives after the activity is gone or finishing is dropped.
     */
    static class UpdateHandler extends ResultHandler {
        private WeakReference<GuideActivity> activityRef;

        public UpdateHandler(WeakReference<GuideActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            final GuideActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            switch (msg.what) {
                // Reply to the version query. Only a non-null string with result code 0 is parsed,
                // and the dialog appears only when the parsed result carries a download URL.
                case 1047:
                    String getNewAppResultString = (String) msg.obj;
                    if (getNewAppResultString != null && NetworkHelper.getResultCode(getNewAppResultString) == 0) {
                        final GetNewAppResult result = NetworkHelper.parseResult(GetNewAppResult.class, getNewAppResultString);
                        if (result.url != null) {
                            UpdateAppDialog dialog = new UpdateAppDialog(activity, result, new OnCheckToggleListener() {
                                @Override
                                public void onUpdate() {
                                    // Accepting the update hands the URL to MainService with type
                                    // 2016 rather than downloading here.
                                    Intent intent = new Intent(activity, MainService.class);
                                    intent.putExtra("type", 2016);
                                    intent.putExtra("url", result.url);
                                    activity.startService(intent);
                                }

                                // The ignore and checkbox callbacks have empty bodies, so
                                // declining leaves nothing else to do.
                                @Override
                                public void onIgnore() {

                                }

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                }
                            });
                            dialog.show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sends the version check only if external storage is mounted and this package's own
     * PackageInfo can be read; otherwise nothing is requested and no dialog appears. The request
     * carries 1, the installed versionCode as a string, and the channel string resource.
     */
    private void checkNewVersion() {
        //先判断SDCard是否存在
        String sdCardState = Environment.getExternalStorageState();
        if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
            PackageInfo pi = null;
            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            //获取版本信息
            if (pi != null) {
                // Each call builds a fresh weak reference, so the reply reaches this instance only
                // while it still exists.
                NetworkHelper.requestOnline(new UpdateHandler(new WeakReference<GuideActivity>(this)),
                        new GetNewAppParams(1, pi.versionCode + "", getResources().getString(R.string.channel)),
                        this
                );
            }
        }
    }

    private void showAgreementPopup() {
        // Inflated without a parent because the PopupWindow holds the view.
        View popView = getLayoutInflater().inflate(R.layout.popwindow_agreement, null);
        WebView webview = (WebView) popView.findViewById(R.id.agreement_webview);
        webview.loadUrl("file:///android_asset/agreement.html");
        // The last argument makes the popup focusable. A background drawable is set next, which
        // PopupWindow needs on older Android versions for an outside touch to dismiss it.
        PopupWindow popWindow = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popWindow.setBackgroundDrawable(new ColorDrawable());
        // Anchored to rootLayout, which is assigned near the end of onCreate; clicks cannot arrive
        // before onCreate returns, so it is set by then.
        popWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_over_btn:
                // Accounts that are not shown the agreement row leave without the checkbox.
                if (!showAgreement || agreementCheckBox.isChecked()) {
                    // Stores the flag first, then opens the login screen; finish() removes the
                    // guide from the back stack.
                    ConfigPrefs.putBoolean2(getApplicationContext(), "showguide", false);
                    startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // Stays on the page and asks the user to tick the agreement.
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.choose_agreement));
                }
                break;

            // The agreement text only gets this listener when showAgreement is true.
            case R.id.agreement_tv:
                showAgreementPopup();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        MyViewPager viewPager = (MyViewPager) findViewById(R.id.viewpager);
        overButton = findViewById(R.id.guide_over_btn);
        overButton.setOnClickListener(this);
        pointGroup = (LinearLayout) findViewById(R.id.guide_point_group);
        agreementLayout = findViewById(R.id.agreement_ll);
        agreementCheckBox = (CheckBox) findViewById(R.id.agreement_cb);

        // The agreement applies to every channel except the six names below. An exact match on any
        // of them leaves showAgreement false and the agreement text not clickable.
        String channel = GlobalState.channel;
        if (!("\u4e2d\u6027".equals(channel)
                || "\u4e2d\u6027\u957f\u8fde\u63a5-\u5728\u54ea\u513f".equals(channel)
                || "\u5bcc\u58eb\u5eb7-Wcare".equals(channel)
                || "\u5947\u65b0\u667a\u80fd-Cheers".equals(channel)
                || "\u79d1\u4e50-Aimox".equals(channel)
                || "\u6d1b\u666e\u667a\u80fd-MYROPE".equals(channel))) {
            showAgreement = true;
            TextView agreementTv = (TextView) findViewById(R.id.agreement_tv);
            // setFlags replaces all the paint flags with the underline flag alone.
            agreementTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            agreementTv.setOnClickListener(this);
        }

        // Dot size and gap are converted from dp so they look the same at any screen density: 12
        // by 16 dp, with an 8 dp left margin.
        int pointWidth = DensityUtil.dpToPx(this, 12);
        int pointHeight = DensityUtil.dpToPx(this, 16);
        int pointMargin = DensityUtil.dpToPx(this, 8);
        for (int i = 0; i < guideImages.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(guideImages[i]);
            guideViews.add(imageView);

            View pointView = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointWidth, pointHeight);
            params.leftMargin = pointMargin;
            pointView.setLayoutParams(params);
            pointView.setBackgroundResource(R.drawable.selector_guide_point_bg);
            // All dots start disabled. The selector background draws the enabled state
            // differently, and only the dot for the current page is enabled.
            pointView.setEnabled(false);
            pointGroup.addView(pointView);
        }

        // The adapter reuses the prebuilt views. instantiateItem attaches the view at that index
        // and returns it as the key, isViewFromObject compares by identity, and destroyItem
        // detaches that same view so it can be added again later.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(guideViews.get(position));
            }

            @Override
            public int getCount() {
                return guideViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(guideViews.get(position));
                return guideViews.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });

        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The last page (index 3 with four images) shows the finish button and, if
                // required, the agreement row; any other page hides them.
                if (position == guideViews.size() - 1) {
                    overButton.setVisibility(View.VISIBLE);
                    if (showAgreement) {
                        agreementLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (overButton.getVisibility() == View.VISIBLE) {
                        overButton.setVisibility(View.GONE);
                    }
                    if (agreementLayout.getVisibility() == View.VISIBLE) {
                        agreementLayout.setVisibility(View.GONE);
                    }
                }
                // Example: moving from page 1 to page 2 disables dot 1, enables dot 2, and stores
                // 2 so the next change knows which dot to turn off.
                pointGroup.getChildAt(currentPosition).setEnabled(false);
                pointGroup.getChildAt(position).setEnabled(true);
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Lights the first dot, since the pager opens on page 0 before any page change is
        // reported.
        pointGroup.getChildAt(0).setEnabled(true);

        // Kept as the anchor for the agreement popup.
        rootLayout = (FrameLayout) findViewById(R.id.root);

        //检查版本更新
        checkNewVersion();
    }
}
