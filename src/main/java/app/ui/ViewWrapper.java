/*
 * Handles the two buttons of the AI processing consent dialog: mode 0 declines and any other mode
 * accepts. Declining stores the current user id in lastFriendId, closes the dialog and shows the
 * declined status text. Accepting closes the dialog and stores a per-user acceptance in device
 * preferences when a user is known. It then clears lastFriendId, builds a record with version, UTC
 * time and platform, saves it through the activity and sets the shared permission flag.
 */
package app.ui;

import android.content.Context;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class ViewWrapper implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public ViewWrapper(MainActivity activity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity;
        Dialog dialog;
        JSONObject record;
        int mode = this.mode;
        dialog = this.dialog;
        activity = this.activity;
        switch (mode) {
            case 0:
                activity.lastFriendId = activity.currentUserId;
                dialog.dismiss();
                Toast.makeText(activity, activity.getDisclosureText("declinedStatus"), Toast.LENGTH_LONG).show();
                return;
            default:
                dialog.dismiss();
                int userId = activity.currentUserId;
                // A user id of 0 or less means there is no known user, so no device record is
                // written; the consent record is still saved.
                if (userId > 0) {
                    // Remember on this device that the user accepted this consent version.
                    JSONObject acceptances = AiConsent.readDeviceAcceptance(activity);
                    boolean recorded = true;
                    try {
                        // Acceptances are keyed by the user id as a string, so a later acceptance
                        // by the same user overwrites the earlier entry.
                        acceptances.put(String.valueOf(userId), "2026-09-24");
                    } catch (Exception e) {
                        recorded = false;
                    }
                    // Only written if the put succeeded, storing the whole JSON map back under one
                    // preference key.
                    if (recorded) {
                        activity.getSharedPreferences("echomind_native", Context.MODE_PRIVATE).edit()
                                .putString("echomind.android.aiDisclosure.deviceAcceptance", acceptances.toString())
                                .apply();
                    }
                }
                activity.lastFriendId = 0;
                record = new JSONObject();
                try {
                    record.put("aiProcessingConsentVersion", "2026-09-24");
                    Date now = new Date();
                    // The pattern prints a literal Z, so the zone must be set to UTC for the text
                    // to be correct.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    record.put("aiProcessingConsentAcceptedAt", format.format(now));
                    record.put("aiProcessingConsentPlatform", "android");
                } catch (Exception ignored) {
                }
                activity.saveAiConsent(record);
                AiConsent.permissionGranted.set(true);
                return;
        }
    }
}
