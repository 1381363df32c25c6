/*
 * Shows one terminal's detach notices in a pull-to-refresh list, where the user can switch each
 * notice on or off, open it for editing, add a new one or delete one after a confirm dialog. Every
 * server request posts its reply to the single shared handler, and the message code picks how the
 * reply is applied. A successful query replaces the notices list, which the adapter, the switch
 * listener and the click handlers all read by position. onCreate shows the wait dialog and then
 * loads the list. Later changes either trust the local state or call loadNotices again, whose
 * reply closes the wait dialog.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.net.DeleteDetachNoticeParams;
import com.selravan.kidsys.extra.net.QueryDetachNoticeParams;
import com.selravan.kidsys.extra.net.UpdateDetachNoticeParams;
import com.selravan.kidsys.extra.view.PullRefreshListView;
import com.selravan.kidsys.view.WaitDialog;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for the title-bar buttons (onClick), for a row tap (which opens
 * the notice for editing) and for a long press on a row (which asks to delete that notice).
 */
public class DetachNoticeActivity extends Activity implements AdapterView.OnItemClickListener,
View.OnClickListener, AdapterView.OnItemLongClickListener {
    private PullRefreshListView listView;
    private NoticeAdapter adapter;
    /**
     * Read from the "terminalid" intent extra in onCreate. It is passed unchanged to every request
     * and to the setting activity.
     */
    private String terminalId;
    private WaitDialog waitDialog;
    private ImageView addButton;
    private TextView countView;
    private View emptyView;
    /**
     * Set only by the pull-to-refresh callback, so the query reply can tell a pull apart from any
     * other reload.
     */
    private boolean refreshing;

    /**
     * Replaced as a whole by each successful query reply and null until the first one. The adapter
     * counts null as empty, but the click handlers and the switch listener index it directly.
     */
    private List<QueryDetachNoticeResult> notices;
    /**
     * Runs every request reply of this activity. The wait dialog shown before a request is
     * dismissed in whichever branch ends that request's work.
     */
    private ResultHandler handler = new ResultHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The wait dialog and the refresh header are closed before the result is checked, so a
            // failed or null reply still ends the spinner but leaves notices as it was.
            case 1074:
                waitDialog.dismiss();

                // The stamp is month-day hour:minute:second, taken when the reply arrives.
                String refreshTime = getString(R.string.refresh_time)
                        + new SimpleDateFormat("MM-dd HH:mm:ss")
                                .format(new Date());
                // A pulled refresh is finished with the new stamp. Other loads only update the
                // header text, because no refresh animation is running.
                if (refreshing) {
                    refreshing = false;
                    listView.finishRefresh(refreshTime);
                }
                else
                    listView.setRefreshTime(refreshTime);

                String result = (String) msg.obj;
                if (result != null && NetworkHelper.getResultCode(result) == 0) {
                    // A TypeToken keeps the generic element type that erasure would drop, so the
                    // reply parses into QueryDetachNoticeResult items and not untyped maps.
                    Type type = new TypeToken<List<QueryDetachNoticeResult>>() { }.getType();
                    notices = NetworkHelper.parseResult(type, result);
                    if (notices.size() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    // At most five notices may be added. For example, 3 notices give remain 2, the
                    // add button is shown and the counter reads "2". With 5, remain is 0 and the
                    // button goes invisible but keeps its place in the layout.
                    int remain = 5 - notices.size();
                    if (remain > 0)
                        addButton.setVisibility(View.VISIBLE);
                    else
                        addButton.setVisibility(View.INVISIBLE);
                    countView.setText(remain + "");
                }
                break;

            // This is the reply to an update request. The local isOpen was already changed before
            // sending, so the list is reloaded only when the server did not save it.
            case 1075:
                String updateResult = (String) msg.obj;
                if (updateResult != null && NetworkHelper.getResultCode(updateResult) == 0) {
                    waitDialog.dismiss();
                } else {
                    if (updateResult == null)
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    // The reload's 1074 reply dismisses the wait dialog.
                    loadNotices();
                }
                break;

            // On success the wait dialog stays up, because the loadNotices reply dismisses it. On
            // a failure code it is closed with no message. On a null reply it is closed with the
            // no-connection toast.
            case 1076:
                String deleteResult = (String) msg.obj;
                if (deleteResult != null) {
                    if (NetworkHelper.getResultCode(deleteResult) == 0) {
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.delete_success));
                        loadNotices();
                    } else {
                        waitDialog.dismiss();
                    }
                } else {
                    waitDialog.dismiss();
                    ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                }
                break;
            }
        }

    };

    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list, before the first successful query, shows as zero rows.
            return notices == null ? 0 : notices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int postion, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so no state carries over
            // between rows.
            final View view = View.inflate(DetachNoticeActivity.this, R.layout.silence_list_item, null);
            ImageView checkImage = (ImageView) view.findViewById(R.id.alarm_checkbox_icon);
            TextView timeTextView = (TextView) view.findViewById(R.id.alarm_textview_time);
            TextView typeTextView = (TextView) view.findViewById(R.id.alarm_textview_type);
            TextView switchState = (TextView) view.findViewById(R.id.alarm_textview_switchstate);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.alarm_checkbox_switch);

            QueryDetachNoticeResult noticeResult = notices.get(postion);

            // Only isOpen == 1 counts as on. Any other value draws the row in the off style.
            if (noticeResult.isOpen == 1) {
                checkBox.setChecked(true);
                timeTextView.setTextColor(getResources().getColor(R.color.text1));
                typeTextView.setTextColor(getResources().getColor(R.color.text1));
                switchState.setTextColor(getResources().getColor(R.color.text1));
                checkImage.setBackgroundResource(R.drawable.detach_open);
                switchState.setText(getString(R.string.alarm_switch_on));
            } else {
                checkBox.setChecked(false);
                timeTextView.setTextColor(getResources().getColor(R.color.text2));
                typeTextView.setTextColor(getResources().getColor(R.color.text2));
                switchState.setTextColor(getResources().getColor(R.color.text2));
                checkImage.setBackgroundResource(R.drawable.detach_close);
                switchState.setText(getString(R.string.alarm_switch_off));
            }

            timeTextView.setText(
                    noticeResult.beginTime + " - " + noticeResult.endTime);

            // Three whole-week masks have their own labels, and 0 clears the text. Every other
            // mask is spelled out day by day below.
            switch (noticeResult.week) {
            case 62:
                typeTextView.setText(getString(R.string.alarm_workday));
                break;
            case 65:
                typeTextView.setText(getString(R.string.alarm_weekend));
                break;
            case 127:
                typeTextView.setText(getString(R.string.alarm_allweek));
                break;
            case 0:
                typeTextView.setText("");
                break;
            default:
                // week is a bitmask: bit 0 is Sunday, bit 6 is Saturday
                StringBuilder sBuilder = new StringBuilder();
                // toBinaryString drops leading zeros, so the string is reversed into num to put
                // bit 0 at index 0. Higher days missing from the string stay '\0' and do not match
                // '1'. The week value must fit in seven bits, because num holds seven characters.
                String s = Integer.toBinaryString(noticeResult.week);
                char[] num = new char[7];
                for (int wj = 0; wj < s.length(); wj++) {
                    num[wj] = s.charAt(s.length() - 1 -wj);
                }
                // Worked example: week 5 gives "101", so num is ['1','0','1',...]. Sunday is added
                // first and Tuesday is joined with "、", which yields Sunday、Tuesday. The days are
                // always listed from Sunday to Saturday.
                if(num[0] == '1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_sunday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_sunday));
                    }
                }
                if(num[1] == '1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_monday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_monday));
                    }
                }
                if(num[2] == '1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_tuesday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_tuesday));
                    }
                }
                if(num[3] == '1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_wednesday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_wednesday));
                    }
                }
                if(num[4] == '1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_thursday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_thursday));
                    }
                }
                if(num[5] == '1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_firday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_firday));
                    }
                }
                if(num[6] =='1'){
                    if(sBuilder.length() == 0){
                        sBuilder.append(getString(R.string.alarm_week_saturday));
                    } else {
                        sBuilder.append("、").append(getString(R.string.alarm_week_saturday));
                    }
                }
                typeTextView.setText(sBuilder.toString());
                break;
            }


            // The listener is attached only after setChecked has restored the saved state, so
            // drawing a row never sends an update request.
            checkBox.setOnCheckedChangeListener(new AlarmSwitchListener(checkImage,timeTextView, typeTextView,switchState,postion));

            return view;
        }

    }

    /**
     * Holds one row's views and its position, so a toggle can restyle that row at once and find
     * its notice without reloading the list.
     */
    private class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {
        ImageView icon;
        TextView timeView;
        TextView typeView;
        TextView stateView;
        int position;

        public AlarmSwitchListener(ImageView icon,TextView timeView,TextView typeView,TextView stateView,int position) {
            this.icon = icon;
            this.typeView = typeView;
            this.timeView = timeView;
            this.stateView = stateView;
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The network is checked before anything changes. When offline, neither the row style
            // nor the notice is touched.
            if (NetworkHelper
                    .isNetworkAvailable(getApplicationContext())) {
                if(isChecked){
                    typeView.setTextColor(getResources().getColor(R.color.text1));
                    timeView.setTextColor(getResources().getColor(R.color.text1));
                    icon.setBackgroundResource(R.drawable.detach_open);
                    stateView.setText(getString(R.string.alarm_switch_on));
                    stateView.setTextColor(getResources().getColor(R.color.text1));
                } else {
                    typeView.setTextColor(getResources().getColor(R.color.text2));
                    timeView.setTextColor(getResources().getColor(R.color.text2));
                    icon.setBackgroundResource(R.drawable.detach_close);
                    stateView.setText(getString(R.string.alarm_switch_off));
                    stateView.setTextColor(getResources().getColor(R.color.text2));
                }

                // The wait dialog blocks further taps until the update reply arrives.
                waitDialog.show();
                QueryDetachNoticeResult noticeResult = notices.get(position);
                // The local notice is changed before sending so that the request carries the new
                // state. It also means a redraw of the row shows the new state even before the
                // server answers.
                noticeResult.isOpen = isChecked ? 1 : 0;

                // Every other field is copied from the stored notice, so only isOpen differs from
                // what the server already holds.
                NetworkHelper.requestIfEnabled(handler,
                        new UpdateDetachNoticeParams(
                                GlobalState.userKey,
                                GlobalState.userId,
                                terminalId, 
                                noticeResult.beginTime,
                                noticeResult.endTime,
                                noticeResult.isOpen,
                                noticeResult.week,
                                noticeResult.detachId),
                        getApplicationContext());
            } else {
                ToastUtil.showShort(getApplicationContext(),
                        getString(R.string.app_no_connection));
                // Unchecking restores the box to where it was before the tap, which keeps the box
                // in line with the unchanged notice.
                buttonView.setChecked(!isChecked);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarmlist);
        // terminalId must be set before initViews, which uses it for the title-bar icon and name.
        terminalId = getIntent().getStringExtra("terminalid");
        waitDialog = new WaitDialog(this, R.style.wait_dialog);
        initViews();
        // The dialog is shown before the first load, and the query reply dismisses it.
        waitDialog.show();
        loadNotices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is flagged once the activity is gone. Every request in this class reports to
        // this same handler.
        handler.cancelled = true;
    }

    private void initViews() {
        View backBtn = findViewById(R.id.title_bar_left_iv);
        backBtn.setOnClickListener(this);
        
        addButton = (ImageView) findViewById(R.id.title_bar_right_iv);
        addButton.setImageResource(R.drawable.selector_title_add_btn);
        addButton.setOnClickListener(this);

        TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
        titleTv.setText(getString(R.string.detach_notice));
        // Tapping the title closes the screen, the same as the back button.
        titleTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView icon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        icon.setVisibility(View.VISIBLE);
        icon.setImageBitmap(TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId),
                TerminalUtils.terminalGender(terminalId)));

        TextView terminalNameTextView = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        terminalNameTextView.setVisibility(View.VISIBLE);
        terminalNameTextView.setText(TerminalUtils.terminalName(terminalId));
        
        listView = (PullRefreshListView) findViewById(R.id.alarm_listview);
        listView.setCanRefresh(true);
        // A pull sets refreshing and then reloads. onLoadMore is empty, so the list only supports
        // refreshing from the top.
        listView.setPullRefreshListener(new PullRefreshListView.PullRefreshListener() {

            @Override
            public void onRefresh() {
                refreshing = true;
                loadNotices();
            }

            @Override
            public void onLoadMore() {
                
            }
        });

        adapter = new NoticeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        ((TextView) findViewById(R.id.list_type_tv)).setText(R.string.notice_time_count);
        countView = (TextView) findViewById(R.id.alarm_count_tv);
        emptyView = findViewById(R.id.no_alarms_pop);
        ((ImageView) findViewById(R.id.pop_iv)).setImageResource(R.drawable.detach_notice_big);
        ((TextView) findViewById(R.id.pop_tv)).setText(R.string.no_detachnotice);
    }

    /**
     * Used for the first load, for pull-to-refresh, after a successful delete or an update that
     * did not save, and when the setting screen returns. All of these replace notices through the
     * query reply.
     */
    private void loadNotices() {
        NetworkHelper.requestIfEnabled(handler,
                new QueryDetachNoticeParams(GlobalState.userId,
                        GlobalState.userKey,
                        terminalId),
                        this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both startActivityForResult calls use request code 1. Only result code 99 from the
        // setting screen reloads the list, so any other result leaves the list as it was.
        if(requestCode == 1 && resultCode == 99){
            waitDialog.show();
            loadNotices();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.title_bar_left_iv:
            finish();
            break;
        case R.id.title_bar_right_iv:
            // A new notice opens the setting screen prefilled with 08:00 to 12:00, switched on,
            // with week 62, which the list shows with the workday label.
            QueryDetachNoticeResult result = new QueryDetachNoticeResult();
            result.beginTime = "08:00";
            result.endTime = "12:00";
            result.isOpen = 1;
            result.week = 62;
            Intent intent = new Intent(this,DetachNoticeSettingActivity.class);
            intent.putExtra("terminalid", terminalId);
            intent.putExtra("notice", result);
            startActivityForResult(intent, 1);
            break;

        default:
            break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is reduced by one before indexing notices, so row 1 maps to
        // notices[0]. The notice is passed by intent extra together with the terminal id.
        QueryDetachNoticeResult result = notices.get(position - 1);
        Intent intent = new Intent(this,DetachNoticeSettingActivity.class);
        intent.putExtra("terminalid", terminalId);
        intent.putExtra("notice", result);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The same one-row shift as in onItemClick is applied. Returning true consumes the long
        // press, so the item click does not fire as well.
        new DeleteNoticeDialog(this,notices.get(position - 1).detachId).show();
        return true;
    }

    /**
     * A confirm dialog bound to one notice's detachId. It sends the delete request only when
     * confirmed, and the handler deals with the reply.
     */
    private class DeleteNoticeDialog extends Dialog {
        String detachId;

        public DeleteNoticeDialog(Context context,String detachId) {
            super(context);
            this.detachId = detachId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature must be requested before setContentView, otherwise the window
            // rejects the request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_cancelterminal);
            // The window is configured after setContentView, while the dialog is being created.
            configureWindow();
            bindButtons();
        }

        public void configureWindow() {
            Window window = getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog width is taken from GlobalState.contentWidth.
            params.width = GlobalState.contentWidth;
            window.setAttributes(params);

            // The transparent background lets the layout's own shape show without the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        public void bindButtons() {
            TextView titleTextView = (TextView) this
                    .findViewById(R.id.myTerminal);
            titleTextView.setText(getString(R.string.delete));

            TextView msg = (TextView) this.findViewById(R.id.dialog_msg_tv);
            msg.setText(getString(R.string.confirm_delete));
            
            this.findViewById(R.id.sureBtn).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger-up action triggers the request, so a press that is not
                    // followed by a release sends nothing. The confirm dialog is dismissed before
                    // the wait dialog is shown, so the two never sit on top of each other.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismiss();
                        waitDialog.show();
                        NetworkHelper.requestIfEnabled(handler,
                                new DeleteDetachNoticeParams(GlobalState.userKey,
                                        GlobalState.userId,
                                        terminalId,
                                        detachId),
                                        getApplicationContext());
                    }
                    // Returning false leaves the event unconsumed, so the button's normal touch
                    // handling still runs.
                    return false;
                }
            });

            this.findViewById(R.id.cancelBtn).setOnTouchListener(
                    new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Cancel only closes the dialog. No request is made and the list
                                // is unchanged.
                                dismiss();
                            }
                            return false;
                        }
                    });
        }
    }
}
