/*
 * Lets the user pick a date on three cyclic wheels and reports it through OnDateSetListener. The
 * constructor builds the whole view, so the wheels exist before the dialog is shown. The
 * constructor also wires year and month listeners that rebuild the day wheel's range whenever
 * either wheel changes. Input month is a 0-based index and input day is 1-based, while the
 * callback reports both month and day 1-based. onCreate only sizes and centers the window.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.datepicker.NumericWheelAdapter;
import com.selravan.kidsys.extra.datepicker.OnWheelChangedListener;
import com.selravan.kidsys.extra.datepicker.WheelView;

import java.util.Arrays;
import java.util.List;

public class DatePickerDialog2 extends Dialog implements View.OnClickListener {
    /**
     * Default lower bound for the year wheel, used by the short constructor.
     */
    private static int MIN_YEAR = 1900;
    /**
     * Evaluated once when the class initializes, so the upper bound is fixed at that year plus ten
     * for the life of the process.
     */
    private static int MAX_YEAR = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 10;
    /**
     * May be null; onClick checks before calling it.
     */
    private final OnDateSetListener listener;
    /**
     * Filled with the seven 31-day month numbers in the constructor. Months are compared as
     * strings, such as "1" through "12".
     */
    String[] days31Months = new String[7];
    String[] days30Months = new String[]{"4", "6", "9", "11"};
    final List<String> days31List;
    final List<String> days30List;
    final WheelView yearWheel;
    final WheelView monthWheel;
    final WheelView dayWheel;
    /**
     * Set only on confirm, from the wheel positions.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * Kept as a field so onClick can turn the year wheel index back into a year.
     */
    private final int minYear;

    /**
     * Uses the default range of 1900 to ten years from now.
     */
    public DatePickerDialog2(Context context, OnDateSetListener listener, int year, int month, int day) {
        // The default range is 1900 up to ten years past the year the class was loaded.
        this(context, MIN_YEAR, MAX_YEAR, listener, year, month, day);
    }

    public DatePickerDialog2(Context context, int minYear, int maxYear, OnDateSetListener listener, int year, int month, int day) {
        super(context);
        this.days31Months[0] = "1";
        this.days31Months[1] = "3";
        this.days31Months[2] = "5";
        this.days31Months[3] = "7";
        this.days31Months[4] = "8";
        this.days31Months[5] = "10";
        this.days31Months[6] = "12";
        this.listener = listener;
        // Arrays.asList gives fixed-size list views over the arrays, so contains() can test a
        // month string.
        this.days31List = Arrays.asList(this.days31Months);
        this.days30List = Arrays.asList(this.days30Months);
        // Declared final so the anonymous wheel listeners below can capture it.
        final int MIN_YEAR1 = minYear;
        this.minYear = minYear;
        int MAX_YEAR1 = maxYear;
        int curYear = year;
        int curMonth = month;
        int curDay = day;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_layout, null);
        view.findViewById(R.id.sureBtn).setOnClickListener(this);
        view.findViewById(R.id.cancelBtn).setOnClickListener(this);
        TextView titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText(getContext().getString(R.string.set_date));
        int textSize = DensityUtil.getTextSize();

        yearWheel = (WheelView) view.findViewById(R.id.year);
        // Wheel index 0 maps to minYear, so the starting year must lie within minYear..maxYear to
        // land on an entry.
        yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR1, MAX_YEAR1));
        // Cyclic wheels wrap from the last value back to the first when scrolled past the end.
        yearWheel.setCyclic(true);
        yearWheel.setLabel(getContext().getString(R.string.year));
        yearWheel.setCurrentItem(curYear - MIN_YEAR1);
        monthWheel = (WheelView) view.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        monthWheel.setCyclic(true);
        monthWheel.setLabel(getContext().getString(R.string.month));
        // Here month is a 0-based index, so 0 selects January.
        monthWheel.setCurrentItem(curMonth);
        dayWheel = (WheelView) view.findViewById(R.id.day);
        dayWheel.setCyclic(true);
        // The 0-based month becomes a calendar number before lookup. For example, month 1 becomes
        // "2", which is in neither list, so the leap-year test decides February.
        if (this.days31List.contains(String.valueOf(curMonth + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (this.days30List.contains(String.valueOf(curMonth + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else if ((curYear % 4 != 0 || curYear % 100 == 0) && curYear % 400 != 0) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
        } else {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
        }

        dayWheel.setLabel(getContext().getString(R.string.day));
        // The incoming day is 1-based; subtracting one turns it into the wheel index.
        dayWheel.setCurrentItem(curDay - 1);
        // 年份变化时更新天数
        OnWheelChangedListener yearListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is the new year index; adding the minimum gives the actual year for the
                // February check.
                int currentYear = MIN_YEAR1 + newValue;
                if (DatePickerDialog2.this.days31List.contains(String.valueOf(DatePickerDialog2.this.monthWheel.getCurrentItem() + 1))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (DatePickerDialog2.this.days30List.contains(String.valueOf(DatePickerDialog2.this.monthWheel.getCurrentItem() + 1))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    // A year change only matters for February. The other months rebuild the same
                    // 31- or 30-day range they already had.
                    if (currentYear % 4 == 0 && currentYear % 100 != 0 || currentYear % 400 == 0) {
                        DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
            }
        };

        // 月份变化时更新天数
        OnWheelChangedListener monthListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is the month wheel index, so adding one gives the calendar month.
                int currentMonth = newValue + 1;
                if (DatePickerDialog2.this.days31List.contains(String.valueOf(currentMonth))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (DatePickerDialog2.this.days30List.contains(String.valueOf(currentMonth))) {
                    DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                } else {
                    // The year is read from the year wheel's current index plus the minimum year,
                    // then tested with the leap-year rule.
                    if ((DatePickerDialog2.this.yearWheel.getCurrentItem() + MIN_YEAR1) % 4 == 0 && (DatePickerDialog2.this.yearWheel.getCurrentItem() + MIN_YEAR1) % 100 != 0 || (DatePickerDialog2.this.yearWheel.getCurrentItem() + MIN_YEAR1) % 400 == 0) {
                        DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    } else {
                        DatePickerDialog2.this.dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    }
                }
            }
        };
        // 添加"年"监听
        yearWheel.addChangingListener(yearListener);
        // 添加"月"监听
        monthWheel.addChangingListener(monthListener);
        dayWheel.setTextSize(textSize, 3);
        monthWheel.setTextSize(textSize, 3);
        yearWheel.setTextSize(textSize, 3);
        // Content is set in the constructor rather than onCreate, so the wheels and listeners are
        // in place before show().
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener, so any other id reaching here is treated as
        // confirm.
        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        } else {
            // The year wheel is indexed from the minYear passed to the constructor.
            this.year = yearWheel.getCurrentItem() + this.minYear;
            // Wheel indices are 0-based, so one is added to report month and day as calendar
            // numbers, from 1 to 12 and from 1 to the month's last day.
            this.month = monthWheel.getCurrentItem() + 1;
            this.day = dayWheel.getCurrentItem() + 1;
            if (listener != null) {
                listener.onDateSet(year, month, day, hour, minute);
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only window placement and size are set here; the content view already exists.
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day, int hour, int minute);
    }
}
