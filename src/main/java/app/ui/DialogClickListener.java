/*
 * A dialog click handler whose job is picked by the action code fixed at construction. The shared
 * fields hold differently typed objects for each action, and onClick casts them back. Action 0
 * saves language, auto-translate and font-scale choices into the settings store, then schedules an
 * auto-save and resends pending messages. Action 1 reports three spinner selections to a
 * FailureCallback. Any other action applies a chosen row of a group list dialog to the profile
 * editor.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object host;
    public final Object primary;
    public final Object secondary;
    public final View input;
    public final Object labels;
    public final Object extraA;
    public final Object extraB;

    /**
     * Stores the arguments exactly as given; the objects must match the types that the chosen
     * action's branch casts to, or onClick throws ClassCastException.
     */
    public DialogClickListener(MainActivity host, Object primary, Object secondary, TextView input, Object labels, Object extraA, Object extraB, int action) { this.action = action; this.host = host; this.primary = primary; this.secondary = secondary; this.input = input; this.labels = labels; this.extraA = extraA; this.extraB = extraB; }

    /**
     * Always uses action 1 and spreads the arguments across the shared slots: messages into
     * labels, statuses into secondary, the status spinner into input, codes into extraA and the
     * code spinner into extraB; case 1 reads them back from these same slots.
     */
    public DialogClickListener(FailureCallback host, String[] messages, Spinner messageSpinner, String[] statuses, Spinner statusSpinner, String[] codes, Spinner codeSpinner) {
        this.action = 1;
        this.host = host;
        this.labels = messages;
        this.primary = messageSpinner;
        this.secondary = statuses;
        this.input = statusSpinner;
        this.extraA = codes;
        this.extraB = codeSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
    case 0: {
        final MainActivity context = (MainActivity) host;
            final Spinner languageSpinner = (Spinner) primary;
            final Switch syncMotherTongue = (Switch) secondary;
            final Switch clickTranslate = (Switch) input;
            final String[] groups = (String[]) labels;
            final FontSizeControl[] baseControls = (FontSizeControl[]) extraA;
            final FontSizeControl[] rubyControls = (FontSizeControl[]) extraB;
        // The spinner position is kept within 0 and the last motherTongueTypes index, so an invalid
        // position of -1 becomes 0.
        final int index = Math.max(
                0,
                Math.min(languageSpinner.getSelectedItemPosition(), MainActivity.motherTongueTypes.length - 1)
        );
        context.settingsStore.setSyncMotherTongue(syncMotherTongue.isChecked());
        context.settingsStore.setMotherTongueType(MainActivity.motherTongueTypes[index]);
        // The app language follows the mother tongue only when sync is on, so languageCodes must
        // be indexed in parallel with motherTongueTypes.
        if (syncMotherTongue.isChecked()) {
            context.settingsStore.setAppLanguageCode(MainActivity.languageCodes[index]);
        }
        context.settingsStore.setDmAutoTranslateToMother(clickTranslate.isChecked());
        // Exactly four groups are saved, so groups and baseControls need at least four non-null
        // entries; a null ruby control only skips that group's ruby scale.
        for (int group = 0; group < 4; group++) {
            context.settingsStore.setDmFontMain(groups[group], baseControls[group].getScale());
            if (rubyControls[group] != null) {
                context.settingsStore.setDmFontRuby(groups[group], rubyControls[group].getScale());
            }
        }
        // Runs once, after every setter, so the auto-save and resend see the complete new
        // settings.
        context.scheduleSettingsAutoSave(); context.resendPendingMessages();
        if (context.screenMode == 4) context.setStatusText("Friends appearance saved locally and queued for sync.");
        else if (context.screenMode == 5 && context.summaryView != null) context.summaryView.setText("Group appearance saved locally and queued for sync.");
        return;
    }
    case 1:
        // Math.max maps an unset position of -1 to the first entry; the selected code string must
        // parse as a decimal integer, or parseInt throws NumberFormatException.
        final String[] messages = (String[]) labels, statuses = (String[]) secondary; final Spinner messageSpinner = (Spinner) primary, statusSpinner = (Spinner) input, codeSpinner = (Spinner) extraB; final String[] codes = (String[]) extraA;
        ((FailureCallback) host).onFailure(Integer.parseInt(codes[Math.max(0, codeSpinner.getSelectedItemPosition())]), messages[Math.max(0, messageSpinner.getSelectedItemPosition())], statuses[Math.max(0, statusSpinner.getSelectedItemPosition())]);
        return;
    default: {
        // Row 0 is the "Choose existing group" entry, and rows from 1 up map to groups.get(which -
        // 1), while groupLabels is indexed by which directly, so it carries one extra leading
        // entry.
        final int INDEX = which;
            final MainActivity context = (MainActivity) host;
            final StampedText session = (StampedText) primary;
            final ProfileViews editor = (ProfileViews) secondary;
            final EditText targetInput = (EditText) input;
            final ArrayList<GroupOption> groups = (ArrayList<GroupOption>) labels;
            final TextView label = (IconButton) extraA;
            final ArrayList<String> groupLabels = (ArrayList<String>) extraB;
        // Ignores the click if the session changed, the profile editor was replaced or group
        // invites were switched off while the dialog was open.
        if (!context.isSessionCurrent(session) || context.profileViews != editor
                || !editor.groupInviteSwitch.isChecked()) {
            return;
        }
        // For which = 2 the tag becomes groups.get(1).first, the input is hidden and the label
        // shows groupLabels.get(2); for row 0 the tag is cleared and the input is shown again.
        targetInput.setTag(INDEX == 0 ? null : groups.get(INDEX - 1).first);
        targetInput.setVisibility(INDEX == 0 ? View.VISIBLE : View.GONE);
        label.setText(INDEX == 0 ? context.localize("Choose existing group", "选择已有群聊", "既存グループを選択")
                : groupLabels.get(INDEX));
        context.clearProfileSelection();
    }
    }
    }
}
