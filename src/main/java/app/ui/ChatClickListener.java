/*
 * Click handler that opens the conversation for value1 with text, and first answers the game
 * invite for value1 with true when value2 is set.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class ChatClickListener implements View.OnClickListener {
    private final    MainActivity activity;
    private final boolean value2;
    private final    String value1;
    private final    String text;

    public ChatClickListener(MainActivity a, boolean game, String dmId, String peer) {
                this.activity=a; value2=game; value1=dmId; this.text=peer;     }
    @Override public void onClick(View v) {
        MainActivity a = activity;
        // The invite response is called before openConversation, so both use the same id.
        if (value2) a.respondGameInvite(value1, true);
        a.openConversation(value1, text);
    }
}
