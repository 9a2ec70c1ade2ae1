/*
 * Draws gift effects on a transparent SurfaceView placed on top of its window, in three modes. The
 * two point modes load points from an XML resource and draw one bitmap at each point every
 * FRAME_INTERVAL_MS on a Timer thread. playFrameAnimation redraws a centered scene bitmap on the
 * same schedule. addParticles queues bitmaps that a Handler on draw_thread redraws at random spots
 * every FRAME_INTERVAL_MS until all have expired; then it stops the Timer, clears the surface and
 * hides the view. Each play method cancels the previous Timer first, so only one runs at a time.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellatec.common.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xmlpull.v1.XmlPullParser;

public class GiftSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	public static final int MSG_DRAW = 1;

	public static final long FRAME_INTERVAL_MS = 100;

	/**
	 * Written by the SurfaceHolder callbacks and read on the Timer and draw threads; drawFrame,
	 * drawScene and drawParticles skip drawing while it is false.
	 */
	private boolean surfaceReady = false;
	private int pointsResId;
	private int animResId;
	private int frameOffset;
	private Timer timer = null;
	private TimerTask frameTask;

	private Paint paint;
	private List<Point> points;
	private Handler drawHandler;
	private Handler mainHandler;
	private HandlerThread drawThread = new HandlerThread("draw_thread");

	/**
	 * Concurrent because addParticles adds from the caller's thread while the draw thread iterates
	 * and removes.
	 */
	private ConcurrentLinkedQueue<GiftItem> particles;

	/**
	 * One particle: its bitmap resource, its start time and lifetime on the
	 * SystemClock.uptimeMillis clock, and its position, where 0 on an axis means not yet placed.
	 */
	public static class GiftItem
	{
		private int resId;
		private long duration;
		private long startTime;
		private int x;
		private int y;

		public GiftItem(int resId, long startTime, long duration, int x, int y)
		{
			super();
			this.resId = resId;
			this.startTime = startTime;
			this.duration = duration;
			this.x = x;
			this.y = y;
		}

		public int getResId()
		{
			return resId;
		}

		public long getDuration()
		{
			return duration;
		}

		public int getX()
		{
			return x;
		}

		public int getY()
		{
			return y;
		}

		public long getStartTime()
		{
			return startTime;
		}

		public void setResId(int resId)
		{
			this.resId = resId;
		}

		public void setDuration(long duration)
		{
			this.duration = duration;
		}

		public void setX(int x)
		{
			this.x = x;
		}

		public void setY(int y)
		{
			this.y = y;
		}

		public void setStartTime(long startTime)
		{
			this.startTime = startTime;
		}
	}

	public GiftSurfaceView(Context context)
	{
		super(context);

		mainHandler = new Handler(Looper.getMainLooper());
		particles = new ConcurrentLinkedQueue<GiftSurfaceView.GiftItem>();

		paint = new Paint();
		paint.setAntiAlias(true);

		getHolder().addCallback(this);

		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		drawThread.start();
	}

	public GiftSurfaceView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GiftSurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		mainHandler = new Handler(Looper.getMainLooper());
		particles = new ConcurrentLinkedQueue<GiftSurfaceView.GiftItem>();

		paint = new Paint();
		paint.setAntiAlias(true);

		getHolder().addCallback(this);

		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		drawThread.start();
	}

	public Handler getDrawHandler()
	{
		if (null == drawHandler)
		{
			// Created lazily on draw_thread's looper. onAttachedToWindow clears it when the thread
			// is replaced, so the next call binds to the new looper.
			drawHandler = new Handler(drawThread.getLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case MSG_DRAW:
						if (particles.size() > 0)
						{
							removeExpired();
							drawParticles();

							// Dropping any pending MSG_DRAW before queuing the next keeps a single
							// frame loop alive, even after addParticles has posted an immediate
							// frame.
							if (drawHandler.hasMessages(MSG_DRAW))
							{
								drawHandler.removeMessages(MSG_DRAW);
							}

							drawHandler.sendEmptyMessageDelayed(MSG_DRAW, FRAME_INTERVAL_MS);
						}
						else
						{

							// With no particles left the loop ends: the Timer stops, the surface
							// is wiped, and the view is hidden through the main thread, where view
							// visibility must be changed.
							stopTimer();
							GiftSurfaceView.this.clearCanvas();
							mainHandler.post(new Runnable()
							{

								@Override
								public void run()
								{
									setVisibility(GONE);
								}
							});
						}
						break;
					default:
						break;
					}
				}
			};
		}

		return drawHandler;
	}

	public void clearCanvas()
	{
		// Emptying the queue and dropping pending frames keeps the draw loop from painting over
		// the cleared surface.
		particles.clear();
		getDrawHandler().removeMessages(MSG_DRAW);
		// lockCanvas yields null when there is no surface, and then nothing is drawn.
		Canvas canvas = getHolder().lockCanvas();
		if (null != canvas)
		{
			canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	private void loadScaledPoints(int xmlId)
	{
		points = new ArrayList<Point>();

		XmlResourceParser parser = null;
		try
		{
			// Points met before a points tag keep ratio 1 and no offset.
			float ratio = 1.0f;
			parser = getResources().getXml(xmlId);

			int deltaX = 0;
			int deltaY = 0;

			for (int eventType = parser.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = parser
					.next())
			{
				String tag = parser.getName();

				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if ("point".equals(tag))
					{
						// 原始数据
						int x = Integer.parseInt(parser.getAttributeValue(0));
						int y = Integer.parseInt(parser.getAttributeValue(1));

						// The compound multiply truncates the scaled value back to int.
						x *= ratio;
						y *= ratio;

						points.add(new Point(x + deltaX, y + deltaY));
					}
					else if ("points".equals(tag))
					{
						String ow = parser.getAttributeValue(null, "width");
						String oh = parser.getAttributeValue(null, "height");

						// 原始数据中的帧宽、高
						int originWidth = Integer.parseInt(ow);
						int originHeight = Integer.parseInt(oh);

						// 根据目标区域和原始大小计算最大放大比率
						float widthRatio = (float) getWidth() / originWidth;
						float heightRatio = (float) getHeight() / originHeight;

						// The smaller ratio makes the whole original frame fit. An original
						// 400x300 in an 800x450 view gives ratios 2 and 1.5, so ratio is 1.5 and
						// the scaled size 600x450. The offsets are then 100 and 0, and point (10,
						// 20) lands at (115, 30).
						ratio = widthRatio < heightRatio ? widthRatio : heightRatio;

						// 缩放后的偏移，居中显示
						float scaledWidth = originWidth * ratio;
						float scaledHeight = originHeight * ratio;
						deltaX = (int) (getWidth() - scaledWidth) >> 1;
						deltaY = (int) (getHeight() - scaledHeight) >> 1;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				default:
					break;
				}
			}

		}
		catch (Exception e)
		{
			// A parse or number error is printed and loading stops, keeping the points read so
			// far.
			e.printStackTrace();
		}
		finally
		{
			if (null != parser)
			{
				parser.close();
			}
		}
	}

	private void loadPoints(int xmlId)
	{
		points = new ArrayList<Point>();

		XmlResourceParser parser = null;
		try
		{
			parser = getResources().getXml(xmlId);

			for (int eventType = parser.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = parser
					.next())
			{
				String tag = parser.getName();

				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if ("point".equals(tag))
					{
						// 原始数据
						int x = Integer.parseInt(parser.getAttributeValue(0));
						int y = Integer.parseInt(parser.getAttributeValue(1));

						// 根据控件宽度按比例计算出偏移
						x = (x * getWidth() + 400) / 800 - 60;
						// Each coordinate scales with the view size, rounded to nearest, then
						// shifts: with width 1600, x = 100 gives (160000 + 400) / 800 = 200, minus
						// 60 is 140.
						y = (y * getHeight() + 240) / 480 - 20;

						points.add(new Point(x, y));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				default:
					break;
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (null != parser)
			{
				parser.close();
			}
		}
	}

	public void drawFrame(int animId)
	{
		if (surfaceReady)
		{

			Canvas canvas = getHolder().lockCanvas();

			if (null != canvas)
			{
				canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

				for (Point pt : points)
				{

					Bitmap bmp = BitmapFactory.decodeResource(getResources(), animId);

					canvas.drawBitmap(bmp, pt.x, pt.y, paint);
				}

				getHolder().unlockCanvasAndPost(canvas);
			}

		}
	}

	public void drawScene(int sceneId, int offset)
	{
		if (surfaceReady)
		{

			Canvas canvas = getHolder().lockCanvas();

			if (null != canvas)
			{
				canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
				paint.setColor(Color.WHITE);

				int width = getWidth();
				int height = getHeight();

				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_gift_scence);
				// The background bitmap appears on about half the frames, chosen anew each time.
				// Both bitmaps are centered: a 200-pixel-wide bitmap in an 800-wide view starts at
				// x = 300.
				if (Math.random() > 0.5)
				{
					canvas.drawBitmap(bmp, width / 2 - bmp.getWidth() / 2, height / 2 - bmp.getHeight() / 2, paint);
				}

				bmp = BitmapFactory.decodeResource(getResources(), sceneId);
				canvas.drawBitmap(bmp, width / 2 - bmp.getWidth() / 2, height / 2 - bmp.getHeight() / 2, paint);

				getHolder().unlockCanvasAndPost(canvas);
			}

		}
	}

	/**
	 * Draws the animResId bitmap at every loaded point each 100 ms on a Timer thread. Starting an
	 * animation cancels the previous Timer first.
	 */
	public synchronized void playPointAnimation(int pointResId, int animResId)
	{
		stopTimer();
		// pointsResId here holds the bitmap resource id that each tick passes to drawFrame.
		this.pointsResId = animResId;

		loadPoints(pointResId);

		timer = new Timer();
		frameTask = new TimerTask()
		{

			@Override
			public void run()
			{
				drawFrame(pointsResId);
			}
		};
		// The first frame comes after one interval, then every FRAME_INTERVAL_MS on the Timer's
		// own thread.
		timer.schedule(frameTask, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS);
	}

	public synchronized void playScaledPointAnimation(int pointResId, int animResId)
	{
		stopTimer();
		this.pointsResId = animResId;

		loadScaledPoints(pointResId);

		timer = new Timer();
		frameTask = new TimerTask()
		{

			@Override
			public void run()
			{
				drawFrame(pointsResId);
			}
		};
		timer.schedule(frameTask, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS);
	}

	public synchronized void playFrameAnimation(int sceneId)
	{
		stopTimer();
		this.animResId = sceneId;
		frameOffset = 0;

		timer = new Timer();
		frameTask = new TimerTask()
		{

			@Override
			public void run()
			{
				drawScene(animResId, frameOffset += 10);
			}
		};
		timer.schedule(frameTask, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS);
	}

	public synchronized void stopTimer()
	{
		if (null != timer)
		{
			// A cancelled Timer can't be scheduled again, so it is dropped and the next play
			// method creates a new one; a second call does nothing.
			timer.cancel();
			timer = null;
		}
	}

	public void addParticles(int resId, int count, long startTime, long duration)
	{
		for (int i = 0; i < count; ++i)
		{
			// Every particle starts unplaced at (0, 0); drawParticles picks its spot on its first
			// draw.
			particles.add(new GiftItem(resId, startTime, duration, 0, 0));
		}

		if (getDrawHandler().hasMessages(MSG_DRAW))
		{
			getDrawHandler().removeMessages(MSG_DRAW);
		}

		getDrawHandler().sendEmptyMessage(MSG_DRAW);
	}

	// 去除过期的粒子
	private void removeExpired()
	{
		Iterator<GiftItem> iter = particles.iterator();
		while (iter.hasNext())
		{
			GiftItem item = iter.next();
			// startTime must be on the uptimeMillis clock: with startTime 5000 and duration 3000,
			// the item is removed on the first frame at or after uptime 8000.
			if (item.getStartTime() + item.getDuration() <= SystemClock.uptimeMillis())
			{
				iter.remove();
			}
		}
	}

	private void drawParticles()
	{
		if (surfaceReady)
		{

			Canvas canvas = getHolder().lockCanvas();

			if (null != canvas)
			{
				canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
				paint.setColor(Color.WHITE);

				int width = getWidth();
				int height = getHeight();

				for (GiftItem item : particles)
				{
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), item.getResId());

					if (0 == item.getX())
					{
						// The spot keeps the bitmap inside the view, from 0 up to width minus
						// bitmap width minus 1.
						item.setX(randomInRange(0, width - bmp.getWidth()));
					}

					if (0 == item.getY())
					{
						item.setY(randomInRange(0, height - bmp.getHeight()));
					}

					canvas.drawBitmap(bmp, item.getX(), item.getY(), paint);
				}

				getHolder().unlockCanvasAndPost(canvas);
			}

		}
	}

	private int randomInRange(int min, int max)
	{
		Random rand = new Random();
		// nextInt(max) gives 0 to max - 1, the modulo by max - min + 1 leaves that unchanged when
		// min is 0, and min is added; with min 0 and max 300 the result is 0 to 299.
		return rand.nextInt(max) % (max - min + 1) + min;
	}

	/**
	 * A view attached again after a detach gets a new draw_thread, since a thread that has quit
	 * can't start again.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!drawThread.isAlive())
		{
			drawThread = new HandlerThread("draw_thread");
			drawThread.start();
			drawHandler = null;
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Quitting the looper drops any queued frames, and the thread can't run again, which
		// onAttachedToWindow handles.
		drawThread.quit();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Pending particle frames are dropped. A running Timer keeps ticking but draws nothing
		// until a new surface sets the flag again.
		surfaceReady = false;

		getDrawHandler().removeMessages(MSG_DRAW);
	}

}
