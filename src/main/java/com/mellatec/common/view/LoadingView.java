package com.mellatec.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatec.common.R;

/**
 * Loading, error and message overlay over a parent's content. It adds itself to the parent once,
 * after the views already there, so it covers them in a parent that stacks its children
 * (FrameLayout, RelativeLayout). It starts hidden. A tap on the error or message state asks the
 * listener to retry; while loading, taps only stay away from the content below.
 */
public class LoadingView extends FrameLayout
{
	private static final String DEFAULT_LOADING = "正在加载...";
	private static final String DEFAULT_ERROR = "加载失败，点击重试";
	private static final String DEFAULT_MESSAGE = "暂无数据";

	private ProgressBar progressView;
	private ImageView iconView;
	private TextView messageView;
	private OnRetryListener retryListener;
	private boolean loading = false;

	public LoadingView(Context context, OnRetryListener listener, ViewGroup parent)
	{
		super(context);
		this.retryListener = listener;
		LayoutInflater.from(context).inflate(R.layout.data_load_layout, this, true);
		progressView = (ProgressBar) findViewById(R.id.load_progress);
		iconView = (ImageView) findViewById(R.id.state_icon);
		messageView = (TextView) findViewById(R.id.load_message);
		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!loading && retryListener != null)
				{
					retryListener.onRetry();
				}
			}
		});
		setVisibility(View.GONE);
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows the spinner with the message, or "正在加载..." for null or empty text.
	 */
	public void showLoading(String message)
	{
		loading = true;
		progressView.setVisibility(View.VISIBLE);
		iconView.setVisibility(View.GONE);
		messageView.setText(TextUtils.isEmpty(message) ? DEFAULT_LOADING : message);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the retry icon with the message, or "加载失败，点击重试" for null or empty text.
	 */
	public void showError(String message)
	{
		loading = false;
		progressView.setVisibility(View.GONE);
		iconView.setImageResource(R.drawable.icon_list_refresh);
		iconView.setVisibility(View.VISIBLE);
		messageView.setText(TextUtils.isEmpty(message) ? DEFAULT_ERROR : message);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Shows only the message, or "暂无数据" for null or empty text. A tap retries as on the error
	 * state.
	 */
	public void showMessage(String message)
	{
		loading = false;
		progressView.setVisibility(View.GONE);
		iconView.setVisibility(View.GONE);
		messageView.setText(TextUtils.isEmpty(message) ? DEFAULT_MESSAGE : message);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay and uncovers the content.
	 */
	public void hide()
	{
		loading = false;
		setVisibility(View.GONE);
	}

	/**
	 * Changes the message text without changing the state.
	 */
	public void setText(String text)
	{
		messageView.setText(text);
	}

	/**
	 * A null icon removes the icon from the state shown.
	 */
	public void setIcon(Drawable icon)
	{
		iconView.setImageDrawable(icon);
		iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
	}

	public interface OnRetryListener
	{
		void onRetry();
	}
}
