/*
 * ActionListDialog shows a panel dialog with a list of action rows and a cancel button. The caller
 * passes an item listener at construction and supplies rows later through setItems, which hands
 * them to the inner adapter. The adapter builds each row once with a holder and fills in its icon
 * and title on every bind. Tapping a row dismisses the dialog and then reports the tapped item and
 * its position. Tapping cancel dismisses the dialog and then calls the optional cancel listener.
 */
package ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import adapter.DataAdapter;

import com.mellatec.common.R;

import java.util.List;

/**
 * 
 * 动作列表对话框
 *
 */
public class ActionListDialog extends PanelDialog {

    private ListView listView;

    private ActionItemAdapter adapter;

    private TextView cancelButton;

    private View.OnClickListener cancelListener;

    public ActionListDialog(Context context, final DialogItem.ItemClickListener listener) {
        super(context);
        // The layout is inflated with no parent, and the dialog's content view is then set to that
        // root view.
        View v = getLayoutInflater().inflate(R.layout.list_dialog_panel, null, false);
        setContentView(v);
        listView = (ListView) v.findViewById(R.id.list_dialog_listview);
        adapter = new ActionItemAdapter(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog without this one still showing.
                dismiss();
                if (listener != null) {
                    // The item is read from the adapter at the tapped position, so it is whatever
                    // list setItems last supplied.
                    listener.onItemClick(adapter.getItem(position), position);
                }
            }
        });
        listView.setAdapter(adapter);
        cancelButton = (TextView) v.findViewById(R.id.msg_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel listener is optional and read at click time, so setCancelListener can
                // be called after construction.
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
    }

    public void setItems(List<DialogItem> items) {
        // Until this is called the adapter has no items set here and the list shows nothing.
        adapter.setItems(items);
    }

    /**
     * The button is exposed so callers can change its text or look; its click handler stays the
     * one installed in the constructor.
     */
    public TextView getCancelButton() {
        return cancelButton;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    class ActionItemAdapter extends DataAdapter<DialogItem> {
        public ActionItemAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.list_dialog_panel_item, null, false);
            // The holder is stored once per created row, and bindItemView reads it back. Rows must
            // therefore come from createItemView.
            v.setTag(new ActionItemHolder(v));

            return v;
        }

        @Override
        protected void bindItemView(View v, DialogItem item, int position, ViewGroup parent) {
            ActionItemHolder h = (ActionItemHolder) v.getTag();
            // A drawable takes precedence over a resource id. An id of zero or less counts as no
            // icon.
            if (item.getIcon() != null) {
                h.icon.setVisibility(View.VISIBLE);
                h.icon.setImageDrawable(item.getIcon());
            } else if (item.getIconResId() > 0) {
                h.icon.setVisibility(View.VISIBLE);
                h.icon.setImageResource(item.getIconResId());
            } else {
                // Every branch sets the visibility, so a row bound again for another item never
                // keeps the icon state of the earlier item.
                h.icon.setVisibility(View.GONE);
            }
            // The title comes from getText.
            h.title.setText(item.getText());
        }

        class ActionItemHolder {
            private ImageView icon;

            private TextView title;

            public ActionItemHolder(View container) {
                icon = (ImageView) container.findViewById(R.id.dialog_panel_item_icon);
                title = (TextView) container.findViewById(R.id.dialog_panel_item_title);
            }
        }
    }

}
