/*
 * Button dialog holding a single text wheel over a String array; the OK and cancel callbacks
 * receive the dialog, and getSelectedIndex reads the wheel position at that moment.
 */
package ui.dialog;

import android.content.Context;
import android.view.View;

import com.mellatec.common.R;

import kankan.wheel.widget.WheelView;
import wheel.ArrayWheelAdapter;

public class WheelArrayDialog extends ButtonDialog {
    /**
     * Set by createContentView during the superclass constructor, so it must not get a field
     * initializer.
     */
    private WheelView wheelView;

    public WheelArrayDialog(Context context, int currentSelectedIndex, String[] items, Callback<WheelArrayDialog> okCallback, Callback<WheelArrayDialog> cancelCallback) {
        super(context);

        this.setButtons(R.string.ok, okCallback, R.string.cancel, cancelCallback);
        setHeaderVisible(false);

        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter<>(context, items);
        wheelAdapter.setTextSize(16);
        wheelView.setViewAdapter(wheelAdapter);
        // The index is passed to the wheel unchanged, with no range check here.
        wheelView.setCurrentItem(currentSelectedIndex);
    }

    public int getSelectedIndex() {
        return wheelView.getCurrentItem();
    }

    @Override
    protected View createContentView(Context context) {
        View view = View.inflate(context, R.layout.text_wheel_array_dialog_layout, null);
        wheelView = (WheelView) view.findViewById(R.id.text_wheel);

        return view;
    }

    protected WheelArrayDialog getSelf() {
        return this;
    }

    @Override
    protected Object getResult() {
        return getSelf();
    }
}
