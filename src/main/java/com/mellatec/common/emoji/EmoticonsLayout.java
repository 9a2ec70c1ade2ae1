package com.mellatec.common.emoji;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable panel of emoticon grids that types into an EditText supplied by the caller. When
 * inflated from XML, onFinishInflate takes the pages from EmoticonManager and builds one GridView
 * per page, a row of dots and the pager, so setInputEditText must be called before any cell is
 * tapped. The pager's list is wrapped in a transparent blank page at each end, and selecting
 * either blank page jumps back to the nearest real page. The currentPage field, kept one less than
 * the pager position, picks the adapter whose entry a tap refers to.
 */
public class EmoticonsLayout extends RelativeLayout implements OnItemClickListener {

    /**
     * onCorpusSelected receives a named emoticon on each tap, even when the max-length check then
     * stops it from being inserted.
     */
    public interface OnCorpusSelectedListener {
        void onCorpusSelected(Emoticon emoticon);

        void onCorpusCleared();
    }

    /**
     * Seven columns times the 28 entries per page gives four rows of cells.
     */
    private static final int COLUMN_COUNT = 7;
    /**
     * The value 2 matches GridView.STRETCH_COLUMN_WIDTH, so columns widen to fill the free space.
     */
    private static final int STRETCH_MODE = 2;
    private static final int SPACING = 1;
    public static final int PANEL_HEIGHT_DP = 190;
    /**
     * DOT_MARGIN and DOT_SIZE go straight into layout params, so they are raw pixels, not dp.
     */
    private static final int DOT_MARGIN = 10;
    private static final int DOT_SIZE = 8;

    private OnCorpusSelectedListener listener;
    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private View emoticonsView;
    /**
     * Zero or less turns the length limit off; see onItemClick.
     */
    private int maxLength = 0;

    private EditText inputEdit;
    private ArrayList<View> pageViews;
    private ArrayList<ImageView> dotViews;
    private List<List<Emoticon>> emoticonGroups;
    private List<EmoticonGridAdapter> adapters;
    /**
     * An index into adapters and emoticonGroups, which is the pager position minus one because of
     * the leading blank page.
     */
    private int currentPage = 0;

    public EmoticonsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attaching to this layout means the panel's children live inside this RelativeLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.emoticon_layout, this, true);
        viewPager = (ViewPager) view.findViewById(R.id.vp_contains);
        dotContainer = (LinearLayout) view.findViewById(R.id.image_avatar);
        emoticonsView = view.findViewById(R.id.layout_emoticons);
    }

    public EmoticonsLayout(Context context) {
        this(context, null);
    }

    public EmoticonsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        this.listener = listener;
    }

    public void setInputEditText(EditText inputEt) {
        this.inputEdit = inputEt;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The grids are built here, not in the constructors, so a panel built only through a
        // constructor has no pages.
        emoticonGroups = EmoticonManager.getInstance().getPages();
        initViews();
    }

    /**
     * The order matters: the dots are counted from pageViews, and the pager adapter takes that
     * same list.
     */
    private void initViews() {
        initPages();
        initDots();
        initViewPager();
    }

    /**
     * Hides the emoticon panel; returns true if it was visible.
     */
    public boolean hideEmoticons() {
        boolean hidden = false;
        if (emoticonsView.getVisibility() == View.VISIBLE) {
            emoticonsView.setVisibility(View.GONE);
            hidden = true;
        }
        return hidden;
    }

    private void initPages() {
        // Blank pages at both ends let the pager bounce back to the first and last real pages.
        pageViews = new ArrayList<View>();
        // Pager index 0, a blank view. The real grids fill indexes 1 to n, and a second blank view
        // goes at n+1.
        View firstView = new View(getContext());
        firstView.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(firstView);

        adapters = new ArrayList<EmoticonGridAdapter>();
        for (int i = 0; i < emoticonGroups.size(); i++) {
            GridView gridView = new GridView(getContext());
            // Each grid's adapter is also stored in adapters, in page order, so onItemClick can
            // find a tapped entry by page index.
            EmoticonGridAdapter adapter = new EmoticonGridAdapter(getContext(), emoticonGroups.get(i));
            gridView.setAdapter(adapter);
            adapters.add(adapter);
            gridView.setOnItemClickListener(this);

            gridView.setNumColumns(COLUMN_COUNT);
            gridView.setBackgroundColor(Color.TRANSPARENT);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(DisplayUtils.dpToPx(SPACING));
            gridView.setStretchMode(STRETCH_MODE);
            gridView.setCacheColorHint(0);
            gridView.setPadding(2, 0, 2, 0);
            gridView.setSelector(R.drawable.xml_emoticons_item);

            gridView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            gridView.setGravity(Gravity.CENTER);
            pageViews.add(gridView);
        }

        View lastView = new View(getContext());
        lastView.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(lastView);
    }

    private void initDots() {
        dotViews = new ArrayList<ImageView>();

        // There is one dot per pager position, blanks included, so a dot index always equals a
        // pager position. With 4 emoticon pages that means 6 dots, with dots 0 and 5 hidden.
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView dotView = new ImageView(getContext());
            dotView.setBackgroundResource(R.drawable.img_emoticons_dot_normal);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));

            layoutParams.leftMargin = DOT_MARGIN;
            layoutParams.rightMargin = DOT_MARGIN;
            layoutParams.width = DOT_SIZE;
            layoutParams.height = DOT_SIZE;

            dotContainer.addView(dotView, layoutParams);

            if (i == 0 || i == pageViews.size() - 1) {
                dotView.setVisibility(View.GONE);
            }
            if (i == 1) {
                dotView.setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
            }
            dotViews.add(dotView);
        }
    }

    private void initViewPager() {
        viewPager.setAdapter(new EmoticonsPagerAdapter(pageViews));
        // Opens on the first real page; currentPage 0 is its adapter index.
        viewPager.setCurrentItem(1);
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;

                updateDots(position);

                // Landing on a blank edge page sends the pager back to the nearest real page. From
                // position 0 it goes to 1; with 6 positions it goes from 5 to 4. The
                // setCurrentItem call selects that page again, which runs this listener once more
                // and sets currentPage back to a valid index.
                if ((position == dotViews.size() - 1) || (position == 0)) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                        dotViews.get(1).setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                        dotViews.get(position - 1).setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
                    }
                }
            }
        });
    }

    public void updateDots(int position) {
        // The loop starts at 1 because dot 0 belongs to the hidden leading blank page. The
        // trailing blank's dot is also reset here, but it stays hidden.
        for (int i = 1; i < dotViews.size(); i++) {
            if (position == i) {
                dotViews.get(i).setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
            } else {
                dotViews.get(i).setBackgroundResource(R.drawable.img_emoticons_dot_normal);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is looked up in the current page's adapter, not through the parent
        // view. Each page has 28 entries, so position runs from 0 to 27.
        Emoticon em = (Emoticon) adapters.get(currentPage).getItem(position);
        String emStr = inputEdit.getText().toString();
        if (em.getResId() == R.drawable.xml_emoticons_delete) {
            int selection = inputEdit.getSelectionStart();
            // If the character before the cursor is "]", the whole tag back to the nearest "[" is
            // removed in one step. With "hi[face3]" and the cursor at 9, lastIndexOf gives 2 and
            // the text becomes "hi". With no "[" found, or with any other character, only one
            // character is removed. At cursor 0 nothing happens.
            if (selection > 0) {
                String text = emStr.substring(selection - 1, selection);
                if ("]".equals(text)) {
                    int start = emStr.lastIndexOf("[", selection - 1);
                    int end = selection;
                    if (start >= 0) {
                        inputEdit.getText().delete(start, end);
                        return;
                    }
                }
                inputEdit.getText().delete(selection - 1, selection);
            }
        }
        // Both the delete entry and the padding slots have no name, so they never insert anything;
        // a padding tap does nothing.
        if (!TextUtils.isEmpty(em.getName())) {
            if (null != this.listener) {
                this.listener.onCorpusSelected(em);
            }

            String newContent = emStr + Emoticon.wrapTag(em.getName());
            if (this.maxLength > 0) {
                // Half the combined length is compared with maxLength. With maxLength 10, "hello"
                // plus "[face3]" is 12 characters, or 6.0, so it is inserted. Beyond 20 characters
                // it is refused.
                float size = newContent.length() / 2.0f;
                if (size > this.maxLength) {
                    return;
                }
            }

            SpannableString spannableString = EmoticonManager.getInstance().buildTagSpannable(getContext(), em.getResId(), Emoticon.wrapTag(em.getName()));
            // The tag is always added at the end of the text, not at the cursor. Its "[name]" text
            // stays under the image span, which is what lets the delete branch find the brackets.
            inputEdit.append(spannableString);
        }
    }
}
