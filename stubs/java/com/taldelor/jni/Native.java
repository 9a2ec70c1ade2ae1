// Stand-in for the voice SDK's native DSP library (JNI): codec, resampler, echo canceller and jitter buffer, in plain Java so the voice path runs on a JVM.
package com.taldelor.jni;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Codec: each packet holds one frame; every group of samples is averaged down to one mu-law
 * byte, so the packet size follows the bitrate (16 kbit/s, 40 ms at 8 kHz: 320 samples in 80
 * bytes). The decoder turns each byte back into a sample and interpolates between them.
 * Resampler: linear interpolation. Echo canceller: an NLMS filter fed with the far end.
 * Jitter buffer: packets in timestamp order, handed out oldest first.
 * Handles are ids into a table of Java objects.
 */
public class Native {

    private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();

    private static final AtomicLong nextHandle = new AtomicLong(1);

    private static long register(Object o) {
        long h = nextHandle.getAndIncrement();
        handles.put(h, o);
        return h;
    }

    private static void unregister(long h) {
        handles.remove(h);
    }

    /**
     * Engine settings for a device model: out[0] frame samples at 8 kHz, out[1] bitrate,
     * out[2] playback stream type. The host has no model quirks, so every model gets the
     * defaults.
     */
    public static void ailiaoSettings(byte[] model, int len, int[] out) {
        out[0] = 160;
        out[1] = 16000;
        out[2] = 3; // AudioManager.STREAM_MUSIC
    }

    // ---- codec ----

    private static class Encoder {
        int fs;
        int bitrate = 16000;
    }

    private static class Decoder {
        int fs;
        float last;
    }

    public static long ailiaoEncoderCreate(int fs, int channels, int application) {
        Encoder e = new Encoder();
        e.fs = fs;
        return register(e);
    }

    /**
     * 4002 sets the bitrate; other requests (4006, VBR off) change nothing, the output is
     * always constant bitrate.
     */
    public static int ailiaoEncoderCtl(long h, int request, int value) {
        Encoder e = (Encoder) handles.get(h);
        if (e == null)
            return -1;
        if (request == 4002)
            e.bitrate = value;
        return 0;
    }

    public static int ailiaoEncode(long h, short[] pcm, int frame, byte[] out, int max) {
        Encoder e = (Encoder) handles.get(h);
        if (e == null)
            return -1;
        int bytes = (int) ((long) e.bitrate * frame / (8L * e.fs));
        bytes = Math.min(bytes, Math.min(max, out.length));
        if (bytes <= 0)
            return -1;
        int group = frame / bytes;
        for (int i = 0; i < bytes; i++) {
            int sum = 0;
            for (int k = 0; k < group; k++) {
                sum += pcm[i * group + k];
            }
            out[i] = linearToUlaw(sum / group);
        }
        return bytes;
    }

    public static void ailiaoEncoderDestroy(long h) {
        unregister(h);
    }

    public static long ailiaoDecoderCreate(int fs, int channels) {
        Decoder d = new Decoder();
        d.fs = fs;
        return register(d);
    }

    /**
     * A null packet gives frame samples of silence. Otherwise returns the samples decoded.
     */
    public static int ailiaoDecodeFloat(long h, byte[] data, int len, float[] pcm, int frame, int fec) {
        Decoder d = (Decoder) handles.get(h);
        if (d == null)
            return -1;
        if (data == null) {
            for (int i = 0; i < frame; i++) {
                pcm[i] = 0;
            }
            d.last = 0;
            return frame;
        }
        int samples = ailiaoPacketGetFrames(data, len) * ailiaoPacketGetSamplesPerFrame(data, d.fs);
        if (samples > pcm.length || len <= 0)
            return -1;
        int group = samples / len;
        for (int i = 0; i < len; i++) {
            float v = ulawToLinear(data[i]) / 32768f;
            for (int k = 1; k <= group; k++) {
                pcm[i * group + k - 1] = d.last + (v - d.last) * k / group;
            }
            d.last = v;
        }
        return samples;
    }

    public static void ailiaoDecoderDestroy(long h) {
        unregister(h);
    }

    public static int ailiaoPacketGetFrames(byte[] packet, int len) {
        return 1;
    }

    /**
     * Every frame lasts 40 ms.
     */
    public static int ailiaoPacketGetSamplesPerFrame(byte[] packet, int fs) {
        return fs * 40 / 1000;
    }

    private static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0)
            sample = -sample;
        if (sample > 32635)
            sample = 32635;
        sample += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static int ulawToLinear(byte b) {
        int u = ~b & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    // ---- resampler ----

    private static class Resampler {
        long inRate;
        long outRate;
    }

    public static long ailiao_resampler_init(long channels, long inRate, long outRate, int quality) {
        Resampler r = new Resampler();
        r.inRate = inRate;
        r.outRate = outRate;
        return register(r);
    }

    /**
     * Consumes all of in[0..inLen[0]) when out has room, and sets inLen[0] and outLen[0] to the
     * samples consumed and produced.
     */
    public static int ailiao_resampler_process_int(long h, int channel, short[] in, int[] inLen, short[] out, int[] outLen) {
        Resampler r = (Resampler) handles.get(h);
        if (r == null)
            return -1;
        int produced = (int) Math.min(outLen[0], (long) inLen[0] * r.outRate / r.inRate);
        for (int i = 0; i < produced; i++) {
            double pos = (double) i * r.inRate / r.outRate;
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, inLen[0] - 1);
            double frac = pos - i0;
            out[i] = (short) Math.round(in[i0] * (1 - frac) + in[i1] * frac);
        }
        inLen[0] = (int) Math.min(inLen[0], (long) produced * r.inRate / r.outRate);
        outLen[0] = produced;
        return 0;
    }

    public static void ailiao_resampler_destroy(long h) {
        unregister(h);
    }

    // ---- echo canceller (one global instance) ----

    private static final int EC_TAPS = 64;

    private static final Object ecLock = new Object();

    private static float[] ecWeights = new float[EC_TAPS];

    private static float[] ecHistory = new float[EC_TAPS];

    private static final java.util.LinkedList<short[]> ecFarend = new java.util.LinkedList<short[]>();

    public static void ailiaoCreate(int fs, int frame) {
        ailiaoReset();
    }

    public static void ailiaoReset() {
        synchronized (ecLock) {
            ecWeights = new float[EC_TAPS];
            ecHistory = new float[EC_TAPS];
            ecFarend.clear();
        }
    }

    /**
     * Queues one frame of what the speaker plays; at most a few frames are kept.
     */
    public static void ailiaoBufferFarend(short[] far, int len) {
        synchronized (ecLock) {
            short[] copy = new short[len];
            System.arraycopy(far, 0, copy, 0, len);
            ecFarend.add(copy);
            while (ecFarend.size() > 10) {
                ecFarend.removeFirst();
            }
        }
    }

    /**
     * Subtracts the filtered far end from the mic; the filter adapts by normalised LMS, faster
     * in mode 1. With no far end queued the mic passes unchanged. Returns 1 when out holds len
     * samples.
     */
    public static int ailiaoProcess(short[] mic, short[] clean, short[] out, int len, int mode) {
        synchronized (ecLock) {
            short[] far = ecFarend.poll();
            float mu = mode == 1 ? 0.5f : 0.2f;
            for (int n = 0; n < len; n++) {
                System.arraycopy(ecHistory, 0, ecHistory, 1, EC_TAPS - 1);
                ecHistory[0] = far == null || n >= far.length ? 0 : far[n];
                float echo = 0;
                float power = 1;
                for (int k = 0; k < EC_TAPS; k++) {
                    echo += ecWeights[k] * ecHistory[k];
                    power += ecHistory[k] * ecHistory[k];
                }
                float e = mic[n] - echo;
                for (int k = 0; k < EC_TAPS; k++) {
                    ecWeights[k] += mu * e * ecHistory[k] / power;
                }
                out[n] = (short) Math.max(-32768, Math.min(32767, Math.round(e)));
            }
        }
        return 1;
    }

    // ---- jitter buffer ----

    private static class JitterBuffer {
        int pointer;
        final PriorityQueue<JitterBufferPacket> packets = new PriorityQueue<JitterBufferPacket>(16,
                (a, b) -> Integer.compare(a.timestamp, b.timestamp));
    }

    public static long ailiao_buffer_init(int step) {
        return register(new JitterBuffer());
    }

    /**
     * 3 puts the number of packets waiting in arg[0]. 0 (the margin) is accepted but has no
     * effect: packets are handed out as they come.
     */
    public static int ailiao_buffer_ctl(long h, int request, int[] arg) {
        JitterBuffer jb = (JitterBuffer) handles.get(h);
        if (jb == null)
            return -1;
        synchronized (jb) {
            if (request == 3) {
                arg[0] = jb.packets.size();
            } else if (request != 0) {
                return -1;
            }
        }
        return 0;
    }

    public static void ailiao_buffer_put(long h, JitterBufferPacket packet) {
        JitterBuffer jb = (JitterBuffer) handles.get(h);
        if (jb == null)
            return;
        JitterBufferPacket copy = new JitterBufferPacket();
        copy.data = new byte[packet.len];
        System.arraycopy(packet.data, 0, copy.data, 0, packet.len);
        copy.len = packet.len;
        copy.timestamp = packet.timestamp;
        copy.span = packet.span;
        copy.sequence = packet.sequence;
        synchronized (jb) {
            jb.packets.add(copy);
        }
    }

    /**
     * Returns 0 with the oldest packet copied into packet, or 1 when none is waiting.
     */
    public static int ailiao_buffer_get(long h, JitterBufferPacket packet, int span, int[] offset) {
        JitterBuffer jb = (JitterBuffer) handles.get(h);
        if (jb == null)
            return -1;
        JitterBufferPacket next;
        synchronized (jb) {
            next = jb.packets.poll();
            if (next == null)
                return 1;
            jb.pointer = next.timestamp + next.span;
        }
        int len = Math.min(next.len, packet.data.length);
        System.arraycopy(next.data, 0, packet.data, 0, len);
        packet.len = len;
        packet.timestamp = next.timestamp;
        packet.span = next.span;
        packet.sequence = next.sequence;
        if (offset != null)
            offset[0] = 0;
        return 0;
    }

    /**
     * 0 until the first packet has been handed out.
     */
    public static int ailiao_buffer_get_pointer_timestamp(long h) {
        JitterBuffer jb = (JitterBuffer) handles.get(h);
        if (jb == null)
            return 0;
        synchronized (jb) {
            return jb.pointer;
        }
    }

    /**
     * Packets are handed out as they come, so there is no delay to adjust.
     */
    public static int ailiao_buffer_update_delay(long h, JitterBufferPacket packet, int[] offset) {
        return 0;
    }

    public static void ailiao_buffer_tick(long h) {
    }

    public static void ailiao_buffer_destroy(long h) {
        unregister(h);
    }
}
