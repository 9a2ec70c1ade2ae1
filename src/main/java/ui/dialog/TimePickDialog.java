/*
 * TimePickDialog lets the user pick an hour from 0 to 23 and a minute of either 0 or 30 on two
 * wheels, with no header. The wheels are created in createContentView during construction and are
 * then given adapters and start positions. getHour and getMinute turn the wheel positions back
 * into values, and callbacks receive the dialog itself.
 */
package ui.dialog;

import android.content.Context;
import android.view.View;

import com.mellatec.common.R;

import wheel.ArrayWheelAdapter;
import wheel.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * 时间选择对话框
 * 
 */
public class TimePickDialog extends ButtonDialog {
    private WheelView hourWheel;

    private WheelView minuteWheel;

    public TimePickDialog(Context context, int hour, int minute,
            Callback<TimePickDialog> positiveCallback, Callback<TimePickDialog> negativeCallback) {
        super(context);
        setButtons(R.string.ok, positiveCallback, R.string.cancel, negativeCallback);
        setHeaderVisible(false);
        // The hour wheel lists 0 to 23, so a wheel index is equal to the hour it shows.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(context, 0, 23);
        hourAdapter.setItemResource(R.layout.wheel_dialog_txt_item);
        hourAdapter.setItemTextResource(R.id.wheel_txt);
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }

        });

        // minuteValues is static, so it is already set when the constructor runs, even though it
        // is declared further down.
        ArrayWheelAdapter<Integer> minuteAdapter = new ArrayWheelAdapter<Integer>(context, minuteValues);
        minuteAdapter.setItemResource(R.layout.wheel_dialog_txt_item);
        minuteAdapter.setItemTextResource(R.id.wheel_txt);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

            }

        });
        // Only the hour wheel wraps from 23 back to 0.
        hourWheel.setCyclic(true);
        minuteWheel.setCyclic(false);

        // Hours of 24 or more wrap around. For example, 25 becomes index 1.
        hourWheel.setCurrentItem(hour % 24);
        // The minute is turned into one of two slots. 15 gives 15/30=0, so 0 minutes; 45 gives 1,
        // so 30; 75 gives 2%2=0, so 0.
        minuteWheel.setCurrentItem(minute / 30 % 2);
    }

    @Override
    protected View createContentView(Context context) {
        View v = View.inflate(context, R.layout.time_pick_dialog_layout, null);
        hourWheel = (WheelView) v.findViewById(R.id.hour);
        minuteWheel = (WheelView) v.findViewById(R.id.minute);
        return v;
    }

    private static Integer[] minuteValues = { 0, 30 };

    public int getHour() {
        // The current index is returned as the hour, which works because the adapter starts at 0.
        return hourWheel.getCurrentItem();
    }

    public int getMinute() {
        // The wheel index is mapped back through minuteValues, so index 1 returns 30.
        return minuteValues[minuteWheel.getCurrentItem()];
    }

    protected TimePickDialog getTypedSelf() {
        return this;
    }

    @Override
    protected Object getResult() {
        return getTypedSelf();
    }

}
