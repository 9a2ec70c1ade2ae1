/*
 * Stops taps on clickable spans inside a TextView from also clicking its parent. Before each touch
 * event the view clears a flag. While consumeLinkTouch is true it reports the event as handled
 * only if the nested ClickableLinkMovement set that flag during super.onTouchEvent. Only that
 * movement method sets the flag, so it must be the view's movement method, or touches are never
 * consumed. The movement method fires a span on ACTION_UP and selects its range on ACTION_DOWN;
 * otherwise it falls back to plain Touch handling.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * ClassName: TextViewFixTouchConsume.java <br/>
 * Description: 解决TextView点击带link或clickspan时,内部与外层按钮同时被点击的问题
 * 
 */
public class TextViewFixTouchConsume extends TextView {

	private boolean linkTouched;
	private boolean consumeLinkTouch = true;

	public TextViewFixTouchConsume(Context context) {
		super(context);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The flag is cleared before super runs, so a hit from an earlier event cannot carry over;
		// super hands the event to the movement method, which may set it again.
		linkTouched = false;
		boolean superResult = super.onTouchEvent(event);
		// Returning false for non-link touches lets the parent get the tap.
		return consumeLinkTouch ? linkTouched : superResult;
	}

	@Override
	public boolean hasFocusable() {
		// Always reports no focusable content, whatever the view's own settings.
		return false;
	}

	/**
	 * 优化 {@link LinkMovementMethod}. <br>
	 * 最终使用效果: <br>
	 * 一、 点击中clickspan 时不会触发外层View的点击事件.</br> <br>
	 * 二、 按下时选中被点击的 spannable.</br>
	 */
	public static class ClickableLinkMovement extends LinkMovementMethod {

		/**
		 * One shared instance is made on the first call; it keeps no per-widget state, so every
		 * widget can use it.
		 */
		private static ClickableLinkMovement instance;

		public static ClickableLinkMovement getInstance() {
			if (instance == null) {
				instance = new ClickableLinkMovement();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable spantext, MotionEvent event) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Turns view coordinates into text-layout coordinates by removing padding and
				// adding scroll. Example: x=50 with 10px left padding and scrollX 0 gives x=40.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				// off is the character offset nearest x on the touched line; when several spans
				// cover it, only the first one is used.
				int off = layout.getOffsetForHorizontal(line, x);

				// 取到点击的区域是哪个Link
				ClickableSpan[] link = spantext.getSpans(off, off, ClickableSpan.class);

				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else if (action == MotionEvent.ACTION_DOWN) {
						// 设置容器点击改变选中span的背景色
						Selection.setSelection(spantext, spantext.getSpanStart(link[0]),
								spantext.getSpanEnd(link[0]));
					}

					// The flag is set on both DOWN and UP hits, so the view consumes the whole
					// press.
					if (widget instanceof TextViewFixTouchConsume) {
						((TextViewFixTouchConsume) widget).linkTouched = true;
					}
					return true;
				} else {
					// A miss clears any earlier span selection and still lets Touch scroll, but
					// returns false so the tap can reach the parent.
					Selection.removeSelection(spantext);
					Touch.onTouchEvent(widget, spantext, event);
					return false;
				}
			} else {
				// Other actions such as MOVE and CANCEL only scroll through Touch and never fire
				// or select a span.
				return Touch.onTouchEvent(widget, spantext, event);
			}
		}
	}
}
