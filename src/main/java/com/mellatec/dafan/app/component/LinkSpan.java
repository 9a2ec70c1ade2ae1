/*
 * Marks a text range as clickable, draws it in a settable color with optional underline, and on
 * click passes its stored URL and value to a listener.
 */
package com.mellatec.dafan.app.component;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {

	private static final int DEFAULT_COLOR = 0xFFDA444F;

	private String linkUrl;
	private String linkValue;
	private OnLinkClickListener listener;

	private boolean underlined = false;
	private int color = DEFAULT_COLOR;

	public LinkSpan(String linkUrl, String value, OnLinkClickListener listener) {
		this.linkUrl = linkUrl;
		this.linkValue = value;
		this.listener = listener;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setUnderlined(boolean enable) {
		underlined = enable;
	}

	/**
	 * Only the color and underline flag are applied, which replaces ClickableSpan's default link
	 * styling. Setter changes show up the next time the span is drawn.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(underlined);
	}

	@Override
	public void onClick(View widget) {
		// With no listener, a click does nothing.
		if (listener != null) {
			listener.onLinkClick(linkUrl, linkValue);
		}
	}

	public static interface OnLinkClickListener {

		void onLinkClick(String linkUrl, String value);
	}

}
