/*
 * Stops dictation when its view leaves the window, but only if the controller's active target is
 * still the AccountStore given here; attaching does nothing.
 */
package app.ui;

import android.view.View;

public final class ViewDetachListener implements View.OnAttachStateChangeListener {
    public final DictationController holder;
    public final AccountStore token;

    public ViewDetachListener(DictationController dictationController, AccountStore appStore) {
        this.holder = dictationController;
        this.token = appStore;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        DictationController dictationController = this.holder;
        // This is an identity comparison, so if dictation has moved to another target, detaching
        // this view leaves it running.
        if (dictationController.activeTarget == token) {
            dictationController.stop();
        }
    }
}
