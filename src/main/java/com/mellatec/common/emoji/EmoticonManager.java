package com.mellatec.common.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.mellatec.common.BaseApplication;
import com.mellatec.common.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoticons Manager
 */
public class EmoticonManager {
    private static final int PANEL_WIDTH = 240;
    private static final int ICON_HEIGHT_DP = 22;
    private static final int ICON_WIDTH_DP = 22;
    private static final int FACE_COUNT = 92;
    /**
     * 92 faces at 27 per page gives 4 pages: 27, 27, 27, and 11 plus 16 blanks. Each page then
     * gets a delete item, making 28 cells, or 4 rows of 7.
     */
    private static final int PAGE_SIZE = 27;
    private static final String EMOTICON_REGEX = "\\[[^\\]]+\\]";

    private static volatile EmoticonManager instance;
    private LinkedHashMap<String, Emoticon> emoticonsByName;
    private List<Emoticon> allEmoticons;
    private List<List<Emoticon>> pages;

    private int iconSize;

    /**
     * Needs BaseApplication.getInstance() to be ready, since drawable ids and screen density are
     * read here.
     */
    private EmoticonManager() {
        emoticonsByName = new LinkedHashMap<String, Emoticon>();
        allEmoticons = new ArrayList<Emoticon>();
        pages = new ArrayList<List<Emoticon>>();

        Emoticon emoticon;
        String name;
        for (int i = 0; i < FACE_COUNT; i++) {
            name = "face" + i;
            emoticon = new Emoticon(name, Emoticon.getDrawableId(BaseApplication.getInstance(), name));
            emoticonsByName.put(name, emoticon);
            allEmoticons.add(emoticon);
        }

        // Float division so the partial last page counts: 92 / 27.0 = 3.41, rounded up to 4.
        int total = (int) Math.ceil(allEmoticons.size() / (PAGE_SIZE * 1.0f));
        for (int i = 0; i < total; i++) {
            pages.add(buildPage(i));
        }

        DisplayMetrics dm = BaseApplication.getInstance().getResources().getDisplayMetrics();
        float density = dm.density;
        // Icons are square at 22 dp, for example 66 px at density 3.
        iconSize = (int) (ICON_WIDTH_DP * density);
    }

    public static EmoticonManager getInstance() {
        if (instance == null) {
            synchronized (EmoticonManager.class) {
                if (instance == null) {
                    instance = new EmoticonManager();
                }
            }
        }
        return instance;
    }

    /**
     * Constructs a page which exaclty holds invariant number of items(added a last delete and some blank views if necessary)
     *
     * @param i The i-th page
     * @return The list of emoticons on i-th page, which is ready to be displayed by using ListView or GridView
     */
    private List<Emoticon> buildPage(int i) {
        int from = PAGE_SIZE * i;
        int to = from + PAGE_SIZE;
        to = to > allEmoticons.size() ? allEmoticons.size() : to;
        List<Emoticon> subList = new ArrayList<Emoticon>();
        subList.addAll(allEmoticons.subList(from, to));

        //Fills the blank view if the subList.size() < 27.
        if (subList.size() < PAGE_SIZE) {
            for (int j = subList.size(); j < PAGE_SIZE; j++) {
                subList.add(new Emoticon());
            }
        }

        // Add delete button if the subList.size() == 27.
        if (subList.size() == PAGE_SIZE) {
            Emoticon del = new Emoticon();
            del.setResId(R.drawable.xml_emoticons_delete);
            subList.add(del);
        }

        return subList;
    }


    /**
     * Get emoticons by page. Every page has 27 icons followed by a delete button.
     *
     * @return The emoticon list for every page
     */
    public List<List<Emoticon>> getPages() {
        return this.pages;
    }

    /**
     * Replace the identifers inside text with drawables.
     * The resource name should match the emoticon identifer in text contents. For example:
     * A text contains "[face1]", so the image references to the drawable named face1.
     *
     * @param context The context whose content resolver is to be used to load the image.
     * @param text    The text needs to be displayed.
     */
    public SpannableString toSpannable(Context context, CharSequence text) {
        // A SpannableString passed in is changed in place and returned; null or empty text gives
        // null. Errors are printed, and any spans set before the error are kept.
        SpannableString spannableString;
        if (text instanceof SpannableString) {
            spannableString = (SpannableString) text;
        } else if (text == null || text.length() <= 0) {
            return null;
        } else {
            spannableString = new SpannableString(text);
        }
        // Matches "[", then one or more non-"]" chars, then "]". Names are then looked up exactly,
        // so case must match the map keys.
        Pattern p = Pattern.compile(EMOTICON_REGEX, Pattern.CASE_INSENSITIVE);
        try {
            applySpans(context, spannableString, p, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Spans the first known tag at or after start, then recurses from its end and stops. Each call
     * rescans from the beginning, and recursion depth grows with the number of tags.
     */
    private void applySpans(Context context, SpannableString spannableString, Pattern pattern, int start) throws Exception {
        Matcher m = pattern.matcher(spannableString);

        while (m.find()) {
            String text = m.group();
            // Matches before start were handled by an outer call.
            if (m.start() < start) {
                continue;
            }

            //Extract the representation of emoticon from identifier.
            text = text.substring(text.indexOf('[') + 1, text.indexOf(']'));
            Emoticon emoticon = emoticonsByName.get(text);
            if (emoticon == null || TextUtils.isEmpty(emoticon.getName())) {
                // Unknown names stay plain text, and the loop moves on to the next match.
                continue;
            }
            int textId = context.getResources().getIdentifier(emoticon.getName(), "drawable", context.getPackageName());
            // 0 means no drawable of that name exists.
            if (textId == 0) {
                continue;
            }
            Drawable d = context.getResources().getDrawable(textId);
            d.setBounds(0, 0, iconSize, iconSize);
            ImageSpan imageSpan = new ImageSpan(d);
            int startp = m.start();
            // Equals m.end(). For example, "[face1]" at 4 ends at 4 + 5 + 2 = 11.
            int endp = startp + text.length() + 2;
            spannableString.setSpan(imageSpan, startp, endp, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (endp < spannableString.length()) {
                applySpans(context, spannableString, pattern, endp);
            }
            break;
        }
    }

    /**
     * Returns null for an empty tag.
     */
    public SpannableString buildTagSpannable(Context context, int resId, String tag) {
        SpannableString spannableString = null;

        if (!TextUtils.isEmpty(tag)) {
            Drawable d = context.getResources().getDrawable(resId);
            d.setBounds(0, 0, iconSize, iconSize);

            // 1 is DynamicDrawableSpan.ALIGN_BASELINE.
            ImageSpan imageSpan = new ImageSpan(d, 1);
            spannableString = new SpannableString(tag);
            spannableString.setSpan(imageSpan, 0, tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

}
