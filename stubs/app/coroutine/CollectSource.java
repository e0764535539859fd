package app.coroutine;

// Stands in for a kotlinx-coroutines flow (its collect step), renamed by the app build.
public interface CollectSource extends OwnerCallback {
}
