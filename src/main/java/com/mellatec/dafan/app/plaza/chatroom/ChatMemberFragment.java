/*
 * Shows a chat channel's members in a list and hands a tapped member's user id and nickname to a
 * callback supplied by the caller. The host sets the channel and listener, pushes rows through
 * setMembers, and calls refresh to rebind rows; both calls do nothing until onCreateView has built
 * the adapter. MemberAdapter binds each row from the member data, the channel owner's id and the
 * host ChatRoomActivity's banned-chat and banned-voice maps, so the channel has to be set before
 * any row is drawn.
 */
package com.mellatec.dafan.app.plaza.chatroom;

import android.support.annotation.Nullable;

import account.AccountManager;

import adapter.DataAdapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.course.classroom.PairCallback;
import com.mellatec.dafan.core.data.ChannelInfo;
import com.mellatec.dafan.core.data.ChannelMemberInfo;

import java.util.List;

public class ChatMemberFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	private ChatRoomActivity activity;
	private ChannelInfo channel;

	private ListView memberList;
	private MemberAdapter adapter;

	/**
	 * Receives the user id and nickname of a tapped member; while it is null, taps are ignored.
	 */
	private PairCallback listener;

	@Override
	protected void onInitData()
	{

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The host must be a ChatRoomActivity, because bindItemView reads its banned-chat and
		// banned-voice maps for every row.
		this.activity = (ChatRoomActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.class_member_layout, null, false);

		this.memberList = (ListView) layout.findViewById(R.id.class_member_list);
		this.memberList.setOnItemClickListener(this);
		this.adapter = new MemberAdapter(getActivity());
		this.memberList.setAdapter(adapter);

		return layout;
	}

	public void setChannel(ChannelInfo channel)
	{
		this.channel = channel;
	}

	public void setListener(PairCallback listener)
	{
		this.listener = listener;
	}

	/**
	 * Replaces the adapter's rows; a call made before onCreateView has no adapter yet, so those
	 * members are dropped rather than queued.
	 */
	public void setMembers(List<ChannelMemberInfo> members)
	{
		if ( this.adapter != null )
			this.adapter.setItems(members);
	}

	/**
	 * Rebinds the rows without supplying new data, so changes in the host's ban maps or in the
	 * channel become visible.
	 */
	public void refresh()
	{
		if ( this.adapter != null )
			this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final ChannelMemberInfo member = this.adapter.getItem(position);

		if ( listener != null )
		{
			listener.onResult(member.getUserId(), member.getNickname());
		}
	}

	/**
	 * Item views are inflated once with a MemberViewHolder stored in their tag, and bindItemView
	 * reuses that holder on every rebind.
	 */
	class MemberAdapter extends DataAdapter<ChannelMemberInfo>
	{
		public MemberAdapter(Context context)
		{
			super(context);
		}

		@Override
		protected View createItemView(LayoutInflater inflater, ViewGroup parent)
		{
			View view = inflater.inflate(R.layout.chat_member_item_layout, null, false);
			view.setTag(new MemberViewHolder(view));
			return view;
		}

		@Override
		protected void bindItemView(View view, ChannelMemberInfo data, int position, ViewGroup parent)
		{
			MemberViewHolder holder = (MemberViewHolder) view.getTag();

			// 头像
			int size = DisplayUtils.dpToPx(56);
			// The 56dp size is converted to pixels and used for both width and height, with the
			// default avatar drawable as the fallback image.
			ImageLoader.displayImage(holder.avatar, data.getAvatar(), size, size, R.drawable.icon_setting_avatar_default);

			// 昵称，当前登录用户显示为"我"
			holder.title.setText(AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getUserInfo().getUserId().equals(data.getUserId()) ? "我" : data.getNickname());
			// 城市
			holder.subtitle.setText(TextUtils.isEmpty(data.getCityName()) ? "上海" : data.getCityName());

			// 资格
			holder.cert.setVisibility(data.getUserType() == 1 || data.getUserType() == 2 ? View.VISIBLE : View.GONE);
			// Type 1 gets the teacher image and type 2 the student image; any other type is hidden
			// by the line above and has its image cleared with resource 0.
			holder.cert.setImageResource(data.getUserType() == 1 ? R.drawable.icon_teacher : (data.getUserType() == 2 ? R.drawable.icon_student : 0));

			// VIP标志
			holder.vip.setVisibility(data.getVIPType() == 0 ? View.GONE : View.VISIBLE);

			// 是否是房主
			holder.status.setVisibility(channel.getUserId().equals(data.getUserId()) ? View.VISIBLE : View.GONE);
			// Only the row whose user id equals the channel's owner id gets the owner label. Both
			// of these lines dereference channel, so setChannel must have been called first.
			holder.status.setText(channel.getUserId().equals(data.getUserId()) ? "房主" : "");

			// 是否活跃用户
			holder.active.setVisibility(View.GONE);

			// 禁言、禁语音标记
			holder.forbidText.setVisibility(activity.getBannedChatUsers().get(data.getUserId()) == null ? View.GONE : View.VISIBLE);
			// As with the line above, a marker shows only when the host's map holds a non-null
			// value under this user id; a missing key hides it.
			holder.forbidVoice.setVisibility(activity.getBannedVoiceUsers().get(data.getUserId()) == null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Caches the row's subviews so that rebinding does not repeat findViewById.
	 */
	class MemberViewHolder
	{
		private ImageView avatar;
		private TextView title;
		private ImageView cert;
		private ImageView vip;
		private TextView status;
		private ImageView active;
		private TextView subtitle;

		private ImageView forbidText;
		private ImageView forbidVoice;

		public MemberViewHolder(View view)
		{
			this.avatar = (ImageView) view.findViewById(R.id.member_avatar);
			this.title = (TextView) view.findViewById(R.id.member_title);
			this.cert = (ImageView) view.findViewById(R.id.member_cert);
			this.vip = (ImageView) view.findViewById(R.id.member_vip);
			this.status = (TextView) view.findViewById(R.id.member_status);
			this.active = (ImageView) view.findViewById(R.id.member_active);
			this.subtitle = (TextView) view.findViewById(R.id.member_subtitle);

			this.forbidText = (ImageView) view.findViewById(R.id._forbid_txt);
			this.forbidVoice = (ImageView) view.findViewById(R.id._forbid_voice);
		}
	}
}
