/*
 * SelectListDialog is a button dialog that shows a list of items and remembers the last one
 * tapped, without closing. The list view comes from createContentView, and the adapter comes from
 * the overridable createAdapter. A tap records the item, tells the optional listener, runs the
 * onItemSelected hook and refreshes the list. Callbacks receive the dialog itself, and
 * getSelectedItem gives the last tapped item.
 */
package ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellatec.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 列表选择对话框，可选择一个列表项，点击“确定”或“取消”按钮退出对话框。选择列表项时不会立即退出对话框。
 */
public class SelectListDialog<M extends DialogItem> extends ButtonDialog {

    private ListView listView;

    private ItemListAdapter<M> adapter;

    /**
     * selectedItem is null until the first tap. After that it holds the item most recently tapped.
     */
    private M selectedItem;

    private DialogItem.ItemClickListener itemSelectListener;

    public SelectListDialog(Context context, List<M> selectionItems, int positiveTextRes,
            Callback<? extends SelectListDialog> positiveCallback, int negativeTextRes,
            Callback<? extends SelectListDialog> negativeCallback) {
        super(context);
        setButtons(positiveTextRes, positiveCallback, negativeTextRes, negativeCallback);
        // listView was set by createContentView during super(context), so it can take the adapter
        // here. Subclasses receive createAdapter before their own field initializers run.
        adapter = createAdapter(context, selectionItems);
        listView.setAdapter(adapter);
    }

    public SelectListDialog(Context context, M[] selectionItems, int positiveTextRes,
            Callback<? extends SelectListDialog> positiveCallback, int negativeTextRes,
            Callback<? extends SelectListDialog> negativeCallback) {
        // The array is copied into a modifiable ArrayList before being passed on.
        this(context, new ArrayList<M>(Arrays.asList(selectionItems)), positiveTextRes,
                positiveCallback, negativeTextRes, negativeCallback);
    }

    public SelectListDialog(Context context, List<M> selectionItems,
            Callback<? extends SelectListDialog> positiveCallback,
            Callback<? extends SelectListDialog> negativeCallback) {
        this(context, selectionItems, R.string.ok, positiveCallback, R.string.cancel,
                negativeCallback);
    }

    public SelectListDialog(Context context, M[] selectionItems,
            Callback<? extends SelectListDialog> positiveCallback,
            Callback<? extends SelectListDialog> negativeCallback) {
        this(context, selectionItems, R.string.ok, positiveCallback, R.string.cancel,
                negativeCallback);
    }

    /**
     * 获取选择项列表适配器
     * 
     * @param context
     * @param selectionItems
     */
    protected ItemListAdapter<M> createAdapter(Context context, List<M> selectionItems) {
        // The default adapter uses the given list as its items.
        return new ItemListAdapter<M>(context, selectionItems);
    }

    /**
     * 内容视图获取回调方法。
     */
    @Override
    protected View createContentView(Context context) {
        listView = (ListView) View.inflate(context, R.layout.popups_body_list, null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // The steps run in a fixed order: record the item, call the listener, run the
                // subclass hook, then refresh. The hook and the listener both see the new
                // selection.
                selectedItem = adapter.getItem(position);
                if (itemSelectListener != null) {
                    itemSelectListener.onItemClick(selectedItem, position);
                }
                onItemSelected(selectedItem, position);
                // The refresh lets rows redraw after the hook changes item state, as
                // MultiChoiceDialog does with checks.
                adapter.notifyDataSetChanged();
            }
        });
        return listView;
    }

    /**
     * 选择项点击后回调，子类可重载改方法实现自定义的选择回调。
     * 
     * @param item
     * @param position
     */
    protected void onItemSelected(M item, int position) {

    }

    /**
     * 注册选择项监听器，当有选择项点击时触发。
     * 
     * @param listener
     */
    public void setItemSelectListener(DialogItem.ItemClickListener listener) {
        this.itemSelectListener = listener;
    }

    @Override
    protected Object getResult() {
        // Callbacks get the dialog as their result, so they read the choice through
        // getSelectedItem.
        return getTypedSelf();
    }

    /**
     * 子类重载此方法返回自定义自身对象。
     */
    protected SelectListDialog getTypedSelf() {
        return this;
    }

    /**
     * 返回选择的对象。
     */
    public M getSelectedItem() {
        // This returns null if the user pressed a button without tapping a row.
        return selectedItem;
    }
}
