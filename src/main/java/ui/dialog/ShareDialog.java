/*
 * Bottom panel offering five share targets and a cancel button, inflated from one layout. Each
 * target panel first dismisses the dialog and then calls its matching ShareListener method, if a
 * listener was given, while cancel only dismisses. All wiring happens in the constructor, so the
 * listener cannot be changed afterwards.
 */
package ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellatec.common.R;

public class ShareDialog extends PanelDialog {
    /**
     * Closes the panel without notifying the listener.
     */
    private TextView cancelView;
    private View weiboPanel;
    private View qzonePanel;
    private View weixinPanel;
    private View weixinFriendPanel;
    private View qqFriendPanel;

    /**
     * Every click handler captures the listener as a final local; passing null gives panels that
     * only close.
     */
    public ShareDialog(Context context, final ShareListener listener) {
        super(context);
        View content = LayoutInflater.from(context)
                                     .inflate(R.layout.video_share_dialog_panel, null, false);
        // Content is set before the views are looked up; the bottom placement and full width come
        // from PanelDialog.show.
        setContentView(content);
        cancelView = (TextView) content.findViewById(R.id.share_cancel);
        weiboPanel = content.findViewById(R.id.share_weibo_panel);
        qzonePanel = content.findViewById(R.id.share_qqzone_panel);
        weixinPanel = content.findViewById(R.id.share_weixin_panel);
        weixinFriendPanel = content.findViewById(R.id.weixin_friend_panel);
        qqFriendPanel = content.findViewById(R.id.qq_friend_panel);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        weiboPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback lets the listener start another screen or dialog
                // without this panel still showing.
                dismiss();
                if (listener != null) {
                    listener.onWeiboShare();
                }
            }
        });

        qzonePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onQzoneShare();
                }
            }
        });

        weixinPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onWeixinShare();
                }
            }
        });

        weixinFriendPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onWeixinFriendShare();
                }
            }
        });

        qqFriendPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onQqFriendShare();
                }
            }
        });

    }

    /**
     * Each method is called once per tap on its panel, after the dialog has been dismissed.
     */
    public interface ShareListener {
        void onWeiboShare();

        void onQzoneShare();

        void onWeixinShare();

        void onWeixinFriendShare();

        void onQqFriendShare();
    }
}
