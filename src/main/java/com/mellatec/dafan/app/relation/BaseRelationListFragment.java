/*
 * Base list fragment for relation lists: it sets up a pull-to-refresh list with a load-more
 * footer, a LoadingView with retry, and an empty-state panel that starts MoreSignCourseActivity.
 * Subclasses provide the adapter, the layout and refreshList, and build on loadPage. The base
 * loadPage only marks a load as running and, past page 0, shows the footer as loading. Pull and
 * footer clicks call loadPage only while loading is false; retry and login also lead to it. The
 * fragment listens to AccountManager from onCreate to onDestroy, so login reloads page 0 and
 * logout shows a login prompt.
 */
package com.mellatec.dafan.app.relation;

import android.support.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import account.AccountManager;

import adapter.DataAdapter;

import com.mellatec.common.DownloadState;
import com.mellatec.common.dragupdatelist.DragUpdateListView;
import com.mellatec.common.dragupdatelist.DragUpdateListener;
import com.mellatec.common.fragment.BaseFragment;
import com.mellatec.common.view.LoadingView;
import com.mellatec.common.view.LoadMoreFooter;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.MainActivity;
import com.mellatec.dafan.app.account.LoginActivity;
import com.mellatec.dafan.app.course.MoreSignCourseActivity;
import com.mellatec.dafan.core.data.UserInfo;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

/**
 * 关系列表基类
 */
public abstract class BaseRelationListFragment extends BaseFragment implements
        AccountManager.UserInfoListener,
        AdapterView.OnItemClickListener,
        DragUpdateListener.OnStartRefreshListener {

    /** 用户ID */
    String userId;
    /** 列表 */
    DragUpdateListView listView;
    /** 提示View */
    LoadingView hintView;
    /**
     * Shown as loading only for pages after the first.
     */
    LoadMoreFooter footerView;
    /** 当前页 */
    int page;
    /** 是否还有更多 */
    boolean hasMore = true;
    /**
     * Null until onCreateView runs, which is why showEmptyHint and hideEmptyHint check it.
     */
    private View emptyPanel;
    private TextView emptyHint;

    /** 如果是在加载数据 */
    boolean loading = false;

    /**
     * 创建适配器
     */
    protected abstract DataAdapter createAdapter();

    /**
     * Reads "user_id" from the bundle if there is one; a missing id becomes "" so later code never
     * sees null. The listener added here is removed in onDestroy().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("user_id");
        }
        if (userId == null) {
            userId = "";
        }
        AccountManager.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; attachment is left to the fragment host.
        View result = inflater.inflate(getLayoutId(), null, false);
        emptyPanel = result.findViewById(R.id.no_content_panel);
        emptyHint = (TextView) result.findViewById(R.id.no_content_hint);
        listView = (DragUpdateListView) result.findViewById(R.id.relation_listview);
        listView.setOnStartRefreshListener(this);
        listView.setOnItemClickListener(this);

        // Retry: when login is needed it asks first, and both answers set the hint text; only
        // confirming starts LoginActivity. Otherwise it reloads from page 0.
        hintView = new LoadingView(getActivity(), new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                hintView.setIcon(null);
                if (needsLogin()) {
                    Dialogs.showConfirmDialog(getActivity(), null, "登录后才能使用本功能，是否登录？", new ButtonDialog.Callback<MessageDialog>() {
                        @Override
                        public void onResult(MessageDialog messageDialog) {
                            hintView.setText("没有登录，点击登录...");
                            // NEW_TASK lets the login screen start from this callback's context.
                            startActivity(new Intent(getActivity(), LoginActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }, new ButtonDialog.Callback<MessageDialog>() {
                        @Override
                        public void onResult(MessageDialog messageDialog) {
                            hintView.setText("没有登录，点击登录...");
                        }
                    });
                } else {
                    page = 0;
                    hintView.setIcon(null);
                    loadPage(page);
                }
            }
        }, (ViewGroup) result);
        // The footer loads the current page unless a load is already running.
        footerView = new LoadMoreFooter(inflater, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    loadPage(page);
                }
            }
        });
        footerView.setState(DownloadState.IDLE);
        // The footer is added before setAdapter, which older Android versions require for list
        // footers.
        listView.addFooterView(footerView.getView());
        listView.setAdapter(createAdapter());
        emptyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreSignCourseActivity.start(getActivity());
            }
        });
        return result;
    }

    protected abstract int getLayoutId();

    /**
     * Called by MainRelationFragment when this list's page is selected.
     */
    protected abstract void refreshList();

    /**
     * Does nothing before onCreateView has found the panel.
     */
    protected void showEmptyHint(String hint) {
        if (emptyPanel != null) {
            emptyPanel.setVisibility(View.VISIBLE);
            emptyHint.setText(hint);
        }
    }

    protected void hideEmptyHint() {
        if (emptyPanel != null) {
            emptyPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Login is required only when hosted by MainActivity while signed out.
     */
    protected boolean needsLogin() {
        return getActivity() instanceof MainActivity && !AccountManager.getInstance().isLoggedIn();
    }

    /**
     * 加载分页
     */
    public void loadPage(final int page) {
        // Page 0 leaves the footer alone, since the first page comes from a refresh or retry.
        if (footerView != null) {
            if (page > 0) {
                footerView.setState(DownloadState.STARTED);
            }
        }
        // Nothing in this class sets it back to false.
        loading = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onCreate.
        AccountManager.getInstance().removeListener(this);
    }

    @Override
    public void onStartRefresh() {
        // A pull always restarts from page 0 unless a load is running.
        if (!loading) {
            page = 0;
            loadPage(page);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
    }

    @Override
    public void onLogin(UserInfo userInfo) {
        // Only in MainActivity: it takes the new user's id and reloads from page 0 if no load is
        // running.
        if (getActivity() instanceof MainActivity) {
            userId = userInfo.getUserId();
            if (!loading) {
                page = 0;
                loadPage(0);
            }
        }
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        // On logout userId becomes "0", unlike the "" default set in onCreate. The prompt is shown
        // only if the view exists.
        userId = "0";
        if (hintView != null) {
            hintView.setText("没有登录，点击登录...");
        }
    }

}
