package com.mellatec.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatec.common.R;

/**
 * Fragment page with the same fixed bar as StickActionBarActivity: back view, title and action
 * text. The page's own view, from onCreateContentView, goes into the container below the bar.
 */
public abstract class StickActionBarFragment extends BaseFragment implements View.OnClickListener {

    private TextView backView;
    private TextView titleView;
    private TextView actionTextView;

    /**
     * One-shot tap guard for the page's items. A tap that opens another screen clears it; it is
     * set again each time the page resumes.
     */
    protected boolean canClick = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.base_main_layout, container, false);
        backView = (TextView) root.findViewById(R.id.actionbar_back);
        titleView = (TextView) root.findViewById(R.id.actionbar_title);
        actionTextView = (TextView) root.findViewById(R.id.actionbar_action_text);
        backView.setOnClickListener(this);
        actionTextView.setOnClickListener(this);
        ViewGroup content = (ViewGroup) root.findViewById(R.id.main_content);
        content.addView(onCreateContentView(inflater, content, savedInstanceState),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        canClick = true;
    }

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setActionText(String text) {
        actionTextView.setText(text);
        actionTextView.setVisibility(View.VISIBLE);
    }

    public TextView getActionTextView() {
        return actionTextView;
    }

    public void setBackVisible(boolean visible) {
        backView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCanClick(boolean canClick) {
        this.canClick = canClick;
    }

    /**
     * Called when the action text is tapped.
     */
    protected void onActionClicked() {
    }

    protected void onBackClicked() {
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            onBackClicked();
        } else if (v == actionTextView) {
            onActionClicked();
        }
    }
}
