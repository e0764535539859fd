/*
 * Runs one of several deferred actions on MainActivity, chosen by an int kind: a direct scroll, a
 * retry of a message or thread scroll, an encode-failure report, starting or stopping chat
 * recording for a voice turn, or dismissing whatever lastErrorCode guards. The int value is a
 * scroll offset, a request id, a turn number or a generation, depending on kind. Branches that
 * compare value with a counter on the activity (voiceTurn, lastErrorCode or a scroll request
 * check) do nothing once a newer request has moved that counter on.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class MainActivityTask4
        implements Runnable {
    /**
     * Kinds 0 to 6 have their own branches; any other value, negative ones included, runs the
     * default branch that may stop chat recording.
     */
    public final int kind;
    public final MainActivity activity;
    public final int value;

    public MainActivityTask4(MainActivity mainActivity, int value, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.value = value;
    }

    public final void run() {
        int kind = this.kind;
        int value = this.value;
        MainActivity mainActivity = this.activity;
        VoiceState voiceState;
        switch (kind) {
            default: {
                // The pending stop task is cleared before the guards, so the activity drops its
                // reference even when this run turns out to be stale and does nothing.
                voiceState = mainActivity.voiceState;
                mainActivity.pendingStopTask = null;
                // Stops only when value still matches the current voice turn, voice is active and
                // the service binder reports inactive; voice states 3, 4 and 5 also leave
                // recording running.
                if (value != mainActivity.voiceTurn || !voiceState.active || mainActivity.serviceBinder.isActive()) return;
                if (voiceState.state == 3 || voiceState.state == 4 || voiceState.state == 5) return;
                mainActivity.stopChatRecording("No speech after the AI response \u00b7 listening stopped.", false);
                return;
            }
            case 0: {
                mainActivity.scrollView.scrollTo(0, value);
                return;
            }
            case 1: {
                // A scroll request that is no longer current is ignored, so a late retry cannot
                // move the view after a newer request.
                if (!mainActivity.isScrollRequestCurrent(value)) return;
                if (mainActivity.scrollToTargetMessage()) {
                    // On success the retry counters and the darkMode flag are reset together.
                    mainActivity.followingCount = 0;
                    mainActivity.scrollAttempts = 0;
                    mainActivity.darkMode = false;
                    return;
                } else {
                    mainActivity.reportPositionFailure();
                    return;
                }
            }
            case 2: {
                mainActivity.onStateUpdate(value, "Chat audio could not be encoded for send.");
                return;
            }
            case 3: {
                // Clears chatList before the turn check, so it is cleared even when the turn has
                // moved on.
                mainActivity.chatList = null;
                if (value != mainActivity.voiceTurn || !mainActivity.voiceState.active) return;
                mainActivity.startChatRecording();
                return;
            }
            case 4: {
                mainActivity.cacheStore = null;
                if (value != mainActivity.voiceTurn) return;
                voiceState = mainActivity.voiceState;
                // Stops the turn only while voice is active and still in state 4.
                if (!voiceState.active || voiceState.state != 4) return;
                mainActivity.stopVoiceTurn();
                return;
            }
            case 5: {
                // ReplyTask posts this kind with the value it got from incrementing lastErrorCode;
                // showing a newer pill increments it again, so earlier timers become no-ops.
                if (value != mainActivity.lastErrorCode) return;
                mainActivity.dismiss();
                return;
            }
            case 6: 
        }
        // Kind 6 reaches here through its empty case, which falls out of the switch.
        if (!mainActivity.isThreadScrollRequestCurrent(value)) return;
        if (mainActivity.scrollToThreadTarget()) {
            mainActivity.positionTarget = 0;
            mainActivity.dmRequestTries = 0;
            mainActivity.hasMore = false;
            return;
        } else {
            mainActivity.showPositionFallback();
        }
    }
}
