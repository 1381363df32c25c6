/*
 * Supplies the text for each position of a wheel showing consecutive integers from minValue to
 * maxValue inclusive, optionally formatted with a String.format pattern; index 0 maps to minValue.
 */
package com.selravan.kidsys.extra.datepicker;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {
    private int minValue;
    private int maxValue;

    public NumericWheelAdapter() {
        this(0, 9);
    }

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    private String format;

    @Override
    public int getItemsCount() {
        // The range is inclusive, so 1..12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            if (format != null) {
                return String.format(format, value);
            } else {
                return Integer.toString(value);
            }
        }
        // An index outside 0..count-1 gives null rather than an exception.
        return null;
    }

    @Override
    public int getMaximumLength() {
        int length = Integer.toString(Math.max(Math.abs(maxValue), Math.abs(minValue))).length();
      
        // Adds one character for the minus sign when the range reaches below zero, e.g. -5..12
        // gives length 2 for "12" plus 1, so 3.
        return minValue < 0 ? length + 1 : length;
    }
}
