/*
 * Shows the user's income between two chosen dates, along with its total. onCreate wires the
 * views, sets the range to run from one month back up to now, and calls loadIncome once. After
 * that, tapping a date field only edits startCalendar or endCalendar and its label through a
 * BirthdayDialog, and a new request goes out only when income_action is tapped. loadIncome
 * converts the calendars to Unix seconds and shows the waiting dialog. On success it fills the
 * total and hands the list to IncomeAdapter; on failure it offers a retry. onPause closes
 * whichever dialog is still showing.
 */
package com.mellatec.dafan.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import adapter.DataAdapter;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ConvertUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import ui.dialog.BirthdayDialog;
import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;
import ui.dialog.WaitingDialog;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.data.IncomeInfo;
import com.mellatec.dafan.core.data.UserIncomeResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyInComeActivity extends StickActionBarActivity {

    private TextView startTimeView;
    private TextView endTimeView;
    private TextView incomeTotalView;
    private TextView incomeActionView;
    private ListView incomeListView;

    private WaitingDialog loadingDialog;
    private IncomeAdapter incomeAdapter;
    /**
     * Each successful response replaces this list rather than appending to it, and the same list
     * is passed to the adapter through setItems.
     */
    private List<IncomeInfo> incomeInfos = new ArrayList<IncomeInfo>();
    /**
     * showDatePicker rebuilds this on every date-field tap, onClick configures it right after it
     * is created, and onPause dismisses it, so it refers to the most recently opened picker.
     */
    private BirthdayDialog datePicker;

    /**
     * Captured when the activity is created and not updated afterwards; it is handed to the
     * end-date picker.
     */
    private Calendar nowCalendar = Calendar.getInstance ();
    /**
     * Starts at the current instant; picking a date changes only the year, month and day, so the
     * time of day from creation is kept.
     */
    private Calendar endCalendar = Calendar.getInstance();
    private Calendar startCalendar = Calendar.getInstance ();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的收入");
        setActionText("说明");
        setContentView(R.layout.my_income_layout);

        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        incomeTotalView = (TextView) findViewById(R.id.income_total);
        incomeActionView = (TextView) findViewById(R.id.income_action);
        incomeListView = (ListView) findViewById(R.id.income_list_view);
        incomeAdapter = new IncomeAdapter(this);
        incomeListView.setAdapter(incomeAdapter);

        // loading dialog
        loadingDialog = new WaitingDialog(this);
        loadingDialog.setMessage("正在请求，请稍后...");

        // The activity is the listener for all three views; onClick below dispatches on the view
        // id.
        incomeActionView.setOnClickListener (this);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        // Moves the start back one calendar month, keeping the same day and time. Calendar is
        // lenient by default, so in January (month 0) MONTH becomes -1, which rolls to month 11
        // (December) of the previous year.
        startCalendar.set (Calendar.MONTH, endCalendar.get (Calendar.MONTH)-1);

        endTimeView.setText(TimeUtils.formatMillis(endCalendar.getTimeInMillis(), "yyyy-MM-dd"));
        startTimeView.setText(TimeUtils.formatMillis(startCalendar.getTimeInMillis(), "yyyy-MM-dd"));

        // Dividing calendar millis by 1000 gives whole Unix seconds, the unit passed to
        // requestIncome here and the unit addTime is read back in by the adapter.
        loadIncome(startCalendar.getTimeInMillis() / 1000, endCalendar.getTimeInMillis() / 1000);
    }

    /**
     * Needs no extras, because onCreate sets the default range itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MyInComeActivity.class);
        context.startActivity(intent);
    }

    /**
     * startTime and endTime are in seconds. They are final so the retry closure can reuse them,
     * which means a retry requests the range of the failed call even if the date fields were
     * changed in between.
     */
    private void loadIncome(final long startTime, final long endTime) {
        loadingDialog.show();
        AccountAPI.requestIncome(startTime, endTime, new BaseAPI.APIRequestListener(){ 
            @Override
            public void onAPIRequestFail(Object data, String cause) {
                handleFailure((UserIncomeResult) data, cause);
            }

            @Override
            public void onAPIRequestSuccess(Object data) {
                handleSuccess((UserIncomeResult) data);
            }

            // Dismisses the loader, then shows the total with two decimals, so 12.5 shows as
            // 总计:12.50元. An empty list still goes to the adapter, so older rows are cleared, and
            // the 暂无收入 toast is shown alongside.
            public void handleSuccess(UserIncomeResult data) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                incomeTotalView.setText(String.format("总计:%.2f元", data.getUserInComeWrap().getTotal()));
                incomeInfos =data.getUserInComeWrap().getIncomeInfos();
                if(incomeInfos.size() <= 0) {
                    ToastUtils.showToast("暂无收入");
                }
                incomeAdapter.setItems(incomeInfos);
            }

            public void handleFailure(UserIncomeResult data, String cause) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // 重试 calls loadIncome again, which shows the waiting dialog anew; 取消 has no
                // callback, so it only closes the alert.
                Dialogs.showAlertDialog(MyInComeActivity.this, "提示", "获取数据失败，是否重试?", "重试", new ButtonDialog.Callback<MessageDialog>(){
                    @Override
                    public void onResult(MessageDialog dialog) {
                        loadIncome(startTime, endTime);
                    }
                }, "取消", null);
            }
        });
    }

    /**
     * Splits a dash-separated string into {year, month, day}. Empty or null input yields {0,0,0}.
     * Each part is converted in its own try, so a bad or missing part stays 0 without losing the
     * others; for example, a two-part string throws on fields[2], that is caught, and the day
     * stays 0.
     */
    private int[] parseDate(String date) {
        int[] result = new int[3];
        if (TextUtils.isEmpty(date)) {
            return result;
        }
        String[] fields = date.split("-");
        try {
            result[0] = ConvertUtils.toInt(fields[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            result[1] = ConvertUtils.toInt(fields[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            result[2] = ConvertUtils.toInt(fields[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * month is 1-based here, matching what the picker reports back. The dialog is stored in
     * datePicker before show, so callers can configure it afterwards. Only the positive callback
     * is given; the second callback is null.
     */
    private void showDatePicker(final int year, final int month, final int date, final DateSelectListener listener) {
        datePicker = new BirthdayDialog(this, year, month, date, new ButtonDialog.Callback<BirthdayDialog>() {
            @Override
            public void onResult(BirthdayDialog dialog) {
                if(null != listener) {
                    listener.onDateSelected(dialog.getYear(), dialog.getMonth(), dialog.getDay() );
                }
            }
        }, null);
        datePicker.show();
    }

    @Override
    public void onClick(View v) {
        // Runs the base class first so it still handles its own clicks. Calendar months are
        // 0-based, so each picker is opened with MONTH+1 and the chosen month is stored back as
        // month-1; a pick of March arrives as 3 and is stored as 2.
        super.onClick(v);
        switch (v.getId ()) {
            case R.id.start_time:
                showDatePicker(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH)+1, startCalendar.get(Calendar.DAY_OF_MONTH), new DateSelectListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        startCalendar.set(Calendar.YEAR, year);
                        startCalendar.set(Calendar.MONTH, month-1);
                        startCalendar.set(Calendar.DAY_OF_MONTH, day);

                        // Zero padding matches the yyyy-MM-dd format onCreate writes; month 3, day
                        // 7 prints as -03-07.
                        startTimeView.setText(String.format("%04d-%02d-%02d", year, month, day));
                    }
                });
                // These calls act on the dialog showDatePicker has just stored, so they must come
                // after it. The start picker gets no minimum and is passed endCalendar through
                // setCurrentDate.
                datePicker.setMinDate(null);
                datePicker.setCurrentDate(endCalendar);
                break;
            case R.id.end_time:
                showDatePicker(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH)+1, endCalendar.get(Calendar.DAY_OF_MONTH), new DateSelectListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, month-1);
                        endCalendar.set(Calendar.DAY_OF_MONTH, day);

                        endTimeView.setText(String.format("%04d-%02d-%02d", year, month, day));
                    }
                });

                // The end picker gets startCalendar as its minimum and is passed the creation-time
                // calendar.
                datePicker.setMinDate(startCalendar);
                datePicker.setCurrentDate(nowCalendar);
                break;
            case R.id.income_action:
                // Sends whatever range the two calendars hold now, so date edits take effect only
                // through this button.
                loadIncome(startCalendar.getTimeInMillis() / 1000, endCalendar.getTimeInMillis() / 1000);
                break;
        }
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        IncomeIntroActivity.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if(datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }
    }

    /**
     * month is 1-based, as passed to showDatePicker.
     */
    interface DateSelectListener {
        public void onDateSelected(int year, int month, int date);
    }

    /**
     * createItemView stores this as the item view's tag, so bindItemView can reach the three text
     * views without looking them up again on each bind.
     */
    class IncomeViewHolder {
        private TextView timeView;
        private TextView moneyView;
        private TextView commentView;
        public IncomeViewHolder(View convertView) {
            timeView = (TextView) convertView.findViewById(R.id.income_time);
            moneyView = (TextView) convertView.findViewById(R.id.income_money);
            commentView = (TextView) convertView.findViewById(R.id.income_comment);
        }
    }


    class IncomeAdapter extends DataAdapter<IncomeInfo> {

        public IncomeAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup container) {
            View view = inflater.inflate(R.layout.income_list_item, null, false);
            view.setTag(new IncomeViewHolder(view));
            return view;
        }

        @Override
        protected void bindItemView(View view, IncomeInfo data, int position, ViewGroup group) {
            // Relies on each view having come from createItemView, which always sets this tag.
            IncomeViewHolder holder = (IncomeViewHolder) view.getTag();
            holder.commentView.setText(data.getDescription());
            holder.moneyView.setText(String.format("%.2f元", data.getBalance()));
            // addTime is in seconds, so it is scaled to milliseconds before formatting; the amount
            // above uses two decimals, so 3.5 shows as 3.50元.
            holder.timeView.setText(TimeUtils.formatMillis(data.getAddTime() * 1000, "yyyy-MM-dd"));
        }
    }
}
