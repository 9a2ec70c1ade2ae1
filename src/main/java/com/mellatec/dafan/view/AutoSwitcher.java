/*
 * A plain View subclass that only passes the three standard constructor forms to View, with no
 * drawing or behaviour of its own.
 */
package com.mellatec.dafan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AutoSwitcher extends View {
    public AutoSwitcher(Context context) {
        super(context);
    }

    public AutoSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
