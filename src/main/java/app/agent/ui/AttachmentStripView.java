package app.agent.ui;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scrolling list of a RequestsPanel. Embedded above the Agent composer (kind 1) it is held to a
 * third of the screen, so the conversation keeps its room.
 */
public final class AttachmentStripView extends ScrollView {
    public final RequestsPanel panel;
    public final int kind;

    public AttachmentStripView(RequestsPanel panel, Context context, int kind) {
        super(context);
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (kind == 1 && panel.composer != null) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels / 3, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
