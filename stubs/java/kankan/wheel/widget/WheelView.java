// Stand-in for the kankan android-wheel widget (kankan.wheel.widget.WheelView).
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical picker: shows the current item in the middle row with its neighbours above and below,
 * and a drag up or down moves the selection by one item per row dragged. A cyclic wheel wraps
 * from the last item to the first; a plain one stops at the ends and leaves the rows past them
 * blank.
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 5;

    private static final float DIMMED_ALPHA = 0.4f;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean isCyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private float lastTouchY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        currentItem = 0;
        buildItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the items wraps round on a cyclic wheel and is ignored on a plain one.
     * Listeners hear of every change, whether it came from a drag or from this call.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            index = (index % count + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            buildItems();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
        }
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        buildItems();
    }

    private void buildItems() {
        removeAllViews();
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            int index = currentItem + row - VISIBLE_ITEMS / 2;
            boolean blank = false;
            if (index < 0 || index >= count) {
                if (isCyclic) {
                    index = (index % count + count) % count;
                } else {
                    // A blank row past the end keeps the height of an item.
                    blank = true;
                    index = 0;
                }
            }
            View item = viewAdapter.getItem(index, this);
            item.setVisibility(blank ? INVISIBLE : VISIBLE);
            boolean current = row == VISIBLE_ITEMS / 2;
            item.setSelected(current);
            item.setAlpha(current ? 1f : DIMMED_ALPHA);
            addView(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
                if (rowHeight > 0) {
                    int rows = (int) ((event.getY() - lastTouchY) / rowHeight);
                    if (rows != 0) {
                        lastTouchY += rows * rowHeight;
                        int target = currentItem - rows;
                        if (!isCyclic) {
                            target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, target));
                        }
                        setCurrentItem(target);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
