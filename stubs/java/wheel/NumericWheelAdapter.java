// Stand-in for the kankan android-wheel widget's numeric adapter
// (kankan.wheel.widget.adapters.NumericWheelAdapter, imported by this project as wheel.NumericWheelAdapter).
package wheel;

import android.content.Context;

/**
 * The whole numbers from min to max, both included; item index 0 is min.
 */
public class NumericWheelAdapter extends ArrayWheelAdapter<Integer> {

    public NumericWheelAdapter(Context context, int min, int max) {
        super(context, range(min, max));
    }

    private static Integer[] range(int min, int max) {
        Integer[] values = new Integer[Math.max(0, max - min + 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = min + i;
        }
        return values;
    }
}
