/*
 * Wraps a popup window around an inflated panel. Callers fill and style the panel's inner content
 * group, and the show and dismiss calls go straight to the window.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellatec.dafan.R;

import ui.dialog.DismissPopupWindow;

public class PopupPanel {

	private DismissPopupWindow popupWindow;
	/**
	 * Inner group of the panel; addContent and both background setters act on it, not on the root
	 * view passed to the window.
	 */
	private ViewGroup contentGroup;

	public PopupPanel(Context context, int width, int height) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View panelView = inflater.inflate(R.layout.base_popup_panel, null, false);

		contentGroup = (ViewGroup) panelView.findViewById(R.id.popup_content_group);

		// The window holds the whole panel view at the size given in the constructor until setSize
		// is called.
		popupWindow = new DismissPopupWindow(panelView, width, height);

	}

	public void setSize(int width, int height) {
		popupWindow.setHeight(height);
		popupWindow.setWidth(width);
	}

	public void setBackgroundResource(int resId) {
		contentGroup.setBackgroundResource(resId);
	}

	public void setBackgroundColor(int color) {
		contentGroup.setBackgroundColor(color);
	}

	public void addContent(View view) {
		contentGroup.addView(view);
	}

	public void showDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}

	/**
	 * The offsets are in pixels, measured from the anchor's bottom-left corner as PopupWindow
	 * does.
	 */
	public void showDropDownWithOffset(View anchor, int xoff, int yoff) {
		popupWindow.showAsDropDown(anchor, xoff, yoff);
	}

	public void showAtLocation(View anchor, int gravity, int x, int y) {
		popupWindow.showAtLocation(anchor, gravity, x, y);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

}
