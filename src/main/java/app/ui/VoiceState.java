package app.ui;

/**
 * The chat voice turn: active while listening is on, state 3 once speech is heard, 4 once the
 * audio is sent and 5 while the reply plays.
 */
public final class VoiceState {
    public boolean active;
    public int state;
    public boolean continuousMode;
    public boolean playing;
    public boolean armed;
}
