package com.taldelor.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import com.taldelor.model.User;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.BitStream;
import com.taldelor.set.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the channel: one JitterBufferDecoder per speaking user, mixed every frame into an
 * 8 kHz mono AudioTrack. The mixer thread sleeps while nobody speaks. What it plays is also
 * handed to the echo canceller as the far end.
 */
public class AudioEngine implements Runnable, JitterBufferDecoder.DecodeCallback {

    public int bitrate;

    private final int streamType;
    private final int frameSamples;

    private AudioTrack track;
    private Thread mixerThread;

    /**
     * Guarded by itself; the mixer waits on it while no decoder is playing.
     */
    private final Map<User, JitterBufferDecoder> decoders = new HashMap<User, JitterBufferDecoder>();
    private final List<JitterBufferDecoder> playing = new ArrayList<JitterBufferDecoder>();

    /**
     * The arguments come from the device settings: the playback stream type, the samples in one
     * 20 ms frame at 8 kHz, and the bitrate the recorder encodes at.
     */
    public AudioEngine(int streamType, int frameSamples, int bitrate) {
        this.streamType = streamType;
        this.frameSamples = frameSamples;
        this.bitrate = bitrate;
    }

    public void init(Context context) {
        int minBuffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(streamType, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuffer, frameSamples * 2 * 4), AudioTrack.MODE_STREAM);
        track.play();
        mixerThread = new Thread(this, "mixer");
        mixerThread.start();
        Globals.logInfo(this, "Created");
    }

    public int getFrameSamples() {
        return frameSamples;
    }

    /**
     * Takes one voice datagram from user, as the server relays it. A user who is not playing
     * yet gets a new decoder.
     */
    public void addVoicePacket(User user, int codec, byte[] packet) {
        JitterBufferDecoder decoder;
        synchronized (decoders) {
            decoder = decoders.get(user);
            if (decoder == null) {
                decoder = new JitterBufferDecoder(user, 8000, true, codec);
                decoders.put(user, decoder);
            }
        }
        decoder.receivePacket(new BitStream(packet), packet, this);
    }

    @Override
    public void onDecoded(JitterBufferDecoder decoder) {
        synchronized (decoders) {
            if (!playing.contains(decoder)) {
                playing.add(decoder);
                decoders.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        float[] mix = new float[frameSamples];
        short[] pcm = new short[frameSamples];
        byte[] bytes = new byte[frameSamples * 2];
        long frameNanos = frameSamples * 1000000000L / 8000;
        long next = System.nanoTime();
        try {
            while (!Thread.interrupted()) {
                synchronized (decoders) {
                    while (playing.isEmpty()) {
                        decoders.wait();
                        next = System.nanoTime();
                    }
                    Arrays.fill(mix, 0);
                    // A decoder that reports it has finished is dropped, so the user's next
                    // packet starts a new one.
                    for (Iterator<JitterBufferDecoder> it = playing.iterator(); it.hasNext();) {
                        JitterBufferDecoder decoder = it.next();
                        if (decoder.fillFrames(frameSamples)) {
                            float[] out = decoder.getOutput();
                            for (int i = 0; i < frameSamples; i++) {
                                mix[i] += out[i];
                            }
                        } else {
                            it.remove();
                            decoders.remove(decoder.getJitterStats());
                        }
                    }
                }
                for (int i = 0; i < frameSamples; i++) {
                    float v = Math.max(-1f, Math.min(1f, mix[i]));
                    pcm[i] = (short) (v * 32767);
                    bytes[2 * i] = (byte) pcm[i];
                    bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                if (AiLiaoService.m_ec != null) {
                    synchronized (AiLiaoService.m_ec) {
                        AiLiaoService.m_ec.feedFarend(pcm);
                    }
                }
                track.write(bytes, 0, bytes.length);
                // The track may not block, so the frames are paced by the clock.
                next += frameNanos;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public void release() {
        if (mixerThread != null) {
            mixerThread.interrupt();
            try {
                mixerThread.join();
            } catch (InterruptedException e) {
            }
            mixerThread = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        synchronized (decoders) {
            decoders.clear();
            playing.clear();
        }
    }
}
