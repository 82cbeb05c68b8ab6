/*
 * Stand-in for kankan.wheel (android-wheel): a wheel adapter whose items are texts, shown in a TextView of the item
 * layout.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * getItem always inflates itemResourceId and finds itemTextResourceId, with no range check;
 * android-wheel returns null for an index out of range and treats NO_RESOURCE specially.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected static final int NO_RESOURCE = 0;

    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemResourceId, parent, false);
        }
        ((TextView) convertView.findViewById(itemTextResourceId)).setText(getItemText(index));
        return convertView;
    }
}
