/*
 * PaySelectDialog shows a panel of payment choices and a cancel button. Tapping a choice dismisses
 * the dialog and then calls the matching method on the optional listener. Cancel only dismisses.
 * The epay panel is disabled at construction, so its click handler does not fire unless the panel
 * is enabled again.
 */
package ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.R;

public class PaySelectDialog extends PanelDialog {

    private TextView cancelView;

    private View epayPanel;

    private View alipayPanel;

    private View aliQuickPanel;

    public PaySelectDialog(Context context, final PaySelectListener listener) {
        super(context);

        View v = getLayoutInflater().inflate(R.layout.pay_select_dialog_panel, null, false);
        setContentView(v);
        cancelView = (TextView) v.findViewById(R.id.pay_cancel);
        epayPanel = v.findViewById(R.id.epay_panel);
        alipayPanel = v.findViewById(R.id.alipay_panel);
        aliQuickPanel = v.findViewById(R.id.ali_quick_panel);
        // A disabled view does not deliver clicks, and setting the click listener below does not
        // enable it again.
        epayPanel.setEnabled(false);
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel calls no listener method.
                dismiss();
            }
        });

        epayPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each choice dismisses first, then reports the choice. A null listener just
                // closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onEpaySelected();
                }
            }
        });

        alipayPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAlipaySelected();
                }
            }
        });

        aliQuickPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAliQuickPaySelected();
                }
            }
        });

    }

    /**
     * The dialog calls one method of PaySelectListener per tapped choice, each after the dialog is
     * dismissed.
     */
    public interface PaySelectListener {

        void onEpaySelected();

        void onAlipaySelected();

        void onAliQuickPaySelected();
    }
}
