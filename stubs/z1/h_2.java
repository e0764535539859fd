package z1;

// Stands in for androidx.concurrent's ResolvableFuture (renamed by the app build).
public final class h_2 extends h.g_2 {
}
