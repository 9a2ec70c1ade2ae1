/*
 * Captures microphone audio on its own thread, brings it to 8 kHz, passes it through the shared
 * voice processor and sends each encoded frame over UDP. The constructor picks a capture rate,
 * sizes the buffers and creates the native encoder and optional resampler. run then loops read,
 * resample, process, encode and sendPacket until the thread is interrupted, and sends one
 * end-marked packet from its finally block. Native handles are freed only in finalize.
 */
package com.taldelor.voice;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.taldelor.jni.Native;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.BitStream;
import com.taldelor.set.Globals;
import com.taldelor.set.MetricRegistry;

import java.util.LinkedList;

public class AudioRecorder implements Runnable {

    /**
     * Static, so every instance shares the values set by the latest constructor.
     */
    private static int frameSamples;
    private static int sampleRate;

    private boolean echoEnabled;
    private int channelConfig = 2;
    private int bitrate = 16000;

    private final int maxBatch = 4;

    private LinkedList<byte[]> encodedFrames = new LinkedList();
    private LinkedList<short[]> pcmQueue = new LinkedList();
    private short[] resampled = new short[160];
    private short[] processed = new short[320];

    private int packetCount;
    private byte[] encodeBuffer;
    private int encodedLen;

    private int blockCount;
    private int pendingCount;
    private Boolean voiceActive = false;

    private AudioRecord recorder;
    private final AiLiaoService service;
    private int codec;
    private AudioProcessor processor = AiLiaoService.m_ec;

    public AudioRecorder(AiLiaoService service, int codec, int engineFrameSamples, int bitrate) {
        packetCount = 0;
        this.bitrate = bitrate;
        // Example: bitrate 16000 gives 16000 * 2 / 400 = 80 bytes, and sendPacket sends this whole
        // buffer.
        encodeBuffer = new byte[bitrate * 2 / 400];
        this.service = service;
        this.codec = codec;

        // Keeps the first rate whose minimum buffer size is positive; if every rate fails, the
        // last negative result triggers the exception below.
        int[] sampleRates = new int[]{8000, 16000, 44100, 48000};
        for (int i : sampleRates) {
            minBufferSize = AudioRecord.getMinBufferSize(i, channelConfig, 2);
            if (minBufferSize > 0) {
                sampleRate = i;
                break;
            }
        }
        if (minBufferSize < 0) {
            throw new RuntimeException("No recording sample rate found");
        }

        // Scales the 8 kHz frame length to the capture rate: 160 samples at 16000 Hz gives 160 *
        // 16000 / 8000 = 320.
        frameSamples = engineFrameSamples * sampleRate / 8000;
        captureBuffer = new short[frameSamples];
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, 2, minBufferSize);

        encoderHandle = Native.ailiaoEncoderCreate(8000, 1, 2048);
        Native.ailiaoEncoderCtl(encoderHandle, 4006, 0);
        Native.ailiaoEncoderCtl(encoderHandle, 4002, bitrate);
        // A zero resampler handle makes run pass captureBuffer straight to the processor.
        if (sampleRate != 8000) {
            resamplerHandle = Native.ailiao_resampler_init(1L, sampleRate, 8000L, 3);
        } else {
            resamplerHandle = 0;
        }

        // Locks the same object that run locks around process, so this reset cannot overlap a
        // processing call.
        synchronized (AiLiaoService.m_ec) {
            if (processor != null) {
                processor.reset();
            }
        }
    }

    private int minBufferSize;
    private final short[] captureBuffer;
    private long encoderHandle;
    private final long resamplerHandle;

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        pendingCount = 0;
        blockCount = 0;

        try {
            // Returning here still runs finally, which releases the recorder and sends the end
            // packet.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }

            Globals.logInfo(this, "start recording:");

            recorder.startRecording();
            while (!Thread.interrupted()) {
                int read = recorder.read(captureBuffer, 0, frameSamples);

                // Only these two codes abort; any other result, even another negative one, goes on
                // to processing.
                if (read == -2 || read == -3) {
                    throw new RuntimeException("" + read);
                }

                blockCount += 2;

                // feed capture buffer
                short[] sampleBuffer = captureBuffer;

                if (resamplerHandle != 0) {
                    sampleBuffer = resampled;
                    int[] inLen = {captureBuffer.length};
                    int[] outLen = {sampleBuffer.length};
                    Native.ailiao_resampler_process_int(resamplerHandle, 0, captureBuffer, inLen, sampleBuffer, outLen);
                }

                // voice processing
                synchronized (AiLiaoService.m_ec) {
                    if (processor != null) {
                        // With EchoCanceller this is true only on calls that complete a 320-sample
                        // frame in processed; a null processor leaves the previous value.
                        voiceActive = processor.process(sampleBuffer, processed, echoEnabled);
                    }
                }

                // voice encoding
                if (voiceActive) {
                    encodedLen = Native.ailiaoEncode(encoderHandle, processed, 320, encodeBuffer, 1500);
                    if (encodedLen > 0) {
                        sendPacket(false);
                    }
                }
            }
        } catch (Throwable ex) {
            Globals.logError(this, "Recording error: " + ex.toString());
        } finally {
            if (recorder != null) {
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.stop();
                }
                recorder.release();
            }
            // Adds four so the end packet's stamp, blockCount - 4, equals the count at the last
            // read: after 10 reads blockCount is 20, becomes 24, and the stamp is 20.
            blockCount += 4;
            sendPacket(true);
        }

    }

    private void sendPacket(boolean end){
        int count = pendingCount;
        pendingCount = 0;
        byte[] packet = new byte[1024];
        BitStream bs = new BitStream(packet);

        // Codec fills the top three bits of the first byte, which receivers read back as (byte >>
        // 5) & 7.
        packet[0] = (byte)(0xFF & (0 | (codec << 5)));
        bs.rewind();
        bs.readByte();
        ++packetCount;
        bs.writeLong(blockCount - 4);

        long size = encodeBuffer.length;
        if (end) {
            // Bit 0x2000 marks the last packet and lies above the 13 bits that JitterBufferDecoder
            // masks with 0x1FFF for the length.
            size |= 8192L;
        }

        bs.writeLong(size);
        bs.writeBytes(encodeBuffer);

        service.sendUdpMessage(packet, bs.size());

        Object ret = MetricRegistry.getMetric("monitor.single_voice_data_send").getValue();
        // A null metric starts the running total at this packet's size.
        long metric = (ret == null) ? bs.size() : (long)ret + bs.size();
        MetricRegistry.getMetric("monitor.single_voice_data_send").setValue(metric);
    }

    @Override
    protected final void finalize(){
        if (resamplerHandle != 0) {
            Native.ailiao_resampler_destroy(resamplerHandle);
        }

        Native.ailiaoEncoderDestroy(encoderHandle);
    }

}
