/*
 * Base list adapter that holds a List and a Context and splits row creation from row binding.
 * getView reuses a recycled view when it gets one, otherwise asks the subclass to inflate a new
 * one, then always asks the subclass to bind the item at that position. A null list counts as
 * empty, and getItem then returns null.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class DataAdapter<Data> extends BaseAdapter {
    private Context context;
    private List<Data> items;


    public DataAdapter(Context context) {
        this.context = context;
    }

    public DataAdapter(Context context, List<Data> items) {
        this(context);
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Keeps the caller's list object itself, so later changes made to that list show only after
     * another notifyDataSetChanged call.
     */
    public void setItems(List<Data> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Data> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Data getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = createItemView(LayoutInflater.from(context), parent);
        }
        bindItemView(itemView, getItem(position), position, parent);
        return itemView;
    }

    protected abstract View createItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract void bindItemView(View itemView, Data data, int position, ViewGroup parent);
}
