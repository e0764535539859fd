/*
 * Runs the action picked in a dialog, with choiceId fixing which action set the listener serves
 * and which giving the tapped row. Choice 0 sets the mother tongue, 1 toggles listening, 2
 * withdraws AI consent, 3 queues account cleanup on the background executor, and 4 requests
 * notification permission. Any other id sends a reset_settings request over the socket.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import org.json.JSONObject;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int choiceId;
    public final MainActivity activity;

    public DialogChoiceListener(MainActivity activity, int choiceId) {
        this.choiceId = choiceId;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (choiceId) {
            case 0: {
                String[] motherTongueTypes = MainActivity.motherTongueTypes;
                // Clamps the tapped row into the array, so which 9 with five types selects index
                // 4. The same index then picks the toast label from languageLabels.
                int index = Math.max(0, Math.min(which, motherTongueTypes.length - 1));
                boolean hadSync = activity.settingsStore.isSyncMotherTongue();
                // Picking a mother tongue by hand turns language sync off first, and the toast
                // mentions it.
                if (hadSync) activity.settingsStore.setSyncMotherTongue(false);
                activity.settingsStore.setMotherTongueType(motherTongueTypes[index]);
                activity.settingsStore.setDmAutoTranslateToMother(true);
                activity.scheduleSettingsAutoSave();
                activity.resendPendingMessages();
                dialog.dismiss();
                Toast.makeText(activity,
                        "Incoming messages translate to " + MainActivity.languageLabels[index]
                                + (hadSync ? " \u00b7 language sync off" : ""),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: activity.toggleListening(); break;
            case 2: {
                AiConsent.permissionGranted.set(false);
                int userId = activity.currentUserId;
                // The device acceptance entry, keyed by the user id as text, is edited only for a
                // positive id. The in-memory flag above is cleared in every case.
                if (userId > 0) {
                    // Forget this user's acceptance stored on the device.
                    JSONObject acceptance = AiConsent.readDeviceAcceptance(activity);
                    acceptance.remove(String.valueOf(userId));
                    activity.getSharedPreferences("echomind_native", Context.MODE_PRIVATE).edit()
                            .putString("echomind.android.aiDisclosure.deviceAcceptance", acceptance.toString()).apply();
                }
                activity.lastFriendId = activity.currentUserId;
                // The three consent fields are sent to saveAiConsent as empty strings.
                JSONObject consentReset = new JSONObject();
                try {
                    consentReset.put("aiProcessingConsentVersion", "");
                    consentReset.put("aiProcessingConsentAcceptedAt", "");
                    consentReset.put("aiProcessingConsentPlatform", "");
                } catch (Exception ignored) {
                }
                activity.saveAiConsent(consentReset);
                Toast.makeText(activity, activity.getDisclosureText("withdrawn"), Toast.LENGTH_LONG).show();
                activity.showTab(6);
                break;
            }
            case 3: {
                // The account stamp is taken on the UI thread before queueing, so the cleanup
                // runnable gets the attempt current at tap time.
                StampedText account = activity.accountRepository.nextAttempt();
                activity.backgroundExecutor.execute(new AccountCleanupRunnable(activity, account, 1));
                break;
            }
            case 4: activity.requestNotificationPermission(); break;
            // The status text reflects only whether sendSocketRequest returned true, not any
            // server reply.
            default: activity.showStatus(activity.sendSocketRequest("reset_settings", null) ? "Reset request sent." : "Could not reset while socket is offline.");
        }
    }
}
