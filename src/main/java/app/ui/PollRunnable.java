/*
 * Timed UI check whose behaviour depends on kind. Kind 0 runs once and shows a
 * transcript-unavailable error if nothing has loaded. Kind 1 updates a game round timer every 100
 * ms and answers blossom rounds with null on timeout. Kind 2 flushes a speech phrase buffer every
 * 200 ms. Any other kind checks a plans dialog every 500 ms and closes it once it is inactive. The
 * repeating kinds post this same instance again and stop when their condition fails.
 */
package app.ui;

import android.os.SystemClock;
import android.widget.TextView;

import art.lazying.echomind.EchoTalkTranscriptActivity;
import art.lazying.echomind.GameActivity;

import java.util.Locale;

public final class PollRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PollRunnable(int kind1, Object target1) {
        kind = kind1;
        target = target1;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EchoTalkTranscriptActivity activity = (EchoTalkTranscriptActivity) target;
                // The error is shown only if the transcript has neither loaded nor already shown
                // an error, and the check is not repeated.
                if (!activity.loaded && !activity.errorShown) {
                    activity.showError("This transcript is not available right now. Try again once the app is back online.");
                }
                break;
            }
            case 1: {
                GameActivity game = (GameActivity) target;
                if (!game.answered && !game.paused && game.timerText != null && game.roundStartMs > 0L) {
                    // Clamped at 0 for safety against a start time in the future. Example: 2340 ms
                    // elapsed shows "2.3s".
                    long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - game.roundStartMs);
                    TextView timer = game.timerText;
                    timer.setText(String.format(Locale.US, "%.1fs", elapsed / 1000.0F));
                    GameSession round = game.roundSet;
                    if (round != null && "blossom".equals(((GameConfig) round.room).gameType)) {
                        GameSession current = game.roundSet;
                        // Time limit per difficulty
                        long limit;
                        // Time limits: easy 12 s, hard 5 s, any other difficulty or no round 8 s.
                        if (current != null) {
                            if ("easy".equals(((GameConfig) current.room).difficulty)) {
                                limit = 12000L;
                            } else if ("hard".equals(((GameConfig) game.roundSet.room).difficulty)) {
                                limit = 5000L;
                            } else {
                                limit = 8000L;
                            }
                        } else {
                            limit = 8000L;
                        }
                        // On timeout the round is answered with a null choice and the timer stops,
                        // because the early return skips the repost.
                        if (elapsed >= limit) {
                            game.answerChoice(null, false);
                            return;
                        }
                    }
                    game.mainHandler.postDelayed(this, 100L);
                }
                break;
            }
            case 2: {
                SpeechSession session = (SpeechSession) target;
                if (session.running) {
                    SpeechListener listener = session.listener;
                    PhraseBuffer buffer = session.buffer;
                    long now = System.currentTimeMillis();
                    String phrase = null;
                    // Flush the buffered phrase once it ends with punctuation or has been idle long enough
                    if (buffer.pending && buffer.text.length() >= 2) {
                        String text = buffer.text;
                        // The terminators are ASCII period, exclamation and question marks, their
                        // full-width forms, the ideographic full stop and the ellipsis. Example:
                        // "hi." flushes at once, while "hello" flushes after 1100 ms or more
                        // without updates.
                        if (".!?\u3002\uff01\uff1f\u2026".indexOf(text.charAt(text.length() - 1)) >= 0) {
                            phrase = buffer.text;
                            buffer.clear();
                        } else if (now - buffer.lastUpdateMs >= 1100L) {
                            phrase = buffer.text;
                            buffer.clear();
                        }
                    }
                    // A flushed phrase is delivered as final text, the partial text is cleared and
                    // recognition restarts with the same config.
                    if (phrase != null) {
                        listener.onFinalText(phrase);
                        listener.onPartialText("");
                        session.restartRecognition(session.recognitionConfig);
                    }
                    // Posted again on every tick while the session runs, whether or not anything
                    // was flushed.
                    session.handler.postDelayed(this, 200L);
                }
                break;
            }
            default: {
                AgentPlansDialog dialog = (AgentPlansDialog) target;
                // Once the dialog is inactive it is closed and no further check is posted.
                if (!dialog.isActive()) {
                    dialog.close();
                } else {
                    dialog.mainHandler.postDelayed(this, 500L);
                }
                break;
            }
        }
    }
}
