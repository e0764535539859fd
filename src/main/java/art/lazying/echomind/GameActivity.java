package art.lazying.echomind;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.m_2;
import app.agent.http.AgentApiClient;
import app.ui.AccountStore;
import app.ui.ActionClickListener5;
import app.ui.BackgroundTask3;
import app.ui.ButtonAction;
import app.ui.ButtonFlowLayout;
import app.ui.ClickRouter;
import app.ui.EchoMindRepository;
import app.ui.GameConfig;
import app.ui.GameLoadTask;
import app.ui.GameSession;
import app.ui.IndexedClickAction;
import app.ui.LocationParcel;
import app.ui.PollRunnable;
import app.ui.RoundResult;
import app.ui.ShareResultListener;
import app.ui.ShareScoreClickListener;
import app.ui.ThemedSpinnerAdapter;
import app.ui.TokenQuestion;
import app.ui.WordEntry;
import app.ui.WordPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Language games: Blossom Battle (pick the answer before the falling buttons land) and Syntax Kata
 * (build the translated sentence from chips), solo or in a challenge room, with results kept in a
 * local outbox until the server has them.
 */
public class GameActivity extends m_2 {
    public static final int colorBackground = Color.rgb(255, 250, 245);
    public static final int colorText = Color.rgb(31, 41, 55);
    public static final int colorMuted = Color.rgb(107, 114, 128);
    public static final int colorSuccess = Color.rgb(22, 163, 74);
    public static final int colorError = Color.rgb(220, 38, 38);
    public static final String[] difficultyKeys = {"easy", "normal", "hard"};
    /** Entry 0 is the Syntax Kata default, entry 2 the Blossom one. */
    public static final String[] roundCounts = {"1", "3", "5", "10", "20"};

    public EchoMindRepository gameRepository;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PollRunnable timerTick = new PollRunnable(1, this);
    public boolean busy, destroyed, answered, paused;
    public String roomId = "";
    public String gameMode = "blossom";
    /** The current room; a room with an id keeps its mode, difficulty and rounds. */
    public GameConfig history;
    public GameSession roundSet;
    public int roundIndex, correctCount, streak, chipsPlaced, pendingIndex;
    public long roundStartMs, totalTimeMs;
    public JSONArray roundLog = new JSONArray();
    public RoundResult pendingResult;
    public final ArrayList<Button> optionButtons = new ArrayList<>();
    public final ArrayList<ValueAnimator> animators = new ArrayList<>();
    public final ArrayList<WordEntry> chipPool = new ArrayList<>();
    public final HashSet<Integer> selectedWords = new HashSet<>();
    public final ArrayList<Integer> tokenBuffer = new ArrayList<>();
    public final ArrayList<TextView> placedTokens = new ArrayList<>();
    public ViewGroup tokenRow;
    public LinearLayout answerRow, historyList, setupPanel, gameArea;
    public TextView timerText, feedbackView, statusView;
    public Spinner difficultySpinner, roundsSpinner, questionLanguageSpinner, answerLanguageSpinner;
    public Button blossomButton, syntaxButton, primaryButton, syncButton, retryButton, shareToPostsButton;
    public View loadingBar;

    /** Opens a challenge room; the game only preselects the mode until the room is loaded. */
    public static Intent createIntent(Context context, String roomId, String game) {
        return new Intent(context, GameActivity.class).putExtra("room_id", roomId).putExtra("game", game);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameRepository = new EchoMindRepository(new AgentApiClient(7), new AccountStore(this));
        roomId = EchoMindRepository.orDefault(getIntent().getStringExtra("room_id"), "");
        gameMode = EchoMindRepository.normalizeGame(getIntent().getStringExtra("game"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(14), dp(16), dp(28));
        root.setBackgroundColor(colorBackground);
        root.addView(createText("EchoMind Games", 22, colorText, true));
        statusView = createText("Pick a game, difficulty, rounds and languages.", 13, colorMuted, false);
        root.addView(statusView);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        loadingBar = bar;
        loadingBar.setVisibility(View.GONE);
        root.addView(bar, matchParams(4, 4));
        setupPanel = new LinearLayout(this);
        setupPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout modes = new LinearLayout(this);
        blossomButton = createButton("\uD83C\uDF38 Blossom Battle", false);
        blossomButton.setOnClickListener(new ClickRouter(this, 2, "blossom"));
        syntaxButton = createButton("\uD83E\uDD4B Syntax Kata", false);
        syntaxButton.setOnClickListener(new ClickRouter(this, 2, "syntaxkata"));
        modes.addView(blossomButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        modes.addView(syntaxButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        setupPanel.addView(modes, matchParams(48, 10));
        String[] rounds = new String[roundCounts.length];
        for (int i = 0; i < rounds.length; i++) {
            rounds[i] = roundCounts[i] + (i == 0 ? " round" : " rounds");
        }
        difficultySpinner = addSpinner("Difficulty", new String[]{"Easy · 12 s", "Normal · 8 s", "Hard · 5 s"}, 1);
        roundsSpinner = addSpinner("Rounds", rounds, "syntaxkata".equals(gameMode) ? 0 : 2);
        questionLanguageSpinner = addSpinner("Question language", MainActivity.languageNames, 0);
        answerLanguageSpinner = addSpinner("Answer language", MainActivity.languageNames, 1);
        primaryButton = addButton(setupPanel, "Start", true, new ButtonAction(this, 0));
        addButton(setupPanel, "New round set", false, new ButtonAction(this, 1));
        TextView matches = createText("Previous matches", 15, colorText, true);
        matches.setPadding(0, dp(16), 0, dp(4));
        setupPanel.addView(matches);
        historyList = new LinearLayout(this);
        historyList.setOrientation(LinearLayout.VERTICAL);
        setupPanel.addView(historyList);
        root.addView(setupPanel);
        gameArea = new LinearLayout(this);
        gameArea.setOrientation(LinearLayout.VERTICAL);
        root.addView(gameArea);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        updateModeButtons();
        worker.execute(new GameLoadTask(this, 2));
        if (!roomId.isEmpty()) {
            setBusy("Loading challenge...", true);
            worker.execute(new GameLoadTask(this, 5));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (roundSet != null && !answered) {
            mainHandler.removeCallbacks(timerTick);
            mainHandler.post(timerTick);
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        cancelAnimators();
        worker.shutdown();
        super.onDestroy();
    }

    public void startGame(boolean fresh) {
        if (busy) return;
        String question = selectedValue(MainActivity.languageCodes, questionLanguageSpinner, "en");
        String answer = selectedValue(MainActivity.languageCodes, answerLanguageSpinner, "ja");
        setBusy(fresh ? "Preparing a fresh round set..." : "Preparing the round set...", true);
        worker.execute(new BackgroundTask3(this, question, answer, fresh, 0));
    }

    /** Back to the setup; a solo room is dropped so the next start follows the new setup. */
    public void showHome() {
        mainHandler.removeCallbacksAndMessages(null);
        cancelAnimators();
        roundSet = null;
        if (history != null && history.solo) history = null;
        gameArea.removeAllViews();
        setupPanel.setVisibility(View.VISIBLE);
        updateModeButtons();
        if (history != null) worker.execute(new GameLoadTask(this, 0));
    }

    public void updateModeButtons() {
        boolean kata = "syntaxkata".equals(gameMode);
        style(blossomButton, !kata);
        style(syntaxButton, kata);
    }

    public void startRound() {
        roundIndex = 0;
        correctCount = 0;
        totalTimeMs = 0;
        roundLog = new JSONArray();
        pendingResult = null;
        pendingIndex = 0;
        setupPanel.setVisibility(View.GONE);
        if (isKata()) showChipBuilder(); else showWordChoice();
    }

    public boolean isKata() {
        return "syntaxkata".equals(roundSet.room.gameType);
    }

    /** Clears the game area for round roundIndex of total and starts its timer. */
    public void beginRound(int total, String prompt) {
        cancelAnimators();
        optionButtons.clear();
        gameArea.removeAllViews();
        answered = false;
        LinearLayout head = new LinearLayout(this);
        head.addView(createText((isKata() ? "\uD83E\uDD4B Sentence " : "\uD83C\uDF38 Round ") + (roundIndex + 1) + " / " + total, 15, colorText, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timerText = createText("0.0s", 15, colorMuted, true);
        head.addView(timerText);
        gameArea.addView(head, matchParams(0, 10));
        gameArea.addView(createText(prompt, 24, colorText, true), matchParams(0, 10));
        feedbackView = createText("", 14, colorMuted, false);
        gameArea.addView(feedbackView, matchParams(0, 6));
        roundStartMs = SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(timerTick);
        mainHandler.post(timerTick);
    }

    public void showWordChoice() {
        List<WordPair> rounds = roundSet.blossomRounds;
        if (roundIndex >= rounds.size()) {
            showResults();
            return;
        }
        WordPair pair = rounds.get(roundIndex);
        beginRound(rounds.size(), pair.question);
        ArrayList<String> options = new ArrayList<>();
        for (String term : roundSet.disturbanceTerms) {
            if (!term.equals(pair.answer) && !options.contains(term)) options.add(term);
        }
        for (WordPair other : rounds) {
            if (!other.answer.equals(pair.answer) && !options.contains(other.answer)) options.add(other.answer);
        }
        Collections.shuffle(options);
        options = new ArrayList<>(options.subList(0, Math.min(3, options.size())));
        options.add(pair.answer);
        Collections.shuffle(options);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(roundedBackground(Color.WHITE, colorMuted, 12));
        int lane = (getResources().getDisplayMetrics().widthPixels - dp(32)) / options.size();
        for (int i = 0; i < options.size(); i++) {
            Button button = createButton(options.get(i), false);
            button.setOnClickListener(new ActionClickListener5(this, options.get(i), pair, 0));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lane - dp(6), dp(56));
            params.leftMargin = i * lane + dp(3);
            params.topMargin = -dp(92);
            optionButtons.add(button);
            frame.addView(button, params);
        }
        gameArea.addView(frame, matchParams(320, 8));
        frame.post(new LocationParcel(this, 3, frame));
    }

    /** Once per round: a tap, a button landing or the time limit (pick null). */
    public void answerChoice(String pick, boolean correct) {
        if (answered || roundSet == null) return;
        answered = true;
        mainHandler.removeCallbacks(timerTick);
        cancelAnimators();
        WordPair pair = roundSet.blossomRounds.get(roundIndex);
        int elapsed = (int) Math.min(Integer.MAX_VALUE, SystemClock.elapsedRealtime() - roundStartMs);
        totalTimeMs += elapsed;
        if (correct) correctCount++;
        try {
            roundLog.put(new JSONObject().put("question", pair.question).put("answer", pair.answer)
                    .put("pick", pick == null ? JSONObject.NULL : pick).put("correct", correct).put("rt_ms", elapsed));
        } catch (Exception ignored) {
        }
        for (Button button : optionButtons) {
            String text = button.getText().toString();
            if (text.equals(pair.answer) || text.equals(pick)) {
                int color = text.equals(pair.answer) ? colorSuccess : colorError;
                button.setBackground(roundedBackground(color, color, 8));
                button.setTextColor(Color.WHITE);
            }
            button.setEnabled(false);
        }
        feedbackView.setText(correct ? "Correct." : (pick == null ? "Time is up: " : "Not quite: ") + pair.question + " → " + pair.answer);
        feedbackView.setTextColor(correct ? colorSuccess : colorError);
        mainHandler.postDelayed(new GameLoadTask(this, 6), 900L);
    }

    public void cancelAnimators() {
        for (ValueAnimator animator : animators) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animators.clear();
    }

    public void showChipBuilder() {
        List<TokenQuestion> rounds = roundSet.syntaxRounds;
        if (roundIndex >= rounds.size()) {
            showResults();
            return;
        }
        TokenQuestion question = rounds.get(roundIndex);
        beginRound(rounds.size(), joinWords(question.questionTokens));
        streak = 0;
        chipsPlaced = 0;
        selectedWords.clear();
        tokenBuffer.clear();
        placedTokens.clear();
        chipPool.clear();
        chipPool.addAll(question.answerTokens);
        chipPool.addAll(question.distractors);
        Collections.shuffle(chipPool);
        feedbackView.setText("Tap the chips in the order of the translation.");
        answerRow = new LinearLayout(this);
        gameArea.addView(answerRow, matchParams(48, 8));
        Button[] chips = new Button[chipPool.size()];
        for (int i = 0; i < chips.length; i++) {
            chips[i] = createButton(chipText(chipPool.get(i)), false);
            chips[i].setOnClickListener(new IndexedClickAction(i, 0, this, chips[i]));
        }
        tokenRow = new ButtonFlowLayout(this, chips);
        gameArea.addView(tokenRow);
    }

    /** Keeps the result in the outbox, shows it and syncs it. */
    public void showResults() {
        mainHandler.removeCallbacks(timerTick);
        answered = true;
        boolean kata = isKata();
        int total = kata ? roundSet.syntaxRounds.size() : roundSet.blossomRounds.size();
        int score = correctCount * 100;
        double accuracy = total == 0 ? 0 : correctCount / (double) total;
        JSONObject payload = new JSONObject();
        try {
            payload.put("game", roundSet.room.gameType).put("difficulty", roundSet.room.difficulty).put("rounds", roundLog)
                    .put("languages", new JSONObject().put("question", roundSet.questionLanguage).put("answer", roundSet.answerLanguage));
        } catch (Exception ignored) {
        }
        pendingResult = new RoundResult(null, roundSet.room.sessionId, score, accuracy, (int) (totalTimeMs / Math.max(1, total)),
                correctCount, total, payload);
        ArrayList<RoundResult> outbox = gameRepository.loadResultOutbox();
        outbox.add(pendingResult);
        gameRepository.saveResultOutbox(outbox);
        gameArea.removeAllViews();
        gameArea.addView(createText((kata ? "\uD83E\uDD4B Syntax Kata" : "\uD83C\uDF38 Blossom Battle") + " complete", 20, colorText, true));
        gameArea.addView(createText("Score " + score + " · Accuracy " + Math.round(accuracy * 100) + "% · " + correctCount + "/" + total, 16, colorText, false));
        syncButton = addButton(gameArea, "Sync result", true, new ButtonAction(this, 4));
        syncButton.setEnabled(false);
        retryButton = addButton(gameArea, "Play again", false, new ButtonAction(this, 1));
        shareToPostsButton = addButton(gameArea, "Share to Posts", false, new ShareScoreClickListener(this, score, accuracy));
        shareToPostsButton.setEnabled(false);
        addButton(gameArea, "Share", false, new ShareResultListener(this, score, total));
        addButton(gameArea, "Back to setup", false, new ButtonAction(this, 2));
        busy = true;
        loadingBar.setVisibility(View.VISIBLE);
        setStatus("Syncing result...", false);
        worker.execute(new GameLoadTask(this, 3));
    }

    public void setBusy(String status, boolean busy) {
        this.busy = busy;
        loadingBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        primaryButton.setEnabled(!busy);
        setStatus(status, false);
    }

    public void setStatus(String text, boolean error) {
        statusView.setText(text);
        statusView.setTextColor(error ? colorError : colorMuted);
    }

    public static String selectedValue(String[] values, Spinner spinner, String fallback) {
        int index = spinner == null ? -1 : spinner.getSelectedItemPosition();
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    public static String languageLabel(String code) {
        int index = MainActivity.indexOfString(MainActivity.languageCodes, code, -1);
        return index < 0 ? code : MainActivity.languageNames[index];
    }

    public static String errorMessage(Exception error) {
        return OnlyIdeasActivity.errorMessage(error, "The game request failed.");
    }

    public static String normalizeAnswer(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static String chipText(WordEntry entry) {
        return entry.pronunciation.isEmpty() ? entry.word : entry.word + " (" + entry.pronunciation + ")";
    }

    public static String joinWords(List<String> words) {
        return String.join(" ", words);
    }

    public Spinner addSpinner(String label, String[] items, int selection) {
        setupPanel.addView(createText(label, 13, colorMuted, false), matchParams(0, 6));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ThemedSpinnerAdapter(this, this, items));
        spinner.setSelection(selection);
        spinner.setBackground(roundedBackground(Color.WHITE, colorMuted, 8));
        setupPanel.addView(spinner, matchParams(46, 2));
        return spinner;
    }

    public Button addButton(LinearLayout parent, String label, boolean primary, View.OnClickListener listener) {
        Button button = createButton(label, primary);
        button.setOnClickListener(listener);
        parent.addView(button, matchParams(46, 8));
        return button;
    }

    public TextView createText(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public Button createButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        style(button, primary);
        return button;
    }

    public void style(Button button, boolean primary) {
        button.setTextColor(primary ? Color.WHITE : colorText);
        button.setBackground(roundedBackground(primary ? colorText : Color.WHITE, colorText, 8));
    }

    /** Full width; a height of 0 wraps the content. */
    public LinearLayout.LayoutParams matchParams(int heightDp, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? dp(heightDp) : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(marginDp);
        return params;
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public GradientDrawable roundedBackground(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }
}
