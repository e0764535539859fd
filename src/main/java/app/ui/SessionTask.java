/*
 * Runnable bound to one dictation session id that acts on the controller only while that session
 * is still current. Mode 0 starts dictation, mode 1 shows an unavailable message, and mode 2 and
 * any other mode stop it. If the controller has moved on to another session, the task does
 * nothing, so a delayed callback from an older session cannot affect a newer one.
 */
package app.ui;

import java.util.UUID;

public final class SessionTask implements Runnable {
    public final int mode;
    public final DictationController controller;
    public final UUID sessionId;

    public SessionTask(DictationController dictationController, UUID uuid, int i) {
        this.mode = i;
        this.controller = dictationController;
        this.sessionId = uuid;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                UUID uuid = this.sessionId;
                DictationController dictationController = this.controller;
                // The same isCurrent check guards every branch, so a task for an old session ends
                // silently.
                if (dictationController.isCurrent(uuid)) {
                    dictationController.start();
                    return;
                }
                return;
            case 1:
                UUID uuid2 = this.sessionId;
                DictationController dictationController2 = this.controller;
                if (dictationController2.isCurrent(uuid2)) {
                    dictationController2.showMessage("Dictation unavailable. Use the keyboard or send an audio message.");
                    return;
                }
                return;
            case 2:
                UUID uuid3 = this.sessionId;
                DictationController dictationController3 = this.controller;
                if (dictationController3.isCurrent(uuid3)) {
                    dictationController3.stop();
                    return;
                }
                return;
            default:
                UUID uuid4 = this.sessionId;
                DictationController dictationController4 = this.controller;
                if (dictationController4.isCurrent(uuid4)) {
                    dictationController4.stop();
                    return;
                }
                return;
        }
    }
}
