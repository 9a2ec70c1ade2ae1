/*
 * Contract for processing captured audio, resetting state, feeding far-end audio and clearing
 * queued data.
 */
package com.taldelor.voice;

public interface AudioProcessor {

    Boolean process(short[] mic, short[] out, boolean echo);

    void reset();

    void feedFarend(short[] farend);

    void clearQueue();

}
