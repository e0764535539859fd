/*
 * Holds references to the settings dialog and its controls, and once the dialog is shown it puts
 * an AppearanceSaveListener built from them on the positive button. The constructor only stores
 * its sixteen arguments, and onShow passes them on in the order this constructor takes them. The
 * listener is installed in onShow because the dialog's buttons exist once it has been shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.Switch;

import app.reward.RewardPresentationState;
import art.lazying.echomind.MainActivity;

public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final Spinner spinner;
    public final AlertDialog dialog;
    public final RewardPresentationState hapticGroup;
    public final Switch firstSwitch;
    public final Switch secondSwitch;
    public final Switch thirdSwitch;
    public final RewardPresentationState tiltGroup;
    public final RewardPresentationState audioGroup;
    public final ReaderStyle settingsLayout;
    public final SocialApi dmPasswordInput;
    public final FontSizeControl autoMeasureController;
    public final SocialApi agentUrlInput;
    public final SocialApi agentApiKeyInput;
    /**
     * Both arrays are held by reference and handed to the save listener as they are, so later
     * changes to their elements are visible to it.
     */
    public final FontSizeControl[] segmentControls;
    public final FontSizeControl[] keepRadios;

    public SettingsDialogShowListener(AlertDialog alertDialog, final Spinner spinner, final Switch firstSwitch, final Switch secondSwitch, final Switch thirdSwitch,
                               MainActivity mainActivity, final SocialApi dmPasswordInput, final SocialApi agentUrlInput,
                               final SocialApi agentApiKeyInput, final FontSizeControl autoMeasureController,
                               ReaderStyle settingsLayout, RewardPresentationState hapticGroup, RewardPresentationState tiltGroup, RewardPresentationState audioGroup, FontSizeControl[] segmentControls, FontSizeControl[] keepRadios) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.hapticGroup = hapticGroup;
        this.tiltGroup = tiltGroup;
        this.audioGroup = audioGroup;
        this.settingsLayout = settingsLayout;
        this.firstSwitch = firstSwitch;
        this.dmPasswordInput = dmPasswordInput;
        this.autoMeasureController = autoMeasureController;
        this.agentUrlInput = agentUrlInput;
        this.agentApiKeyInput = agentApiKeyInput;
        this.segmentControls = segmentControls;
        this.keepRadios = keepRadios;
        this.spinner = spinner;
        this.secondSwitch = secondSwitch;
        this.thirdSwitch = thirdSwitch;
    }

    // Replaces the positive button's default dismiss behaviour with the save handler.
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // A new listener is built from the stored fields on every show, so a dialog shown again
        // gets a fresh one.
        AppearanceSaveListener listener = new AppearanceSaveListener(
                this.dialog,
                this.spinner,
                this.firstSwitch,
                this.secondSwitch,
                this.thirdSwitch,
                this.activity,
                this.dmPasswordInput,
                this.agentUrlInput,
                this.agentApiKeyInput,
                this.autoMeasureController,
                this.settingsLayout,
                this.hapticGroup,
                this.tiltGroup,
                this.audioGroup,
                this.segmentControls,
                this.keepRadios
        );

        // getButton is used here because AlertDialog can return null for a button before the
        // dialog is created.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener);
    }
}
