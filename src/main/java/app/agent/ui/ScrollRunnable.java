package app.agent.ui;

import art.lazying.echomind.agent.AgentActivity;

// Scrolls the chat view to the given position plus however far the chat content's height
// exceeds the given offset.
public final class ScrollRunnable implements Runnable {
    public final AgentActivity activity;
    public final int offset;
    public final int scrollY;
    public ScrollRunnable(AgentActivity activity, int offset, int scrollTo) {
        this.activity = activity;
        this.offset = offset;
        this.scrollY = scrollTo;
    }
    @Override
    public final void run() {
        AgentActivity act = this.activity;
        int paddingUp = 0;
        int height = act.chatContent.getHeight();
        int offset = this.offset;
        // The extra scroll is never negative. Example: height 1200, offset 900, scrollY 50 gives
        // 350; height 800 gives 50.
        int paddingDown = Math.max(paddingUp, height - offset);
        // Horizontal scroll is always reset to 0.
        act.scrollView.scrollTo(paddingUp, this.scrollY + paddingDown);
    }
}
