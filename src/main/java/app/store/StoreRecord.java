package app.store;

import android.content.Context;

import app.ui.EchoMindRepository2;

import java.io.File;

/** The Agent's local caches, one directory each under the app's cache dir, known by name. */
public final class StoreRecord {
    private StoreRecord() {
    }

    /** Drops a cache with its files, e.g. at sign-out ("agent_attachment_content": downloaded attachments). */
    public static void invalidate(Context context, String name) {
        EchoMindRepository2.deleteTree(new File(context.getCacheDir(), name));
    }
}
