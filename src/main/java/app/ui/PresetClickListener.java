/*
 * Resets the reader style controls to their defaults on click. It reads one ReaderStyle.defaults()
 * snapshot and writes its colours, opacities and font scales into the given inputs. It also turns
 * the switch on.
 */
package app.ui;

import android.view.View;
import android.widget.Switch;

import app.reward.RewardPresentationState;

public final class PresetClickListener implements View.OnClickListener {
    public final Switch switchView;
    public final RewardPresentationState bgColorInput;
    public final SocialApi bgOpacitySlider;
    public final RewardPresentationState cardBgColorInput;
    public final SocialApi cardBgOpacitySlider;
    public final RewardPresentationState enhCardBgColorInput;
    public final SocialApi enhCardBgOpacitySlider;
    public final FontSizeControl fontSizeControl;
    /**
     * labels, sliders and optionalSliders are read in parallel at indexes 0 to 3, so each array
     * needs at least four entries.
     */
    public final String[] labels;
    public final FontSizeControl[] sliders;
    /**
     * Entries here may be null; those labels then get only their main font size reset.
     */
    public final FontSizeControl[] optionalSliders;

    public PresetClickListener(Switch switchView1, RewardPresentationState bgColorInput1, SocialApi bgOpacitySlider1,
                        RewardPresentationState cardBgColorInput1, SocialApi cardBgOpacitySlider1,
                        RewardPresentationState enhCardBgColorInput1, SocialApi enhCardBgOpacitySlider1,
                        FontSizeControl fontSizeControl1, String[] labels1, FontSizeControl[] sliders1,
                        FontSizeControl[] optionalSliders1) {
        switchView = switchView1;
        bgColorInput = bgColorInput1;
        bgOpacitySlider = bgOpacitySlider1;
        cardBgColorInput = cardBgColorInput1;
        cardBgOpacitySlider = cardBgOpacitySlider1;
        enhCardBgColorInput = enhCardBgColorInput1;
        enhCardBgOpacitySlider = enhCardBgOpacitySlider1;
        fontSizeControl = fontSizeControl1;
        labels = labels1;
        sliders = sliders1;
        optionalSliders = optionalSliders1;
    }

    @Override
    public final void onClick(View v) {
        ReaderStyle defaults = ReaderStyle.defaults();
        // The switch ends up checked whatever its state was before.
        switchView.setChecked(true);
        bgColorInput.setHexValue(defaults.bgColor);
        bgOpacitySlider.setProgress(defaults.bgOpacity);
        cardBgColorInput.setHexValue(defaults.cardBgColor);
        cardBgOpacitySlider.setProgress(defaults.cardBgOpacity);
        enhCardBgColorInput.setHexValue(defaults.enhCardBgColor);
        enhCardBgOpacitySlider.setProgress(defaults.enhCardBgOpacity);
        // The default scale is divided by 100, so a default of 120 becomes 1.2f.
        fontSizeControl.setFontSize(defaults.fontScale / 100.0f);
        for (int i = 0; i < 4; i++) {
            // Each label's default comes from the same defaults snapshot, looked up by the label
            // string at the same index.
            sliders[i].setFontSize(defaults.fontScaleFor(labels[i]));
            if (optionalSliders[i] != null) {
                optionalSliders[i].setFontSize(defaults.rubyScaleFor(labels[i]));
            }
        }
    }
}
