package com.mellatec.common.lib.utils;

public class ListPositionUtils {

    /**
     * Turns a ListView position into an index in the adapter's data by skipping the header views.
     * Returns -1 for a header or footer, e.g. 2 headers and 5 items: position 1 gives -1,
     * position 2 gives 0, position 7 gives -1.
     */
    public static int getDataPosition(int headerCount, int position, int count) {
        int index = position - headerCount;
        return index >= 0 && index < count ? index : -1;
    }
}
