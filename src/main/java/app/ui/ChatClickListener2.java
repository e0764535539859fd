/*
 * Click listener that routes a tap to one MainActivity action for a single SenderInfo, chosen by
 * the action code given at construction. Codes 0 to 6 cover opening a thread, sending a DM, the
 * hear-language dialog, a challenge, the profile dialog (codes 4 and 5) and DM sync. Any other
 * code falls back to sending a challenge, the same as code 3.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class ChatClickListener2 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final SenderInfo item;

    public ChatClickListener2(MainActivity mainActivity, SenderInfo senderInfo, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.item = senderInfo;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        SenderInfo senderInfo = this.item;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // Opens the sender's thread with null as the second argument and 0 as the third.
                mainActivity.openThread(senderInfo, null, 0);
                return;
            case 1:
                mainActivity.sendDmMessage(senderInfo);
                return;
            case 2:
                // The value returned by getFriendDisplayName is not kept. The dialog below gets a
                // ChatSettingsProvider with tag 2 and an IdleRunnable with tag 0.
                mainActivity.getFriendDisplayName(senderInfo);
                mainActivity.showHearLanguageDialog(false, new ChatSettingsProvider(mainActivity, 2), new IdleRunnable(0));
                return;
            case 3:
                mainActivity.sendChallenge(senderInfo);
                return;
            // Codes 4 and 5 do the same thing: they open the profile dialog with the sender's id
            // and name and false.
            case 4:
                mainActivity.getClass();
                mainActivity.showProfileDialog(senderInfo.id, senderInfo.name, false);
                return;
            case 5:
                mainActivity.getClass();
                mainActivity.showProfileDialog(senderInfo.id, senderInfo.name, false);
                return;
            case 6:
                String str = mainActivity.dmId;
                // A non-blank dmId reports the direct messages. A null, empty or whitespace-only
                // dmId instead reconnects the friends socket, opens the DM thread and runs a
                // pending sync with a retry status text, in that order.
                if (str != null && !str.trim().isEmpty()) {
                    mainActivity.reportDirectMessages();
                    return;
                } else {
                    mainActivity.connectFriendsSocket();
                    mainActivity.openDmThread();
                    mainActivity.runPendingSync(senderInfo, "Retrying DM thread sync...");
                    return;
                }
            default:
                mainActivity.sendChallenge(senderInfo);
                return;
        }
    }
}
