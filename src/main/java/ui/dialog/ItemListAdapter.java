package ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.DataAdapter;

import com.mellatec.common.R;

import java.util.List;

/**
 * List adapter for dialog items: icon, title and subtitle on each row. Subclasses may use another
 * row layout with the same ids and show their own image through bindItem.
 */
public class ItemListAdapter<M extends DialogItem> extends DataAdapter<M> {

    public ItemListAdapter(Context context, List<M> items) {
        super(context, items);
    }

    /**
     * The row layout must hold the ids icon, title and subtitle.
     */
    protected int getItemLayoutResId() {
        return R.layout.popups_list_item;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(getItemLayoutResId(), parent, false);
        v.setTag(new ItemHolder(v));
        return v;
    }

    @Override
    protected void bindItemView(View itemView, M item, int position, ViewGroup parent) {
        ItemHolder holder = (ItemHolder) itemView.getTag();
        holder.titleView.setText(item.getText());
        // The subtitle line is removed from layout when there is no subtitle.
        CharSequence subtitle = item.getSubtitle();
        holder.subtitleView.setText(subtitle);
        holder.subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        bindItem(holder, item);
    }

    /**
     * Shows the item's icon, or no icon view when it has none. Subclasses override this to put
     * their own image in the icon view.
     */
    protected void bindItem(ItemHolder holder, M item) {
        holder.iconView.setImageDrawable(item.getIcon());
        holder.iconView.setVisibility(item.getIcon() != null ? View.VISIBLE : View.GONE);
    }

    public static class ItemHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;

        public ItemHolder(View itemView) {
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
        }

        public ImageView getIconView() {
            return iconView;
        }
    }
}
