/*
 * When clicked, shares a finished game's result as plain text through the system chooser, using
 * the score and round count captured at construction.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import art.lazying.echomind.GameActivity;

public final class ShareResultListener implements View.OnClickListener {
    public final GameActivity activity;
    public final int score;
    public final int rounds;

    public ShareResultListener(GameActivity activity, int score, int rounds) {
        this.activity = activity;
        this.score = score;
        this.rounds = rounds;
    }

    @Override public final void onClick(View ignored) {
                GameActivity gameActivity = activity;
String title = "Blossom Battle";
// The default title is replaced only when the room's gameType is exactly "syntaxkata"; the chosen
// title then goes into both the subject and the message text.
if ("syntaxkata".equals(((GameConfig) gameActivity.roundSet.room).gameType)) {
    title = "Syntax Kata";
}
gameActivity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title + " \u00b7 EchoMind").putExtra(Intent.EXTRA_TEXT, "I scored " + score + " in " + title + " (" + rounds + " rounds) on EchoMind."), "Share game result"));
            }
}
