/*
 * DismissPopupWindow is a focusable popup window that closes when the back key is released or when
 * the user touches outside it. The key listener on the content view and the touch interceptor both
 * call dismiss. They are only installed when a content view is given.
 */
package ui.dialog;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.mellatec.common.R;

/**
 * 可退出的PopupWindow
 * 
 */

public class DismissPopupWindow extends PopupWindow {

    public DismissPopupWindow(View contentView, int width, int height) {
        // The final true makes the popup focusable, so its content can receive key events such as
        // back.
        super(contentView, width, height, true);
        setAnimationStyle(R.style.PopupPanel);// 动画
        // A fully transparent background is set, so any drawing comes from the content view
        // itself.
        setBackgroundDrawable(new ColorDrawable(0));
        View v = getContentView();
        if (v != null) {
            // Focusable in touch mode lets the content view hold focus and receive the back key.
            v.setFocusableInTouchMode(true);
            setOutsideTouchable(true);
            v.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // It dismisses only on release, but both down and up are marked handled,
                        // so the back key does not reach views below.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dismiss();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            this.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    // Touches outside the popup are reported as ACTION_OUTSIDE because outside
                    // touch was enabled above.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        dismiss();// 点击popup窗口之外的地方的时候，会dismiss window

                        handled = true;

                    }
                    return handled;
                }

            });
        }
    }

}
