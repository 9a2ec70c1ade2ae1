/*
 * Builds a panel dialog that lists DialogItem rows, each with an optional icon and a title,
 * separated by dividers, with an optional cancel row at the end. The dialog height is worked out
 * from the row count. A click on a row dismisses the dialog and then reports the item and its
 * index to the listener.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.dafan.R;

import ui.dialog.DialogItem;
import ui.dialog.PanelDialog;

public class ListDialog extends PanelDialog {

	public ListDialog(Context context, DialogItem[] items, final DialogItem.ItemClickListener listener, boolean showCancel) {
		super(context);

		LayoutInflater layoutInflater = getLayoutInflater();

		View view = layoutInflater.inflate(R.layout.simple_dialog_panel, null, false);
		LinearLayout dlgContent = (LinearLayout) view.findViewById(R.id.dialog_panel_group);

		setContentView(view);

		// With null or empty items the content view is set but empty. There is no cancel row and
		// no setHeight call, so showCancel is ignored.
		if (items == null || items.length <= 0) {
			return;
		}

		final int length = items.length;
		DialogItem item = null;
		for (int i = 0; i < length; i++) {
			View layout = layoutInflater.inflate(R.layout.dialog_panel_item, null, false);

			ImageView icon = (ImageView) layout.findViewById(R.id.dialog_panel_icon);
			TextView title = (TextView) layout.findViewById(R.id.dialog_panel_title);

			item = items[i];

			// A drawable icon wins over a resource id; an id of zero or less with no drawable
			// hides the icon.
			if (item.getIcon() != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(item.getIcon());
			} else if (item.getIconResId() > 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(item.getIconResId());
			} else {
				icon.setVisibility(View.GONE);
			}

			title.setText(item.getText());

			dlgContent.addView(layout);

			// Dividers go only between rows, so n items get n-1 dividers.
			if (i != (length - 1)) {
				View divider = layoutInflater.inflate(R.layout.dialog_panel_divider, null, false);
				dlgContent.addView(divider);
			}

			final DialogItem clickItem = item;
			// Copied into finals so each row's listener keeps its own item and index.
			final int clcikIndex = i;
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the listener runs, so the listener can open
					// another dialog without this one in the way.
					ListDialog.this.dismiss();
					if (listener != null) {
						listener.onItemClick(clickItem, clcikIndex);
					}
				}
			});

		}

		if (showCancel) {
			View cancelLayout = layoutInflater.inflate(R.layout.dialog_panel_cancel, null, false);
			dlgContent.addView(cancelLayout);

			cancelLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ListDialog.this.dismiss();
				}
			});
		}

		// Each row counts as 54dp and the cancel row as 62dp; dividers are not counted. Example: 3
		// items with cancel give 3*54 + 62 = 224dp, converted to pixels.
		int height = length * DisplayUtils.dpToPx(54);
		height += showCancel ? DisplayUtils.dpToPx(62) : 0;
		setHeight(height);
	}

}
