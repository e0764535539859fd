package app.ui;

/** Receives live speech: the words heard so far, and each finished phrase. */
public interface SpeechListener {
    void onPartialText(String text);

    void onFinalText(String text);
}
