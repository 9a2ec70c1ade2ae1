/*
 * Lists the members of a class with avatar, name, teacher and VIP marks, online status and chat or
 * voice bans, plus a footer showing the listener count. The host ClassRoomActivity pushes data in
 * through setMembers, refresh and the count setters, and bindItemView reads the teacher and ban
 * lookups back from that activity on every bind. Tapping a member row passes that member's user id
 * and nickname to the PairCallback given to setListener.
 */
package com.mellatec.dafan.app.course.classroom;

import android.support.annotation.Nullable;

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

import account.AccountManager;
import adapter.DataAdapter;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.data.ClassMemberInfo;

import java.util.List;

public class ClassMemberFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ClassRoomActivity activity;
    private ListView listView;
    private PairCallback listener;
    private MemberAdapter adapter;
    private TextView footerTitle;
    private int memberCount;
    private int listenerCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ClassRoomActivity; bindItemView uses it for teacher and ban lookups.
        activity = (ClassRoomActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.class_member_layout, null, false);
        listView = (ListView) root.findViewById(R.id.class_member_list);
        listView.setOnItemClickListener(this);
        View footer = inflater.inflate(R.layout.class_member_footer_layout, null, false);
        footerTitle = (TextView) footer.findViewById(R.id.class_member_footer_title);
        listView.addFooterView(footer);
        adapter = new MemberAdapter(getActivity());
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    protected void onLazyLoad() {}

    public void setListener(PairCallback listener) {
        this.listener = listener;
    }

    /**
     * Until onCreateView has built the adapter, members passed here are dropped rather than kept
     * for later.
     */
    public void setMembers(List<ClassMemberInfo> members) {
        if(adapter != null) {
            adapter.setItems(members);
        }
    }

    /**
     * Rebinds the visible rows against current activity state, such as changed ban lookups,
     * without changing the member list.
     */
    public void refresh() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Unlike the other setters this writes to footerTitle directly, so onCreateView must have run
     * first; for example 5 shows "旁听人数:5人".
     */
    public void setListenerCount(int listenerCount) {
        this.listenerCount = listenerCount;
        footerTitle.setText(String.format("旁听人数:%d人", listenerCount));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer sits right after the member rows, so a position at or past the item count is
        // the footer and is ignored.
        if(position >= adapter.getCount()) {
            return;
        }
        ClassMemberInfo memberInfo = adapter.getItem(position);
        if(listener != null) {
            listener.onResult(memberInfo.getUserId(), memberInfo.getNickname());
        }
    }

    class MemberAdapter extends DataAdapter<ClassMemberInfo> {

        public MemberAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
            View root = inflater.inflate(R.layout.class_member_item_layout, null, false);
            root.setTag(new MemberViewHolder(root));
            return root;
        }

        @Override
        protected void bindItemView(View root, ClassMemberInfo item, int position, ViewGroup parent) {
            MemberViewHolder holder = (MemberViewHolder) root.getTag();
            int avatarSize = DisplayUtils.dpToPx(56);
            ImageLoader.displayImage(holder.avatar, item.getAvatar(), avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);
            // Shows "我" on the logged-in user's own row and the nickname on everyone else's.
            holder.title.setText(AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getUserInfo().getUserId().equals(item.getUserId()) ? "我" : item.getNickname());
            // A null or empty city shows "上海" instead.
            holder.subtitle.setText(TextUtils.isEmpty(item.getCity()) ? "上海" : item.getCity());
            holder.cert.setVisibility(activity.isTeacher(item.getUserId()) ? View.VISIBLE : View.GONE);
            holder.vip.setVisibility(item.getVIPLevel() == 0 ? View.GONE : View.VISIBLE);
            // The current user always reads "在线"; others read it only when isOnline is 1,
            // otherwise "旷课".
            holder.status.setText(AccountManager.getInstance().isCurrentUser(item.getUserId()) ? "在线" : item.getIsOnline() == 1 ? "在线" : "旷课");
            // The colour follows the same choice: one value for online, another for absent.
            holder.status.setTextColor(AccountManager.getInstance().isCurrentUser(item.getUserId()) ? 0xFFDA444F : item.getIsOnline() == 1 ? 0xFFDA444F : 0xFF848F95);
            // A ban icon shows when the activity's lookup returns a non-null entry for this user
            // id.
            holder.forbidTxt.setVisibility(activity.getBannedChatUsers().get(item.getUserId()) != null ? View.VISIBLE : View.GONE);
            holder.forbidVoice.setVisibility(activity.getBannedVoiceUsers().get(item.getUserId()) != null ? View.VISIBLE : View.GONE);
        }
    }

    class MemberViewHolder {

        private View view;
        private ImageView avatar;
        private TextView title;
        private TextView call;
        private ImageView cert;
        private ImageView vip;
        private TextView status;
        private TextView subtitle;
        private ImageView forbidTxt;
        private ImageView forbidVoice;

        public MemberViewHolder(View root) {
            view = root;
            avatar = (ImageView) root.findViewById(R.id.member_avatar);
            title = (TextView) root.findViewById(R.id.member_title);
            call = (TextView) root.findViewById(R.id.member_call);
            cert = (ImageView) root.findViewById(R.id.member_cert);
            vip = (ImageView) root.findViewById(R.id.member_vip);
            status = (TextView) root.findViewById(R.id.member_status);
            subtitle = (TextView) root.findViewById(R.id.member_subtitle);
            forbidTxt = (ImageView) root.findViewById(R.id._forbid_txt);
            forbidVoice = (ImageView) root.findViewById(R.id._forbid_voice);
        }
    }
}
