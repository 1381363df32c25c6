/*
 * Shows a page with today's step total, calories and distance derived from it, and a 24-bar chart
 * of steps per hour. createView inflates the layout and keeps its views in fields, so it has to
 * run before bindHourlyData or updateMetrics write to them. bindHourlyData turns cumulative
 * readings into per-hour increments, stores the latest total in steps and picks a chart scale.
 * updateMetrics then reuses that stored total with new body measurements. Touching a bar shows its
 * hour range and count through formatHourSteps.
 */
package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.net.QueryStepHourListResult;
import com.selravan.kidsys.extra.net.StepItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StepCountPager extends BasePage {

    private int weight;
    private int height;
    /**
     * Holds the cumulative count of the last entry bound by bindHourlyData; it stays zero until
     * then, so an earlier updateMetrics computes with zero steps.
     */
    private int steps;
    private TextView stepCountTv;
    private TextView calorieTv;
    private TextView distanceTv;
    private TextView dateTv;
    private TextView chartItemStepCountTv;
    private ChartLayout chartLayout;
    private TextView baseLine1Tv;
    private TextView baseLine2Tv;
    private TextView baseLine3Tv;

    public StepCountPager(Context context, int weight, int height) {
        super(context);
        this.weight = weight;
        this.height = height;
    }

    /**
     * Builds a label such as "09:00 - 10:00  250" followed by the steps string resource for hour 9
     * and 250 steps. An hour outside 0 to 23 matches no case and yields only the step part.
     */
    private String formatHourSteps(int hour, int steps) {
        StringBuilder sb = new StringBuilder();
        switch (hour) {
            case 0:
                sb.append("00:00 - 01:00");
                break;
            case 1:
                sb.append("01:00 - 02:00");
                break;
            case 2:
                sb.append("02:00 - 03:00");
                break;
            case 3:
                sb.append("03:00 - 04:00");
                break;
            case 4:
                sb.append("04:00 - 05:00");
                break;
            case 5:
                sb.append("05:00 - 06:00");
                break;
            case 6:
                sb.append("06:00 - 07:00");
                break;
            case 7:
                sb.append("07:00 - 08:00");
                break;
            case 8:
                sb.append("08:00 - 09:00");
                break;
            case 9:
                sb.append("09:00 - 10:00");
                break;
            case 10:
                sb.append("10:00 - 11:00");
                break;
            case 11:
                sb.append("11:00 - 12:00");
                break;
            case 12:
                sb.append("12:00 - 13:00");
                break;
            case 13:
                sb.append("13:00 - 14:00");
                break;
            case 14:
                sb.append("14:00 - 15:00");
                break;
            case 15:
                sb.append("15:00 - 16:00");
                break;
            case 16:
                sb.append("16:00 - 17:00");
                break;
            case 17:
                sb.append("17:00 - 18:00");
                break;
            case 18:
                sb.append("18:00 - 19:00");
                break;
            case 19:
                sb.append("19:00 - 20:00");
                break;
            case 20:
                sb.append("20:00 - 21:00");
                break;
            case 21:
                sb.append("21:00 - 22:00");
                break;
            case 22:
                sb.append("22:00 - 23:00");
                break;
            case 23:
                sb.append("23:00 - 00:00");
                break;
        }
        sb.append("  ").append(steps).append(context.getString(R.string.steps));
        return sb.toString();
    }

    private void updateDate() {
        // Uses the device configuration's locale for the day/month/year pattern, and takes the
        // date when the view is created.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                context.getResources().getConfiguration().locale);
        String date = sdf.format(new Date());
        dateTv.setText(date);
    }

    @Override
    public View createView() {
        // Inflates with no parent, so the page owner attaches the returned view.
        View v = LayoutInflater.from(context).inflate(
                R.layout.pager_step_count, null);
        stepCountTv = (TextView) v.findViewById(R.id.step_count_tv);
        calorieTv = (TextView) v.findViewById(R.id.calorie_tv);
        distanceTv = (TextView) v.findViewById(R.id.distance_tv);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/123.ttf");
        stepCountTv.setTypeface(typeface);
        calorieTv.setTypeface(typeface);
        distanceTv.setTypeface(typeface);

        dateTv = (TextView) v.findViewById(R.id.date_tv);
        updateDate();

        baseLine1Tv = (TextView) v.findViewById(R.id.base_line1_tv);
        baseLine2Tv = (TextView) v.findViewById(R.id.base_line2_tv);
        baseLine3Tv = (TextView) v.findViewById(R.id.base_line3_tv);

        chartItemStepCountTv = (TextView) v
                .findViewById(R.id.chart_item_step_count_tv);
        chartLayout = (ChartLayout) v.findViewById(R.id.chart);
        chartLayout
                .setOnTouchChartItemListener(new ChartLayout.OnTouchChartItemListener() {
                    @Override
                    public void onItemTouched(ChartItem chartItem, int index) {
                        // An index of -1 clears the label. Any other index is treated as the hour
                        // of the bar and is shown with that bar's progress value.
                        if (index != -1) {
                            chartItemStepCountTv.setText(formatHourSteps(index,
                                    chartItem.getProgress()));
                        } else {
                            chartItemStepCountTv.setText("");
                        }
                    }
                });

        return v;
    }

    /**
     * The parameter order is height then weight, the reverse of the constructor. The views must
     * already exist from createView, and the step total comes from the last bindHourlyData call.
     */
    public void updateMetrics(int height, int weight) {
        this.weight = weight;
        this.height = height;

        calorieTv.setText(""
                + (int) StepCalculator.calculateCalories(weight, height, steps));
        // Keeps one decimal by truncating, not rounding: 3.47 becomes 34, then 3.4.
        distanceTv.setText(""
                + (int) (StepCalculator.calculateDistance(height, steps) * 10)
                / 10f);
    }

    public void bindHourlyData(QueryStepHourListResult r) {
        // Null or empty data returns at once and leaves the previous numbers and chart on screen.
        if (r == null || r.hourlist == null || r.hourlist.size() == 0) {
            return;
        }

        // Hours with no entry keep a zero bar.
        int[] data = new int[24];
        int maxSteps = 0;

        int index = -1;
        StepItem item = null;
        int lastStepCount = 0;

        // Step counts are cumulative; each hour's bar is the difference to the previous entry
        for (int i = 0; i < r.hourlist.size(); i++) {
            item = r.hourlist.get(i);
            // The hour follows the date part of the time string
            item.index = Integer.parseInt(item.time.substring(11));

            // Only the first entry of a run with the same hour counts; later repeats leave both
            // the bar and lastStepCount unchanged.
            if (item.index != index) {
                // With hour 8 at a total of 500 and hour 9 at 1200, bar 8 gets 500 and bar 9 gets
                // 700. The hour must lie in 0 to 23, or the array access throws.
                data[item.index] = item.stepcount - lastStepCount;
                if (data[item.index] > maxSteps) {
                    maxSteps = data[item.index];
                }

                lastStepCount = item.stepcount;
                index = item.index;
            }
        }
        // The list is non-empty here, so item is never null. The total comes from the last entry,
        // even when its hour repeats an earlier one.
        steps = item.stepcount;

        stepCountTv.setText(String.valueOf(steps));
        calorieTv.setText(""
                + (int) StepCalculator.calculateCalories(weight, height, steps));
        distanceTv.setText(""
                + (int) (StepCalculator.calculateDistance(height, steps) * 10)
                / 10f);

        int top = 30000;
        // Scales the chart to the next multiple of 3000 above the tallest bar, with labels at the
        // top, two thirds and one third. A maximum of 7500 gives 2, so the top is 9000 with labels
        // 9000, 6000 and 3000.
        switch (maxSteps / 3000) {
            case 0:
                top = 3000;
                baseLine1Tv.setText("3000");
                baseLine2Tv.setText("2000");
                baseLine3Tv.setText("1000");
                break;
            case 1:
                top = 6000;
                baseLine1Tv.setText("6000");
                baseLine2Tv.setText("4000");
                baseLine3Tv.setText("2000");
                break;
            case 2:
                top = 9000;
                baseLine1Tv.setText("9000");
                baseLine2Tv.setText("6000");
                baseLine3Tv.setText("3000");
                break;
            case 3:
                top = 12000;
                baseLine1Tv.setText("12000");
                baseLine2Tv.setText("8000");
                baseLine3Tv.setText("4000");
                break;
            case 4:
                top = 15000;
                baseLine1Tv.setText("15000");
                baseLine2Tv.setText("10000");
                baseLine3Tv.setText("5000");
                break;
            // A maximum of 15000 or more keeps the initial top of 30000.
            default:
                baseLine1Tv.setText("30000");
                baseLine2Tv.setText("20000");
                baseLine3Tv.setText("10000");
                break;
        }

        // Passes the chosen top and the 24 hourly values to the chart.
        chartLayout.updateData(top, 0, data, null);
    }

    /**
     * Returns a fixed title string, not one taken from resources.
     */
    @Override
    public String getTitle() {
        return "运动";
    }
}
