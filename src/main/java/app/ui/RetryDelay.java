package app.ui;

/**
 * The PCM format of a decoded recording: attempts holds the sample rate, baseDelay the channel
 * count and maxDelay the PCM encoding.
 */
public final class RetryDelay {
    public final int attempts;
    public final int baseDelay;
    public final int maxDelay;
    public final long durationMs;

    public RetryDelay(int sampleRate, int channelCount, int pcmEncoding, long durationMs) {
        this.attempts = sampleRate;
        this.baseDelay = channelCount;
        this.maxDelay = pcmEncoding;
        this.durationMs = durationMs;
    }
}
