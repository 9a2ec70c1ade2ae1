/*
 * OptionDialog is an abstract button dialog with one checkable option above a scrolling content
 * area. A subclass supplies that content through createContentView2. The option toggles on each
 * tap before the optional click listener runs. Callers read the option's state with
 * isOptionChecked, typically from the button callbacks, which receive the dialog itself.
 */
package ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import com.mellatec.common.R;

/**
 * 含有可勾选选项的对话框，点击“确定”按钮后可获取选项勾选状态。
 * 
 */
public abstract class OptionDialog extends ButtonDialog {

    private ScrollView contentScroll;

    private CheckedTextView optionView;

    private View.OnClickListener optionClickListener;

    @Override
    protected Object getResult() {
        return getTypedSelf();
    }

    /**
     * 
     * @param context
     * @param optionTextRes
     *            选项卡文本
     * @param positiveTextRes
     *            确认按钮文本
     * @param positiveCallback
     *            确认按钮回调接口
     * @param negativeTextRes
     *            取消按钮文本
     * @param negativeCallback
     *            取消按钮回调接口
     */
    public OptionDialog(Context context, int optionTextRes, int positiveTextRes,
            Callback<OptionDialog> positiveCallback, int negativeTextRes,
            Callback<OptionDialog> negativeCallback) {
        // optionView is used right after this call, so createContentView must already have run
        // during super(context).
        super(context);

        setButtons(positiveTextRes, positiveCallback, negativeTextRes, negativeCallback);
        optionView.setText(optionTextRes);
        optionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle happens before the listener, so the listener sees the new checked
                // state.
                optionView.setChecked(!optionView.isChecked());
                if (optionClickListener != null) {
                    optionClickListener.onClick(v);
                }
            }
        });
    }

    public OptionDialog(Context context, int optionTextRes,
            Callback<OptionDialog> positiveCallback, Callback<OptionDialog> negativeCallback) {
        this(context, optionTextRes, R.string.ok, positiveCallback, R.string.cancel,
                negativeCallback);
    }

    /**
     * 注册选项点击监听器。
     * 
     * @param l
     */
    public void setOptionClickListener(View.OnClickListener l) {
        optionClickListener = l;
    }

    @Override
    protected final View createContentView(Context context) {
        View v = View.inflate(context, R.layout.dialog_body_option, null);
        optionView = (CheckedTextView) v.findViewById(R.id.option);
        contentScroll = (ScrollView) v.findViewById(R.id.scroll_content);
        View content = createContentView2(context);
        // A subclass may return null, which leaves the scroll area empty.
        if (content != null) {
            contentScroll.addView(content);
        }
        return v;
    }

    /**
     * This reads the view's live state, so it reflects the last tap or setOptionChecked call.
     */
    public boolean isOptionChecked() {
        return optionView.isChecked();
    }

    /**
     * 勾选或反勾选对话框中的项目。
     * 
     * @param checked
     */
    public void setOptionChecked(boolean checked) {
        optionView.setChecked(checked);
    }

    public CheckedTextView getOptionView() {
        return optionView;
    }

    protected OptionDialog getTypedSelf() {
        return this;
    }

    /**
     * 创建对话框内容视图。
     * 
     * @param context
     */
    protected abstract View createContentView2(Context context);
}
