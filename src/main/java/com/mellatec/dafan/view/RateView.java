/*
 * Shows a rating as five star images from a layout, marking the first ones up to the rating. The
 * two-argument constructor inflates the layout and reads the first RateView styleable attribute as
 * the starting rating. It applies that rating through setRate, which clamps to 0–5 and gives each
 * image the selected or normal drawable.
 */
package com.mellatec.dafan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellatec.dafan.R;

/**
 * 等级图标
 */
public class RateView extends LinearLayout {
    /**
     * 满级评分
     */
    private static final int MAX_RATE = 5;
    /**
     * 图标
     */
    private ImageView[] stars;
    /**
     * 当前评分
     */
    private int rate;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public RateView(Context context) {
        this(context, null);
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param attrs   属性 R.styleable.RateView
     */
    public RateView(Context context, AttributeSet attrs) {
        // The layout is inflated with attachToRoot true, so the five images become children of
        // this view and the array holds them in order.
        super(context, attrs);

        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.rate_view, this, true);
        // 加载视图
        stars = new ImageView[]{
                (ImageView) view.findViewById(R.id.rate_1),
                (ImageView) view.findViewById(R.id.rate_2),
                (ImageView) view.findViewById(R.id.rate_3),
                (ImageView) view.findViewById(R.id.rate_4),
                (ImageView) view.findViewById(R.id.rate_5)
        };

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RateView);
        if (ta != null) {
            // Only attributes actually set are visited. Index 0 is the first RateView styleable
            // entry; without it the rating stays 0 and all stars show normal.
            int n = ta.getIndexCount();
            for (int i = 0; i < n; i++) {
                int index = ta.getIndex(i);
                // 第一个样式属性为评分
                if (index == 0) {
                    rate = ta.getInt(index, 0);
                }
            }
            setRate(rate);
            // The TypedArray is recycled after use, as the platform requires.
            ta.recycle();
        }
    }

    /**
     * 设置评分
     *
     * @param rate 评分
     */
    public void setRate(int rate) {
        if (rate < 0) {
            rate = 0;
        }
        if (rate > MAX_RATE) {
            rate = MAX_RATE;
        }
        // One counter runs through both loops. Example: rate 3 marks stars 0–2 selected and 3–4
        // normal; -2 becomes 0 and 8 becomes 5.
        int i = 0;
        for (; i < rate; i++) {
            stars[i].setImageResource(R.drawable.icon_rate_selected);
        }
        for (; i < MAX_RATE; i++) {
            stars[i].setImageResource(R.drawable.icon_rate_normal);
        }
    }
}
