/*
 * Shows step statistics for the last seven days. The base constructor calls createView, which
 * finds the labels and the chart and fills in the date labels. Later, showStepData places each day
 * from a result into a slot from 0 to 6, sums the counts, picks a chart scale from the largest day
 * and hands everything to the chart. Dates are worked out from the current clock on each call.
 */
package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.net.QueryStepDayListResult;
import com.selravan.kidsys.extra.net.StepItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StatisticsPage extends BasePage {

    /**
     * These fields are assigned inside createView while the base constructor runs, before this
     * class's own initialization. They must keep no initializers, or those would overwrite the
     * values set there.
     */
    private TextView totalCountText;
    private TextView averageCountText;
    private TextView dateText;
    private TextView baseLine1Text;
    private TextView baseLine2Text;
    private TextView baseLine3Text;
    private TextView timeMark1Text;
    private TextView timeMark2Text;
    private TextView timeMark3Text;

    private ChartLayout chart;

    public StatisticsPage(Context context) {
        super(context);
    }

    /**
     * Turns a "y-m-d" date into a slot from 0 to 6, where 6 is today. Today's date gives an offset
     * below one day, so the result is 6, and six days ago gives 0. The time of day comes from now,
     * not from midnight. The offset is divided as a long, and only the day count is cast to int.
     */
    private int getDayIndex(String time) {
        String[] dateStr = time.split("-");

        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, so month 3 is stored as 2. Non-numeric parts throw
        // NumberFormatException, and fewer than three parts throw an index exception.
        c.set(Integer.parseInt(dateStr[0]), Integer.parseInt(dateStr[1]) - 1,
                Integer.parseInt(dateStr[2]));
        long date = c.getTimeInMillis();
        long today = System.currentTimeMillis();

        long offset = today - date;

        // the millisecond offset is divided as a long before narrowing to int
        return 6 - (int) (offset / 3600 / 1000 / 24);
    }

    private void updateDateLabels() {
        Calendar c = Calendar.getInstance();
        long now = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", context.getResources().getConfiguration().locale);
        // 86400000 * 6 is 518400000, which still fits in an int. The label shows the day of the
        // month, padded with three spaces for one digit and two spaces for two digits.
        c.setTimeInMillis(now - 86400000 * 6);
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            timeMark1Text.setText("   " + day);
        } else {
            timeMark1Text.setText("  " + day);
        }

        int month = c.get(Calendar.MONTH) + 1;
        StringBuilder sb = new StringBuilder();

        // The range text runs from six days ago to now, both written as dd/MM/yyyy in the device
        // locale.
        sb.append(sdf.format(c.getTime()));

        // Ticks at four and two days back use the same padding.
        c.setTimeInMillis(now - 86400000 * 4);
        day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            timeMark2Text.setText("   " + day);
        } else {
            timeMark2Text.setText("  " + day);
        }

        c.setTimeInMillis(now - 86400000 * 2);
        day = c.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            timeMark3Text.setText("   " + day);
        } else {
            timeMark3Text.setText("  " + day);
        }

        c.setTimeInMillis(now);

        sb.append(" - ");
        sb.append(sdf.format(c.getTime()));
        dateText.setText(sb.toString());
    }

    @Override
    public View createView() {
        View content = LayoutInflater.from(context).inflate(R.layout.pager_analyze, null);

        totalCountText = (TextView) content.findViewById(R.id.total_count_tv);
        averageCountText = (TextView) content.findViewById(R.id.average_count_tv);
        Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/123.ttf");
        totalCountText.setTypeface(type);
        averageCountText.setTypeface(type);
        dateText = (TextView) content.findViewById(R.id.date_tv);
        timeMark1Text = (TextView)content.findViewById(R.id.time_mark1_tv);
        timeMark2Text = (TextView) content.findViewById(R.id.time_mark2_tv);
        timeMark3Text = (TextView) content.findViewById(R.id.time_mark3_tv);
        // Needs the date label and the three tick labels found first, since it writes into them.
        updateDateLabels();

        baseLine1Text = (TextView) content.findViewById(R.id.base_line1_tv);
        baseLine2Text = (TextView) content.findViewById(R.id.base_line2_tv);
        baseLine3Text = (TextView) content.findViewById(R.id.base_line3_tv);

        chart = (ChartLayout) content.findViewById(R.id.chart);
        return content;
    }

    public void showStepData(QueryStepDayListResult result) {
        // An empty or missing list returns early and keeps whatever was shown before.
        if (result == null || result.daylist == null
                || result.daylist.size() == 0) {
            return;
        }

        // stepArr has eight slots but only 0..6 are filled, so slot 7 stays 0. The chart uses only
        // as many values as it has bars.
        int size = 8;

        int[] stepArr = new int[size];
        String[] descArr = new String[size - 1];

        int maxCount = 0;
        StepItem item;
        for (int i = 0; i < result.daylist.size(); i++) {
            item = result.daylist.get(i);
            item.index = getDayIndex(item.time);
            // Days outside the seven-day window are skipped. When two entries fall on the same
            // day, the later one is kept, but maxCount still counts both.
            if (item.index < 0 || item.index > 6)
                continue;

            stepArr[item.index] = item.stepcount;
            descArr[item.index] = String.valueOf(item.stepcount);

            if (item.stepcount > maxCount) {
                maxCount = item.stepcount;
            }
        }

        int max = 60000;
        int target = 10000;

        int total = 0;
        for (int aStepArr : stepArr) {
            total += aStepArr;
        }

        totalCountText.setText(String.valueOf(total));
        // The average divides by every entry in the list, including the ones skipped above, using
        // integer division. For example, 10 entries with a total of 45005 give 4500.
        averageCountText.setText(String.valueOf(total / result.daylist.size()));

        // Each band of 3000 picks a scale one step higher, with lines at the top, two thirds and
        // one third. A largest day of 7500 gives 7500 / 3000 = 2, a scale of 9000 and lines at
        // 9000, 6000 and 3000. A day of exactly 3000 already moves to 6000, and 30000 or more goes
        // to 60000.
        switch (maxCount / 3000) {
            case 0:
                max = 3000;
                baseLine1Text.setText("3000");
                baseLine2Text.setText("2000");
                baseLine3Text.setText("1000");
                break;
            case 1:
                max = 6000;
                baseLine1Text.setText("6000");
                baseLine2Text.setText("4000");
                baseLine3Text.setText("2000");
                break;
            case 2:
                max = 9000;
                baseLine1Text.setText("9000");
                baseLine2Text.setText("6000");
                baseLine3Text.setText("3000");
                break;
            case 3:
                max = 12000;
                baseLine1Text.setText("12000");
                baseLine2Text.setText("8000");
                baseLine3Text.setText("4000");
                break;
            case 4:
                max = 15000;
                baseLine1Text.setText("15000");
                baseLine2Text.setText("10000");
                baseLine3Text.setText("5000");
                break;
            case 5:
                max = 18000;
                baseLine1Text.setText("18000");
                baseLine2Text.setText("12000");
                baseLine3Text.setText("6000");
                break;
            case 6:
                max = 21000;
                baseLine1Text.setText("21000");
                baseLine2Text.setText("14000");
                baseLine3Text.setText("7000");
                break;
            case 7:
                max = 24000;
                baseLine1Text.setText("24000");
                baseLine2Text.setText("16000");
                baseLine3Text.setText("8000");
                break;
            case 8:
                max = 27000;
                baseLine1Text.setText("27000");
                baseLine2Text.setText("18000");
                baseLine3Text.setText("9000");
                break;
            case 9:
                max = 30000;
                baseLine1Text.setText("30000");
                baseLine2Text.setText("20000");
                baseLine3Text.setText("10000");
                break;
            default:
                max = 60000;
                baseLine1Text.setText("60000");
                baseLine2Text.setText("40000");
                baseLine3Text.setText("20000");
                break;
        }

        // The target of 10000 decides whether each bar gets the reached or unreached look.
        chart.updateData(max, target, stepArr, descArr);
    }

    @Override
    public String getTitle() {
        return "\u7edf\u8ba1";
    }

}
