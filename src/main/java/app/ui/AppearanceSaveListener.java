/*
 * Saves the appearance dialog when its save button is tapped. Once all three hex colour inputs
 * pass validation, it builds a new ReaderStyle from the pickers, sliders and scale controls and
 * stores the language, translation and companion preferences. It can also re-apply the app
 * language, then installs and persists the style, repaints the content background and schedules an
 * auto-save before dismissing the dialog. The widgets and the previous style are captured in the
 * constructor and only read in onClick.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.SharedHelpers;

import app.reward.RewardPresentationState;

import art.lazying.echomind.MainActivity;

public final class AppearanceSaveListener implements View.OnClickListener {
   public final SocialApi accentSlider;
   /**
    * Per-channel scale controls for the accent colour; onClick reads indices 1 to 3, so the array
    * needs at least four entries.
    */
   public final FontSizeControl[] accentChannels;
   public final MainActivity activity;
   public final RewardPresentationState accentColorPicker;
   public final SocialApi backgroundSlider;
   public final RewardPresentationState backgroundColorPicker;
   public final Switch companionSwitch;
   public final AlertDialog dialog;
   public final Switch enabledSwitch;
   public final FontSizeControl glowControl;
   public final Switch notifySwitch;
   /**
    * Per-channel scale controls for the primary colour; onClick reads indices 0 to 3, so at least
    * four entries are required.
    */
   public final FontSizeControl[] primaryChannels;
   public final SocialApi primarySlider;
   public final RewardPresentationState primaryColorPicker;
   /**
    * Style in effect when the dialog opened; only its scrollable flag is carried into the saved
    * style.
    */
   public final ReaderStyle previousSettings;
   public final Spinner themeSpinner;

   /**
    * The arrays are stored by reference, not copied, so the controls they hold at click time are
    * the ones read.
    */
   public AppearanceSaveListener(
      AlertDialog dialog,
      Spinner themeSpinner,
      Switch enabledSwitch,
      Switch notifySwitch,
      Switch companionSwitch,
      MainActivity activity,
      SocialApi primarySlider,
      SocialApi accentSlider,
      SocialApi backgroundSlider,
      FontSizeControl glowControl,
      ReaderStyle previousSettings,
      RewardPresentationState primaryColorPicker,
      RewardPresentationState accentColorPicker,
      RewardPresentationState backgroundColorPicker,
      FontSizeControl[] primaryChannels,
      FontSizeControl[] accentChannels
   ) {
      this.activity = activity;
      this.primaryColorPicker = primaryColorPicker;
      this.accentColorPicker = accentColorPicker;
      this.backgroundColorPicker = backgroundColorPicker;
      this.previousSettings = previousSettings;
      this.enabledSwitch = enabledSwitch;
      this.primarySlider = primarySlider;
      this.glowControl = glowControl;
      this.accentSlider = accentSlider;
      this.backgroundSlider = backgroundSlider;
      this.primaryChannels = primaryChannels;
      this.accentChannels = accentChannels;
      this.themeSpinner = themeSpinner;
      this.notifySwitch = notifySwitch;
      this.companionSwitch = companionSwitch;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View v) {
      // The && chain stops at the first invalid picker, so later pickers are not checked on that
      // tap; on any failure nothing is saved and dismiss is not called.
      if (this.primaryColorPicker.validateHex() && this.accentColorPicker.validateHex() && this.backgroundColorPicker.validateHex()) {
         // Slider progress is divided by 100 to give a fraction (progress 75 gives 0.75), while
         // the glow scale goes the other way and is multiplied by 100 and rounded (1.234 gives
         // 123). Channel scales are passed as primary[0], then the pairs primary[i], accent[i] for
         // i from 1 to 3.
         ReaderStyle next = new ReaderStyle(
            this.previousSettings.scrollable,
            this.enabledSwitch.isChecked(),
            this.primaryColorPicker.getHexText(),
            ((SeekBar)this.primarySlider.config).getProgress() / 100.0F,
            Math.round(this.glowControl.getScale() * 100.0F),
            this.accentColorPicker.getHexText(),
            ((SeekBar)this.accentSlider.config).getProgress() / 100.0F,
            this.backgroundColorPicker.getHexText(),
            ((SeekBar)this.backgroundSlider.config).getProgress() / 100.0F,
            this.primaryChannels[0].getScale(),
            this.primaryChannels[1].getScale(),
            this.accentChannels[1].getScale(),
            this.primaryChannels[2].getScale(),
            this.accentChannels[2].getScale(),
            this.primaryChannels[3].getScale(),
            this.accentChannels[3].getScale()
         );
         // Clamps the spinner position into motherTongueTypes, so -1 for no selection becomes 0. The
         // same index is used on languageCodes, which must therefore be at least as long.
         int languageIndex = Math.max(
            0,
            Math.min(this.themeSpinner.getSelectedItemPosition(), MainActivity.motherTongueTypes.length - 1)
         );
         this.activity.settingsStore.setMotherTongueType(MainActivity.motherTongueTypes[languageIndex]);
         this.activity.settingsStore.setDmAutoTranslateToMother(this.notifySwitch.isChecked());
         // The companion flag is written straight into the SharedPreferences behind
         // settingsStore.second under the glass_companion_enabled key, not through a settingsStore
         // setter.
         SharedHelpers.putBoolean((SharedPreferences)this.activity.settingsStore.second, "glass_companion_enabled", this.companionSwitch.isChecked());
         // Only when mother tongue sync is on does the chosen language also become the app
         // language, followed by the title refresh and section rebuild.
         if (this.activity.settingsStore.isSyncMotherTongue()) {
            this.activity.settingsStore.setAppLanguageCode(MainActivity.languageCodes[languageIndex]);
            this.activity.updateLanguageDescription();
            // screenTitle can be null, so the title is refreshed only when it exists.
            if (this.activity.screenTitle != null) {
               this.activity.screenTitle.setText(this.activity.tabLabel(this.activity.screenMode));
            }

            this.activity.refreshSections();
         }

         this.activity.attachmentState = next;
         this.activity.settingsStore.setPostsAppearanceJson(next.toJson().toString());
         this.activity.contentLayout.setBackgroundColor(ReaderStyle.toArgb(next.bgColor, next.bgOpacity));
         this.activity.scheduleSettingsAutoSave();
         // Pending messages are resent only when the same switch that turns on automatic
         // translation to the mother tongue is checked.
         if (this.notifySwitch.isChecked()) {
            this.activity.resendPendingMessages();
         }

         this.dialog.dismiss();
         Toast.makeText(this.activity, "Posts appearance saved locally and queued for sync.", Toast.LENGTH_SHORT).show();
      }
   }
}
