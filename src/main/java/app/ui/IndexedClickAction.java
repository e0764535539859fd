/*
 * Click listener whose mode picks one of two behaviours. Mode 0 handles a tapped word chip in the
 * sentence-building game. It checks the round state, marks the chip as used and compares the
 * placed sequence with the round's answer tokens. It then adds a coloured token view to the answer
 * row, and once every token is placed correctly it logs the round and schedules the next load. Any
 * other mode switches tabs in the main activity. activity and payload are cast per mode, so the
 * caller must pass the matching types.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IndexedClickAction implements View.OnClickListener{
        public final int mode;
        public final Activity activity;
        public final int index;
        public final Object payload;

        public IndexedClickAction(int index, int mode, Activity activity, Object payload) {
            this.mode = mode;
            this.activity = activity;
            this.index = index;
            this.payload = payload;
        }

        @Override
        public final void onClick(View root) {
            switch (this.mode) {
            case 0: {
                GameActivity pooraActivity = (GameActivity)this.activity;
                Button childButton = (Button)this.payload;
                // Ignores taps after the round is answered, before a round set exists, or on a
                // chip whose index is already in selectedWords.
                if (pooraActivity.answered || pooraActivity.selectedWords.contains(this.index) || pooraActivity.roundSet == null) {
                    return;
                }
                TokenQuestion tokenQuestion = (TokenQuestion) ((List) pooraActivity.roundSet.syntaxRounds).get(pooraActivity.roundIndex);
                WordEntry correctResult = (WordEntry) pooraActivity.chipPool.get(this.index);
                List answerTokens = tokenQuestion.answerTokens;
                // Stops once as many chips are placed as the answer has tokens, so nothing is
                // added past the end of the sentence.
                if (pooraActivity.chipsPlaced >= answerTokens.size()) {
                    return;
                }
                pooraActivity.selectedWords.add(this.index);
                // The source button is disabled and faded, so it cannot be tapped again while its
                // copy sits in the answer row.
                childButton.setEnabled(false);
                childButton.setAlpha(0.35F);
                TextView tokenTextView = pooraActivity.createText(GameActivity.chipText(correctResult), 15, GameActivity.colorBackground, true);
                tokenTextView.setGravity(17);
                // Every chip already placed must match the answer prefix before the new one is compared
                boolean good = true;
                for (int l = 0; l < pooraActivity.tokenBuffer.size(); ++l) {
                    WordEntry linearLayout = (WordEntry) pooraActivity.chipPool.get((Integer) pooraActivity.tokenBuffer.get(l));
                    if (l >= answerTokens.size() || !GameActivity.normalizeAnswer(linearLayout.word).equals(GameActivity.normalizeAnswer(((WordEntry) answerTokens.get(l)).word))) {
                        good = false;
                        break;
                    }
                }
                // With a valid prefix, the new chip is good only if it fills the next answer
                // position. For example, with two chips placed it must match answerTokens[2] after
                // normalizeAnswer.
                if (good) {
                    good = pooraActivity.tokenBuffer.size() < answerTokens.size()
                            && GameActivity.normalizeAnswer(correctResult.word)
                            .equals(GameActivity.normalizeAnswer(((WordEntry) answerTokens.get(pooraActivity.tokenBuffer.size())).word));
                }
                // streak counts the wrong placements in this round and is logged as mistakes when
                // the sentence completes.
                if (!good) pooraActivity.streak++;
                // A good chip uses the success colour for both fill and stroke. A bad chip gets a
                // light red fill, the error stroke and dark red text.
                tokenTextView.setBackground(
                        pooraActivity.roundedBackground(good ? GameActivity.colorSuccess
                                        : Color.rgb(254, 202, 202),
                                good ? GameActivity.colorSuccess : GameActivity.colorError, 10));
                if (!good) {
                    tokenTextView.setTextColor(Color.rgb(127, 29, 29));
                }
                pooraActivity.tokenBuffer.add(this.index);
                pooraActivity.placedTokens.add(tokenTextView);
                // The chip's position in tokenBuffer is captured now, before any later chip is
                // appended, and handed to ClickHandler with mode 2.
                int tokenPos = pooraActivity.tokenBuffer.size() - 1;
                tokenTextView.setOnClickListener(new ClickHandler(pooraActivity, tokenPos, 2));
                // Width 0 with weight 1 splits the row equally among all placed chips; the height
                // is 44 dp.
                pooraActivity.answerRow.addView(tokenTextView, new LinearLayout.LayoutParams(0, pooraActivity.dp(44), 1.0F));
                pooraActivity.chipsPlaced = pooraActivity.tokenBuffer.size();
                pooraActivity.feedbackView.setText(good
                        ? "Good. Continue building the sentence." : "Tap the red chip to undo it.");
                pooraActivity.feedbackView.setTextColor(good ? GameActivity.colorSuccess : GameActivity.colorError);
                // Completion needs the count to reach the answer length and the last chip to be
                // good. A bad prefix makes every later chip bad, so this condition means the whole
                // sentence matches.
                if (pooraActivity.chipsPlaced == answerTokens.size() && good && !pooraActivity.answered) {
                    pooraActivity.answered = true;
                    pooraActivity.mainHandler.removeCallbacks(pooraActivity.timerTick);
                    // Elapsed time is clamped to Integer.MAX_VALUE before the int cast, and a
                    // roundStartMs of 0 or less records 0 ms.
                    int elapsedMs = pooraActivity.roundStartMs > 0L
                            ? (int) Math.min(Integer.MAX_VALUE, SystemClock.elapsedRealtime() - pooraActivity.roundStartMs)
                            : 0;
                    pooraActivity.totalTimeMs += elapsedMs;
                    pooraActivity.correctCount++;
                    List<String> ans = new ArrayList<>();
                    for (WordEntry w : (List<WordEntry>) answerTokens) {
                        ans.add(w.word);
                    }
                    // A JSON failure is swallowed, so the round still counts and advances even if
                    // its log entry is not written.
                    try {
                        pooraActivity.roundLog.put(new JSONObject()
                                .put("q_tokens", new JSONArray(tokenQuestion.questionTokens))
                                .put("a_tokens", new JSONArray(ans))
                                .put("pick", GameActivity.joinWords(ans))
                                .put("correct", true)
                                .put("mistakes", pooraActivity.streak)
                                .put("rt_ms", elapsedMs));
                    } catch (Exception ignoredMistakes) {
                    }
                    pooraActivity.feedbackView.setText("Sentence complete.");
                    // The next step runs 550 ms later on the main handler, leaving the completion
                    // message visible until then.
                    pooraActivity.mainHandler.postDelayed(new GameLoadTask(pooraActivity, 4), 550L);
                }
                return;
            }
            default: {
                // Clears the conversation state and resets tabs before switching. A dimmed tab
                // gets a toast and showSignIn instead of showTab.
                MainActivity someActivity = (MainActivity)this.activity;
                // payload must be a String in this mode; it supplies the tab name shown in the
                // toast.
                String pa = (String) payload;
                someActivity.conversationState = null;
                // alphaLevel goes up on every tab tap, whether or not the tab is dimmed.
                someActivity.alphaLevel++;
                someActivity.resetTabState();
                if(someActivity.isTabDimmed(this.index)) {
                    Toast.makeText(someActivity, pa+" needs a signed-in session", Toast.LENGTH_SHORT).show();
                    someActivity.showSignIn(this.index);
                } else {
                    someActivity.showTab(this.index);
                }
            }
            }
        }
    }
