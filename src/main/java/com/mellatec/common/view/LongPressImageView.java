/*
 * Turns raw touch events into three callbacks. onLongPress fires when a finger stays down without
 * moving for the long-press timeout, onPressUp when it lifts after that, and onShortPress when it
 * lifts within half the timeout. Each ACTION_DOWN posts longPressTask, and pendingCount, released
 * and moved decide whether that task fires. Every event is consumed and never reaches ImageView's
 * own touch handling.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.mellatec.common.lib.utils.LogUtils;

public class LongPressImageView extends ImageView
{
	public interface LongPressListener
	{
		void onLongPress();

		void onPressUp();

		void onShortPress();
	}

	public static final int STATUS_LONG_PRESSED = 0;
	public static final int STATUS_NORMAL = 1;

	// 首次按下的坐标，计算距离使用
	private int downX;
	private int downY;

	private long downTime;

	// 当前还没触发的longPressTask次数
	private volatile int pendingCount;// 每次触摸消息派生多个longPressTask时，只有最后一个有用

	// 是否调用过up事件
	private volatile boolean released;

	// 滑动了
	private volatile boolean moved;

	private static final int TOUCH_SLOP = 20;

	private LongPressListener listener;

	private int pressStatus = STATUS_NORMAL;

	public LongPressImageView(Context context)
	{
		this(context, null);
	}

	public LongPressImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LongPressImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnLongPressListener(LongPressListener l)
	{
		this.listener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		if (isEnabled())
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				++pendingCount;// 开始一次长按监视
				released = false;
				moved = false;

				postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
				downTime = System.currentTimeMillis();
				LogUtils.debug("press_debug", "action_down:" + System.currentTimeMillis());
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				released = true;

				if (null != listener && pressStatus == STATUS_LONG_PRESSED)
				{
					listener.onPressUp();
				}
				pressStatus = STATUS_NORMAL;

				// With a 500 ms timeout, an up within 250 ms is a short press, whether or not the
				// finger moved. Between 250 ms and the long press nothing is reported.
				if (System.currentTimeMillis() - downTime < (ViewConfiguration.getLongPressTimeout() / 2))
				{
					if (null != listener)
					{
						listener.onShortPress();
					}
				}

				LogUtils.debug("press_debug", "action_up:" + System.currentTimeMillis());
				break;
			case MotionEvent.ACTION_MOVE:
				if (!moved)
				{
					// 检查是否移动了手指，判断长按不应该考虑移动
					if ((Math.abs(downX - x) > TOUCH_SLOP) || (Math.abs(downY - y) > TOUCH_SLOP))
					{
						// moved stays true until the next down, so coming back within the slop
						// does not restore the long press.
						moved = true;
					}
				}
				break;

			}

		}

		// Disabled, the view still consumes every event but ignores it.
		return true;// 吞掉
	}

	private Runnable longPressTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Two quick downs raise the count to 2: the first task drops it to 1 and does nothing,
			// and the second reaches 0 and may fire.
			--pendingCount;

			if (pendingCount <= 0 && !released && !moved)
			{
				// 判定为长按
				pressStatus = STATUS_LONG_PRESSED;

				if (null != listener)
				{
					listener.onLongPress();
				}
			}
		}
	};

	public int getPressStatus()
	{
		return pressStatus;
	}
}
