// Stand-in for the kankan android-wheel widget (kankan.wheel.widget.adapters.WheelViewAdapter).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives the wheel its items: how many there are and the view of each.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, ViewGroup parent);
}
