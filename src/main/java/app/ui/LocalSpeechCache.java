/*
 * Decodes a recorded audio file into raw 16-bit PCM on disk and manages the cache directory that
 * holds such files. decodeToPcm is static: it feeds samples from an extractor into a platform
 * decoder, writes the decoded bytes to a file, and returns the final format and duration.
 * prepareCacheDir creates the directory under the app cache and deletes stale speech PCM files
 * each time it is called. An instance holds at most one pending recognition listener. close acts
 * only once; it takes that listener and posts a retry runnable to the listener owner's main-thread
 * handler.
 */
package app.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import art.lazying.echomind.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class LocalSpeechCache implements AutoCloseable {
    /**
     * A cached speech PCM file older than this, 5 minutes or 300000 ms, is deleted.
     */
    public static final long MAX_CACHE_AGE_MS = TimeUnit.MINUTES.toMillis(5L);

    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Semaphore lock = new Semaphore(1, true);
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Holds at most one listener waiting for a result. close clears it atomically, so close
     * notifies a listener at most once.
     */
    public final AtomicReference<SpeechRecognitionListener> pending = new AtomicReference<>();

    public LocalSpeechCache(MainActivity activity) {
        // Keeps the application context rather than the activity, so this object does not hold the
        // activity itself.
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Returns a RetryDelay with the final sample rate, channel count, PCM encoding and duration in
     * ms. Throws IOException when there is no audio track, when decoding runs past 20 seconds, or
     * when the output is empty or not 16-bit PCM. Throws InterruptedException when the thread is
     * interrupted. The output file is truncated first and may be left partly written on failure.
     */
    public static RetryDelay decodeToPcm(
            File input,
            File decodedPcm
    ) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();

        MediaCodec decoder = null;
        FileOutputStream output = null;

        try {
            extractor.setDataSource(input.getAbsolutePath());

            int audioTrack = -1;
            String mimeType = "";
            MediaFormat format = null;

            // Only the first track whose MIME type starts with audio/ is decoded. Any other tracks
            // are ignored.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat candidate = extractor.getTrackFormat(index);
                String candidateMime = candidate.getString(MediaFormat.KEY_MIME);

                if (candidateMime != null && candidateMime.startsWith("audio/")) {
                    audioTrack = index;
                    mimeType = candidateMime;
                    format = candidate;
                    break;
                }
            }

            if (audioTrack < 0 || format == null || mimeType.isEmpty()) {
                throw new IOException("Recording contains no audio track.");
            }

            extractor.selectTrack(audioTrack);

            decoder = MediaCodec.createDecoderByType(mimeType);
            decoder.configure(format, null, null, 0);
            decoder.start();

            output = new FileOutputStream(decodedPcm, false);

            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Assumed to be 16-bit until the decoder's output format reports another encoding.
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

            // One 20-second deadline covers the whole decode, not each buffer.
            long decodeDeadline = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(20L);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;

            while (!outputDone) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Audio decoding was cancelled.");
                }

                if (System.nanoTime() > decodeDeadline) {
                    throw new IOException("Audio decoding timed out.");
                }

                if (!inputDone) {
                    // Timeouts are in microseconds, so each wait lasts up to 10 ms. A negative
                    // index means no buffer is free yet, and the loop tries again.
                    int inputIndex = decoder.dequeueInputBuffer(10000L);

                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                        if (inputBuffer == null) {
                            throw new IOException("Audio decoder input buffer is unavailable.");
                        }

                        inputBuffer.clear();

                        int sampleSize = extractor.readSampleData(inputBuffer, 0);

                        // A negative size means the extractor has run out of samples. An empty
                        // buffer flagged end-of-stream tells the decoder to flush, and no input is
                        // queued after it.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                            inputDone = true;
                        } else {
                            long presentationTime = extractor.getSampleTime();

                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    sampleSize,
                                    presentationTime,
                                    0
                            );

                            extractor.advance();
                        }
                    }
                }

                // Output is drained on every pass, including after input ends, until a buffer
                // carries the end-of-stream flag. Other negative indices, such as try-again-later,
                // fall through and the loop repeats.
                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000L);

                // The decoder may report a rate, channel count or encoding different from the
                // container's. These values decide both the validation and the duration.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = decoder.getOutputFormat();

                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        pcmEncoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = decoder.getOutputBuffer(outputIndex);

                    boolean codecConfig =
                            (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                    if (outputBuffer != null
                            && bufferInfo.size > 0
                            && !codecConfig) {
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        byte[] bytes = new byte[bufferInfo.size];
                        outputBuffer.get(bytes);
                        output.write(bytes);
                    }

                    outputDone =
                            (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // Each dequeued buffer must go back to the codec. Without this, the decoder
                    // runs out of output buffers and stalls.
                    decoder.releaseOutputBuffer(outputIndex, false);
                }
            }

            output.flush();

            if (decodedPcm.length() <= 0L
                    || sampleRate <= 0
                    || channelCount <= 0
                    || pcmEncoding != AudioFormat.ENCODING_PCM_16BIT) {
                throw new IOException("Audio decoder did not produce supported PCM audio.");
            }

            // Uses two bytes per sample per channel. Example: 44100 Hz stereo gives 176400 bytes
            // per second, so a 352800-byte file yields 2000 ms. The divisor is at least 1 and the
            // result at least 1 ms.
            long bytesPerSecond = (long) sampleRate * channelCount * 2L;
            long durationMs = Math.max(
                    1L,
                    decodedPcm.length() * 1000L / Math.max(1L, bytesPerSecond)
            );

            return new RetryDelay(
                    sampleRate,
                    channelCount,
                    pcmEncoding,
                    durationMs
            );
        } finally {
            // Cleanup errors are swallowed so they never replace the decode's own exception or
            // result. Each resource has its own try, so one failure does not skip the rest.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }

            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception ignored) {
                }

                try {
                    decoder.release();
                } catch (Exception ignored) {
                }
            }

            try {
                extractor.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps the first three distinct non-empty results of AppUtils.matchLanguage, in input order,
     * with each value matched against a list holding only itself. Null or empty input gives an
     * immutable empty list. Any element that is not a String throws ClassCastException.
     */
    public static List dedupeCandidates(List rawCandidates) {
        if (rawCandidates == null || rawCandidates.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<String> output = new ArrayList<>();

        for (Object raw : rawCandidates) {
            String value = (String) raw;
            String matched = AppUtils.matchLanguage(
                    value,
                    Collections.<String>singletonList(value)
            );

            if (!matched.isEmpty() && !output.contains(matched)) {
                output.add(matched);
            }

            // Scanning stops once three results are kept, so later candidates are never matched.
            if (output.size() >= 3) {
                break;
            }
        }

        return output;
    }

    public final File prepareCacheDir() throws IOException {
        File directory = new File(appContext.getCacheDir(), "native_local_speech");
        // Fails when the path cannot become a directory, for example when a regular file already
        // has that name.
        if ((!directory.isDirectory() && !directory.mkdirs()) || !directory.isDirectory()) {
            throw new IOException("Could not prepare local speech cache.");
        }

        long now = System.currentTimeMillis();
        // listFiles returns null on an I/O error. The sweep is then skipped, and the directory is
        // still returned.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }

                String name = file.getName();
                long modified = file.lastModified();
                // Only speech-*.pcm files are removed, and only when their time is unknown (0 or
                // less) or at least 5 minutes old. Example: a file modified 360000 ms ago is
                // deleted, while one modified 200000 ms ago is kept. A failed delete is ignored.
                if (name != null
                        && name.startsWith("speech-")
                        && name.endsWith(".pcm")
                        && (modified <= 0L || now - modified >= MAX_CACHE_AGE_MS)) {
                    file.delete();
                }
            }
        }

        return directory;
    }

    @Override
    public final void close() {
        // Only the first call goes on. Later close calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        SpeechRecognitionListener request = pending.getAndSet(null);
        if (request != null) {
            // The notice is posted, so it runs later on the main thread rather than inside close.
            request.owner.mainHandler.post(new RetryRunnable(request, 6));
        }
    }
}
