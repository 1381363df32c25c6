/*
 * Lays out a horizontal row of ChartItem bars built from XML attributes, fills them from arrays in
 * updateData, and turns touches into a selection. Sizes, backgrounds and text colors come from the
 * styled attributes, with -1 meaning unset. selectedItem is the state shared between touch events:
 * a down or move over a bar selects it, and an up or cancel clears it and reports (null, -1) to
 * the listener.
 */
package com.selravan.kidsys.extra.pedometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.selravan.kidsys.R;

public class ChartLayout extends LinearLayout {
    private int reachedBackground;
    private int unreachedBackground;

    private int itemBackground;
    private int reachedDescColor;
    private int unreachedDescColor;

    private OnTouchChartItemListener listener;

    private ChartItem selectedItem;

    public ChartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        int itemCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto",
                "chartItemCount", 0);
        boolean secondProgress = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto",
                "secondProgress", false);

        // A missing or zero count skips all styled attributes, so no items are created and the
        // backgrounds stay 0.
        if (itemCount > 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartLayout);
            // The width defaults to 20 and the description height to 0, and a height of 0 means
            // no description text.
            float itemWidth = a.getDimension(R.styleable.ChartLayout_itemWidth, 20);
            float descHeight = a.getDimension(R.styleable.ChartLayout_descHeight, 0);

            reachedBackground = a.getResourceId(R.styleable.ChartLayout_reachedBackground, R.drawable.selector_chart_progress1);
            unreachedBackground = a.getResourceId(R.styleable.ChartLayout_unreachedBackground, R.drawable.selector_chart_progress1);
            itemBackground = a.getResourceId(R.styleable.ChartLayout_itemBackground, -1);
            reachedDescColor = a.getResourceId(R.styleable.ChartLayout_reachedDescColor, -1);
            unreachedDescColor = a.getResourceId(R.styleable.ChartLayout_unreachedDescColor, -1);

            setOrientation(HORIZONTAL);

            // Must follow the attribute reads, since addItems checks itemBackground.
            addItems(context, itemCount, itemWidth, descHeight, secondProgress);

            a.recycle();
        }
        System.out.print("itemchout:" + itemCount);
    }

    private void addItems(Context context, int itemCount, float iwidth, float descHeight, boolean secondProgress) {
        // One shared parameter object with width 0 and weight 1 gives every item an equal share of
        // the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
        for (int i = 0; i < itemCount; i++) {
            ChartItem item = new ChartItem(context, iwidth, descHeight, secondProgress);
            if (itemBackground != -1) {
                item.setBackgroundResource(itemBackground);
            }
            addView(item, layoutParams);
        }
    }

    public void updateData(int max, int target, int[] progress, String[] desc) {
        // Uses the smaller of the child count and the array length, so children beyond the array
        // keep their old values.
        int itemCount = getChildCount() > progress.length ? progress.length : getChildCount();
        for (int i = 0; i < itemCount; i++) {
            ChartItem item = (ChartItem) getChildAt(i);
            // Max is set first because setProgress clamps against it.
            item.setMax(max);
            item.setProgress(progress[i]);

            // A count equal to the target counts as reached. With a target of 10000, 9999 is
            // unreached and 10000 is reached.
            if (progress[i] < target) {
                item.setProgressBackground(unreachedBackground);
                if (unreachedDescColor != -1) {
                    item.setDescColor(unreachedDescColor);
                }
            } else {
                item.setProgressBackground(reachedBackground);
                if (reachedDescColor != -1) {
                    item.setDescColor(reachedDescColor);
                }
            }

            // Labels are optional, and a short or null array leaves the later labels unchanged.
            if (desc != null && desc.length > i) {
                item.setDesc(desc[i]);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selectedItem != null) {
                    selectedItem.setSelected(false);
                    selectedItem = null;

                    if (listener != null)
                        listener.onItemTouched(null, -1);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Asks the ancestor three levels up to stop intercepting, so the layout must sit
                // at least that deep. There is no break here, so a down also selects a bar just as
                // a move does.
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                Rect r = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    ChartItem item = (ChartItem) getChildAt(i);
                    // Bars with zero progress can never be selected.
                    if (item.getProgress() == 0)
                        continue;

                    item.getGlobalVisibleRect(r);

                    // Raw coordinates and the global visible rectangle are both in screen space.
                    // The first hit wins, and the listener is called on every move inside a bar,
                    // even the one already selected.
                    if (r.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        if (selectedItem != null) {
                            selectedItem.setSelected(false);
                        }

                        item.setSelected(true);
                        selectedItem = item;

                        if (listener != null)
                            listener.onItemTouched(item, i);
                        break;
                    }
                }
                break;
        }
        // The event is always passed on, so children still receive it.
        return super.dispatchTouchEvent(ev);
    }

    public void setOnTouchChartItemListener(OnTouchChartItemListener listener) {
        this.listener = listener;
    }

    public interface OnTouchChartItemListener {
        public void onItemTouched(ChartItem item, int index);
    }
}
