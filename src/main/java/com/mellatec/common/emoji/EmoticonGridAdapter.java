/*
 * Feeds one page of Emoticon entries to a GridView, drawing each cell as a real emoticon, a delete
 * button or an empty slot. EmoticonManager builds each page as 27 slots, padded with nameless
 * Emoticons, plus a delete entry, giving 28 cells. With 92 faces the last page holds 11 faces, 16
 * blanks and the delete entry.
 */
package com.mellatec.common.emoji;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mellatec.common.R;

import java.util.List;

/**
 * Emoticons grid adapter
 */
public class EmoticonGridAdapter extends BaseAdapter {
    private int count = 0;
    private LayoutInflater inflater;
    private List<Emoticon> emoticons;

    public EmoticonGridAdapter(Context context, List<Emoticon> emoticons) {
        inflater = LayoutInflater.from(context);
        this.emoticons = emoticons;
        // The size is taken once here, so the list is expected to stay the same length for the
        // adapter's lifetime.
        count = emoticons.size();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int index) {
        return this.emoticons.get(index);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int index, View view, ViewGroup group) {
        Emoticon emoticon = this.emoticons.get(index);
        ImageView emoticonImage;
        // The inflated ImageView is kept as the row's tag, so a recycled row skips findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.emoticons_item, null);
            emoticonImage = (ImageView) view.findViewById(R.id.item_iv_face);
            view.setTag(emoticonImage);
        } else {
            emoticonImage = (ImageView) view.getTag();
        }

        // The delete entry is recognised by its resource id alone, because it has no name.
        if (emoticon.getResId() == R.drawable.xml_emoticons_delete) {
            view.setBackgroundDrawable(null);
            emoticonImage.setImageResource(emoticon.getResId());
        } else if (TextUtils.isEmpty(emoticon.getName())) {
            view.setBackgroundDrawable(null);
            emoticonImage.setImageDrawable(null);
        } else {
            // The emoticon is attached to the image view as its tag, so other code can read it
            // from the cell.
            emoticonImage.setTag(emoticon);
            emoticonImage.setImageResource(emoticon.getResId());
        }

        return view;
    }

}
