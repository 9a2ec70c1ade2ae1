/*
 * Base dialog made of a header, a body supplied by the subclass and a footer with two buttons, all
 * inflated from one layout. The constructor finds these parts, maps the two footer buttons to a
 * logical left and right according to layout direction, wires one shared click listener, then
 * calls createContentView and adds its view to the body. Clicking a button passes getResult to
 * that button's Callback and then dismisses according to autoDismiss. Subclasses set labels and
 * callbacks through setButtons after construction.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.CompatUtils;

public abstract class ButtonDialog extends Dialog {
    private View root;
    private ViewGroup header;
    private ViewGroup footer;
    private ViewGroup body;

    private TextView titleView;
    private ImageView actionIcon;
    private View actionView;
    private Button leftButton;
    private Button rightButton;

    /**
     * Raw Callback types, so whatever getResult returns is passed through unchecked.
     */
    private Callback leftCallback;
    private Callback rightCallback;
    private boolean autoDismiss = true;

    public ButtonDialog(Context context) {
        this(context, R.style.Theme_Dialog);
    }

    public ButtonDialog(Context context, int theme) {
        super(context, theme);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        root = View.inflate(getContext(), R.layout.dialog_main, null);

        header = (ViewGroup) root.findViewById(R.id.dialog_header);
        body = (ViewGroup) root.findViewById(R.id.dialog_body);
        footer = (ViewGroup) root.findViewById(R.id.dialog_footer);

        titleView = (TextView) header.findViewById(R.id.title);
        actionView = header.findViewById(R.id.action_view);
        actionIcon = (ImageView) header.findViewById(R.id.action_icon);

        Button left = (Button) footer.findViewById(R.id.button_left);
        Button right = (Button) footer.findViewById(R.id.button_right);

        // In right-to-left layouts the fields swap, so leftButton is the view with id
        // button_right; callbacks then follow reading order rather than screen side.
        if (isNormalButtonOrder()) {
            leftButton = left;
            rightButton = right;
        } else {
            leftButton = right;
            rightButton = left;
        }
        // The labels set here are only defaults; setButtons later replaces both the text and the
        // callbacks.
        setupButtons();

        setActionVisible(false);

        // Calls the subclass hook from inside this constructor, before the subclass's field
        // initializers and constructor body have run; the hook can only assign fields, and those
        // fields must not have initializers.
        body.addView(createContentView(getContext()));
        setContentView(root);
    }

    private boolean isNormalButtonOrder() {
        return !CompatUtils.isRtlLayout();
    }

    private void setupButtons() {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == leftButton) {
                    if (leftCallback != null) {
                        // getResult is evaluated at click time, so it reflects the current state
                        // of the content, such as wheel positions.
                        leftCallback.onResult(getResult());
                    }
                } else if (view == rightButton) {
                    if (rightCallback != null) {
                        rightCallback.onResult(getResult());
                    }
                }
                // The right button always closes the dialog; the left one only when auto-dismiss is on.
                if (autoDismiss || view == rightButton) {
                    dismiss();
                }
            }
        };
        // One listener serves both buttons and tells them apart by identity.
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        leftButton.setText("确定");
        rightButton.setText("取消");
    }

    protected abstract View createContentView(Context context);

    protected abstract <T> T getResult();

    public void setIconRes(int resId) {
        actionIcon.setImageResource(resId);
    }

    public void setActionVisible(boolean visible) {
        actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionListener(View.OnClickListener listener) {
        actionView.setOnClickListener(listener);
    }

    public void setHeaderVisible(boolean visible) {
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFooterVisible(boolean visible) {
        footer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackgroundRes(int background) {
        root.setBackgroundResource(background);
        header.setBackgroundResource(background);
        footer.setBackgroundResource(background);
        body.setBackgroundResource(background);
    }

    /**
     * Unlike setBackgroundRes, this also colours the title view.
     */
    public void setBackgroundColor(int color) {
        root.setBackgroundColor(color);
        header.setBackgroundColor(color);
        footer.setBackgroundColor(color);
        body.setBackgroundColor(color);
        titleView.setBackgroundColor(color);
    }

    public void setBackgroundImage(Drawable drawable) {
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (CompatUtils.isJellyBeanOrLater()) {
            root.setBackground(drawable);
            header.setBackground(drawable);
            footer.setBackground(drawable);
            body.setBackground(drawable);
        } else {
            root.setBackgroundDrawable(drawable);
            header.setBackgroundDrawable(drawable);
            footer.setBackgroundDrawable(drawable);
            body.setBackgroundDrawable(drawable);
        }
    }

    public void setButtons(int leftTextId, Callback leftCallback, int rightTextId, Callback rightCallback) {
        setButtons(getContext().getString(leftTextId), leftCallback, getContext().getString(rightTextId), rightCallback);
    }

    public void setButtons(CharSequence leftLabel, Callback leftCallback, CharSequence rightLabel, Callback rightCallback) {
        // Makes both buttons visible even if they were hidden before, and replaces both callbacks;
        // a null callback makes that button run no code of its own.
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);

        leftButton.setText(leftLabel);
        rightButton.setText(rightLabel);

        this.leftCallback = leftCallback;
        this.rightCallback = rightCallback;
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the window title as well as the header text view.
        super.setTitle(title);
        titleView.setText(title);
    }

    public void setTitleIcon(int iconId) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // Any exception from the platform dismiss is printed and swallowed, so callers, including
        // the click listener, never see it.
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Callback<T> {
        void onResult(T data);
    }
}
