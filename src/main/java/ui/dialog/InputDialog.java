/*
 * InputDialog shows one labeled text field per InputField in a body dialog with two buttons and no
 * header. The constructor adds a row for each field into the body layout, so the layout must exist
 * by then. Each EditText is tagged with its InputField and kept in inputViews. Callers look up a
 * view or field by field id. Each lookup also copies the typed text back into the field.
 * Dismissing the dialog clears the list, so lookups made after that return null.
 */
package ui.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mellatec.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 可填写一个或多个输入项的对话框
 *
 */
public class InputDialog extends BodyDialog {

    private ViewGroup contentLayout;

    /**
     * fieldCount holds the number of fields passed in. bindField uses it to mark the last field
     * with the done action.
     */
    private int fieldCount;

    /**
     * inputViews keeps the EditTexts in the order they were added. Each one carries its InputField
     * as its tag.
     */
    private List<EditText> inputViews = new ArrayList<EditText>();

    @Override
    protected Object getResult() {
        // The result passed to callbacks is the dialog itself, so callbacks can call findField or
        // findInputView on it.
        return getTypedSelf();
    }

    /**
     * 
     * @param context
     * @param inputFields
     *            一个或多个输入项参数
     * @param positiveTextRes
     *            确认按钮文本
     * @param positiveCallback
     *            确认按钮回调接口
     * @param negativeTextRes
     *            取消按钮文本
     * @param negativeCallback
     *            取消按钮回调接口
     */
    public InputDialog(Context context, InputField[] inputFields, int positiveTextRes,
            ButtonDialog.Callback<InputDialog> positiveCallback, int negativeTextRes,
            ButtonDialog.Callback<InputDialog> negativeCallback) {
        super(context);
        setHeaderVisible(false);
        if (inputFields != null) {
            // fieldCount is set before any field is added, because bindField compares it to the
            // number of views added so far.
            fieldCount = inputFields.length;
            if (fieldCount > 0) {
                for (InputField field : inputFields) {
                    addField(field);
                }
            }
        }
        // The buttons are set after the fields. With the two-callback constructor their labels are
        // the ok and cancel strings.
        setButtons(positiveTextRes, positiveCallback, negativeTextRes, negativeCallback);
    }

    public InputDialog(Context context, InputField[] inputFields,
            ButtonDialog.Callback<InputDialog> positiveCallback,
            ButtonDialog.Callback<InputDialog> negativeCallback) {
        this(context, inputFields, R.string.ok, positiveCallback, R.string.cancel,
                negativeCallback);
    }

    @Override
    protected View createBodyView(Context context) {
        // contentLayout is the container that addField appends rows to.
        contentLayout = (ViewGroup) View.inflate(context, R.layout.dialog_body_edittext,
                null);
        return contentLayout;
    }

    private void addField(InputField inputField) {
        if (inputField != null) {

            View v = View.inflate(getContext(), R.layout.dialog_body_edittext_item, null);
            TextView labelView = (TextView) v.findViewById(R.id.input_label);
            EditText inputView = (EditText) v.findViewById(R.id.input_text);
            // The tag links the view back to its InputField so the lookups below can match by
            // field id.
            inputView.setTag(inputField);
            inputViews.add(inputView);

            bindField(labelView, inputView, inputField);

            contentLayout.addView(v);
        }
    }

    private void bindField(TextView labelView, EditText inputView, InputField inputField) {
        // The view has already been added to inputViews here. With three fields, the third row
        // sees size 3 equal to fieldCount and gets the done action. Rows one and two get the next
        // action.
        boolean lastField = fieldCount == inputViews.size();
        inputView.setImeOptions(lastField ? EditorInfo.IME_ACTION_DONE
                : EditorInfo.IME_ACTION_NEXT);

        inputView.setText(inputField.getText());
        // The cursor is placed after any prefilled text.
        inputView.setSelection(inputView.length());
        inputView.setHint(inputField.getHint());
        inputView.setInputType(inputField.getInputType());
        inputView.setGravity(inputField.getGravity());
        // A maxLength of zero or less, such as the -1 default from the shorter constructors, adds
        // no length filter.
        if (inputField.getMaxLength() > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(inputField.getMaxLength());
            inputView.setFilters(filters);
        }

        CharSequence text = inputField.getLabelText();
        // An empty or null label hides the label view, so the input fills the row.
        if (TextUtils.isEmpty(text)) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setText(text);
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The list is cleared after the dialog closes, so findInputView and findField return null
        // from then on.
        inputViews.clear();
    }

    @Override
    public void cancel() {
        super.cancel();
        // cancel also runs dismiss here, so inputViews is cleared on cancel too.
        dismiss();
    }

    protected InputDialog getTypedSelf() {
        return this;
    }

    /**
     * 获取指定字段对应的输入框视图
     * 
     * @param fieldId
     */
    public EditText findInputView(int fieldId) {
        // The first view whose field id matches wins. Before returning, the current text is copied
        // into that field.
        for (EditText input : inputViews) {
            InputField inputField = (InputField) input.getTag();
            if (inputField.getFieldId() == fieldId) {
                inputField.setText(input.getText());
                return input;
            }
        }
        return null;
    }

    /**
     * Like findInputView, but it returns the InputField with its text set to what is currently
     * typed.
     */
    public InputField findField(int fieldId) {
        for (EditText input : inputViews) {
            InputField inputField = (InputField) input.getTag();
            if (inputField.getFieldId() == fieldId) {
                inputField.setText(input.getText());
                return inputField;
            }
        }
        return null;
    }

    /**
     * InputField describes one input row and holds its text. The lookups above overwrite that text
     * with the typed value.
     */
    public static class InputField {
        private static final int DEFAULT_GRAVITY = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        private static final int DEFAULT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT;

        /** 字段ID，用于定位字段和匹配字段值。 */
        private int fieldId;

        /** 输入框左侧文字标签 */
        private CharSequence labelText;

        /** 输入内容 */
        private CharSequence text;

        /** 输入提示 */
        private CharSequence hint;

        /** 输入内容类型 */
        private int inputType = DEFAULT_INPUT_TYPE;

        /** 输入框重心*/
        private int gravity = DEFAULT_GRAVITY;

        /** 最大输入字数 */
        private int maxLength;

        public InputField(int fieldId, CharSequence labelText, CharSequence text,
                CharSequence hint) {
            this(fieldId, labelText, text, hint, DEFAULT_INPUT_TYPE, DEFAULT_GRAVITY);
        }

        public InputField(int fieldId, CharSequence labelText, CharSequence text,
                CharSequence hint, int inputType) {
            this(fieldId, labelText, text, hint, inputType, DEFAULT_GRAVITY);
        }

        public InputField(int fieldId, CharSequence labelText, CharSequence text,
                CharSequence hint, int inputType, int gravity) {
            // -1 means no maximum length.
            this(fieldId, labelText, text, hint, inputType, gravity, -1);
        }

        public InputField(int fieldId, CharSequence labelText, CharSequence text,
                CharSequence hint, int inputType, int gravity, int maxLength) {
            this.fieldId = fieldId;
            this.labelText = labelText;
            this.text = text;
            this.hint = hint;
            this.inputType = inputType;
            this.gravity = gravity;
            this.maxLength = maxLength;
        }

        /**
         * This keeps the default text input type and left, vertically centred gravity. Label, text
         * and hint stay null and maxLength stays 0, so no length limit applies.
         */
        public InputField(int fieldId) {
            this.fieldId = fieldId;
        }

        public int getFieldId() {
            return fieldId;
        }

        public CharSequence getLabelText() {
            return labelText;
        }

        public void setLabelText(CharSequence labelText) {
            this.labelText = labelText;
        }

        public CharSequence getText() {
            return text;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        public CharSequence getHint() {
            return hint;
        }

        public void setHint(CharSequence hint) {
            this.hint = hint;
        }

        public int getInputType() {
            return inputType;
        }

        public void setInputType(int inputType) {
            this.inputType = inputType;
        }

        public int getGravity() {
            return gravity;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }
    }

    class InputRow {
        private TextView labelView;

        private EditText inputView;

        public InputRow(TextView labelView, EditText inputView) {
            this.labelView = labelView;
            this.inputView = inputView;
        }

    }
}
