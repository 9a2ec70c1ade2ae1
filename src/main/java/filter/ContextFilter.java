/*
 * Predicate deciding whether a given Context is accepted.
 */
package filter;

import android.content.Context;

public interface ContextFilter {

    boolean accept(Context item);
}
