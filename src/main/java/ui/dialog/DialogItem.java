/*
 * Value object for one dialog list entry, holding an id, icon, text, subtitle and an arbitrary
 * tag. Resource ids are resolved at once through the application's Resources, which are taken from
 * BaseApplication when the item is created, so an id of 0 just leaves the field unset. The setters
 * return this cast to the caller's type, so subclasses can chain calls and get their own type
 * back.
 */
package ui.dialog;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.mellatec.common.BaseApplication;

public class DialogItem {
    private int id;
    private Drawable icon;
    private CharSequence text;
    private Object tag;
    private CharSequence subtitle;
    /**
     * Fetched at construction, so the application instance must exist before any item is built.
     */
    private Resources resources = BaseApplication.getInstance().getResources();
    /**
     * Set only by the constructor that takes two resource ids; the other constructors and
     * setIconRes leave it as it was, 0 by default.
     */
    private int iconResId;

    public DialogItem(int id, int iconRes, int textRes) {
        this.id = id;
        if (iconRes != 0) {
            this.iconResId = iconRes;
            icon = resources.getDrawable(iconRes);
        }
        if (textRes != 0) {
            // This overload returns the given default, an empty string, when the id is not found
            // instead of throwing.
            text = resources.getText(textRes, "");
        }
    }

    public DialogItem(int id, int iconRes, CharSequence text) {
        this.id = id;
        this.text = text;
        if (iconRes != 0) {
            icon = getResources().getDrawable(iconRes);
        }
    }

    public DialogItem(int id, Drawable icon, int textRes) {
        this.id = id;
        this.icon = icon;
        if (textRes != 0) {
            text = getResources().getText(textRes);
        }
    }

    public DialogItem(int id, Drawable icon, CharSequence text) {
        this.id = id;
        this.icon = icon;
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * The cast is unchecked; asking for a subclass type that this item is not fails with
     * ClassCastException at the caller's assignment.
     */
    public <T extends DialogItem> T setTextRes(int textRes) {
        if (textRes != 0) {
            text = getResources().getText(textRes);
        }
        return (T) this;
    }

    public <T extends DialogItem> T setText(CharSequence text) {
        this.text = text;
        return (T) this;
    }

    public int getId() {
        return id;
    }

    public <T extends DialogItem> T setId(int id) {
        this.id = id;
        return (T) this;
    }


    public <T extends DialogItem> T setTag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public Object getTag() {
        return tag;
    }

    public <T extends DialogItem> T setIconRes(int iconRes) {
        if (iconRes != 0) {
            icon = getResources().getDrawable(iconRes);
        }
        return (T) this;
    }

    public <T extends DialogItem> T setIcon(Drawable icon) {
        this.icon = icon;
        return (T) this;
    }

    public Drawable getIcon() {
        return icon;
    }

    public <T extends DialogItem> T setSubtitleRes(int subtitleRes) {
        if (subtitleRes != 0) {
            subtitle = getResources().getText(subtitleRes);
        }
        return (T) this;
    }

    public <T extends DialogItem> T setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        return (T) this;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public Resources getResources() {
        return resources;
    }

    public int getIconResId() {
        return iconResId;
    }

    public interface ItemClickListener {
        void onItemClick(DialogItem item, int position);
    }

}
