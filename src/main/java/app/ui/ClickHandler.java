/*
 * Handles clicks for three screens, chosen by mode, each using a position index fixed when the
 * listener is made. Mode 0 removes a pending voice recording in MainActivity, mode 1 opens its
 * sign-in screen for the index, and any other mode takes placed tokens back in a GameActivity
 * sentence game.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final int index;

    public ClickHandler(Activity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = ((MainActivity) this.activity);
                int deleteIndex = this.index;
                // Removes the item first. If its file is the one playing, playback stops before
                // the file is deleted.
                AudioAttachment item = (AudioAttachment) mainActivity.pendingItems.remove(deleteIndex);
                File file = item.file;
                if (file != null && file.getAbsolutePath().equals(mainActivity.playingUrl)) {
                    mainActivity.stopPlayback();
                }
                File recording = item.file;
                if (recording != null) {
                    // File.delete reports failure by returning false, and that result is ignored.
                    // The catch only absorbs exceptions such as a SecurityException.
                    try {
                        recording.delete();
                    } catch (Exception ex) {
                        // best effort cleanup
                    }
                }
                // Redraws the list, the send button and the hint, so the composer reflects one
                // fewer recording.
                mainActivity.renderVoiceMessages();
                mainActivity.updateSendButton();
                mainActivity.setStatusText2(mainActivity.composerHint());
                break;
            }
            case 1: {
                MainActivity mainActivity2 = ((MainActivity) this.activity);
                mainActivity2.showSignIn(this.index);
                break;
            }
            default: {
                GameActivity game = (GameActivity) this.activity;
                ArrayList selectedTokens = game.tokenBuffer;
                int start = this.index;
                // Does nothing once the puzzle is answered or if the index is out of range.
                if (!game.answered && start >= 0 && start < selectedTokens.size()) {
                    // remove the clicked token and every token after it
                    for (int i = selectedTokens.size() - 1; i >= start; i--) {
                        Integer tokenIndex = (Integer) selectedTokens.remove(i);
                        int position = tokenIndex;
                        game.selectedWords.remove(tokenIndex);
                        TextView chip = (TextView) game.placedTokens.remove(i);
                        game.answerRow.removeView(chip);
                        // The stored value is the token's position in tokenRow, so the matching
                        // source button is re-enabled and made fully opaque again.
                        View tokenButton = (Button) game.tokenRow.getChildAt(position);
                        if (tokenButton != null) {
                            tokenButton.setEnabled(true);
                            tokenButton.setAlpha(1.0F);
                        }
                    }
                    // The count of placed chips is reset to the number of tokens that remain.
                    game.chipsPlaced = selectedTokens.size();
                    game.feedbackView.setText("Token removed. Continue building the sentence.");
                    game.feedbackView.setTextColor(Color.rgb(6, 182, 212));
                }
                break;
            }
        }
    }
}
