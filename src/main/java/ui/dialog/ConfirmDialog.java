/*
 * ConfirmDialog shows a message panel with confirm and cancel buttons. Callers fill in the message
 * through getContentView and can restyle the buttons through their getters. Each button dismisses
 * the dialog first and then calls its optional listener, which is read when the button is clicked.
 */
package ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.R;

/**
 * 带确认和取消按钮的消息对话框
 */
public class ConfirmDialog extends PanelDialog {

    private TextView cancelButton;

    private View.OnClickListener cancelListener;

    private TextView confirmButton;

    private View.OnClickListener confirmListener;

    private TextView contentView;

    public ConfirmDialog(Context context) {
        super(context);
        // The panel layout is inflated without a parent and becomes the dialog's whole content
        // view.
        View v = getLayoutInflater().inflate(R.layout.message_dialog_panel, null, false);
        setContentView(v);
        contentView = (TextView) v.findViewById(R.id.msg_content);
        confirmButton = (TextView) v.findViewById(R.id.msg_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs after the dialog has been asked to
                // close, even when no listener is set.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
        cancelButton = (TextView) v.findViewById(R.id.msg_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
    }

    /**
     * The message has no setter, so text is set on this view directly.
     */
    public TextView getContentView() {
        return contentView;
    }

    public TextView getConfirmButton() {
        return confirmButton;
    }

    public TextView getCancelButton() {
        return cancelButton;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
