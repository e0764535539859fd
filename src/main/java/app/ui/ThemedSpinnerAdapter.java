/*
 * Spinner adapter that recolours its rows for the host activity. Mode 1, for MainActivity, paints
 * both the closed view and the dropdown rows with the palette surface and text colour. Mode 0, for
 * GameActivity, styles only the closed view and leaves dropdown rows as the platform draws them.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;

public final class ThemedSpinnerAdapter extends ArrayAdapter {
    public final Activity host; public final int mode;
    public ThemedSpinnerAdapter(MainActivity a, MainActivity context, String[] data) { super(context, android.R.layout.simple_spinner_item, data); host = a; mode = 1; }
    public ThemedSpinnerAdapter(GameActivity g, GameActivity context, String[] data) { super(context, android.R.layout.simple_spinner_dropdown_item, data); host = g; mode = 0; }
    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
        // The cast holds because the platform dropdown item layout is a single TextView; padding
        // is 12dp on each side.
        case 0: { TextView view = (TextView) super.getView(position, convertView, parent); view.setTextColor(GameActivity.colorText); view.setTextSize(15); GameActivity game = (GameActivity) host; view.setPadding(game.dp(12), 0, game.dp(12), 0); return view; }
        // Text is recoloured only when the row is a TextView, so a different layout would get just
        // the background.
        default: { View view = super.getView(position, convertView, parent); MainActivity activity = (MainActivity) host; view.setBackgroundColor(activity.palette.surface); if (view instanceof TextView) ((TextView) view).setTextColor(activity.textColor); return view; }
        }
    }
    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
        case 1: { View view = super.getDropDownView(position, convertView, parent); MainActivity activity = (MainActivity) host; view.setBackgroundColor(activity.palette.surface); if (view instanceof TextView) ((TextView) view).setTextColor(activity.textColor); return view; }
        default: return super.getDropDownView(position, convertView, parent);
        }
    }
}
