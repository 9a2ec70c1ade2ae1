package voice;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A microphone at 8 kHz hearing a steady tone, paced like a real one: each read takes as long as
 * the samples it returns. For tests: {@code ShadowAudioRecord.setSource(new ToneSource(300))}.
 */
public class ToneSource implements ShadowAudioRecord.AudioRecordSource {
    private final double frequency;
    private long position;

    public ToneSource(double frequency) {
        this.frequency = frequency;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * position++ / 8000));
        }
        try {
            Thread.sleep(sizeInShorts / 8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
