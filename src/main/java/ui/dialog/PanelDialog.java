/*
 * Dialog that slides in at the bottom of the screen and spans the full screen width.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

public class PanelDialog extends Dialog {
    private int height;

    public PanelDialog(Context context) {
        this(context, R.style.DialogPanel);
    }

    public PanelDialog(Context context, int theme) {
        super(context, theme);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Applied only in show, so it must be set before showing; a value of 0 or less keeps the
     * window's current height.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void show() {
        // Window attributes are adjusted just before super.show, so every show picks up the
        // current height and screen width.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogPanelAnimation);
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.width = DisplayUtils.getScreenWidth();
            if (height > 0) {
                p.height = height;
            }
            window.setAttributes(p);
        }
        super.show();
    }



}
