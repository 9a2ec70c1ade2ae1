/*
 * Wraps the native echo canceller for 8 kHz audio. process maps the echo flag to a mode and
 * collects two 160-sample native outputs into one 320-sample frame, reporting true only when that
 * frame is complete. feedFarend hands far-end audio to native code only while the last mode was 0.
 */
package com.taldelor.voice;

import com.taldelor.jni.Native;

import java.util.LinkedList;

public class EchoCanceller implements AudioProcessor {

    private short[] mixBuffer;
    private int subFrameCount;
    private short[] farendBuffer;
    private final Object lock = new Object();
    protected LinkedList<short[]> queue = new LinkedList();
    private int mode;

    /**
     * Like reset, but also creates the native instance; mixBuffer stays null until this or reset
     * runs.
     */
    public void create() {
        subFrameCount = 0;
        mixBuffer = new short[320];
        farendBuffer = new short[160];
        Native.ailiaoCreate(8000, 160);
        Native.ailiaoReset();
    }

    @Override
    public void reset() {
        subFrameCount = 0;
        mixBuffer = new short[320];
        farendBuffer = new short[160];
        Native.ailiaoReset();
    }

    @Override
    public void feedFarend(short[] farend){
        if (mode == 0) {
            // Passes the samples stored by the previous call, then stores the new ones, so native
            // code gets far-end audio one call late; more than 160 samples make arraycopy throw.
            Native.ailiaoBufferFarend(farendBuffer, farendBuffer.length);
            if (farend.length > 0) {
                System.arraycopy(farend, 0, farendBuffer, 0, farend.length);
            }
        }
    }

    public Boolean processFrame(short[] mic, short[] out, short[] farend, int mode){
        Boolean ret = false;
        short[] output = new short[160];

        // A native result other than 1 stores nothing, so success, failure, success completes a
        // frame on the third call.
        if (Native.ailiaoProcess(mic, farend, output, output.length, mode) == 1) {
            System.arraycopy(output, 0, mixBuffer, subFrameCount * 160, output.length);
            ++subFrameCount;
        }

        if (subFrameCount == 2) {
            subFrameCount = 0;
            System.arraycopy(mixBuffer, 0, out, 0, 320);
            ret = true;
        }
        return ret;
    }

    @Override
    public void clearQueue() {
        synchronized (lock) {
            queue.clear();
        }
    }

    @Override
    public Boolean process(short[] mic, short[] out, boolean echo) {
        mode = 0;
        if (echo) {
            mode = 1;
        }

        return processFrame(mic, out, null, mode);
    }
}
