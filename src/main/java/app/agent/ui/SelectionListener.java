/*
 * Forwards spinner choices to an IndexCallback, dropping repeats and any change made while the
 * owning panel is loading or has no session.
 */
package app.agent.ui;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionListener implements AdapterView.OnItemSelectedListener {
    public final RequestsPanel owner;
    public final IndexCallback listener;
    public int selectedPosition;
    public SelectionListener(RequestsPanel owner, int initialPosition, IndexCallback listener) {
        this.owner = owner;
        this.listener = listener;
        this.selectedPosition = initialPosition;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // selectedPosition starts at the initial index, so a selection event at that index is
        // ignored. A rejected change leaves the stored position unchanged.
        if (!owner.loading && position != this.selectedPosition && owner.hasSession()) {
            this.selectedPosition = position;
            listener.onSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
