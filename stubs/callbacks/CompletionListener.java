// Stands in for a GMS OnCompleteListener (renamed) that logs a failed data-layer save.
package callbacks;

import android.util.Log;

import tasks.ApiResult;

public final class CompletionListener implements tasks.CompletionListener {
    public final int kind;

    public CompletionListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void handleTokenResult(ApiResult result) {
        if (!result.isSuccessful()) {
            Log.w("EchoMindWear", "Session sync to the watch failed", result.getException());
        }
    }
}
