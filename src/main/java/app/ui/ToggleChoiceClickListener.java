/*
 * Handles a tap on one of two option buttons. For both choices, cancelButton gets the selected
 * style (accent fill and white text) and secondCancelButton gets the unselected style, then
 * applyThreadToggle is called with the two layouts. Choice 0 passes false and any other choice
 * passes true.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import art.lazying.echomind.MainActivity;

public final class ToggleChoiceClickListener implements View.OnClickListener {
    public final int choice;
    public final MainActivity activity;
    public final IconButton cancelButton;
    public final IconButton secondCancelButton;
    public final ChatThreadState confirmationLayout;
    public final LinearLayout secondConfirmationLayout;

    public ToggleChoiceClickListener(MainActivity mainActivity, final IconButton cancelButton, final IconButton secondCancelButton, final ChatThreadState confirmationLayout, LinearLayout secondConfirmationLayout, int choice) {
        super();
        this.choice = choice;
        this.activity = mainActivity;
        this.cancelButton = cancelButton;
        this.secondCancelButton = secondCancelButton;
        this.confirmationLayout = confirmationLayout;
        this.secondConfirmationLayout = secondConfirmationLayout;
    }

    // Highlights the clicked button, resets the other one and applies the chosen option.
    @Override
    public void onClick(View view) {
        switch (this.choice) {
            case 0: {
                // Both styles share borderColor and a radius of 8; only the fill differs.
                GradientDrawable selected = this.activity.roundedBackground(this.activity.accentColor, this.activity.borderColor, 8);
                this.cancelButton.setBackground(selected);
                // -1 is the colour int 0xFFFFFFFF, which is opaque white.
                this.cancelButton.setTextColor(-1);
                // rgb(248, 250, 252) is a near-white fill for the unselected button, which keeps
                // the activity's text colour.
                GradientDrawable unselected = this.activity.roundedBackground(Color.rgb(248, 250, 252), this.activity.borderColor, 8);
                this.secondCancelButton.setBackground(unselected);
                this.secondCancelButton.setTextColor(this.activity.textColor);
                this.activity.applyThreadToggle(this.confirmationLayout, false, this.secondConfirmationLayout);
            }
            break;
            // Styled the same way as choice 0; only the flag passed to applyThreadToggle changes,
            // to true.
            default: {
                GradientDrawable selected = this.activity.roundedBackground(this.activity.accentColor, this.activity.borderColor, 8);
                this.cancelButton.setBackground(selected);
                this.cancelButton.setTextColor(-1);
                GradientDrawable unselected = this.activity.roundedBackground(Color.rgb(248, 250, 252), this.activity.borderColor, 8);
                this.secondCancelButton.setBackground(unselected);
                this.secondCancelButton.setTextColor(this.activity.textColor);
                this.activity.applyThreadToggle(this.confirmationLayout, true, this.secondConfirmationLayout);
            }
        }
    }
}
