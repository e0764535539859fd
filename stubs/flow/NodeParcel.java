package flow;

import app.coroutine.OwnerCallback;

// Stands in for a kotlinx-coroutines flow (its collect step), renamed by the app build.
public interface NodeParcel extends OwnerCallback {
}
