/*
 * Builds a dropdown popup of clickable text rows from DialogItem entries on top of PopupPanel.
 * Each constructor inflates a container, sets the background, and adds one row per item with its
 * icon left of the title and dividers between rows. It then resizes the window to fit the row
 * count. The second constructor also applies caller text and divider colors. A row click dismisses
 * the popup before reporting the item and its index to the listener.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.dafan.R;

import ui.dialog.DialogItem;

public class SimplePopup extends PopupPanel {

	private LinearLayout itemGroup;

	public SimplePopup(Context context, int width, DialogItem[] items, final DialogItem.ItemClickListener listener) {
		// The window starts 10 px high and only the setSize at the end changes that, so with no
		// items it keeps this height.
		super(context, width, 10);

		LayoutInflater inflater = LayoutInflater.from(context);

		View layout = inflater.inflate(R.layout.simple_popup_layout, null, false);

		itemGroup = (LinearLayout) layout.findViewById(R.id.simple_group);

		// The background goes on PopupPanel's content group, which wraps this layout.
		setBackgroundResource(R.drawable.bg_pop_window);
		addContent(layout);

		DialogItem item = null;

		// The early return comes after the container is added, so an empty popup still shows its
		// background.
		if (items == null || items.length <= 0) {
			// at least one item
			return;
		}

		int length = items.length;
		for (int i = 0; i < length; i++) {
			item = items[i];

			layout = inflater.inflate(R.layout.simple_popup_item_layout, null, false);
			ItemHolder itemHolder = new ItemHolder(layout);

			// A drawable wins over a resource id; with neither, passing all zeros clears any
			// compound drawables. The icon always sits on the left.
			if (item.getIcon() != null) {
				itemHolder.title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null,
						null);
			} else if (item.getIconResId() > 0) {
				itemHolder.title.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
			} else {
				itemHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			itemHolder.title.setText(item.getText());

			final DialogItem clickItem = item;
			final int clcikIndex = i;
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The popup is dismissed before the listener runs.
					SimplePopup.this.dismiss();
					if (listener != null) {
						listener.onItemClick(clickItem, clcikIndex);
					}
				}
			});

			// One params object serves both the row and its divider: full width and content
			// height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemGroup.addView(layout, params);

			// Dividers go only between rows, so n items get n-1 dividers.
			if (i != (length - 1)) {
				layout = inflater.inflate(R.layout.simple_popup_item_divider_layout, null, false);
				itemGroup.addView(layout, params);
			}
		}

		// Each row counts as 40dp plus 12dp once, with dividers not counted separately. Example: 4
		// items give 4*40 + 12 = 172dp, converted to pixels.
		setSize(width, DisplayUtils.dpToPx(40) * length + DisplayUtils.dpToPx(12));
	}
	
	/**
	 * Same build as above, but background is a drawable resource and textColor and dividerColor
	 * are color ints applied to each row and divider.
	 */
	public SimplePopup(Context context, int width, int background, int textColor, int dividerColor, 
			DialogItem[] items, final DialogItem.ItemClickListener listener) {
		
		super(context, width, 10);

		LayoutInflater inflater = LayoutInflater.from(context);

		View layout = inflater.inflate(R.layout.simple_popup_layout, null, false);

		itemGroup = (LinearLayout) layout.findViewById(R.id.simple_group);

		setBackgroundResource(background);
		addContent(layout);

		DialogItem item = null;

		if (items == null || items.length <= 0) {
			// at least one item
			return;
		}

		int length = items.length;
		for (int i = 0; i < length; i++) {
			item = items[i];

			layout = inflater.inflate(R.layout.simple_popup_item_layout, null, false);
			ItemHolder itemHolder = new ItemHolder(layout);

			if (item.getIcon() != null) {
				itemHolder.title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null,
						null);
			} else if (item.getIconResId() > 0) {
				itemHolder.title.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
			} else {
				itemHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			// The caller's color is set on every row title, which is a color int, not a resource
			// id.
			itemHolder.title.setTextColor(textColor);
			itemHolder.title.setText(item.getText());

			final DialogItem clickItem = item;
			final int clcikIndex = i;
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SimplePopup.this.dismiss();
					if (listener != null) {
						listener.onItemClick(clickItem, clcikIndex);
					}
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemGroup.addView(layout, params);

			if (i != (length - 1)) {
				layout = inflater.inflate(R.layout.simple_popup_item_divider_layout, null, false);
				// The color goes on the inner divider_line view, not on the divider layout's root.
				layout.findViewById(R.id.divider_line).setBackgroundColor(dividerColor);
				itemGroup.addView(layout, params);
			}
		}

		// Same height rule as the first constructor, so the color arguments never change the size.
		setSize(width, DisplayUtils.dpToPx(40) * length + DisplayUtils.dpToPx(12));
		
	}

	/**
	 * Looks up each row's title view once so the constructor can set its icon, color and text.
	 */
	class ItemHolder {

		TextView title;

		public ItemHolder(View view) {
			title = (TextView) view.findViewById(R.id.p_title);
		}
	}

}
