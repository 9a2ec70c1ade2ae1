/*
 * ListPopup is a dismissable popup that lists DialogItem titles. Callers set the items and an
 * optional click listener. A tap calls that listener first and then closes the popup. The popup
 * keeps the list given to setItems, and addItem appends to that same list before refreshing the
 * adapter.
 */
package ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import adapter.DataAdapter;

import com.mellatec.common.R;

import java.util.List;

/**
 * 列表弹出框
 * 
 */
public class ListPopup extends DismissPopupWindow {

    private Context context;

    private ListView listView;

    private List<DialogItem> items;

    private PopupItemAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;

    public ListPopup(Context context, int width, int height) {
        // The content view is inflated before the super constructor runs, because
        // DismissPopupWindow only installs its back-key and outside-touch handling when a content
        // view exists.
        super(View.inflate(context, R.layout.list_popup_panel, null), width, height);
        this.context = context;
        listView = (ListView) getContentView().findViewById(R.id.pop_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the dialogs, the listener runs before dismiss, so it still sees the popup
                // as showing.
                if (itemClickListener != null)
                    itemClickListener.onItemClick(parent, view, position, id);
                dismiss();
            }
        });
        adapter = new PopupItemAdapter(context);
        listView.setAdapter(adapter);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(List<DialogItem> items) {
        // The list is stored by reference so addItem can append to it.
        this.items = items;
        adapter.setItems(this.items);
    }

    public DialogItem getItem(int position) {
        // The position is the same index passed to the item click listener.
        return adapter.getItem(position);
    }

    public void addItem(DialogItem item) {
        // setItems must have been called first, because this appends to the stored list and only
        // then notifies the adapter.
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    private class PopupItemAdapter extends DataAdapter<DialogItem> {

        public PopupItemAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.list_popup_item, null, false);
            // Each created row carries a holder with its title view, and bindItemView reads that
            // holder back.
            v.setTag(new PopupItemHolder((TextView) v.findViewById(R.id.popup_title)));
            return v;
        }

        @Override
        protected void bindItemView(View v, DialogItem item, int position, ViewGroup parent) {
            PopupItemHolder holder = (PopupItemHolder) v.getTag();
            // Only the item's text is shown; icons are not displayed in this popup.
            holder.titleView.setText(item.getText());
        }

        class PopupItemHolder {
            private TextView titleView;

            public PopupItemHolder(TextView titleView) {
                this.titleView = titleView;
            }
        }
    }
}
