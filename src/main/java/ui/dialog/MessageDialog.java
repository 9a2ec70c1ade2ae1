package ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.R;

/**
 * 
 * 提示信息对话框的基类
 *
 */
public class MessageDialog extends BodyDialog {

    /**
     * Assigned in createBodyView and used by every constructor right after super.
     */
    private TextView messageView;

    @Override
    protected Object getResult() {
        return getTypedSelf();
    }

    /**
     * 构造新消息对话框
     * 
     * @param context
     * @param messageRes
     *            显示消息资源标识符
     * @param positiveRes
     *            确定按钮文字资源标识符
     * @param positive
     *            确定按钮点击回调
     * @param negativeRes
     *            取消按钮文字资源标识符
     * @param negative
     *            取消按钮点击回调
     */
    public MessageDialog(Context context, int messageRes, int positiveRes,
            Callback<MessageDialog> positive, int negativeRes,
            Callback<MessageDialog> negative) {
        super(context);
        // messageView must already be set by createBodyView at this point.
        messageView.setText(messageRes);
        setButtons(positiveRes, positive, negativeRes, negative);
        setHeaderVisible(true);
        // Every constructor sets this fixed title. Call setTitle after construction to change it.
        setTitle("提示");
    }

    /**
     * 构造新消息对话框
     * 
     * @param context
     * @param message
     *            显示消息
     * @param positiveText
     *            确定按钮文字
     * @param positive
     *            确定按钮点击回调
     * @param negativeText
     *            取消按钮文字
     * @param negative
     *            取消按钮点击回调
     */
    public MessageDialog(Context context, CharSequence message, CharSequence positiveText,
            Callback<MessageDialog> positive, CharSequence negativeText,
            Callback<MessageDialog> negative) {
        super(context);
        messageView.setText(message);
        setButtons(positiveText, positive, negativeText, negative);
        setHeaderVisible(true);
        setTitle("提示");
    }

    /**
     * 构造新消息对话框
     * 
     * @param context
     * @param messageRes
     *            显示消息资源标识符
     * @param positive
     *            确定按钮点击回调
     * @param negative
     *            取消按钮点击回调
     */
    public MessageDialog(Context context, int messageRes, Callback<MessageDialog> positive,
            Callback<MessageDialog> negative) {
        // The resource is resolved to text so the CharSequence constructor with default OK/Cancel
        // buttons is used. The int constructor above takes button texts instead.
        this(context, context.getString(messageRes), positive, negative);
    }

    /**
     * 构造新消息对话框
     * 
     * @param context
     * @param message
     *            显示消息
     * @param positive
     *            确定按钮点击回调
     * @param negative
     *            取消按钮点击回调
     */
    public MessageDialog(Context context, CharSequence message,
            Callback<MessageDialog> positive, Callback<MessageDialog> negative) {
        super(context);
        messageView.setText(message);
        setButtons(R.string.ok, positive, R.string.cancel, negative);
        setHeaderVisible(true);
        setTitle("提示");
    }

    @Override
    protected View createBodyView(Context context) {
        // The layout root itself must be a TextView, or this cast fails.
        messageView = (TextView) View.inflate(context, R.layout.dialog_body_message, null);
        return messageView;
    }

    /**
     * 更改消息内容
     * @param message
     */
    public void setMessage(CharSequence message){
        messageView.setText(message);
    }
    
    public void setMessageResource(int resId){
        messageView.setText(resId);
    }
    
    public void setMessageIconResource(int resId){
        // Places the icon left of the message. Passing 0 removes it.
        messageView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }
    
    protected MessageDialog getTypedSelf() {
        return this;
    }
}
