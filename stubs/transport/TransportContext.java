package transport;

import androidx.activity.result.d_2;

import java.util.Arrays;
import java.util.Objects;

import priority.Priority;

// Stands in for datatransport's TransportContext (renamed by the app build): where events go, by
// backend, priority and extras. Its builder is androidx.activity.result.d_2 (setBackendName,
// source = priority, target = extras, build2).
public final class TransportContext {

    public final String backendName;
    public final byte[] extras;
    public final Priority priority;

    public TransportContext(String backendName, byte[] extras, Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static d_2 builder() {
        d_2 builder = new d_2(1, '\0');
        builder.source = Priority.DEFAULT;
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TransportContext)) {
            return false;
        }
        TransportContext context = (TransportContext) other;
        return backendName.equals(context.backendName) && Arrays.equals(extras, context.extras) && priority == context.priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backendName, Arrays.hashCode(extras), priority);
    }

    @Override
    public String toString() {
        return "TransportContext(" + backendName + ", " + priority + ")";
    }

}
