/*
 * Turns received voice packets into a stream of 8 kHz float samples for playback. receivePacket
 * validates each packet, stores it with a timestamp in the native jitter buffer or, without jitter
 * buffering, in a local queue, and then calls the callback. fillFrames, called by the consumer,
 * keeps output holding the requested number of samples by fetching packets, decoding them, fading
 * at the start and end of speech and ticking the buffer once per 160 decoded samples. Native
 * jitter-buffer calls are made under lock, since receiving and filling may run on different
 * threads.
 */
package com.taldelor.voice;

import com.taldelor.jni.JitterBufferPacket;
import com.taldelor.jni.Native;
import com.taldelor.model.User;
import com.taldelor.service.BitStream;
import com.taldelor.set.Globals;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JitterBufferDecoder {

    private final Queue<byte[]> frameQueue = new ConcurrentLinkedQueue<>();

    public JitterBufferDecoder(User jitterStats, int rate, boolean useJitter, int codec) {
        this.jitterStats = jitterStats;
        this.rate = rate;
        this.useJitter = useJitter;
        // frameLen starts at 160 from its initializer, so this makes it 960; frame, output and the
        // ramps are sized from it.
        frameLen *= 6;

        decoderHandle = Native.ailiaoDecoderCreate(8000, 1);

        if (useJitter) {
            lock = new Object();
            bufferOut = new int[1];
            jitterHandle = Native.ailiao_buffer_init(80);
            Native.ailiao_buffer_ctl(jitterHandle, 0, new int[]{800});
            packetQueue = null;
        } else {
            packetQueue = new ConcurrentLinkedQueue<>();
            jitterHandle = 0;
            bufferOut = null;
            lock = null;
        }

        output = new float[frameLen * 2];
        frame = new float[frameLen];

        fadeIn = new float[frameLen / 6];
        fadeOut = new float[frameLen / 6];

        // quarter sine ramp over one 160-sample block; fadeOut is its mirror
        for (int i = 0; i < frameLen / 6; ++i) {
            fadeOut[fadeOut.length - i - 1] = fadeIn[i] = (float) Math.sin(i * 0.009817477F);
        }

        Globals.logInfo(this, "Created");
    }

    public interface DecodeCallback{
        public void onDecoded(JitterBufferDecoder decoder);
    }

    public boolean receivePacket(BitStream bs, byte[] packet, DecodeCallback cb) {
        // Only the values 0, 3 and 4 in the top three bits of the first byte are accepted.
        int flags = 0x7 & (bs.readByte() >> 5);
        if ((flags != 0) && (flags != 3) && (flags != 4)) {
            return false;
        }
        // Skips the header byte and one long; the long after them is read as the timestamp.
        readHeader(bs);

        long time = bs.readLong();

        byte[] speex = null;

        if (useJitter) {
            speex = nextFrameBuffer();
        }

        // The low 13 bits give the payload length, 0 to 8191; a zero length stores nothing but
        // still returns true.
        int len = (int) (0x1FFF & bs.readLong());

        if (len > 0) {
            // A pooled buffer is replaced only when it is shorter than the payload.
            if (!useJitter || speex.length < len) {
                speex = new byte[len];
            }

            bs.readInto(speex, len);
            int frameSize = Native.ailiaoPacketGetFrames(speex, len)
                    * Native.ailiaoPacketGetSamplesPerFrame(speex, 8000);

            // Rejects payloads whose sample count is not a whole number of 320-sample frames: 160
            // fails, 640 passes.
            if (frameSize % 320 != 0) {
                return false;
            }

            if (bs.isValid()) {
                JitterBufferPacket jbp = new JitterBufferPacket();
                // The whole raw packet is stored, so fillFrames parses its header again when
                // taking it out.
                jbp.data = packet;
                jbp.len = packet.length;
                if (useJitter) {
                    jbp.timestamp = 80 * (int) time;
                    jbp.span = frameSize;
                    jbp.sequence = 0;
                    synchronized (lock) {
                        Native.ailiao_buffer_put(jitterHandle, jbp);
                    }
                } else {
                    jbp.span = frameSize;
                    packetQueue.add(jbp);
                }
                cb.onDecoded(this);
            }
        }

        if (useJitter) {
            // Returns the buffer to the pool, including when len was 0 and it went unused.
            pushFrame(speex);
        }

        return true;
    }

    public void pushFrame(byte[] frame) {
        frameQueue.add(frame);
    }

    public User getJitterStats() {
        return jitterStats;
    }

    private void ensureCapacity(int size) {
        // Arrays.copyOf allocates a new array, so an array taken from getOutput before growth
        // stops receiving samples.
        if (size > output.length) {
            output = Arrays.copyOf(output, size);
        }
    }

    public boolean fillFrames(int needSize) {
        // Moves the samples left unread after the last call to the front; since consumed becomes
        // needSize, the caller reads the first needSize samples before calling again. Example:
        // filled 500, consumed 320 moves 180 samples and leaves filled at 180.
        for (int i = consumed; i < filled; ++i) {
            output[i - consumed] = output[i];
        }
        filled -= consumed;
        consumed = needSize;

        if (filled < needSize) {
            // active2 holds the new state; it goes false at the end of speech or after long loss,
            // which fades out the current block.
            boolean active2 = active;
            while (filled < needSize) {
                int realOut = 160;
                // Leaves room for a full 960-sample decode, the most ailiaoDecodeFloat may write.
                ensureCapacity(filled + frame.length);

                if (active && useJitter) {
                    timingOut[0] = 0;
                    int[] offsetOut = timingOut;

                    float timing = 0;
                    int pointerTimestamp;
                    synchronized (lock) {
                        pointerTimestamp = Native.ailiao_buffer_get_pointer_timestamp(jitterHandle);
                        Native.ailiao_buffer_ctl(jitterHandle, 3, offsetOut);
                        timing = offsetOut[0];
                    }

                    // While the pointer timestamp is 0 and the offset is below the rounded-up
                    // jitter delay, a 160-sample silence block is emitted without fetching, until
                    // lossCount, counted since the last successful fetch, reaches 20.
                    if ((pointerTimestamp == 0) && (timing < (int) Math.ceil(jitterStats.getJitterDelay()))) {
                        ++lossCount;
                        if (lossCount < 20) {
                            Arrays.fill(frame, 0);
                            System.arraycopy(frame, 0, output, filled, 160);
                            filled += 160;
                            continue;
                        }
                    }

                    if (packets.isEmpty()) {
                        JitterBufferPacket packet = new JitterBufferPacket();
                        packet.data = new byte[1024];
                        packet.len = packet.data.length;
                        packet.timestamp = 0;
                        packet.span = 0;
                        packet.sequence = 0;

                        int ret = -1;
                        synchronized (lock) {
                            ret = Native.ailiao_buffer_get(jitterHandle, packet, 80, bufferOut);
                        }

                        if (ret == 0) {
                            byte[] bytes = new byte[packet.len];
                            System.arraycopy(packet.data, 0, bytes, 0, packet.len);

                            BitStream bs = new BitStream(bytes);
                            lossCount = 0;
                            // Skips the header byte and two longs; the next long carries the
                            // length in its low 13 bits and the end flag in bit 0x2000.
                            readHeaderFlags(bs);

                            endFlag = false;
                            long timing2 = bs.readLong();
                            int len = (int) (0x1FFF & timing2);
                            endFlag = (timing2 & 0x2000L) > 0L;

                            bytes = bs.readBytes(len);

                            packets.add(bytes);

                            // The delay jumps up to a larger offset at once but otherwise decays
                            // by 1% per fetch: 100 becomes 99 when timing is 40.
                            if (timing >= jitterStats.getJitterDelay()) {
                                jitterStats.setJitterDelay(timing);
                            } else {
                                jitterStats.setJitterDelay(0.990f * jitterStats.getJitterDelay());
                            }
                        } else {
                            synchronized (lock) {
                                Native.ailiao_buffer_update_delay(jitterHandle, null, null);
                            }
                            ++lossCount;
                            // Once lossCount passes 100 the stream is marked inactive.
                            if (lossCount > 100) {
                                active2 = false;
                            }
                        }
                    }

                    try {
                        if (packets.isEmpty()) {
                            // With no queued payload the decoder is asked for 160 samples from no
                            // input.
                            realOut = Native.ailiaoDecodeFloat(decoderHandle, null, 0, frame, 160, 0);
                        } else {
                            byte[] packet = packets.poll();

                            realOut = Native.ailiaoDecodeFloat(decoderHandle, packet, packet.length, frame, frame.length, 0);

                            if (packets.isEmpty()) {
                                synchronized (lock) {
                                    Native.ailiao_buffer_update_delay(jitterHandle, null, new int[1]);
                                }
                            }

                            if (packets.isEmpty() && endFlag) {
                                active2 = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the previous contents of frame are emitted as 160 samples.
                        realOut = 160;
                    }

                    // Only the first 160 samples are ramped: a stream ending here fades out, and a
                    // live stream with pointer timestamp 0 fades in.
                    if (!active2) {
                        for (int i = 0; i < 160; ++i) {
                            frame[i] *= fadeOut[i];
                        }
                    }
                    else if (pointerTimestamp == 0) {
                        for (int i = 0; i < 160; ++i) {
                            frame[i] *= fadeIn[i];
                        }
                    }

                    synchronized (lock) {
                        // One tick per 160 samples produced, so realOut 320 gives two ticks.
                        int count = realOut / 160;
                        for (int i = count; i > 0; --i) {
                            Native.ailiao_buffer_tick(jitterHandle);
                        }
                    }
                } else {
                    Arrays.fill(frame, 0);
                }
                System.arraycopy(frame, 0, output, filled, realOut);
                filled += realOut;
            }
            // Returns the state from before this call and stores the new one, so an ending stream
            // reports true on the fading call and false from the next call on; fillFrames never
            // sets it back to true.
            boolean active = this.active;
            this.active = active2;
            return active;
        } else {
            return active;
        }
    }


    public float[] getOutput() {
        return output;
    }

    private final Queue<JitterBufferPacket> packetQueue;
    private final Object lock;
    private final int[] bufferOut;
    private final long jitterHandle;

    private float[] output;
    private float[] frame;
    private boolean active = true;
    private boolean endFlag = false;
    private int filled;
    private int consumed = 0;
    private final boolean useJitter;
    private int frameLen = 160;
    private int[] timingOut = new int[1];
    private int lossCount = 0;
    float[] scratch = new float[320];
    private Queue<byte[]> packets = new ConcurrentLinkedQueue<>();
    private final User jitterStats;

    /**
     * Takes a pooled buffer, or allocates 512 bytes when the pool is empty.
     */
    private byte[] nextFrameBuffer() {
        byte[] buf = frameQueue.poll();
        if (buf == null) {
            buf = new byte[512];
        }
        return buf;
    }

    private long decoderHandle;
    private float[] fadeIn;
    private float[] fadeOut;

    private void readHeader(BitStream bs) {
        bs.rewind();
        bs.readByte();
        bs.readLong();
    }

    private void readHeaderFlags(BitStream bs) {
        readHeader(bs);
        bs.readLong();
    }

    @Override
    protected final void finalize(){
        Native.ailiaoDecoderDestroy(decoderHandle);
        Native.ailiao_buffer_destroy(jitterHandle);
    }

    final int rate;
}
