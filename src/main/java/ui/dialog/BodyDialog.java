package ui.dialog;

import android.content.Context;
import android.view.View;

/**
 * ButtonDialog whose body view is supplied by the subclass through createBodyView.
 */
public abstract class BodyDialog extends ButtonDialog {

    public BodyDialog(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(Context context) {
        return createBodyView(context);
    }

    /**
     * Runs inside the super constructor, before subclass field initializers, like
     * createContentView.
     */
    protected abstract View createBodyView(Context context);
}
