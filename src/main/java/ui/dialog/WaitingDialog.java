/*
 * Modal progress dialog showing a spinning image and a message. show starts the rotation animation
 * after the window appears, and a dismiss listener set in the constructor stops it again.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.R;

public class WaitingDialog extends Dialog {
    private static final String TAG = "WaitingDialog";

    private View contentView;
    private ImageView progressView;
    private TextView messageView;

    private Animation rotateAnimation;

    public WaitingDialog(Context context) {
        super(context, R.style.Theme_Dialog_Waiting);

        // Touches outside do not close it, but cancelable is left at the platform default, so the
        // back key still can.
        setCanceledOnTouchOutside(false);

        contentView = View.inflate(context, R.layout.dialog_body_waiting, null);
        progressView = (ImageView) contentView.findViewById(R.id.waiting_progress);
        messageView = (TextView) contentView.findViewById(R.id.waiting_message);

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);

        setContentView(contentView);
        contentView.setBackgroundResource(R.drawable.bg_dialog_waiting);

        // A later setOnDismissListener call replaces this listener, and the animation would then
        // not be cleared on dismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressView.clearAnimation();
            }
        });
    }

    public WaitingDialog(Context context, int messageId) {
        this(context);
        setMessageRes(messageId);
    }

    public void setProgressResource(int resId) {
        progressView.setImageResource(resId);
    }

    public void setProgressDrawable(Drawable drawable) {
        progressView.setImageDrawable(drawable);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessageRes(int messageId) {
        messageView.setText(messageId);
    }

    @Override
    public void show() {
        super.show();
        // Started after super.show so the view is attached; the same Animation object is reused on
        // every show.
        progressView.startAnimation(rotateAnimation);
    }


}
