/*
 * Turns spinner picks into conversation switches. suppressSelection is shared with the activity
 * and stays set around the snap-back, so a selection event delivered during that call is ignored.
 * While files are pending or a request is in flight, a pick of another thread is refused and the
 * spinner returns to the current conversation's entry. Any other valid pick selects that thread
 * and loads it.
 */
package app.agent.ui;

import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;

import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final AgentActivity activity;
    public SpinnerSelectionListener(AgentActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        AgentActivity act = this.activity;
        ArrayList chatOptions = act.chatOptions;
        // Positions outside chatOptions, including -1, are ignored.
        if(!act.suppressSelection && position >= 0 && position < chatOptions.size()) {
            String threadId = ((ThreadSummary)chatOptions.get(position)).threadId;
            boolean isCurrent = threadId.equals(act.conversationId);
            // Picking the current thread again skips the busy check, so it is selected and loaded
            // again even while busy.
            if(!isCurrent && (!act.pendingFiles.isEmpty() || act.pendingRequest != null)) {
                // Busy: put the spinner back on the current conversation without reacting to it.
                act.suppressSelection = true;
                AbsSpinner spinner = act.conversationSpinner;
                String currentId = act.conversationId;
                int notFound = -1;
                int index = 0;
                while(true) {
                    if (index >= chatOptions.size()) {
                        index = notFound;
                        break;
                    } else {
                        ThreadSummary option = (ThreadSummary)chatOptions.get(index);
                        if(option.threadId.equals(currentId)) {
                            break;
                        } else {
                            int next = index + 1;
                            index = next;
                        }
                    }
                }

                // When the current id is not in the list, the search yields -1, which is clamped
                // to 0. For example, three options with no match select index 0.
                index = Math.max(0, index);
                spinner.setSelection(index, false);
                act.suppressSelection = false;
            } else {
                act.selectThread(threadId);
                act.loadConversation(threadId, true);
            }
        }
    }


    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
