/*
 * MultiChoiceDialog is a list dialog whose rows toggle their own checked state on each tap. It
 * swaps the base list adapter for a checkable one and keeps a typed reference to that adapter. The
 * reference is used to refresh rows and to collect the checked items. Callbacks receive the dialog
 * itself, and callers read the selection from it with getCheckedItems.
 */
package ui.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 可进行多项选择的对话框，可选择任意多项，可多次点击同一列表项勾选与否。选择列表项后不立即退出对话框，点击“确定”或“取消”按钮退出对话框。
 * 
 */
public class MultiChoiceDialog extends SelectListDialog<CheckableItem> {

    /**
     * adapter2 is assigned inside createAdapter, which the SelectListDialog constructor calls. It
     * has no initializer, so that assignment is not reset once the super constructor returns.
     */
    private CheckableListAdapter adapter2;

    public MultiChoiceDialog(Context context, List<CheckableItem> items, int positiveTextRes,
            Callback<MultiChoiceDialog> positiveCallback, int negativeTextRes,
            Callback<MultiChoiceDialog> negativeCallback) {
        super(context, items, positiveTextRes, positiveCallback, negativeTextRes, negativeCallback);
    }

    public MultiChoiceDialog(Context context, CheckableItem[] items, int positiveTextRes,
            Callback<MultiChoiceDialog> positiveCallback, int negativeTextRes,
            Callback<MultiChoiceDialog> negativeCallback) {
        // The array is copied into a modifiable ArrayList before being passed on.
        this(context, new ArrayList<CheckableItem>(Arrays.asList(items)), positiveTextRes,
                positiveCallback, negativeTextRes, negativeCallback);
    }

    public MultiChoiceDialog(Context context, List<CheckableItem> items,
            Callback<MultiChoiceDialog> positiveCallback,
            Callback<MultiChoiceDialog> negativeCallback) {
        super(context, items, positiveCallback, negativeCallback);
    }

    public MultiChoiceDialog(Context context, CheckableItem[] items,
            Callback<MultiChoiceDialog> positiveCallback,
            Callback<MultiChoiceDialog> negativeCallback) {
        this(context, new ArrayList<CheckableItem>(Arrays.asList(items)), positiveCallback,
                negativeCallback);
    }

    @Override
    protected ItemListAdapter<CheckableItem> createAdapter(Context context,
            List<CheckableItem> selectionItems) {
        adapter2 = new CheckableListAdapter(context, selectionItems);
        return adapter2;
    }

    /**
     * 对列表项选择进行响应，改变选择对象的勾选状态，并刷新列表。
     */
    @Override
    protected void onItemSelected(CheckableItem item, int position) {
        // Tapping the same row twice leaves it as it was: checked becomes unchecked, then checked
        // again.
        item.setChecked(!item.isChecked());
        // The base click handler also notifies the adapter after this hook, so the list is
        // refreshed twice per tap.
        adapter2.notifyDataSetChanged();
    }

    /**
     * 获取已经被勾选的选择项列表。
     */
    public List<CheckableItem> getCheckedItems() {
        // This scans the adapter's items in list order and returns a new list. With rows A, B and
        // C where A and C are checked, it returns [A, C].
        List<CheckableItem> allItems = adapter2.getItems();
        List<CheckableItem> checkedItems = new ArrayList<CheckableItem>();
        for (CheckableItem item : allItems) {
            if (item.isChecked()) {
                checkedItems.add(item);
            }
        }
        return checkedItems;
    }

    /**
     * It routes through getMultiChoiceSelf so subclasses can return their own type from one place.
     */
    @Override
    protected SelectListDialog getTypedSelf() {
        return getMultiChoiceSelf();
    }

    protected MultiChoiceDialog getMultiChoiceSelf() {
        return this;
    }

    @Override
    protected Object getResult() {
        return getMultiChoiceSelf();
    }

}
