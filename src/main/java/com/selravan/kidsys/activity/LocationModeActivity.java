/*
 * Lets the user pick one of three work modes for a terminal, shown as three rows whose icons mark
 * the current choice; the modes are the strings "1@1", "4@0" and "3@10". onCreate reads the
 * terminal id from the intent, takes any cached config from GlobalState, paints the initial mode
 * and then requests the config from the server. Each row tap updates the icons and workMode at
 * once and sends a mode change request. One shared handler processes both replies: on success it
 * updates the in-memory cache (and, for the config, the stored prefs), and when a change is
 * rejected it restores the cached mode.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.SetLocModeParams;
import com.selravan.kidsys.extra.net.TerminalConfigParams;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.view.CircleImageView;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.Gson;

public class LocationModeActivity extends Activity implements View.OnClickListener {

    private ImageView terminalIconIv;
    private TextView terminalNameTv;
    private TextView titleTv;
    private ImageView backIcon;
    private RelativeLayout exactlyRl;
    private RelativeLayout manuallyRl;
    private RelativeLayout savePowerRl;
    private ImageView exactlyIv;
    private ImageView manuallyIv;
    private ImageView savePowerIv;
    /**
     * Shown at creation and for each mode change; every reply dismisses it, failures included.
     */
    WaitDialog waitDialog;
    private String terminalId;
    /**
     * The mode currently on screen. It can run ahead of the server until a change reply arrives,
     * so the cache, not this field, holds the confirmed mode.
     */
    private String workMode;
    /**
     * Seeded from the shared cache in onCreate and replaced when a config reply succeeds.
     */
    TerminalConfigResult terminalConfig;
    /**
     * This handler serves both the config fetch and the mode change. A null reply shows a
     * no-connection toast. A nonzero result code on a mode change restores the cached mode and
     * shows a toast; on the config fetch it is dropped without any message.
     */
    private ResultHandler handler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before any check, so no reply path leaves the dialog up.
            waitDialog.dismiss();
            String resultString = (String) msg.obj;
            if (resultString == null) {
                ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                return;
            }
            // Errors are handled here, before the switch, so the cases below only see result code
            // 0.
            if (NetworkHelper.getResultCode(resultString) != 0) {
                if (msg.what == 1072) {
                    TerminalConfigResult confirmedConfig = GlobalState.terminalConfigCache.get(terminalId);
                    if (confirmedConfig != null && confirmedConfig.workmode != null) {
                        workMode = confirmedConfig.workmode;
                        showWorkMode(workMode);
                    }
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.modify_failed));
                }
                return;
            }
            switch (msg.what) {
                case 1005:
                    String terminalConfigResultString = (String) msg.obj;
                    if (NetworkHelper.getResultCode(terminalConfigResultString) != 0) {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    } else {
                        terminalConfig = NetworkHelper.parseResult(
                                TerminalConfigResult.class, terminalConfigResultString);
                        // The new config goes to the in-memory cache keyed by terminalId and to
                        // preferences as JSON, under "TerminalConfigParams" followed by the user
                        // terminal id.
                        GlobalState.terminalConfigCache.put(terminalId, terminalConfig);
                        ConfigPrefs.putString2(getApplicationContext(),"TerminalConfigParams"+ TerminalUtils.userTerminalIdOf(terminalId),new Gson().toJson(terminalConfig));
                        workMode = terminalConfig.workmode;
                        // Marks the row that matches the server mode and clears the other two; a
                        // mode outside the three known strings leaves the icons as they were.
                        if(workMode.equals("1@1"))
                        {
                            exactlyIv.setImageResource(R.drawable.mode_select);
                            manuallyIv.setImageResource(R.drawable.mode_no_select);
                            savePowerIv.setImageResource(R.drawable.mode_no_select);
                        }else if(workMode.equals("4@0")){
                            manuallyIv.setImageResource(R.drawable.mode_select);
                            exactlyIv.setImageResource(R.drawable.mode_no_select);
                            savePowerIv.setImageResource(R.drawable.mode_no_select);
                        }else if(workMode.equals("3@10")){
                            savePowerIv.setImageResource(R.drawable.mode_select);
                            manuallyIv.setImageResource(R.drawable.mode_no_select);
                            exactlyIv.setImageResource(R.drawable.mode_no_select);
                        }
                    }
                    break;
                // A mode change succeeded. Only now is the new mode written into the cache, so the
                // rollback above restores the last accepted value.
                case 1072:
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.work_mode_notify));
                    // the config may never have been loaded for this terminal
                    TerminalConfigResult cachedConfig = GlobalState.terminalConfigCache.get(terminalId);
                    if (cachedConfig != null) {
                        // Changes the shared cached object in place, so every holder of that
                        // instance sees the new mode; the preferences copy is not updated here.
                        cachedConfig.workmode=workMode;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each icon is chosen on its own, so a known mode selects exactly one and an unknown or null
     * mode selects none. Used for rollback, where the icon of the rejected mode must be cleared as
     * well.
     */
    private void showWorkMode(String mode) {
        exactlyIv.setImageResource("1@1".equals(mode) ? R.drawable.mode_select : R.drawable.mode_no_select);
        manuallyIv.setImageResource("4@0".equals(mode) ? R.drawable.mode_select : R.drawable.mode_no_select);
        savePowerIv.setImageResource("3@10".equals(mode) ? R.drawable.mode_select : R.drawable.mode_no_select);
    }

    private void initTitleBar() {
        titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
        backIcon = (ImageView) findViewById(R.id.title_bar_left_iv);
        terminalIconIv = (CircleImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        terminalNameTv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);

        titleTv.setText(R.string.work_mode);
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationModeActivity.this.finish();
            }
        });
        terminalNameTv.setVisibility(View.VISIBLE);
        // Name, icon and gender all come from TerminalUtils, using the terminal id from the
        // intent.
        terminalNameTv.setText(TerminalUtils.terminalName(terminalId));

        // Icons are looked up by the user terminal id, not the raw terminal id.
        String iconRealId = TerminalUtils.userTerminalIdOf(terminalId);
        terminalIconIv.setVisibility(View.VISIBLE);
        Bitmap bm = TerminalIcons.loadIcon(this, iconRealId, TerminalUtils.terminalGender(terminalId));
        terminalIconIv.setImageBitmap(bm);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationModeActivity.this.finish();
            }
        });
    }

    private void initModeViews() {
        exactlyRl = (RelativeLayout) findViewById(R.id.exactly_rl);
        manuallyRl = (RelativeLayout) findViewById(R.id.manually_rl);
        savePowerRl = (RelativeLayout) findViewById(R.id.save_power_rl);
        exactlyIv = (ImageView) findViewById(R.id.exactly_iv);
        manuallyIv = (ImageView) findViewById(R.id.manually_iv);
        savePowerIv = (ImageView) findViewById(R.id.save_power_iv);
        exactlyRl.setOnClickListener(this);
        manuallyRl.setOnClickListener(this);
        savePowerRl.setOnClickListener(this);

        // Without a cached config the screen assumes "1@1" until the server reply repaints it.
        // Only the selected icon is set here; the other two keep their layout image.
        if(terminalConfig!=null){
            workMode=terminalConfig.workmode;
        }else{
            workMode = "1@1";
        }
        if(workMode.equals("1@1")) {
            exactlyIv.setImageResource(R.drawable.mode_select);
        }else if(workMode.equals("4@0")){
            manuallyIv.setImageResource(R.drawable.mode_select);
        }else if(workMode.equals("3@10")){
            savePowerIv.setImageResource(R.drawable.mode_select);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.exactly_rl:
                // Each case clears only the icon of the previous mode and then marks the new one.
                // For example, tapping the power-saving row while workMode is "1@1" clears the
                // exact icon, marks savePowerIv and sets workMode to "3@10".
                if(workMode.equals("4@0")){
                    manuallyIv.setImageResource(R.drawable.mode_no_select);
                }else if(workMode.equals("3@10")){
                    savePowerIv.setImageResource(R.drawable.mode_no_select);
                }
                exactlyIv.setImageResource(R.drawable.mode_select);
                workMode = "1@1";
                break;
            case R.id.manually_rl:
                if(workMode.equals("1@1")) {
                    exactlyIv.setImageResource(R.drawable.mode_no_select);
                }else if(workMode.equals("3@10")){
                    savePowerIv.setImageResource(R.drawable.mode_no_select);
                }
                manuallyIv.setImageResource(R.drawable.mode_select);
                workMode = "4@0";
                break;
            case R.id.save_power_rl:
                if(workMode.equals("1@1")) {
                    exactlyIv.setImageResource(R.drawable.mode_no_select);
                }else if(workMode.equals("4@0")){
                    manuallyIv.setImageResource(R.drawable.mode_no_select);
                }
                savePowerIv.setImageResource(R.drawable.mode_select);
                workMode = "3@10";
                break;
        }
        // The new mode is shown before the server confirms it. On failure, the icon and workMode
        // are restored from the cached mode.
        SetLocModeParams setLocModeParams = new SetLocModeParams(GlobalState.userKey,GlobalState.userId,terminalId,workMode);
        // The request sends the key, user id and terminal id from GlobalState plus the new mode.
        // It goes out even when the tapped row was already selected, and its reply reaches handler
        // as what 1072.
        waitDialog.show();
        NetworkHelper.requestIfEnabled(handler, setLocModeParams, getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locmode_activity);
        // The "terminalid" extra keys the cache lookup, the title bar and both requests.
        terminalId = getIntent().getStringExtra("terminalid");
        terminalConfig = GlobalState.terminalConfigCache.get(terminalId);
        waitDialog = new WaitDialog(this, R.style.wait_dialog);
        // The dialog stays up until the config reply arrives.
        waitDialog.show();
        initTitleBar();
        initModeViews();
        // Sent after the views are bound, since the reply repaints the icons set up in
        // initModeViews.
        NetworkHelper.requestIfEnabled(handler, new TerminalConfigParams(GlobalState.userKey, terminalId), this);
    }
}
