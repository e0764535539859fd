/*
 * Turns text edits into a refresh: every change to the watched text calls updateSwatch on the
 * given RewardPresentationState, while the before and after callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.reward.RewardPresentationState;

public final class TextChangeRefresher implements TextWatcher {
    public final RewardPresentationState refresher;

    public TextChangeRefresher(RewardPresentationState refresher) {
        this.refresher = refresher;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Runs for each change to the text, including changes made in code through setText, so the
        // swatch follows every intermediate value.
        this.refresher.updateSwatch();
    }
}
