/*
 * Shows the people the current user has private-message threads with, loading them page by page
 * from MessageAPI into one accumulated list that the inner Adapter renders. loadPage resets the
 * list when the current page is 0, appends each result, and moves the page cursor to the offset id
 * returned by the server. The footer, empty hint, hint view and pull-to-refresh state are updated
 * in both request callbacks. Each row's chat button asks P2pChatAPI for a chat invite, joins the
 * voice channel named in the reply and opens ChattingActivity once the channel reports its
 * members. Tapping a row opens PrivateMessageActivity for that user.
 */
package com.mellatec.dafan.app.relation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import account.AccountManager;
import adapter.DataAdapter;

import com.mellatec.common.DownloadState;
import com.mellatec.common.emoji.EmoticonManager;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ListPositionUtils;
import com.mellatec.common.lib.utils.TimeUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.plaza.CallingDialog;
import com.mellatec.dafan.app.plaza.ChattingActivity;
import com.mellatec.dafan.app.plaza.VoiceChannelManager;
import com.mellatec.dafan.core.api.BaseAPI.APIRequestListener;
import com.mellatec.dafan.core.api.MessageAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.InviteChatInfo;
import com.mellatec.dafan.core.data.InviteChatResult;
import com.mellatec.dafan.core.data.MessageUserInfoListResult;
import com.mellatec.dafan.core.data.RelationInfo;
import com.mellatec.dafan.core.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 私聊消息列表
 * 
 */
public class PrivateMessageListFragment extends BaseRelationListFragment
{
    /**
     * Text passed to showEmptyHint when a load ends with no conversations in relationList.
     */
    private static final String EMPTY_HINT = "还没有和任何人私聊过哦~";

    /**
     * Holds every page loaded so far, and is handed to the adapter through setItems after each
     * change. It is cleared on logout and when a load for page 0 succeeds.
     */
    private List<RelationInfo> relationList = new ArrayList<RelationInfo>();
    /**
     * Assigned in createAdapter, so it stays null until the base class asks for an adapter, which
     * is why the callbacks check it before use.
     */
    private Adapter adapter;

    /**
     * A single dialog created in onCreate and reused by every row's chat button while a voice
     * channel is being joined.
     */
    private CallingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dialog needs the activity, so it is built here rather than at field initialisation.
        loadingDialog = new CallingDialog(getActivity());
    }

    @Override
    protected DataAdapter createAdapter()
    {
        adapter = new Adapter(getActivity());
        return adapter;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.relation_list_layout;
    }

    @Override
    public void loadPage(int page)
    {
        // The base class runs first; the request below then fills relationList asynchronously.
        super.loadPage(page);

        MessageAPI.getMessageList(page,
                new APIRequestListener<MessageUserInfoListResult>()
                {
                    @Override
                    public void onAPIRequestSuccess(
                            MessageUserInfoListResult result)
                    {
                        loading = false;
                        // The page check runs before the cursor is overwritten two lines down. A
                        // request for page 0 therefore replaces the list instead of appending to
                        // it.
                        if (PrivateMessageListFragment.this.page == 0)
                        {
                            relationList.clear();
                        }

                        // The next cursor comes from the server's offset id rather than page + 1.
                        // An offset of 0 or less later marks the footer as complete.
                        PrivateMessageListFragment.this.page = result
                                .getExtra().getOffsetId();

                        List<RelationInfo> messageList = result.getInfos();

                        if (messageList != null && messageList.size() > 0)
                        {
                            // Remove the one that chatting with myself.
                            if (AccountManager.getInstance().isLoggedIn()
                                    && AccountManager.getInstance()
                                            .getUserInfo().getUserId()
                                            .equals(userId))
                            {
                                // Iterating backwards keeps the earlier indices valid when
                                // remove(i) shifts the later elements.
                                for (int i = messageList.size() - 1; i >= 0; i--)
                                {
                                    if (messageList.get(i).getUserId()
                                            .equals(userId))
                                    {
                                        messageList.remove(i);
                                        break;
                                    }
                                }
                            }

                            if (footerView != null)
                            {
                                footerView.setState(DownloadState.SUCCESSFUL);
                            }

                            // Entries are appended to the accumulated list, and the whole list is
                            // rebound, so the adapter always sees every page loaded so far.
                            relationList.addAll(messageList);
                            if (adapter != null)
                            {
                                adapter.setItems(relationList);
                            }
                        }
                        else
                        {
                            if (footerView != null)
                            {
                                // An empty or null page means there is nothing more to fetch, so
                                // the footer is set to COMPLETE. The existing list is still
                                // rebound unchanged.
                                footerView.setState(DownloadState.COMPLETE);
                            }
                            if (adapter != null)
                            {
                                adapter.setItems(relationList);
                            }
                        }

                        // The empty hint depends on the accumulated list, not on this page. A
                        // later empty page therefore does not hide conversations loaded earlier.
                        if (relationList != null && !relationList.isEmpty())
                        {
                            hideEmptyHint();
                        }
                        else
                        {
                            showEmptyHint(EMPTY_HINT);
                        }

                        if (hintView != null)
                        {
                            // A signed-out state takes priority: the hint view asks the user to
                            // log in even when the load succeeded.
                            if (needsLogin())
                            {
                                hintView.showMessage("没有登录，点击登录...");
                            }
                            else
                            {
                                hintView.hide();
                            }
                        }

                        if (listView != null)
                        {
                            listView.onRefreshComplete();
                        }

                        // For example, an offset id of 0 returned with a full page still sets the
                        // footer to COMPLETE here, overriding the SUCCESSFUL state set above.
                        if (PrivateMessageListFragment.this.page <= 0
                                && footerView != null)
                        {
                            footerView.setState(DownloadState.COMPLETE);
                        }

                        // Both callbacks set hasMore to true, so after any finished request
                        // onResume reloads from page 0.
                        hasMore = true;
                    }

                    @Override
                    public void onAPIRequestFail(
                            MessageUserInfoListResult result, String error)
                    {
                        // Clearing the flag lets onResume and refreshList start another request
                        // after a failure.
                        loading = false;

                        if (footerView != null)
                        {
                            footerView.setState(DownloadState.FAILED);
                        }

                        if (listView != null)
                        {
                            listView.onRefreshComplete();
                        }

                        if (hintView != null)
                        {
                            // When rows are already shown, they stay visible and only the footer
                            // reports the failure. The retry or login prompt appears only when the
                            // list is empty.
                            if (relationList.isEmpty())
                            {
                                if (needsLogin())
                                {
                                    hintView.showMessage("没有登录，点击登录...");
                                }
                                else
                                {
                                    hintView.showMessage("数据加载失败，请点击重试...");
                                }
                            }
                            else
                            {
                                hintView.hide();
                            }
                        }

                        hasMore = true;
                    }
                });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The loading check avoids starting a second request while one is still in flight.
        // Resetting the page first makes the success callback clear the old list before adding the
        // new one.
        if (hasMore && !loading)
        {
            this.setPage(0);
            this.loadPage(0);
        }
    }

    @Override
    public void onLogout(UserInfo logoutUserInfo)
    {
        super.onLogout(logoutUserInfo);

        // Rebinding the emptied list removes the previous user's conversations from the screen
        // right away.
        relationList.clear();
        if (adapter != null)
        {
            adapter.setItems(relationList);
        }
    }

    /**
     * Caches the row's views. createItemView stores it as the view tag and bindItemView reads it back.
     */
    class ViewHolder
    {
        ImageView avatar;
        TextView nickname;
        TextView subtitle;
        TextView time;
        TextView latestMessage;
        TextView messageCount;

        ImageView vipIcon;
        ImageView certIcon;

        ImageView chatButton;

        public ViewHolder(View itemView)
        {
            avatar = (ImageView) itemView.findViewById(R.id.relation_avatar);
            chatButton = (ImageView) itemView.findViewById(R.id.chat_to);
            messageCount = (TextView) itemView.findViewById(R.id.message_count);

            nickname = (TextView) itemView.findViewById(R.id.relation_nickname);
            time = (TextView) itemView.findViewById(R.id._time);
            latestMessage = (TextView) itemView
                    .findViewById(R.id.latest_message);
            vipIcon = (ImageView) itemView.findViewById(R.id.relation_vip);
            certIcon = (ImageView) itemView.findViewById(R.id.relation_cert);
            subtitle = (TextView) itemView.findViewById(R.id.relation_subtitle);
        }
    }

    /**
     * Renders RelationInfo rows with the ViewHolder stored on each item view.
     */
    class Adapter extends DataAdapter<RelationInfo>
    {

        public Adapter(Context context)
        {
            super(context);
        }

        @Override
        protected View createItemView(LayoutInflater inflater, ViewGroup parent)
        {
            // The view is inflated without a parent, so layout parameters from
            // relation_item_layout's root are not applied against the list.
            View itemView = inflater.inflate(R.layout.relation_item_layout,
                    null, false);

            ViewHolder vh = new ViewHolder(itemView);
            itemView.setTag(vh);

            return itemView;
        }

        @Override
        protected void bindItemView(View convertView, final RelationInfo info,
                int position, ViewGroup parent)
        {
            // Relies on createItemView having set the tag; a recycled view keeps its holder.
            ViewHolder vh = (ViewHolder) convertView.getTag();

            // The avatar is decoded at 54 dp converted to pixels, with a default drawable used
            // while loading or on failure.
            int avatarSize = DisplayUtils.dpToPx(54);
            ImageLoader.displayImage(vh.avatar, info.getAvatar(),
                    avatarSize, avatarSize, R.drawable.icon_setting_avatar_default);

            vh.nickname.setText(info.getNickName());
            vh.vipIcon.setVisibility(info.getVIPLevel() == 1 ? View.VISIBLE
                    : View.GONE);
            // Only user types 1 and 2 show the certification icon. Type 1 uses the teacher icon
            // and type 2 the student icon; any other type hides the view and sets resource 0.
            vh.certIcon.setVisibility((info.getUserType() == 1 || info
                    .getUserType() == 2) ? View.VISIBLE : View.GONE);
            vh.certIcon
                    .setImageResource(info.getUserType() == 1 ? R.drawable.icon_teacher
                            : info.getUserType() == 2 ? R.drawable.icon_student
                                    : 0);

            // INVISIBLE rather than GONE keeps the badge's space in the row when the unread count
            // is 0.
            vh.messageCount.setVisibility(info.getUnRed() > 0 ? View.VISIBLE
                    : View.INVISIBLE);
            vh.messageCount.setText(String.format("%d", info.getUnRed()));

            // A non-empty voice field takes precedence over text, so a voice message shows the
            // "[语音]" label even if latest-message text is present.
            if (!TextUtils.isEmpty(info.getVoice()))
            {
                vh.latestMessage.setText("[语音]");
            }
            else
            {
                if (!TextUtils.isEmpty(info.getLatestMessage()))
                {
                    // The text is wrapped in a SpannableString so that EmoticonManager can turn
                    // emoji codes into image spans.
                    SpannableString s = new SpannableString(
                            info.getLatestMessage());
                    vh.latestMessage.setText(EmoticonManager.getInstance()
                            .toSpannable(getActivity(), s));
                }
                else
                {
                    vh.latestMessage.setText("");
                }
            }

            // getTime is in seconds and is multiplied by 1000 for formatMillis; for example,
            // 1500000000 becomes 1500000000000 ms and is shown as month-day.
            vh.time.setText(TimeUtils.formatMillis(info.getTime() * 1000,
                    "MM-dd"));
            // Gender 1 shows "男" and any other value shows "女". An empty city falls back to "上海",
            // giving for example "男  上海".
            vh.subtitle
                    .setText(String.format(
                            "%s  %s",
                            info.getGender() == 1 ? "男"
                                    : "女", TextUtils.isEmpty(info.getCity()) ? "上海"
                                    : info.getCity()));
            // A new listener is set on every bind, replacing the one from the row's previous item,
            // so a recycled button always invites the user now shown in it.
            vh.chatButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    P2pChatAPI.inviteChat(info.getUserId(),
                            new APIRequestListener<InviteChatResult>()
                            {
                                @Override
                                public void onAPIRequestSuccess(
                                        InviteChatResult result)
                                {
                                    final InviteChatInfo inviteChatInfo = result
                                            .getInviteChatInfo();
                                    // The channel listener is installed on the shared
                                    // VoiceChannelManager before login, so callbacks from this
                                    // join reach it. It replaces any listener set earlier.
                                    VoiceChannelManager.getInstance()
                                            .setChannelListener(
                                                    new VoiceChannelManager.ChannelListener()
                                                    {
                                                        @Override
                                                        public void onJoinResult(
                                                                boolean success)
                                                        {
                                                        }

                                                        @Override
                                                        public void onChannelReady()
                                                        {
                                                        }

                                                        @Override
                                                        public void onChannelMembers(
                                                                String channelKey)
                                                        {
                                                            // Only onChannelMembers acts. It closes the
                                                            // connecting dialog and opens ChattingActivity with
                                                            // the room, section and chat ids from the invite and
                                                            // the key reported by the channel.
                                                            loadingDialog
                                                                    .dismiss();

                                                            ChattingActivity
                                                                    .startChatting(
                                                                            getActivity(),
                                                                            inviteChatInfo
                                                                                    .getChatRoomId(),
                                                                            channelKey,
                                                                            inviteChatInfo
                                                                                    .getSectionId(),
                                                                            inviteChatInfo
                                                                                    .getChatId(),
                                                                            false);
                                                        }

                                                        @Override
                                                        public void onMemberRemoved(
                                                                String message)
                                                        {
                                                        }
                                                    });

                                    // The room id from the invite is used as the channel to join;
                                    // the second argument is the Chinese "connecting, please wait"
                                    // text.
                                    VoiceChannelManager.getInstance().login(
                                            inviteChatInfo.getChatRoomId(),
                                            "正在连接，请稍后...");

                                    // The dialog is shown and then filled with the callee's
                                    // avatar, gender and nickname from the tapped row.
                                    loadingDialog.show();
                                    loadingDialog.setAvatar(info
                                            .getAvatar());
                                    loadingDialog.setGender(info.getGender());
                                    loadingDialog.setCalleeName(info
                                            .getNickName());
                                }

                                @Override
                                public void onAPIRequestFail(
                                        InviteChatResult result, String error)
                                {
                                    // The toast uses the message carried by the failed result, not
                                    // the separate error string.
                                    ToastUtils.showToast(result.getMessage());
                                }
                            });
                }
            });
        }
    }

    @Override
    protected void refreshList()
    {
        // With nothing cached, the page is reset to 0 and a load starts unless one is already
        // running. Otherwise the cached list is rebound without contacting the server.
        if (relationList.isEmpty())
        {
            page = 0;
            hintView.showLoading(null);
            if (!loading)
            {
                loadPage(page);
            }
        }
        else
        {
            hintView.hide();
            adapter.setItems(relationList);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Leaves the voice channel only when the app is reported as not in the foreground, as
        // onStop below does: a practice session started from this list goes on over it.
        if (!VoiceChannelManager.getInstance().isAppInForeground())
        {
            VoiceChannelManager.getInstance().logout();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // This is the same foreground check as onPause, so the channel is left at whichever of the
        // two first finds the app in the background.
        if (!VoiceChannelManager.getInstance().isAppInForeground())
        {
            VoiceChannelManager.getInstance().logout();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The tapped position includes list headers, so it is mapped to an index into the
        // adapter's data. A negative result is ignored.
        position = ListPositionUtils.getDataPosition(
                listView.getHeaderViewsCount(), position,
                adapter.getCount());
        if (position >= 0)
        {
            RelationInfo info = adapter
                    .getItem(position);
            // PrivateMessageActivity receives the other user's id and nickname as the "user_id"
            // and "nickname" extras.
            startActivity(new Intent(getActivity(), PrivateMessageActivity.class)
                    .putExtra("user_id", info.getUserId())
                    .putExtra("nickname",
                                    info.getNickName()));
        }
    }
}
