/*
 * Holds an emoticon's name and drawable resource id, plus static helpers that look up a drawable
 * id by resource name and wrap a name in the bracket tag used in text.
 */
package com.mellatec.common.emoji;

import android.content.Context;

/**
 * Emoticon Model
 */
public class Emoticon {

    private String name;
    private int resId;

    public Emoticon(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }

    public Emoticon() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    /**
     * getIdentifier returns 0 when the app package has no drawable of that name, so an unknown
     * name yields id 0 rather than an exception.
     */
    public static int getDrawableId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    /**
     * For example, "face3" becomes "[face3]", the form that EmoticonManager.toSpannable later
     * matches and replaces with an image.
     */
    public static String wrapTag(String name) {
        return "[" + name + "]";
    }

}
