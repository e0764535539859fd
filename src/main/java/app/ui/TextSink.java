package app.ui;

/**
 * A callback that receives one piece of text.
 */
public interface TextSink {
    /**
     * Called with one piece of text per invocation.
     */
    void accept(String text);
}
