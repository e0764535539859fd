package c5;

import java.io.IOException;

// Stands in for okhttp's ConnectionShutdownException (renamed by the app build).
public final class a_2 extends IOException {
}
