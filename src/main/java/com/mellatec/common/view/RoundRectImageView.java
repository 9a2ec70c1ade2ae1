package com.mellatec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mellatec.common.R;

/**
 * ImageView whose picture is cut to a rectangle with round corners, with an optional frame drawn
 * along the edge. Attributes: cornerLength (corner radius, 8dp by default), frameWidth (0, no
 * frame, by default) and frameColor (white by default).
 */
public class RoundRectImageView extends ImageView
{
	private static final int DEFAULT_CORNER_DP = 8;

	private float cornerLength;
	private float frameWidth;
	private Paint framePaint;
	private Path clipPath = new Path();
	private RectF rect = new RectF();

	public RoundRectImageView(Context context)
	{
		this(context, null);
	}

	public RoundRectImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RoundRectImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		int frameColor = Color.WHITE;
		cornerLength = DEFAULT_CORNER_DP * getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView, defStyle, 0);
		if (a != null)
		{
			cornerLength = a.getDimension(R.styleable.RoundRectImageView_cornerLength, cornerLength);
			frameWidth = a.getDimension(R.styleable.RoundRectImageView_frameWidth, 0);
			frameColor = a.getColor(R.styleable.RoundRectImageView_frameColor, frameColor);
			a.recycle();
		}

		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(frameWidth);
		framePaint.setColor(frameColor);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, cornerLength, cornerLength, Path.Direction.CW);

		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);

		if (frameWidth > 0)
		{
			// The stroke is centred on its path, so the path is moved in by half the width to keep
			// the whole frame inside the view.
			float half = frameWidth / 2;
			rect.inset(half, half);
			canvas.drawRoundRect(rect, cornerLength, cornerLength, framePaint);
		}
	}
}
