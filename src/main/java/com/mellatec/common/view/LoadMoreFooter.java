package com.mellatec.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.DownloadState;
import com.mellatec.common.R;

/**
 * "Load more" footer for a list. It shows the paging state as text, and a tap is passed to the
 * click listener only where another page may be asked for: IDLE, SUCCESSFUL and FAILED.
 */
public class LoadMoreFooter
{
	private View footerView;
	private TextView textView;
	private DownloadState state = DownloadState.IDLE;

	public LoadMoreFooter(LayoutInflater inflater, final View.OnClickListener listener)
	{
		footerView = inflater.inflate(R.layout.list_bottom_more_layout, null, false);
		textView = (TextView) footerView.findViewById(R.id.bottom_more_txt);
		footerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While a page loads or after the last one, taps do nothing.
				if (state != DownloadState.STARTED && state != DownloadState.COMPLETE && listener != null)
				{
					listener.onClick(v);
				}
			}
		});
		setState(DownloadState.IDLE);
	}

	public View getView()
	{
		return footerView;
	}

	public void setState(DownloadState state)
	{
		setState(state, null);
	}

	/**
	 * A null text shows the state's own text. An empty text leaves the footer blank.
	 */
	public void setState(DownloadState state, String text)
	{
		this.state = state;
		if (text == null)
		{
			switch (state)
			{
			case STARTED:
				text = "正在加载...";
				break;
			case COMPLETE:
				text = "没有更多数据";
				break;
			case FAILED:
				text = "加载失败，点击重试";
				break;
			default:
				text = "点击加载更多";
				break;
			}
		}
		textView.setText(text);
	}
}
