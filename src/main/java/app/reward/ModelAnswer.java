package app.reward;

import app.ui.ChatMessage2;

/** The answer to one question about a paper: the thread and language it went to, and both messages. */
public final class ModelAnswer {
    public String threadId;
    public String language;
    public ChatMessage2 userMessage;
    public ChatMessage2 assistantMessage;

    public ModelAnswer() {
    }
}
