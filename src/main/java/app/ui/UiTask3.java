/*
 * Runs one of five jobs chosen by a kind code that each constructor fixes: 0 loads an image
 * through the shared cache off the UI thread, 1 applies that bitmap on the UI thread, 2 toggles a
 * follow, 3 saves a signed-in session, and 4 retries or removes an agent attachment draft. The
 * fields are reused with different types for each kind and are cast back in run. Kind 0 always
 * posts a kind 1 task. Kind 2 posts a UiTask4 on success or an ActivityTask on failure, and kind 4
 * posts a BackgroundTask3 to the agent's handler.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.agent.ui.Attachment;
import app.agent.ui.AttachmentEntry;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public final class UiTask3 implements Runnable {
    public final int kind;
    public final String text;
    public final Object holder;
    public final boolean flag;
    public final Object host;
    public final Object payload;

    public UiTask3(AgentActivity host, boolean flag, String text, AttachmentEntry payload, String holder) {
        this.kind = 4;
        this.host = host;
        this.flag = flag;
        this.text = text;
        this.payload = payload;
        this.holder = holder;
    }

    public UiTask3(EchoMindRepository2 host, String text, boolean flag, JSONObject payload, SignInState holder) {
        this.kind = 3;
        this.host = host;
        this.text = text;
        this.flag = flag;
        this.payload = payload;
        this.holder = holder;
    }

    public UiTask3(MainActivity host, Post payload, boolean flag, IconButton holder, String text) {
        this.kind = 2;
        this.host = host;
        this.payload = payload;
        this.flag = flag;
        this.holder = holder;
        this.text = text;
    }

    /**
     * The bitmap for kind 1 travels in the host field.
     */
    public UiTask3(String text, ImageView payload, Bitmap host, TextView holder, boolean flag) {
        this.kind = 1;
        this.text = text;
        this.payload = payload;
        this.host = host;
        this.holder = holder;
        this.flag = flag;
    }

    public UiTask3(MainActivity host, String text, ImageView payload, TextView holder, boolean flag) {
        this.kind = 0;
        this.text = text;
        this.payload = payload;
        this.holder = holder;
        this.flag = flag;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
    case 0:
        final MainActivity context = (MainActivity) host;
            final String rawUrl = text;
            final ImageView view = (ImageView) payload;
            final TextView fallback = (TextView) holder;
            final boolean showMessages = flag;
        final ImageCache cache = context.imageCache;
        Bitmap loadedBitmap = null;
        if (cache != null) {
            // A null URL counts as empty; an empty URL skips loading and a null bitmap is posted.
            final String url = rawUrl == null ? "" : rawUrl.trim();
            if (!url.isEmpty()) {
                final CompanionHudSender expectedScope = cache.snapshot();
                final String memoryUrl = ImageCache.normalizeUrl(url);
                // The key joins the scope's lastText with the normalized URL, such as "A|url", so
                // the same URL under a different scope gets its own entry.
                final String cacheKey = new StringBuilder().append(expectedScope.lastText).append("|").append(memoryUrl).toString();
                final Bitmap cached = (Bitmap) cache.memoryCache.get(cacheKey);
                // A cached bitmap is used only if it is usable and the scope it was read under is
                // still current.
                if (ImageCache.isUsable(cached) && cache.isCurrent(expectedScope)) {
                    loadedBitmap = cached;
                }
                else {
                    final FutureTask<Bitmap> ownTask = new FutureTask<Bitmap>(new ImageLoadTask(cache, url, memoryUrl, cacheKey, expectedScope));
                    boolean owner;
                    FutureTask<Bitmap> task;
                    // Only one loader runs per key; later callers wait on the pending task.
                    synchronized (cache.tasks) {
                        final FutureTask<Bitmap> existing = (FutureTask<Bitmap>) cache.tasks.get(cacheKey);
                        owner = (existing == null);
                        if (owner) {
                            cache.tasks.put(cacheKey, ownTask);
                            task = ownTask;
                        }
                        else {
                            task = existing;
                        }
                    }
                    if (owner) {
                        // The owner runs the load on this thread; other callers block in get until
                        // it finishes.
                        ownTask.run();
                    }
                    try {
                        final Bitmap produced = task.get();
                        if (ImageCache.isUsable(produced) && cache.isCurrent(expectedScope)) {
                            loadedBitmap = produced;
                        }
                    }
                    catch (InterruptedException ignored) {
                        // Restores the interrupt flag; the bitmap stays null.
                        Thread.currentThread().interrupt();
                    }
                    catch (CancellationException | ExecutionException ignored2) {
                        // A failed load leaves the image unavailable.
                    }
                    finally {
                        // Only the owner removes the entry, and only while it still maps to its
                        // own task, so a newer task under the same key survives.
                        if (owner) {
                            synchronized (cache.tasks) {
                                if (cache.tasks.get(cacheKey) == ownTask) {
                                    cache.tasks.remove(cacheKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Always posts the result, even a null bitmap, so the fallback text can be updated.
        context.runOnUiThread(new UiTask3(rawUrl, view, loadedBitmap, fallback, showMessages));
        return;
    case 1:
        final String currentUrl = text;
            final ImageView target = (ImageView) payload;
            final Bitmap image = (Bitmap) host;
            final TextView status = (TextView) holder;
            final boolean showActualError = flag;
        // The tag check drops the result if the view was rebound to another URL during the load.
        if (currentUrl.equals(target.getTag())) {
            if (image != null) {
                target.setImageBitmap(image);
                status.setVisibility(View.GONE);
            }
            else if (showActualError) {
                // On a failed load the text changes only when the flag is set, and the status
                // stays visible.
                status.setText("Image unavailable");
            }
        }
        return;
    case 2:
        final MainActivity host2 = (MainActivity) host;
            final Post post2 = (Post) payload;
            final boolean nextState2 = flag;
            final IconButton button2 = (IconButton) holder;
            final String me2 = text;
        try {
            // The network call runs on the calling thread; success and failure are both passed
            // back to the UI thread.
            final CountAndFlag result2 = host2.postRepository.setFollow(post2.userId, nextState2);
            host2.runOnUiThread(new UiTask4(host2, button2, result2, post2, 20));
        }
        catch (Exception e) {
            Log.w("EchoMindNative", "Follow toggle failed for user=" + post2.userId, e);
            host2.runOnUiThread(new ActivityTask((Object)host2, (Object)button2, (Object)me2, 23));
        }
        return;
    case 3:
        final EchoMindRepository2 repository = (EchoMindRepository2) host;
            final String sessionId = text;
            final boolean remember = flag;
            final JSONObject profilePayload = (JSONObject) payload;
            final SignInState output = (SignInState) holder;
        final AccountStore store3 = (AccountStore) repository.owner;
        String cachedSessionId;
        // With remember on, the session goes to preferences with a timestamp and the static id
        // becomes ""; with it off, only the static id holds the session and the stored keys are
        // removed.
        if (remember) {
            cachedSessionId = "";
        }
        else {
            cachedSessionId = sessionId;
        }
        AccountStore.currentSessionId = cachedSessionId;
        final SharedPreferences.Editor editor3 = ((SharedPreferences) store3.second).edit().putBoolean("remember_login", remember);
        if (remember) {
            editor3.putString("session_id", sessionId).putLong("session_id_ts", System.currentTimeMillis());
        }
        else {
            editor3.remove("session_id").remove("session_id_ts");
        }
        editor3.apply();
        AppUtils.saveSession((Context) store3.first, sessionId);
        ((SharedPreferences) ((AccountStore) repository.owner).second).edit().putBoolean("remember_login", remember).apply();
        // optJSONObject yields null when the payload has no "settings" object.
        repository.saveUserSettings(profilePayload.optJSONObject("settings"));
        ((AccountStore) repository.owner).setLastBootstrapSummary(output.label);
        return;
    default:
        final AgentActivity agent = (AgentActivity) host;
            final boolean enabled = flag;
            final String mime = text;
            final AttachmentEntry entry = (AttachmentEntry) payload;
            final Attachment file = entry.attachment;
            final String encoded = (String) holder;
        Exception error = null;
        try {
            // An IOException gets exactly one retry, and a second failure falls to the outer
            // catch.
            if (enabled) {
                try {
                    agent.apiClient.retryAttachmentDraft(mime, file.id, encoded);
                }
                catch (IOException exception) {
                    agent.apiClient.retryAttachmentDraft(mime, file.id, encoded);
                }
            }
            else {
                agent.apiClient.removeAttachmentDraft(mime, file.id);
            }
        }
        catch (Exception e2) {
            error = e2;
        }
        final AttachmentEntry attachmentEntry = entry;
        final String s2 = mime;
        // Only a failure flag is passed on; the exception itself is not forwarded.
        final boolean b4 = error != null;
        agent.mainHandler.post(new BackgroundTask3(agent, attachmentEntry, s2, b4));
    }
    }
}
