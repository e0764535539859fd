package refs;

// Stands in for a kotlinx-coroutines internal type that the app build renamed; only held in fields.
public interface ChannelRef {
}
