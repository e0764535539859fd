/*
 * An immutable speech setup. The constructor clamps negative lengths, timeouts and retries to
 * zero, trims the strings, and sets blank languages to "en".
 */
package app.ui;

public final class SpeechProfile {
    public final String name;
    public final String label;
    public final int minLength;
    public final int sampleRate;
    public final long timeoutMillis;
    public final int retryCount;
    public final String language;
    public final String fallbackLanguage;
    public final String prompt;

    public SpeechProfile(String name, int ignoredRequestedThreads, int ignoredRecommendedThreads,
            String label, int minLength, int sampleRate, long timeoutMillis, int retryCount,
            String language, String fallbackLanguage, String prompt) {
        this.name = name;
        ignoredRequestedThreads = Math.max(0, ignoredRequestedThreads);
        ignoredRecommendedThreads = Math.max(0, ignoredRecommendedThreads);
        this.label = label;
        // sampleRate, unlike these, is stored without clamping.
        this.minLength = Math.max(0, minLength);
        this.sampleRate = sampleRate;
        this.timeoutMillis = Math.max(0L, timeoutMillis);
        this.retryCount = Math.max(0, retryCount);
        String cleanLanguage = language == null ? "" : language.trim();
        // Null, empty or blank input becomes "en". For example, "  " gives "en", and " fr " gives
        // "fr".
        this.language = cleanLanguage.isEmpty() ? "en" : cleanLanguage;
        String cleanFallback = fallbackLanguage == null ? "" : fallbackLanguage.trim();
        this.fallbackLanguage = cleanFallback.isEmpty() ? "en" : cleanFallback;
        this.prompt = prompt == null ? "" : prompt.trim();
    }

}
