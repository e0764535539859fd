/*
 * Offers to share a finished game's score as a public post, once the result has been synced.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.GameActivity;

public final class ShareScoreClickListener implements View.OnClickListener {
	public final GameActivity activity;
	public final int score;
	public final double accuracy;

	public ShareScoreClickListener(GameActivity activity, int score, double accuracy) {
		this.activity = activity;
		this.score = score;
		this.accuracy = accuracy;
	}

	@Override
	public void onClick(View v) {
		// A pendingIndex of 0 or less blocks sharing and shows a toast instead.
		if (activity.pendingIndex <= 0) {
			Toast.makeText(activity, "Sync the result before sharing to Posts.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only gameType "syntaxkata" is named Syntax Kata; any other type is labelled Blossom
		// Battle.
		final String gameName = "syntaxkata".equals(((GameConfig) activity.roundSet.room).gameType) ? "Syntax Kata"
				: "Blossom Battle";
		final String icon = "syntaxkata".equals(((GameConfig) activity.roundSet.room).gameType) ? "🥋 " : "🌸 ";
		// Accuracy is a fraction: a score of 120 with accuracy 0.875 gives "🌸 Blossom Battle ·
		// Score 120 · Accuracy 88%".
		final String text = icon + gameName + " · Score " + score + " · Accuracy " + Math.round(accuracy * 100) + "%";
		// Nothing is sent here. DialogChoiceListener2 gets the text only when Share is pressed,
		// and Cancel just closes the dialog.
		new AlertDialog.Builder(activity).setTitle("Share to Posts?")
				.setMessage("This creates a public EchoMind post. Nothing is posted until you confirm.")
				.setNegativeButton("Cancel", null).setPositiveButton("Share", new DialogChoiceListener2(activity, 0, text)).show();
	}
}
