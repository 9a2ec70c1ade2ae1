/*
 * CheckableListAdapter is an item list adapter for CheckableItem rows that uses a checkable row
 * layout. It shows each item's checked state as a checked or unchecked checkbox image in the row's
 * icon view.
 */
package ui.dialog;

import android.content.Context;

import com.mellatec.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckableListAdapter extends ItemListAdapter<CheckableItem> {

    public CheckableListAdapter(Context context, List<CheckableItem> itemList) {
        super(context, itemList);
    }

    public CheckableListAdapter(Context context, CheckableItem[] itemArray) {
        // The array is copied into a new ArrayList, so the adapter's list can grow or shrink
        // without touching the caller's array.
        this(context, new ArrayList<CheckableItem>(Arrays.asList(itemArray)));
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.popups_checkable_list_item;
    }

    @Override
    protected void bindItem(ItemHolder holder, CheckableItem item) {
        // The image is chosen from the item's state at each bind, so a change to an item shows
        // after the list is refreshed.
        holder.getIconView().setImageResource(
                item.isChecked() ? R.drawable.img_checkbox_multiselect_checked
                        : R.drawable.img_checkbox_multiselect_unchecked);
    }

}
