/*
 * Callback that delivers two string results in one call.
 */
package com.mellatec.dafan.app.course.classroom;

public interface PairCallback {
    void onResult(String one, String other);
}
