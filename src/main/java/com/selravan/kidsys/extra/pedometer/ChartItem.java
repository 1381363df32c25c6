/*
 * Draws one vertical bar of a chart, with an optional text row on top and the bar beneath it, both
 * pushed to the bottom of the vertical layout. setMax must come before setProgress, because
 * setProgress clamps against the current max and then resizes the bar at once. Heights come from
 * getHeight(), so they follow the size of the last layout. In two-stage mode the bar is a
 * container, and its inner highlight view marks progress below 10000.
 */
package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;

public class ChartItem extends LinearLayout {

    private View bar;
    private View highlight;
    private TextView descText;
    private float descHeight;
    private int max;
    private int progress;

    public ChartItem(Context context, float width, float descHeight, boolean secondProgress) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        setFocusable(true);
        setClickable(true);

        this.descHeight = descHeight;
        // With no text height, descText stays null, and setDesc and setDescColor then do nothing.
        if (descHeight > 0) {
            descText = new TextView(context);
            descText.setTextSize(10);
            descText.setGravity(Gravity.CENTER_HORIZONTAL);
            descText.setMaxLines(1);
            addView(descText, new LayoutParams(LayoutParams.FILL_PARENT, (int) descHeight));
        }

        if (secondProgress) {
            LinearLayout progressLayout = new LinearLayout(context);
            progressLayout.setOrientation(VERTICAL);
            progressLayout.setGravity(Gravity.BOTTOM);

            highlight = new View(context);
            highlight.setBackgroundResource(R.drawable.selector_chart_progress3);
            progressLayout.addView(highlight, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            bar = progressLayout;
        } else {
            bar = new View(context);
        }

        LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Half the width goes to each side, so a width of 20 leaves 10 pixels of margin on the
        // left and 10 on the right.
        barLayoutParams.leftMargin = barLayoutParams.rightMargin = (int) (width / 2);
        addView(bar, barLayoutParams);
    }

    private void updateBarHeight() {
        int value;
        if (max != 0) {
            // Scales progress to the space under the text row. For example, max 3000, progress
            // 1500, height 200 and text height 20 give 0.5 * 180 = 90.
            value = progress == 0 ? 0 : (int) ((float) progress / max * (getHeight() - descHeight));
        } else {
            value = 0;
        }

        // 更新bar高度
        LayoutParams barLayoutParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
        barLayoutParams.height = value;
        bar.setLayoutParams(barLayoutParams);
    }

    private void updateBarHeights() {
        int scaleHeight = 0;
        int keepHeight = 0;
        if (max != 0) {
            if (progress == 0) {
                scaleHeight = keepHeight = 0;
            } else if (progress < 10000) {
                scaleHeight = (int) (10000f / max * (getHeight() - descHeight));
                keepHeight = (int) (progress / 10000f * scaleHeight);
            } else {
                scaleHeight = (int) ((float) progress / max * (getHeight() - descHeight));
            }
        }

        // 更新bar高度
        LayoutParams barLayoutParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
        barLayoutParams.height = scaleHeight;
        bar.setLayoutParams(barLayoutParams);

        LinearLayout.LayoutParams progressLayoutParams = (LinearLayout.LayoutParams) highlight.getLayoutParams();
        progressLayoutParams.height = keepHeight;
        highlight.setLayoutParams(progressLayoutParams);
    }

    public int getProgress() {
        return progress;
    }

    public void setDesc(String desc) {
        if (descText != null)
            descText.setText(desc);
    }

    public void setDescColor(int resId) {
        if (descText != null)
            descText.setTextColor(getResources().getColorStateList(resId));
    }

    public void setMax(int max) {
        this.max = max < 0 ? 0 : max;
    }

    public void setProgress(int progress) {
        this.progress = progress < 0 ? 0 : progress;
        // Clamped into 0..max, so while max is still 0, any progress becomes 0.
        this.progress = this.progress > max ? max : this.progress;

        // 第二阶段表示
        if (highlight != null) {
            updateBarHeights();
        } else {
            updateBarHeight();
        }

    }

    public void setProgressBackground(int resId) {
        // In two-stage mode this sets the container's background, and the highlight keeps its own.
        bar.setBackgroundResource(resId);
    }
}
