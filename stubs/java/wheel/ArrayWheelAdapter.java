// Stand-in for the kankan android-wheel widget's text adapter over an array
// (kankan.wheel.widget.adapters.ArrayWheelAdapter, imported by this project as wheel.ArrayWheelAdapter).
package wheel;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Shows each array element as text. With an item layout set, the text goes into the TextView
 * given by setItemTextResource; otherwise each item is a centred TextView of the text size.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private static final int DEFAULT_TEXT_SIZE = 18;

    private final Context context;
    private final T[] items;
    private int itemResource;
    private int itemTextResource;
    private int textSize = DEFAULT_TEXT_SIZE;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, ViewGroup parent) {
        TextView textView;
        View view;
        if (itemResource != 0) {
            view = LayoutInflater.from(context).inflate(itemResource, parent, false);
            textView = (TextView) view.findViewById(itemTextResource);
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            view = textView;
        }
        textView.setText(String.valueOf(items[index]));
        return view;
    }
}
