/*
 * Screen that lets the user pick a date and a time and sends them as one string for the terminal
 * whose id arrives in the "terminalid" extra. Both fields start at the current moment, as
 * formatted by formatDate. Tapping either field opens a picker seeded by parsing the shown text,
 * and the picker's callback writes the padded result back into dateText or timeText. The submit
 * button joins the two texts and posts the request through NetworkHelper, whose reply reaches
 * resultHandler as a message and is reported with a toast.
 */
package com.selravan.kidsys.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.DatePickerDialog2;
import com.selravan.kidsys.extra.dialog.TimePickerDialog;
import com.selravan.kidsys.extra.net.SetVolumeParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SetWatchTimeActivity extends AutoLoginActivity implements View.OnClickListener {

    private TextView titleTv, dateTv, timeTv;
    private ImageView leftIv, terminalIconIv;
    private TextView terminalNameTv;
    private Button submitBtn;
    private String terminalId;
    /**
     * Current date and time as shown, in yyyy-MM-dd and HH:mm form; the pickers parse them for
     * their start values and submitSettings joins them.
     */
    private String dateText, timeText;
    /**
     * Start values handed to the pickers, refilled from dateText or timeText each time a picker
     * opens.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;
    /**
     * Receives the reply to the request sent in submitSettings. Only what 1070 is handled: a null
     * body shows the no-connection toast, otherwise result code 0 from NetworkHelper.getResultCode
     * counts as success and any other code as failure.
     */
    private ResultHandler resultHandler = new ResultHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1070:
                    String json = (String) msg.obj;
                    if (json == null)
                        ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
                    else {
                        int code = NetworkHelper.getResultCode(json);
                        if (code == 0)
                            ToastUtil.showShort(getApplicationContext(), getString(R.string.modify_success));
                        else
                            ToastUtil.showShort(getApplicationContext(), getString(R.string.modify_failed));
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Formats the current moment: tag 0 gives the date as yyyy-MM-dd, tag 1 gives the 24-hour time
     * as HH:mm, and any other tag gives an empty string.
     */
    private String formatDate(int tag) {
        Date date = new Date();
        String text = "";
        switch (tag) {
            case 0:
                text = new SimpleDateFormat("yyyy-MM-dd").format(date);
                break;

            case 1:
                text = new SimpleDateFormat("HH:mm").format(date);
                break;
        }
        return text;
    }

    /**
     * Both the back arrow and the title close the screen. The terminal name and icon come from
     * TerminalUtils lookups on terminalId, so terminalId must be set before this runs.
     */
    private void initTitleBar() {
        titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
        leftIv = (ImageView) findViewById(R.id.title_bar_left_iv);
        terminalNameTv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
        terminalIconIv = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
        titleTv.setText(R.string.datetime);
        leftIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        terminalNameTv.setVisibility(View.VISIBLE);
        terminalNameTv.setText(TerminalUtils.terminalName(terminalId));
        terminalIconIv.setVisibility(View.VISIBLE);
        Bitmap icon = TerminalIcons.loadIcon(this, TerminalUtils.userTerminalIdOf(terminalId),
                TerminalUtils.terminalGender(terminalId));
        terminalIconIv.setImageBitmap(icon);
    }

    private void initViews() {
        submitBtn = (Button) findViewById(R.id.submit_bt);
        dateTv = (TextView) findViewById(R.id.date_tv);
        timeTv = (TextView) findViewById(R.id.time_tv);
        dateTv.setOnClickListener(this);
        timeTv.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        // Both fields start from the moment the screen opens, so a submit that follows no picker
        // use sends that moment.
        dateText = formatDate(0);
        timeText = formatDate(1);
        timeTv.setText(timeText);
        dateTv.setText(dateText);

    }

    /**
     * Joins date and time with one space into the form "yyyy-MM-dd HH:mm" and sends it with the
     * user's key and id from GlobalState; resultHandler is passed along to receive the reply.
     */
    private void submitSettings() {
        String dateTimeString = dateText + " " + timeText;

        NetworkHelper.requestIfEnabled(resultHandler,
                new SetVolumeParams(GlobalState.userKey, GlobalState.userId, terminalId, dateTimeString), this);
    }

    /**
     * Seeds the dialog by splitting timeText on the colon, e.g. "09:05" gives hour 9 and minute 5.
     * The Calendar branch runs only when timeText is empty.
     */
    private void showTimePicker() {
        // 获取当前时间
        if (TextUtils.isEmpty(timeText)) {
            Calendar calendar = Calendar.getInstance();

            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } else {
            String[] s = timeText.split(":");

            hour = Integer.parseInt(s[0]);
            minute = Integer.parseInt(s[1]);
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int year, int month, int day, int hour, int minute) {
                // Pads both parts to two digits, so 7 and 5 become "07:05". This keeps timeText in
                // the form the split above parses.
                String hourStr = hour + "";
                String minuteStr = minute + "";
                if (hour < 10) {
                    hourStr = "0" + hour;
                }
                if (minute < 10) {
                    minuteStr = "0" + minute;
                }
                timeText = hourStr + ":" + minuteStr;
                timeTv.setText(timeText);
            }
        }, hour, minute);
        timePickerDialog.show();
    }

    // 设置日期对话框
    private void showDatePicker() {

        // 获取当前时间
        if (TextUtils.isEmpty(dateText)) {
            // The Calendar fallback runs only when dateText is empty; after initViews it holds
            // today's date.
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            // month=0-11
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Splits the yyyy-MM-dd text; month text "03" becomes 2.
            String[] split = dateText.split("-");
            year = Integer.parseInt(split[0]);
            // month=0-11
            month = Integer.parseInt(split[1]) - 1;
            day = Integer.parseInt(split[2]);
        }

        // 日期设置对话框
        DatePickerDialog2 datePickerDialog = new DatePickerDialog2(this,
                new DatePickerDialog2.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int day, int none, int none1) {
                        // Pads month and day to two digits as received from the dialog, e.g. 3 and
                        // 7 give "03" and "07".
                        String monthS = month < 10 ? "0" + month : String.valueOf(month);
                        String dayS = day < 10 ? "0" + day : String.valueOf(day);
                        dateText = year + "-" + monthS + "-" + dayS;
                        dateTv.setText(dateText);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_tv:
                showTimePicker();
                break;
            case R.id.date_tv:
                showDatePicker();
                break;
            case R.id.submit_bt:
                submitSettings();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setwatchtime);
        // terminalId must be read before initTitleBar, which looks up the terminal's name and icon
        // from it.
        terminalId = getIntent().getStringExtra("terminalid");
        initViews();
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the handler passed to the network request as cancelled once the activity is
        // destroyed.
        resultHandler.cancelled = true;
    }
}
