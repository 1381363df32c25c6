/*
 * Lets the user pick an hour and a minute on two cyclic wheels and reports them through
 * OnTimeSetListener. The constructor inflates the layout, wires both buttons to onClick, and sets
 * the content. onCreate only centers the window and sets its width. Both adapters start at 0, so a
 * wheel index equals the value it shows.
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
import com.selravan.kidsys.extra.datepicker.WheelView;

public class TimePickerDialog extends Dialog implements View.OnClickListener {
    /**
     * May be null; onClick checks before calling it.
     */
    private final OnTimeSetListener listener;
    final WheelView hourWheel;
    final WheelView minuteWheel;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * hour must be 0–23 and minute 0–59, because they are used directly as wheel indices.
     */
    public TimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute) {
        super(context);
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tool_time_layout, null);
        view.findViewById(R.id.sureBtn).setOnClickListener(this);
        view.findViewById(R.id.cancelBtn).setOnClickListener(this);
        TextView titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText(getContext().getString(R.string.settime));
        int textSize = DensityUtil.getTextSize();

        hourWheel = (WheelView) view.findViewById(R.id.hour);
        // Index 0 shows 0, so setCurrentItem(hour) below selects the matching hour; for example, 7
        // selects "7".
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        hourWheel.setCyclic(true);
        // The unit labels are fixed literal text rather than string resources.
        hourWheel.setLabel("时");
        hourWheel.setCurrentItem(hour);
        hourWheel.setTextSize(textSize, 3);
        minuteWheel = (WheelView) view.findViewById(R.id.minute);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        minuteWheel.setCyclic(true);
        minuteWheel.setLabel("分");
        minuteWheel.setCurrentItem(minute);
        minuteWheel.setTextSize(textSize, 3);
        // Content is set in the constructor, so the wheels exist before show().
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons use this listener; anything other than cancel confirms.
        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        } else {
            // No offset is needed because both adapters begin at 0.
            this.hour = hourWheel.getCurrentItem();
            this.minute = minuteWheel.getCurrentItem();
            if (listener != null) {
                listener.onTimeSet(year, month, day, hour, minute);
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only window placement and size are set here; the content view was set in the
        // constructor.
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public interface OnTimeSetListener {
        /**
         * The signature carries date fields as well as the time.
         */
        void onTimeSet(int year, int month, int day, int hour, int minute);
    }
}
