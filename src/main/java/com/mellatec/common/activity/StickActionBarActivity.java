package com.mellatec.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.R;

/**
 * Screen with a bar fixed on top: a back view, the title, an action icon and an action text. The
 * screen's own layout goes into the container below the bar. The action icon and the action text
 * stay hidden until they are given content or shown.
 */
public class StickActionBarActivity extends FragmentActivity implements View.OnClickListener {

    private TextView backView;
    private TextView titleView;
    private ImageView actionIconView;
    private TextView actionTextView;
    private ViewGroup contentContainer;

    /**
     * One-shot tap guard. A tap that opens another screen clears it, so a second quick tap does
     * nothing; it is set again each time the screen resumes. While it is cleared, the action icon
     * and the action text do nothing either.
     */
    protected boolean actionBarEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.base_main_layout);
        backView = (TextView) findViewById(R.id.actionbar_back);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        actionIconView = (ImageView) findViewById(R.id.actionbar_action_icon);
        actionTextView = (TextView) findViewById(R.id.actionbar_action_text);
        contentContainer = (ViewGroup) findViewById(R.id.main_content);
        backView.setOnClickListener(this);
        actionIconView.setOnClickListener(this);
        actionTextView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionBarEnabled = true;
    }

    /**
     * Puts the layout into the container below the bar, in place of any earlier content.
     */
    @Override
    public void setContentView(int layoutResID) {
        contentContainer.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentContainer, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    public void setActionText(String text) {
        actionTextView.setText(text);
        actionTextView.setVisibility(View.VISIBLE);
    }

    public void setActionTextVisible(boolean visible) {
        actionTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionIconVisible(boolean visible) {
        actionIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionIconResource(int resId) {
        actionIconView.setImageResource(resId);
        actionIconView.setVisibility(View.VISIBLE);
    }

    public void setBackVisible(boolean visible) {
        backView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionBarEnabled(boolean enabled) {
        actionBarEnabled = enabled;
    }

    public TextView getActionTextView() {
        return actionTextView;
    }

    public View getActionIconView() {
        return actionIconView;
    }

    public TextView getBackView() {
        return backView;
    }

    public View getContentContainer() {
        return contentContainer;
    }

    /**
     * Called when the action icon or the action text is tapped.
     */
    protected void onActionClicked() {
    }

    protected void onBackClicked() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            onBackClicked();
        } else if (v == actionIconView || v == actionTextView) {
            if (actionBarEnabled) {
                onActionClicked();
            }
        }
    }
}
