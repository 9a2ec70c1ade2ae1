// Stand-in for the Vitamio media SDK (io.vov.vitamio.Vitamio).
package io.vov.vitamio;

import android.content.Context;

/**
 * Vitamio unpacks its native decoder from a raw resource before first use. The stand-in decodes
 * nothing, so initializing only marks it ready.
 */
public class Vitamio {
    private static volatile boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static boolean initialize(Context context, int rawId) {
        initialized = true;
        return true;
    }
}
