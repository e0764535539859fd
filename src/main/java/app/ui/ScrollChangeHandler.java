/*
 * Routes scroll changes to a host activity according to kind. Kinds 0 to 2 refresh visible
 * callbacks on MainActivity, and kind 3 checks composer overlap and then runs visible actions. Any
 * other kind loads older history on AgentActivity when the view nears the top. The target is cast
 * without checks, so it must be the activity type that the kind expects.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

public final class ScrollChangeHandler implements View.OnScrollChangeListener {
    public final int kind;
    public final androidx.activity.m_2 target;

    public ScrollChangeHandler(androidx.activity.m_2 target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        switch (kind) {
            case 0:
                ((MainActivity) target).refreshVisibleCallbacks();
                break;
            case 1:
                ((MainActivity) target).refreshVisibleCallbacks();
                break;
            case 2:
                ((MainActivity) target).refreshVisibleCallbacks();
                break;
            case 3:
                ((MainActivity) target).checkComposerOverlap();
                ((MainActivity) target).runVisibleActions();
                break;
            default:
                AgentActivity activity = (AgentActivity) target;
                // Loads more only when within 72 dp of the top, moving upward, with history
                // enabled and no initial or older load running; the loading flags keep repeated
                // scroll events from starting duplicate loads.
                if (scrollY <= activity.dp(72)
                        && oldScrollY > scrollY
                        && activity.historySource.enabled
                        && !activity.loadingOlder
                        && !activity.loadingInitial) {
                    activity.loadMore();
                }
                break;
        }
    }
}
