package answerStreamer;

// Stands in for a Firebase Messaging constants holder (renamed by the app build); no flag is set.
public final class MessageDefaults {

    public static final int flags = 0;

}
