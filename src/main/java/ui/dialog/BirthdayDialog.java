/*
 * Date picker dialog with three numeric wheels for year, month and day, built on ButtonDialog's
 * layout with the header hidden. The wheels are found in createContentView, which runs during the
 * superclass constructor, and this constructor then gives them adapters and starting positions.
 * Every wheel change runs clampSelection, which snaps the selection back into the range from
 * minDate to currentDate and caps the day at the month's length. The OK and cancel callbacks
 * receive the dialog itself, and getYear, getMonth and getDay read the wheels from it.
 */
package ui.dialog;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.mellatec.common.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import wheel.NumericWheelAdapter;

public class BirthdayDialog extends ButtonDialog {
    private static final int MIN_YEAR = 1900;

    /**
     * Assigned by createContentView during super(context); giving these fields an initializer
     * would run after that call and overwrite the views it found.
     */
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private Calendar today = Calendar.getInstance();
    /**
     * Upper bound for clampSelection; it starts as the very same Calendar object as today.
     */
    private Calendar currentDate;
    /**
     * Lower bound; by default the current moment with its year set to MIN_YEAR.
     */
    private Calendar minDate;

    public BirthdayDialog(Context context, int year, int month, int dayOfMonth, Callback<BirthdayDialog> okCallback, Callback<BirthdayDialog> cancelCallback) {
        super(context);

        this.setButtons(R.string.ok, okCallback, R.string.cancel, cancelCallback);
        setHeaderVisible(false);
        minDate = getMinDate();
        currentDate = today;

        // Year wheel index i stands for year MIN_YEAR + i, up to the current year; the month and
        // day wheels show index + 1.
        NumericWheelAdapter y = new NumericWheelAdapter(context, MIN_YEAR, today.get(Calendar.YEAR));
        y.setItemResource(R.layout.wheel_dialog_txt_item);
        y.setItemTextResource(R.id.wheel_txt);
        yearWheel.setViewAdapter(y);
        yearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int i, int i2) {
                clampSelection();
            }
        });

        NumericWheelAdapter m = new NumericWheelAdapter(context, 1, 12);
        m.setItemResource(R.layout.wheel_dialog_txt_item);
        m.setItemTextResource(R.id.wheel_txt);
        monthWheel.setViewAdapter(m);
        monthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int i, int i2) {
                clampSelection();
            }
        });

        NumericWheelAdapter d = new NumericWheelAdapter(context, 1, 31);
        d.setItemResource(R.layout.wheel_dialog_txt_item);
        d.setItemTextResource(R.id.wheel_txt);
        dayWheel.setViewAdapter(d);
        dayWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int i, int i2) {
                clampSelection();
            }
        });

        // A year of zero or less selects eighteen years before the current year; otherwise the
        // index is year minus MIN_YEAR, so year MIN_YEAR + 50 gives index 50. Math.abs turns a
        // negative offset into a positive index, so month 0 gives index 1.
        yearWheel.setCurrentItem(year <= 0 ? Math.abs(today.get(Calendar.YEAR) - 18 - MIN_YEAR) : Math.abs(year - MIN_YEAR));
        monthWheel.setCurrentItem(Math.abs(month - 1));
        dayWheel.setCurrentItem(Math.abs(dayOfMonth - 1));

        yearWheel.setCyclic(true);
        monthWheel.setCyclic(true);
        dayWheel.setCyclic(true);

    }

    /**
     * Takes effect only at the next wheel change, since clampSelection is not run here.
     */
    public void setCurrentDate(Calendar date) {
        currentDate = (date == null) ? today : date;
    }

    public void setMinDate(Calendar date) {
        minDate = (date == null) ? getMinDate() : date;
    }

    public Calendar getMinDate() {
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, MIN_YEAR);
        return minDate;
    }

    // Keeps the selection between the minimum and current date and within the length of the month.
    private void clampSelection() {
        // Built from Calendar.getInstance, so the compared date keeps the current time of day;
        // both bounds are checked with a one-day allowance.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, getYear());
        date.set(Calendar.MONTH, getMonth() - 1);
        date.set(Calendar.DAY_OF_MONTH, getDay());

        if (date.getTimeInMillis() - currentDate.getTimeInMillis() > DateUtils.DAY_IN_MILLIS) {
            yearWheel.setCurrentItem(Math.abs(currentDate.get(Calendar.YEAR) - MIN_YEAR));
            // Calendar.MONTH is zero-based, which matches the month wheel index directly.
            monthWheel.setCurrentItem(currentDate.get(Calendar.MONTH));
            dayWheel.setCurrentItem(currentDate.get(Calendar.DAY_OF_MONTH) - 1);
        }
        if (minDate.getTimeInMillis() - date.getTimeInMillis() > DateUtils.DAY_IN_MILLIS) {
            yearWheel.setCurrentItem(Math.abs(minDate.get(Calendar.YEAR) - MIN_YEAR));
            monthWheel.setCurrentItem(minDate.get(Calendar.MONTH));
            dayWheel.setCurrentItem(minDate.get(Calendar.DAY_OF_MONTH) - 1);
        }

        // Day cap example: month 4 with day 31 reads DAYS_IN_MONTH[3] = 30 and moves the day wheel
        // to index 29, which is day 30.
        if (getMonth() == 2) {
            if (isLeapYear(getYear())) {
                if (getDay() > 29) {
                    dayWheel.setCurrentItem(28);
                }
            } else {
                if (getDay() > 28) {
                    dayWheel.setCurrentItem(27);
                }
            }
        } else {
            if (getDay() > DAYS_IN_MONTH[getMonth() - 1]) {
                dayWheel.setCurrentItem(DAYS_IN_MONTH[getMonth() - 1] - 1);
            }
        }
    }

    public int getYear() {
        return yearWheel.getCurrentItem() + MIN_YEAR;
    }

    public int getMonth() {
        return monthWheel.getCurrentItem() + 1;
    }

    public int getDay() {
        return dayWheel.getCurrentItem() + 1;
    }

    @Override
    protected View createContentView(Context context) {
        View view = View.inflate(context, R.layout.birthday_dialog_layout, null);
        yearWheel = (WheelView) view.findViewById(R.id.year);
        monthWheel = (WheelView) view.findViewById(R.id.month);
        dayWheel = (WheelView) view.findViewById(R.id.day);

        return view;
    }

    private boolean isLeapYear(int year) {
        boolean leapYear = true;
        // Century years are leap years only when divisible by 400: 1900 is not, 2000 is.
        if ((year % 100) == 0) {
            leapYear = year % 400 == 0;
        } else {
            leapYear = year % 4 == 0;
        }
        return leapYear;
    }

    protected BirthdayDialog getSelf() {
        return this;
    }

    /**
     * Returns the dialog so the callbacks can read the chosen year, month and day.
     */
    @Override
    protected Object getResult() {
        return getSelf();
    }
}
