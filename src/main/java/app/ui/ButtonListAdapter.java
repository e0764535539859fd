/*
 * Presents a list of Button objects as list rows, each row a single text view showing the button's
 * content description or, when that is empty, its text. A row is enabled only while its source
 * button is enabled and visible. Rows reuse a FrameLayout wrapper that holds one inflated platform
 * list-item view.
 */
package app.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class ButtonListAdapter extends BaseAdapter {
    /**
     * Raw list expected to hold only Button instances; every accessor casts, so any other element
     * throws ClassCastException.
     */
    public final ArrayList items;

    public ButtonListAdapter(ArrayList items) {
        this.items = items;
    }

    @Override public boolean isEnabled(int position) {
        Button button = (Button) items.get(position);
        // A row counts as disabled if its button is disabled, INVISIBLE or GONE.
        return button.isEnabled() && button.getVisibility() == View.VISIBLE;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, so disabled rows are not
     * selectable.
     */
    @Override public boolean areAllItemsEnabled() { return false; }
    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return (Button) items.get(position); }
    /**
     * Ids are positions, so they shift when items are inserted or removed.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout wrapper = convertView instanceof FrameLayout ? (FrameLayout) convertView : new FrameLayout(parent.getContext());
        // A reused wrapper already holds its label. Only a new FrameLayout needs inflating, which
        // keeps child 0 a TextView for the cast below.
        if (wrapper.getChildCount() == 0) {
            View inflated = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, wrapper, false);
            wrapper.addView(inflated);
        }
        TextView label = (TextView) wrapper.getChildAt(0);
        Button source = (Button) items.get(position);
        CharSequence description = source.getContentDescription();
        if (description == null || description.length() == 0) {
            description = source.getText();
        }
        label.setText(description);
        label.setContentDescription(description);
        label.setSingleLine(false);
        label.setMaxLines(Integer.MAX_VALUE);
        label.setEllipsize(null);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        float density = label.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted. At density 2.0 the minimum height is 96 px, with 32
        // px of padding on the left and right and 20 px on the top and bottom.
        label.setMinHeight(Math.round(48f * density));
        label.setPadding(Math.round(16f * density), Math.round(10f * density), Math.round(16f * density), Math.round(10f * density));
        label.setEnabled(isEnabled(position));
        wrapper.setEnabled(isEnabled(position));
        wrapper.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        return wrapper;
    }
}
