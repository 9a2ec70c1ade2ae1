// Stand-in for the kankan android-wheel widget (kankan.wheel.widget.OnWheelChangedListener).
package kankan.wheel.widget;

/**
 * Told each time the wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
