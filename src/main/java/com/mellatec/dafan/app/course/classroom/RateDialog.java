/*
 * Panel dialog with three rating buttons that report the levels 1, 3 and 5. Tapping a button
 * closes the dialog and then passes its level to the listener, which may be null. setRating
 * highlights one button to show an existing rating, treating the levels as lower bounds.
 */
package com.mellatec.dafan.app.course.classroom;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellatec.dafan.R;

import ui.dialog.PanelDialog;

public class RateDialog extends PanelDialog {
    private TextView lowView;
    private TextView middleView;
    private TextView highView;
    /**
     * The levels leave gaps, so in setRating a value between two levels falls to the lower button.
     */
    public static final int LEVEL_LOW=1;
    public static final int LEVEL_MIDDLE=3;
    public static final int LEVEL_HIGH=5;
    /**
     * Each button dismisses the dialog before calling the listener, so the panel is already
     * closing when the listener runs.
     */
    public RateDialog(Context context, final OnRateSelectedListener listener) {
        super(context);
        View contentView = getLayoutInflater().inflate(
                R.layout.rate_dialog_panel_layout, null, false);
        setContentView(contentView);
        lowView = (TextView) contentView.findViewById(R.id.rate_low);
        middleView = (TextView) contentView.findViewById(R.id.rate_middle);
        highView = (TextView) contentView.findViewById(R.id.rate_high);
        lowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRateSelected(LEVEL_LOW);
                }
            }
        });
        middleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRateSelected(LEVEL_MIDDLE);
                }
            }
        });
        highView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRateSelected(LEVEL_HIGH);
                }
            }
        });
    }

    /**
     * Picks the highest level not above rating: 5 or more highlights high, 3 to 4 highlights
     * middle, 1 to 2 highlights low, and 0 or less turns all three gray. Example: 4 highlights
     * middle, and 2 highlights low.
     */
    public void setRating(int rating) {
        if (rating >= LEVEL_HIGH) {
            highlightHigh();
        } else if (rating >= LEVEL_MIDDLE) {
            highlightMiddle();
        } else if (rating >= LEVEL_LOW) {
            highlightLow();
        }else{
            resetRateButtons();
        }
    }

    /**
     * Gray on all three buttons means no rating is shown.
     */
    private void resetRateButtons() {
        highView.setBackgroundResource(R.drawable.bg_button_gray);
        middleView.setBackgroundResource(R.drawable.bg_button_gray);
        lowView.setBackgroundResource(R.drawable.bg_button_gray);
    }
    /**
     * Each highlight method sets all three backgrounds, so exactly one button stands out whatever
     * was shown before.
     */
    private void highlightHigh(){
        highView.setBackgroundResource(R.drawable.bg_button);
        middleView.setBackgroundResource(R.drawable.bg_button_gray);
        lowView.setBackgroundResource(R.drawable.bg_button_gray);
    }
    private void highlightMiddle(){
        highView.setBackgroundResource(R.drawable.bg_button_gray);
        middleView.setBackgroundResource(R.drawable.bg_button);
        lowView.setBackgroundResource(R.drawable.bg_button_gray);
    }
    private void highlightLow(){
        highView.setBackgroundResource(R.drawable.bg_button_gray);
        middleView.setBackgroundResource(R.drawable.bg_button_gray);
        lowView.setBackgroundResource(R.drawable.bg_button);
    }
    /**
     * Receives LEVEL_LOW, LEVEL_MIDDLE or LEVEL_HIGH.
     */
    public static interface OnRateSelectedListener {
        void onRateSelected(int rate);
    }
}
