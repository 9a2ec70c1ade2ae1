/*
 * Shows dates as a list of week rows of seven cells and keeps a map of chosen dates.
 * setCalendarCells takes caller-supplied days and syncs the selection map from their selected
 * flags. It pads the grid to exactly 49 cells starting on Sunday, using leading placeholders and
 * sequential filler days, and hands seven rows to the inner adapter. The adapter draws each cell
 * from its flags, the edit-mode switch and the colour fields. Its click handler either toggles
 * selection within the maximum or, outside edit mode, reports the day to the listener.
 */
package com.mellatec.dafan.view;

import adapter.DataAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 日历控件
 */
public class CalendarView extends FrameLayout {
    /**
     * 一天毫秒数
     */
    private static final long ONE_DAY_MILLIS = 60 * 60 * 1000 * 24;
    /**
     * 一周天数
     */
    private static final int DAYS_IN_WEEK = 7;
    /**
     * 一排列数
     */
    private static final int WEEK_ROW_SIZE = 7;
    /**
     * 列表
     */
    private ListView listView;
    /**
     * 日期
     */
    private List<CalendarDay> cells = new ArrayList<CalendarDay>();
    /**
     * 单元格点击监听器
     */
    private OnCellClickListener cellClickListener;
    /**
     * 日历数据适配器
     */
    private CalendarAdapter adapter;
    /**
     * 日期选择模式，默认多选
     */
    private SelectMode chooseModel = SelectMode.MULTI;
    /**
     * 已选日期
     */
    private LinkedHashMap<Long, Long> selectedDays = new LinkedHashMap<Long, Long>();
    /**
     * 最多可选数量，默认无限制
     */
    private int maxSelect = Integer.MAX_VALUE;
    /**
     * 是否编辑模式
     */
    private boolean editMode = false;
    /**
     * 不可选颜色
     */
    private int unselectedColor = 0xffdedede;
    /**
     * 已选后的颜色
     */
    private int selectedColor = 0x2f33b5e5;
    /**
     * 正常颜色
     */
    private int normalColor = 0x00000000;

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated with attachToRoot true, so the list layout becomes this frame's child and
        // findViewById below can locate the list.
        LayoutInflater.from(context).inflate(R.layout.calendar_list_layout, this, true);
        listView = (ListView) findViewById(R.id.calendar_list_view);
        // 添加日历标题
        listView.addHeaderView(LayoutInflater.from(context).inflate(R.layout.calendar_header_layout, null, false));

        // The adapter is set only after the header was added, the order older ListView versions
        // require.
        adapter = new CalendarAdapter(context);
        listView.setAdapter(adapter);
    }

    public CalendarView(Context context) {
        // Chains to the two-argument constructor, which passes defStyle 0.
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 设置是否编辑模式
     *
     * @param isEdit
     */
    public void setIsEditModel(boolean isEdit) {
        // Redraws only on a real change, since edit mode alters backgrounds, subtitles and what a
        // tap does.
        if (editMode != isEdit) {
            editMode = isEdit;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置时间选择模式
     *
     * @param chooseModel
     */
    public void setChooseModel(SelectMode chooseModel) {
        // No redraw here; the click handler reads this field at tap time, so a new mode applies
        // from the next tap.
        this.chooseModel = chooseModel;
    }

    /**
     * 设置最多可选数量
     *
     * @param max
     */
    public void setMaxSelect(int max) {
        // Zero or negative limits are ignored and the old limit stays. Selections already above a
        // lowered limit are kept; the limit only blocks further additions in the click handler.
        if (max > 0) {
            maxSelect = max;
        }
        // 刷新
        notifyDataChanged();
    }

    /**
     * 清空已选择
     */
    public void clearSelection() {
        // Only the map is emptied; the selected flags on the CalendarDay objects are left as they
        // are, and those flags decide the cell colour.
        selectedDays.clear();
        notifyDataChanged();
    }

    /**
     * @param cellClickListener 接口 OnCellClickListener
     */
    public void setOnCalendarCellClickListener(OnCellClickListener cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    /**
     * 刷新
     */
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * @return 返回所有已选日期
     */
    public LinkedHashMap<Long, Long> getSelectedCalendar() {
        // Returns the same map the view itself edits, keyed and valued by each day's millisecond
        // time, in insertion order.
        return selectedDays;
    }

    /**
     * @return 返回最多可选数量
     */
    public int getMaxSelect() {
        return maxSelect;
    }

    /**
     * @param list 设置所有日历数据
     */
    public void setCalendarCells(List<CalendarDay> list) {
        // A null or empty list leaves the current grid and selection untouched.
        if (list != null && !list.isEmpty()) {
            // 清空数据
            cells.clear();
            // 获取第一个日期
            CalendarDay first = list.get(0);
            // 获取今天日期
            Calendar today = Calendar.getInstance();
            // Compares year, then day of year. If the first given day is after today, an
            // unselected, non-selectable today entry is put at the front of the caller's list, so
            // the grid then starts at today. A first day on or before today is used as given.
            if (today.get(Calendar.YEAR) < first.getCalendar().get(Calendar.YEAR) ||
                    (today.get(Calendar.YEAR) == first.getCalendar().get(Calendar.YEAR)
                            && today.get(Calendar.DAY_OF_YEAR) < first.getCalendar().get(Calendar.DAY_OF_YEAR))) {
                // 获取的列表不是从今天开始的则插入一个今天日期
                list.add(0, new CalendarDay(today.getTimeInMillis(), null, false, false, false, null));
            }

            // Syncs the map with every list day's flag, the inserted today included; dates not in
            // the list keep whatever entry they had.
            for (CalendarDay calendarDay : list) {
                if (calendarDay.isSelected()) {
                    long millis = calendarDay.getCalendar().getTimeInMillis();
                    selectedDays.put(millis, millis);
                } else {
                    // 日期反选
                    selectedDays.remove(calendarDay.getCalendar().getTimeInMillis());
                }
            }

            // 移除第一个日期
            first = list.remove(0);

            // 取出日期是星期
            int week = first.getCalendar().get(Calendar.DAY_OF_WEEK);

            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so week - 1 placeholders put the
            // first day in its column. Example: a Wednesday (4) gets 3 placeholders in columns 0–2
            // and sits in column 3.
            for (int i = 0; i < week - 1; i++) {
                // 添加占位日期
                cells.add(new CalendarDay(0, null, false, true, true, null));
            }
            cells.add(first);

            // Steps forward one day at a time until the grid holds 49 cells. At each step the head
            // of the list is used if it falls on that date; otherwise a selectable, unselected
            // filler day is made. The list must be in ascending date order with one entry per
            // date, since an entry that misses its step stays at the head and matches nothing
            // later. Days beyond the 49th cell are not shown.
            long millis = first.getCalendar().getTimeInMillis();
            for (int i = cells.size(); i < 49; i++) {
                // 日期最多只显示7行数据
                millis += ONE_DAY_MILLIS;
                if (list.size() > 0) {
                    CalendarDay temp = list.get(0);
                    // daysBetween is zero only when both times share year, month and day of month,
                    // so this is a same-date test regardless of time of day.
                    if (CalendarDay.daysBetween(millis, temp.getCalendar().getTimeInMillis()) == 0) {
                        // 将实际日期放到正确的位置
                        cells.add(temp);
                        list.remove(0);
                    } else {
                        // 顺序补充天数
                        cells.add(new CalendarDay(millis, null, false, true, false, null));
                    }
                } else {
                    // 顺序补充天数
                    cells.add(new CalendarDay(millis, null, false, true, false, null));
                }
            }

            // Cuts the cells into rows of seven: at each multiple of 7 the previous row is stored
            // and a new array starts.
            List<CalendarDay[]> rows = new ArrayList<CalendarDay[]>();
            CalendarDay[] oneRow = null;
            for (int i = 0, len = cells.size(); i < len; i++) {
                if (i % DAYS_IN_WEEK == 0) {
                    if (oneRow != null) {
                        rows.add(oneRow);
                    }
                    oneRow = new CalendarDay[DAYS_IN_WEEK];
                }
                if (oneRow != null) {
                    oneRow[i % DAYS_IN_WEEK] = cells.get(i);
                }
            }
            // Stores the last row, which the loop never flushes because no further multiple of 7
            // follows it.
            if (oneRow != null) {
                rows.add(oneRow);
            }

            // With 49 cells this always gives exactly 7 rows.
            adapter.setItems(rows);
        }
    }

    /**
     * 日期选择模式
     */
    public enum SelectMode {
        /**
         * 无状态，UI 展示
         */
        NONE,
        /**
         * Only NONE is treated specially by the click handler; SINGLE, MULTI and RANGE all take
         * the same toggle path there.
         */
        SINGLE,
        /**
         * 可选多个
         */
        MULTI,
        RANGE;
    }

    /**
     * Caches one cell's views so binding does not repeat findViewById lookups.
     */
    class CellHolder {
        private TextView titleView;
        private TextView subtitleView;
        private View cellView;

        public CellHolder(View cellView) {
            this.cellView = cellView;
            this.titleView = (TextView) cellView.findViewById(R.id.ca_title);
            this.subtitleView = (TextView) cellView.findViewById(R.id.ca_subtitle);
        }
    }

    /**
     * Holds a row's seven cells in column order; column 0 is Sunday given how setCalendarCells
     * pads the first week.
     */
    class RowHolder {
        private CellHolder[] cells;

        public RowHolder(View cellView) {
            this.cells = new CellHolder[]{
                    new CellHolder(cellView.findViewById(R.id.cell_1)),
                    new CellHolder(cellView.findViewById(R.id.cell_2)),
                    new CellHolder(cellView.findViewById(R.id.cell_3)),
                    new CellHolder(cellView.findViewById(R.id.cell_4)),
                    new CellHolder(cellView.findViewById(R.id.cell_5)),
                    new CellHolder(cellView.findViewById(R.id.cell_6)),
                    new CellHolder(cellView.findViewById(R.id.cell_7))
            };
        }
    }

    /**
     * Feeds the ListView one seven-day array per row, set through setItems in setCalendarCells.
     */
    class CalendarAdapter extends DataAdapter<CalendarDay[]> {

        /**
         * @see DataAdapter#DataAdapter(Context)
         * @param context 上下文
         */
        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Fixed at 7, the number of rows setCalendarCells always builds from its 49 cells.
            return DAYS_IN_WEEK;
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            // The holder is stored as the view's tag so bindItemView can fetch it from recycled
            // views.
            View itemView = inflater.inflate(R.layout.calendar_list_row_layout, null, false);
            itemView.setTag(new RowHolder(itemView));
            return itemView;
        }

        @Override
        protected void bindItemView(View itemView, CalendarDay[] row, int position, ViewGroup parent) {
            RowHolder holder = (RowHolder) itemView.getTag();
            // A null row or one of another length leaves the recycled view showing its earlier
            // contents.
            if (row != null && row.length == DAYS_IN_WEEK) {
                for (int i = 0; i < DAYS_IN_WEEK; i++) {
                    CellHolder cellHolder = holder.cells[i];
                    // 显示数据
                    final CalendarDay day = row[i];

                    // Placeholders are blanked. Real days show the day of month, or "N月" on the
                    // 1st, with MONTH + 1 because Calendar months start at 0 (1 March shows 3月).
                    // Their note shows only outside edit mode.
                    if (day.isPlaceholder()) {
                        cellHolder.cellView.setBackgroundColor(normalColor);
                        cellHolder.titleView.setText("");
                        cellHolder.subtitleView.setText("");
                    } else {
                        // 显示日期
                        cellHolder.titleView.setText(day.getCalendar().get(Calendar.DAY_OF_MONTH) == 1
                                ? String.format("%d月", day.getCalendar().get(Calendar.MONTH) + 1)
                                : String.format("%d", day.getCalendar().get(Calendar.DAY_OF_MONTH))
                        );

                        // 显示辅助信息
                        cellHolder.subtitleView.setText(TextUtils.isEmpty(day.getNote()) || editMode
                                ? ""
                                : day.getNote()
                        );

                        // 设置是否可选
                        if (!day.isSelectable() && editMode) {
                            // Background priority: an unselectable day in edit mode is grey even
                            // if selected, then selected days, then the normal colour. Outside
                            // edit mode, unselectable days draw normally.
                            cellHolder.cellView.setBackgroundColor(unselectedColor);
                        } else if (day.isSelected()) {
                            cellHolder.cellView.setBackgroundColor(selectedColor);
                        } else {
                            cellHolder.cellView.setBackgroundColor(normalColor);
                        }
                    }

                    // A new listener is set on every bind so the tap acts on the day now in this
                    // cell; placeholders get one too but are filtered inside.
                    cellHolder.cellView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chooseModel != SelectMode.NONE) {
                                // In edit mode a tap toggles the day. Deselecting always works.
                                // Selecting needs a selectable, non-placeholder day and a map
                                // below maxSelect, else a toast with the limit appears. Example:
                                // maxSelect 3 with 3 chosen shows the toast and changes nothing.
                                if (editMode) {
                                    if (day.isSelected()) {
                                        day.setSelected(false);
                                        // 移除
                                        selectedDays.remove(day.getCalendar().getTimeInMillis());
                                        // 刷新
                                        notifyDataSetChanged();
                                    } else {
                                        if (day.isSelectable() && !day.isPlaceholder()) {
                                            if (selectedDays.size() >= maxSelect) {
                                                ToastUtils.showToast(String.format("最多只能选%d天", maxSelect));
                                            } else {
                                                day.setSelected(true);
                                                long millis = day.getCalendar().getTimeInMillis();
                                                selectedDays.put(millis, millis);
                                                // 刷新
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                } else {
                                    // Outside edit mode the tap is only reported, for selectable
                                    // real days when a listener is set; selection is not changed.
                                    if (day.isSelectable() && !day.isPlaceholder() && cellClickListener != null) {
                                        cellClickListener.onCellClick(day);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 单元格点击事件监听器
     */
    public interface OnCellClickListener {
        /**
         * 单元格事件响应
         *
         * @param day 返回点击的单元格时间
         */
        void onCellClick(CalendarDay day);
    }

    /**
     * One grid day: a Calendar set to the given time, flags for selectable, selected and
     * placeholder, a note and a free tag. The constructor takes selected before selectable.
     */
    public static class CalendarDay implements Comparable {
        /**
         * 是否可选
         */
        private boolean selectable = true;
        /**
         * 是否已选？
         */
        private boolean selected = false;
        /**
         * 是否占位？
         */
        private boolean placeholder = false;
        /**
         * 备注
         */
        private String note;
        /**
         * 日期
         */
        private Calendar calendar = Calendar.getInstance();

        /**
         * 标签
         */
        private Object tag;

        /**
         * @return 返回标签
         */
        public Object getTag() {
            return tag;
        }

        /**
         * @param tag 设置标签
         */
        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public int compareTo(Object o) {
            // Casts the argument, so comparing with anything other than a CalendarDay throws
            // ClassCastException.
            return compareCalendars((CalendarDay) o);
        }

        /**
         * 构造日历数据
         *
         * @param time        时间，毫秒，使用系统时间：System.currentTimeMillis
         * @param note        备注
         * @param selectable  可选择
         * @param selected    已选择
         * @param placeholder 占位
         * @param tag         自定义标签
         */
        public CalendarDay(long time, String note, boolean selected, boolean selectable, boolean placeholder, Object tag) {
            // 设置日期
            this.calendar.setTimeInMillis(time);
            // 设置是备注
            this.note = note;
            // 设置不可选日期
            this.selectable = selectable;
            // 标识是否选择
            this.selected = selected;
            // 标识是否占位
            this.placeholder = placeholder;
            // 标签
            this.tag = tag;
        }

        /**
         * Returns the stored Calendar itself, so changing it changes this day.
         */
        public Calendar getCalendar() {
            return calendar;
        }

        /**
         * @return 返回标识信息
         */
        public String getNote() {
            return note;
        }

        /**
         * @return 返回是否可选
         */
        public boolean isSelectable() {
            return selectable;
        }

        /**
         * @return 返回是否已选
         */
        public boolean isSelected() {
            return selected;
        }

        /**
         * Stores the passed Calendar as is, replacing the one made at construction.
         */
        public void setCalendar(Calendar calendar) {
            this.calendar = calendar;
        }

        /**
         * @param note 设置备注
         */
        public void setNote(String note) {
            this.note = note;
        }

        /**
         * @param selectable the selectable to set
         */
        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        /**
         * @param selected the selected to set
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * @return 返回是否是占位
         */
        public boolean isPlaceholder() {
            return placeholder;
        }

        /**
         * @param placeholder 设置是否占位
         */
        public void setPlaceholder(boolean placeholder) {
            this.placeholder = placeholder;
        }

        /**
         * Orders by year, then month, then day of month, ignoring time of day. The result is the
         * difference of the first unequal field: 2 March against 9 March gives -7, and 5 May
         * against 1 March gives 2.
         */
        public int compareCalendars(CalendarDay cd) {
            int yearCompare = calendar.get(Calendar.YEAR) - cd.getCalendar().get(Calendar.YEAR);
            if (yearCompare == 0) {
                int monthCompare = calendar.get(Calendar.MONTH) - cd.getCalendar().get(Calendar.MONTH);
                if (monthCompare == 0) {
                    int dayCompare = calendar.get(Calendar.DAY_OF_MONTH) - cd.getCalendar().get(Calendar.DAY_OF_MONTH);
                    return dayCompare;
                } else {
                    return monthCompare;
                }
            } else {
                return yearCompare;
            }
        }

        /**
         * @param fromTime 起始时间
         * @param toTime   结束时间
         * @return 返回从 fromTime 到 toTime 日期得天数
         */
        public static int daysBetween(long fromTime, long toTime) {
            // Uses the default time zone and locale. Returns the year difference if the years
            // differ, else the month difference, else the day-of-month difference, so it is zero
            // only for the same date. Example: 31 January to 1 February gives 1.
            Calendar from = Calendar.getInstance();
            from.setTimeInMillis(fromTime);
            Calendar to = Calendar.getInstance();
            to.setTimeInMillis(toTime);

            int yearCompare = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
            if (yearCompare == 0) {
                int monthCompare = to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
                if (monthCompare == 0) {
                    int dayCompare = to.get(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH);
                    return dayCompare;
                } else {
                    return monthCompare;
                }
            } else {
                return yearCompare;
            }
        }
    }
}
