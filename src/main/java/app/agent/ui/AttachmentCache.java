package app.agent.ui;

import android.content.Context;

import java.io.File;

/**
 * The Agent's local attachment state: queued voice messages of an account and the composer's
 * private file copies, dropped when the account signs out.
 */
public final class AttachmentCache {
    public static void clear(Context context, String account) {
        AudioOutbox.deleteOutbox(context, account);
        File[] files = new File(context.getNoBackupFilesDir(), "agent_files").listFiles();
        if (files != null) for (File file : files) file.delete();
    }
}
