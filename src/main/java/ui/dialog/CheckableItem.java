/*
 * DialogItem without an icon that also carries a checked flag, usable wherever an Android
 * Checkable is expected.
 */
package ui.dialog;

import android.widget.Checkable;

public class CheckableItem extends DialogItem implements Checkable {
    private boolean checked = false;

    public CheckableItem(int id, int labelRes, boolean checked) {
        super(id, 0, labelRes);
        this.checked = checked;
    }

    /**
     * Starts unchecked; the label is stored as given rather than looked up as a resource.
     */
    public CheckableItem(int id, CharSequence label) {
        super(id, 0, label);
    }

    public CheckableItem(int id, int radioItemRes) {
        this(id, radioItemRes, false);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void toggle() {
        checked = !checked;
    }
}
