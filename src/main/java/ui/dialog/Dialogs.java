/*
 * Static helpers that each build one kind of dialog, configure it and show it at once; some return
 * it so the caller can change or dismiss it later. Alert and confirm dialogs are MessageDialog
 * instances with the callbacks passed straight through. The sheets use ConfirmDialog with plain
 * click listeners, and the item menu wraps the caller's listener in a SelectListDialog so the menu
 * closes before that listener runs.
 */
package ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

public class Dialogs {
    public static MessageDialog showAlertDialog(Context context, CharSequence title, CharSequence message, CharSequence positiveText, ButtonDialog.Callback<MessageDialog> okCallback, CharSequence cancelText, ButtonDialog.Callback<MessageDialog> cancelCallback) {
        MessageDialog dialog = new MessageDialog(context, message, positiveText, okCallback, cancelText, cancelCallback);
        // An empty or null title falls back to a fixed default title, so the header never shows
        // blank text.
        dialog.setTitle(TextUtils.isEmpty(title) ? "提示" : title);
        dialog.show();
        return dialog;
    }

    public static MessageDialog showMessage(Context context, CharSequence text) {
        MessageDialog dialog = new MessageDialog(context, text, null, null);
        dialog.show();
        return dialog;
    }

    public static MessageDialog showConfirmDialog(Context context, CharSequence title, CharSequence message, ButtonDialog.Callback<MessageDialog> okCallback, ButtonDialog.Callback<MessageDialog> cancelCallback) {
        MessageDialog dialog = new MessageDialog(context, message, okCallback, cancelCallback);
        dialog.setTitle(TextUtils.isEmpty(title) ? "提示" : title);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    /**
     * Returns nothing, so the caller cannot dismiss this sheet from code; the two listeners are
     * its only hooks.
     */
    public static void showActionSheet(Context context, CharSequence contentText, CharSequence okText, View.OnClickListener okListener, CharSequence cancelText, View.OnClickListener cancelListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.getContentView().setText(contentText);
        dialog.getConfirmButton().setText(okText);
        dialog.getCancelButton().setText(cancelText);

        dialog.setConfirmListener(okListener);
        dialog.setCancelListener(cancelListener);

        dialog.show();
    }

    /**
     * Same as showActionSheet but leaves the button labels untouched.
     */
    public static void showOptionSheet(Context context, CharSequence contentText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.getContentView().setText(contentText);

        dialog.setConfirmListener(okListener);
        dialog.setCancelListener(cancelListener);

        dialog.show();
    }

    public static void showItemMenu(final Context context, List<DialogItem> items, final DialogItem.ItemClickListener listener) {
        final SelectListDialog dialog = new SelectListDialog<>(context, items, null, null);
        dialog.setItemSelectListener(new DialogItem.ItemClickListener() {
            @Override
            public void onItemClick(DialogItem item, int position) {
                // Dismisses before forwarding, so the caller's listener may open another dialog
                // without this menu still on screen; a null listener just closes the menu.
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });
        dialog.setFooterVisible(false);
        dialog.setHeaderVisible(false);
        dialog.show();
    }

    public static void showItemPicker(Context context, List<DialogItem> items, DialogItem.ItemClickListener listener) {
        // The listener goes to ActionListDialog directly, so closing on click is left to that
        // dialog.
        ActionListDialog sheet = new ActionListDialog(context, listener);
        sheet.setItems(items);
        sheet.show();
    }

    public static void showCustomDialog(Context context, PaySelectDialog.PaySelectListener listener) {
        new PaySelectDialog(context, listener).show();
    }

}
