/*
 * Shows a dialog with five wheels for year, month, day, hour and minute, pre-set from a compact
 * time string. On confirm it hands back the chosen moment as a fourteen-digit yyyyMMddHHmmss
 * string and writes a readable form into the supplied TextView. The constructor inflates the
 * layout, parses the start value and sets each wheel's adapter and position. It then attaches
 * listeners on the year and month wheels that rebuild the day wheel's adapter so its range matches
 * the month length and leap year. The year wheel's index is always offset by the minimum year
 * given to the constructor, both when positioning and when reading back, and isStartTime picks the
 * title and the seconds suffix.
 */
package com.selravan.kidsys.extra.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;

import java.util.Arrays;
import java.util.List;

public class WheelTimeDialog extends Dialog implements OnClickListener {
    public static interface ResultListener {
        void onResult(String time);

    }

    /**
     * Default year range for the shorter constructor; maxYear is fixed when the class loads, at
     * ten years past the current calendar year.
     */
    private static int minYear = 2010;
    private static int maxYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 10;
    private final ResultListener listener;
    private int year, month, day, hour, minute;
    /**
     * Kept so onClick can turn the year wheel index back into a year with the same offset the
     * constructor used.
     */
    private final int wheelMinYear;
    private TextView timeText;
    private int isStartTime;// 1 为开始时间（秒补00），否则为结束时间（秒补59）

    public WheelTimeDialog(Context context, ResultListener listener, String time, int isStartTime, TextView timeText) {
        this(context, minYear, maxYear, listener, time, isStartTime, timeText);
    }

    public WheelTimeDialog(Context context, int minYear, int maxYear, ResultListener listener, String time, int isStartTime, TextView timeText) {
        super(context);
        this.listener = listener;
        this.timeText = timeText;
        this.isStartTime = isStartTime;
        this.wheelMinYear = minYear;
        // longMonths and shortMonths are declared further down, but their initializers run before
        // this constructor body, so the arrays are already filled here.
        longMonthList = Arrays.asList(longMonths);
        shortMonthList = Arrays.asList(shortMonths);

        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.time_layout2, null);
        view.findViewById(R.id.sureBtn).setOnClickListener(this);
        view.findViewById(R.id.cancelBtn).setOnClickListener(this);
        TextView titleText = (TextView) view.findViewById(R.id.titleText);
        if (isStartTime == 1) {
            titleText.setText(getContext().getString(R.string.start_time));
        } else {
            titleText.setText(getContext().getString(R.string.end_time));
        }

        int textSize = DensityUtil.getTextSize();
        // time must start with at least twelve digits laid out as yyyyMMddHHmm; shorter input
        // throws StringIndexOutOfBoundsException and non-digits throw NumberFormatException. For
        // "201503071405" this reads 2015, 3, 7, 14 and 5.
        int startYear = Integer.parseInt(time.substring(0, 4));
        int startMonth = Integer.parseInt(time.substring(4, 6));
        int startDay = Integer.parseInt(time.substring(6, 8));
        int startHour = Integer.parseInt(time.substring(8, 10));
        int startMinute = Integer.parseInt(time.substring(10, 12));
        yearWheel = (WheelView) view.findViewById(R.id.year);
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));// 设置"年"的显示数据
        yearWheel.setCyclic(true);// 可循环滚动
        yearWheel.setLabel(getContext().getString(R.string.year));// 添加文字
        // The wheel index is the offset from the minimum year, e.g. 2015 with minYear 2010 selects
        // index 5; a year outside minYear..maxYear gives an index outside the adapter's range.
        yearWheel.setCurrentItem(startYear - minYear);// 初始化时显示的数据

        monthWheel = (WheelView) view.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        monthWheel.setCyclic(true);
        monthWheel.setLabel(getContext().getString(R.string.month));
        // Month and day wheels start at 1, so their index is the value minus one; hour and minute
        // start at 0 and use the value directly.
        monthWheel.setCurrentItem(startMonth - 1);

        dayWheel = (WheelView) view.findViewById(R.id.day);
        dayWheel.setCyclic(true);
        // 判断大小月及是否闰年,用来确定"日"的数据
        if (longMonthList.contains(String.valueOf(startMonth))) {
            // Months are matched as strings without leading zeros, so String.valueOf(3) finds "3"
            // in longMonthList and this branch gives 31 days.
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (shortMonthList.contains(String.valueOf(startMonth))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // Gregorian leap rule: 2016 and 2000 give 29 days, 1900 and 2015 give 28.
            if ((startYear % 4 == 0 && startYear % 100 != 0) || startYear % 400 == 0)
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
            else
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
        }
        dayWheel.setLabel(getContext().getString(R.string.day));
        // The day is positioned only after its adapter is chosen, since the valid range depends on
        // month and year.
        dayWheel.setCurrentItem(startDay - 1);

        hourWheel = (WheelView) view.findViewById(R.id.hour);
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        hourWheel.setCyclic(true);
        hourWheel.setLabel(getContext().getString(R.string.hour));
        hourWheel.setCurrentItem(startHour);

        minuteWheel = (WheelView) view.findViewById(R.id.minute);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        minuteWheel.setCyclic(true);
        minuteWheel.setLabel(getContext().getString(R.string.minute));
        minuteWheel.setCurrentItem(startMinute);

        dayWheel.setTextSize(textSize, 3);
        monthWheel.setTextSize(textSize, 3);
        yearWheel.setTextSize(textSize, 3);
        hourWheel.setTextSize(textSize, 3);
        minuteWheel.setTextSize(textSize, 3);

        // Fires when the year changes; only February's length depends on the year, but the adapter
        // is rebuilt for every month using the month wheel's current position.
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // minYear here is the constructor parameter captured by the anonymous class, the
                // same offset used to position the year wheel.
                int year_num = newValue + minYear;
                int monthCurrent = monthWheel.getCurrentItem() + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (longMonthList.contains(String.valueOf(monthCurrent))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (shortMonthList.contains(String.valueOf(monthCurrent))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0)
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    else
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                }
            }
        };
        // Rebuilds the day adapter when the month moves, reading the year from the year wheel;
        // e.g. moving to index 1 (February) in 2016 gives 29 days.
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int month_num = newValue + 1;

                // 判断大小月及是否闰年,用来确定"日"的数据
                if (longMonthList.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (shortMonthList.contains(String.valueOf(month_num))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {

                    if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel.getCurrentItem() + minYear) % 100 != 0) || (yearWheel.getCurrentItem() + minYear) % 400 == 0)
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    else
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                }
            }
        };
        // Listeners are attached only after every wheel has its initial position, so the setup
        // above cannot trigger adapter rebuilds.
        yearWheel.addChangedListener(wheelListener_year);
        monthWheel.addChangedListener(wheelListener_month);
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // Any click other than cancel, i.e. the sure button, counts as confirm.
        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        } else {
            // With no listener the dialog just closes; neither the result nor the TextView is
            // written.
            if (listener != null) {
                // 结果回写
                year = yearWheel.getCurrentItem() + wheelMinYear;
                month = monthWheel.getCurrentItem() + 1;
                day = dayWheel.getCurrentItem() + 1;
                hour = hourWheel.getCurrentItem();
                minute = minuteWheel.getCurrentItem();
                // term collects the compact value and disPlay the readable one; fields below 10
                // get a leading zero in both. For 2015-3-7 14:05 as a start time term becomes
                // "20150307140500" and disPlay "2015-03-07 14:05".
                StringBuilder term = new StringBuilder();
                StringBuilder disPlay = new StringBuilder();
                term.append(year);
                disPlay.append(year).append("-");
                if (month < 10) {
                    term.append(0);
                    disPlay.append(0);
                }
                term.append(month);
                disPlay.append(month).append("-");
                if (day < 10) {
                    term.append(0);
                    disPlay.append(0);
                }
                term.append(day);
                disPlay.append(day).append(" ");
                if (hour < 10) {
                    term.append(0);
                    disPlay.append(0);
                }
                term.append(hour);
                disPlay.append(hour).append(":");
                if (minute < 10) {
                    term.append(0);
                    disPlay.append(0);
                }
                term.append(minute);
                disPlay.append(minute);
                // Seconds have no wheel; isStartTime alone fixes them at 00 or 59, making the term
                // fourteen digits.
                if (isStartTime == 1) {
                    term.append("00");
                } else {
                    term.append("59");
                }
                listener.onResult(term.toString());
                Logger.getGroupLogger().logInfo(term.toString());
                timeText.setText(disPlay.toString());
            }
            dismiss();
        }
    }

    /**
     * Month numbers as strings without leading zeros, so they match String.valueOf of a month;
     * February is in neither list and falls through to the leap-year check.
     */
    String[] longMonths = {"1", "3", "5", "7", "8", "10", "12"};
    String[] shortMonths = {"4", "6", "9", "11"};
    final List<String> longMonthList;
    final List<String> shortMonthList;
    /**
     * Assigned once in the constructor from the inflated view; the change listeners and onClick
     * read them later.
     */
    final WheelView yearWheel;
    final WheelView monthWheel;
    final WheelView dayWheel;
    final WheelView hourWheel;
    final WheelView minuteWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        // Width comes from GlobalState.contentWidth, while the height keeps the value already in
        // the window attributes.
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        // Only the inflated layout is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
