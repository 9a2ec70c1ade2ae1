package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that holds on to the row 0 view so it can rebind row 0 later.
 */
public abstract class HeaderAdapter<Data> extends DataAdapter<Data> {

    private View headerView;

    public HeaderAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        View result;
        if (itemView == null) {
            itemView = createItemView(LayoutInflater.from(getContext()), parent);
        }
        // The first row keeps its view; it is bound once more when the second row is requested.
        if (position == 0) {
            headerView = itemView;
            // Bound each time, since a recycled view may hold another row.
            bindItemView(headerView, getItem(0), 0, parent);
            result = headerView;
        } else {
            // headerView is still null if row 0 has not been requested yet.
            if (position == 1 && headerView != null) {
                bindItemView(headerView, getItem(0), 0, parent);
            }
            bindItemView(itemView, getItem(position), position, parent);
            result = itemView;
        }
        return result;
    }
}
