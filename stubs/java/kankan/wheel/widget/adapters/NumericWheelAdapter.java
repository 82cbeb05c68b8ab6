/*
 * Stand-in for kankan.wheel (android-wheel): the numbers from min to max, each written with an optional format.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Unlike android-wheel, which builds a TextView by default, items here need setItemResource and
 * setItemTextResource first.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context, NO_RESOURCE, NO_RESOURCE);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public CharSequence getItemText(int index) {
        final int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}
