/*
 * Builds and runs one screen, entirely in code, for picking and uploading a PDF, converting
 * selected pages into a readable paper, searching for papers with a chosen model, browsing saved
 * searches and listing recent uploads. onCreate builds the view tree and restores per-user cached
 * state: search draft, settings, recent papers, last search and any saved research job. It queues
 * background work only when a session id is present. Background work runs on one single-thread
 * executor, so tasks run one at a time in submission order, and worker code reaches the UI through
 * runOnUiThread. The fields pendingUpload, serverFileId, taskId and pollCount link the upload,
 * convert and polling steps, and onDestroy stops the executor and clears the main-thread handler.
 */
package art.lazying.echomind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import answerStreamer.PaperSelection;

import app.agent.http.AgentApiClient;

import app.ui.ActionClickListener5;
import app.ui.ActionDispatcher;
import app.ui.AccountStore;
import app.ui.AppUtils;
import app.ui.LocationParcel;
import app.ui.DispatchRunnable;
import app.ui.EchoMindRepository2;
import app.ui.HttpErrorException;
import app.ui.LinkClickListener;
import app.ui.LinkPreview;
import app.ui.OnlyIdeasClickListener;
import app.ui.OnlyIdeasItemClickListener;
import app.ui.OnlyIdeasRepository;
import app.ui.PagedList;
import app.ui.RefreshRunnable;
import app.ui.ResearchPaper;
import app.ui.ResultUpdater;
import app.ui.SanitizedFields;
import app.ui.SearchResult;
import app.ui.ServerConfig;
import app.ui.ResearchResumeRunnable;

import app.search.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OnlyIdeasActivity extends Activity {
  /**
   * Shared palette used by the view builders below. Text, buttons, cards and status lines all draw
   * from these constants.
   */
  public static final int backgroundColor = Color.rgb(242, 247, 251);
  public static final int textColor = Color.rgb(15, 23, 42);
  public static final int mutedColor = Color.rgb(82, 97, 116);
  public static final int borderColor = Color.rgb(209, 220, 231);
  public static final int darkColor = Color.rgb(17, 24, 39);
  public static final int accentColor = Color.rgb(37, 99, 235);
  public static final int tealColor = Color.rgb(13, 148, 136);
  /**
   * Language ids kept in the same order as languageNames. Index i in one array matches index i in
   * the other, and both hold 12 entries.
   */
  public static final String[] languageCodes = {
      "english",
      "japanese",
      "chinese_simplified",
      "chinese_traditional",
      "cantonese",
      "korean",
      "vietnamese",
      "french",
      "spanish",
      "german",
      "russian",
      "arabic"
  };
  /**
   * Display labels for languageCodes, paired by index. Reordering one array without the other
   * would mismatch labels and ids.
   */
  public static final String[] languageNames = {
      "English",
      "日本語",
      "简体中文",
      "繁體中文",
      "粵語",
      "한국어",
      "Tiếng Việt",
      "Français",
      "Español",
      "Deutsch",
      "Русский",
      "العربية"
  };

  /**
   * Single worker thread, so queued tasks never overlap and run in the order they were submitted.
   * onDestroy calls shutdownNow on it, which interrupts the task that is running.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Built in onCreate before any view exists. onPause checks it for null because it can run before
   * onCreate has finished.
   */
  public OnlyIdeasRepository repository;
  public AccountStore store;
  /**
   * Set once a PDF has been picked and validated. setActionsEnabled enables Upload only while this
   * is non-null.
   */
  public EchoMindRepository2 pendingUpload;
  /**
   * Empty means no uploaded file is known yet. The convert button stays disabled while this is
   * empty, as set in setActionsEnabled and continueConversionPolling.
   */
  public String serverFileId = "";

  public TextView statusView;
  public TextView searchStatusView;
  public TextView fileNameView;
  public TextView uploadStatusView;
  public TextView convertStatusView;
  public EditText queryInput;
  public Spinner modelSpinner;
  public Spinner pageSpinner;
  public Button uploadButton;
  public Button convertButton;
  public Button searchButton;
  public ProgressBar progressBar;
  public LinearLayout paperListContainer;
  public LinearLayout searchResultsContainer;

  /**
   * Empty means no conversion is being tracked. A non-empty value lets continueConversionPolling
   * keep scheduling checks.
   */
  public String taskId = "";
  /**
   * Counts the status checks already scheduled for the current conversion, capped at 144 by
   * continueConversionPolling.
   */
  public int pollCount;
  /**
   * Starts as a built-in default and is replaced by the cached settings in onCreate. modelOptions
   * reads its models list to fill the model spinner.
   */
  public PaperSelection searchSettings =
      new PaperSelection(1, "english", "codex-5.3-spark");

  // Schedules another conversion status check until the attempt limit is reached.
  public static void continueConversionPolling(OnlyIdeasActivity activity) {
    // With no task id there is nothing to poll, so the convert button is re-enabled only if a
    // server file is known.
    if (activity.taskId.isEmpty()) {
      setStatus(activity.convertStatusView, "", false);
      activity.convertButton.setEnabled(!activity.serverFileId.isEmpty());
      activity.setProgressVisible(false);
      return;
    }
    if (!activity.taskId.isEmpty()) {
      int count = activity.pollCount;
      // Each pass queues one more check on the executor and returns. Counts from 0 to 143 schedule
      // a check, so at most 144 checks run before the limit message appears.
      if (count < 144) {
        activity.pollCount = count + 1;
        activity.executor.execute(new RefreshRunnable(activity, 4));
        return;
      }
    }
    // This is reached when the limit is used up. The convert button and progress bar are put back
    // to idle.
    setStatus(activity.convertStatusView,
        "Still processing. Reopen the library later to check the cached task.",
        false);
    activity.convertButton.setEnabled(true);
    activity.setProgressVisible(false);
  }

  /**
   * Builds user-facing error text. HttpErrorException supplies its own wording, and any other
   * exception gives its trimmed message. A null error or a blank message yields fallback, for
   * example errorMessage(null, "Upload failed") returns "Upload failed".
   */
  public static String errorMessage(Exception error, String fallback) {
    if (error instanceof HttpErrorException) {
      return ((HttpErrorException) error).errorMessage(fallback);
    }
    String message = error == null ? "" : error.getMessage();
    if (message != null && !message.trim().isEmpty()) {
      return message.trim();
    }
    return fallback;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    store = new AccountStore(this);
    // The repository wraps an API client and the account store. Its cache field is used below for
    // every per-user preference read.
    repository = new OnlyIdeasRepository(new AgentApiClient(7), store);
    setTitle("OnlyIdeas");
    getWindow().setStatusBarColor(darkColor);
    getWindow().setNavigationBarColor(backgroundColor);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(backgroundColor);

    LinearLayout titleBar = new LinearLayout(this);
    titleBar.setOrientation(LinearLayout.HORIZONTAL);
    titleBar.setGravity(Gravity.CENTER_VERTICAL);
    titleBar.setPadding(dp(8), dp(10), dp(8), dp(10));
    titleBar.setBackgroundColor(darkColor);

    Button back = new Button(this);
    back.setText("‹");
    back.setTextSize(24);
    back.setTextColor(Color.WHITE);
    back.setAllCaps(false);
    back.setPadding(0, 0, 0, 0);
    back.setBackgroundColor(Color.TRANSPARENT);
    back.setContentDescription("Back to EchoMind");
    // Every button on this screen uses the same listener class and differs only by the integer
    // code passed here, so a new button needs its own code.
    back.setOnClickListener(new OnlyIdeasClickListener(this, 1));
    titleBar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));

    LinearLayout heading = new LinearLayout(this);
    heading.setOrientation(LinearLayout.VERTICAL);
    heading.setPadding(dp(7), 0, 0, 0);
    TextView appTitle = createTextView("OnlyIdeas", 18, Color.WHITE, true);
    heading.addView(appTitle);
    TextView subtitle = createTextView("Scholar mini program", 11,
        Color.rgb(191, 219, 254), false);
    heading.addView(subtitle);
    titleBar.addView(heading, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    Button settings = new Button(this);
    settings.setText("⚙");
    settings.setTextSize(24);
    settings.setTextColor(Color.WHITE);
    settings.setAllCaps(false);
    settings.setPadding(0, 0, 0, 0);
    settings.setBackgroundColor(Color.TRANSPARENT);
    settings.setContentDescription("OnlyIdeas settings");
    settings.setOnClickListener(new OnlyIdeasClickListener(this, 2));
    titleBar.addView(settings, new LinearLayout.LayoutParams(dp(44), dp(44)));
    root.addView(titleBar);

    // Horizontal indeterminate bar, three dp tall, placed under the title bar. setProgressVisible
    // only toggles it between VISIBLE and GONE.
    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(View.GONE);
    root.addView(progressBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    LinearLayout contentColumn = new LinearLayout(this);
    contentColumn.setOrientation(LinearLayout.VERTICAL);
    contentColumn.setPadding(dp(16), dp(14), dp(16), dp(28));

    LinearLayout hero = new LinearLayout(this);
    hero.setOrientation(LinearLayout.VERTICAL);
    hero.setPadding(dp(18), dp(18), dp(18), dp(18));
    hero.setBackground(createRoundedBackground(
        Color.rgb(224, 242, 254), tealColor, 8));
    TextView kicker = createTextView("MINI PROGRAM", 11, tealColor, true);
    hero.addView(kicker);
    TextView heroTitle = createTextView(
        "Upload a paper, get a structured research brief.", 22, textColor, true);
    hero.addView(heroTitle);
    TextView heroText = createTextView(
        "Discover open research, create readable papers with formulas, and discuss the evidence.",
        14, mutedColor, false);
    heroText.setPadding(0, dp(8), 0, 0);
    hero.addView(heroText);
    // setBottomSpacing replaces the panel's layout params. That is why the panel is added to
    // contentColumn with no params of its own.
    setBottomSpacing(hero, 18);
    contentColumn.addView(hero);

    LinearLayout uploadPanel = createSection("Upload PDF", "PDF → Readable Paper");
    LinearLayout upload = createCard();
    Button chooseFile = createButton("Choose PDF", false);
    chooseFile.setOnClickListener(new OnlyIdeasClickListener(this, 5));
    upload.addView(chooseFile, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
    fileNameView = createTextView("No PDF selected.", 13, mutedColor, false);
    fileNameView.setPadding(0, dp(9), 0, dp(8));
    upload.addView(fileNameView);

    LinearLayout actions = createRow();
    uploadButton = createButton("Upload", true);
    // Stays disabled until onActivityResult accepts a PDF and sets pendingUpload.
    uploadButton.setEnabled(false);
    uploadButton.setOnClickListener(new OnlyIdeasClickListener(this, 6));
    // Spinner position p means p + 1 pages. startConversion and applySettings both depend on this
    // order, from 1 page at position 0 to 10 pages at position 9.
    pageSpinner = createSpinner(Collections.unmodifiableList(Arrays.asList(
        "1 page", "2 pages", "3 pages", "4 pages",
        "5 pages", "6 pages", "7 pages", "8 pages", "9 pages", "10 pages")));
    actions.addView(pageSpinner, new LinearLayout.LayoutParams(0, dp(46), 1));
    actions.addView(uploadButton, new LinearLayout.LayoutParams(dp(104), dp(46)));
    upload.addView(actions);

    convertButton = createButton("Convert selected pages", true);
    convertButton.setEnabled(false);
    convertButton.setOnClickListener(new OnlyIdeasClickListener(this, 7));
    LinearLayout.LayoutParams convertParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    convertParams.topMargin = dp(8);
    upload.addView(convertButton, convertParams);

    uploadStatusView = createTextView("", 12, mutedColor, false);
    convertStatusView = createTextView("", 12, mutedColor, false);
    uploadStatusView.setPadding(0, dp(8), 0, 0);
    convertStatusView.setPadding(0, dp(5), 0, 0);
    upload.addView(uploadStatusView);
    upload.addView(convertStatusView);
    uploadPanel.addView(upload);
    setBottomSpacing(uploadPanel, 20);
    contentColumn.addView(uploadPanel);

    LinearLayout searchPanel = createSection("Find a Paper",
        "DOI, URL, title, keywords, or a full research question");
    queryInput = new EditText(this);
    queryInput.setHint("e.g. event camera hyperspectral imaging");
    queryInput.setTextColor(textColor);
    queryInput.setHintTextColor(Color.rgb(120, 133, 150));
    queryInput.setTextSize(15);
    queryInput.setGravity(Gravity.TOP | Gravity.START);
    queryInput.setMinLines(3);
    queryInput.setMaxLines(6);
    queryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    queryInput.setPadding(dp(12), dp(10), dp(12), dp(10));
    queryInput.setBackground(createRoundedBackground(Color.WHITE, borderColor, 7));
    searchPanel.addView(queryInput, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout searchActions = createRow();
    // Built from the default settings at this point. applySettings later replaces the adapter with
    // the cached model list.
    modelSpinner = createSpinner(modelNames(modelOptions()));
    searchButton = createButton("Search", true);
    searchButton.setOnClickListener(new OnlyIdeasClickListener(this, 3));
    Button history = createButton("History", false);
    history.setOnClickListener(new OnlyIdeasClickListener(this, 4));
    searchActions.addView(modelSpinner, new LinearLayout.LayoutParams(0, dp(48), 1));
    searchActions.addView(history, new LinearLayout.LayoutParams(dp(92), dp(48)));
    searchActions.addView(searchButton, new LinearLayout.LayoutParams(dp(92), dp(48)));
    LinearLayout.LayoutParams searchActionParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    searchActionParams.topMargin = dp(8);
    searchPanel.addView(searchActions, searchActionParams);

    searchStatusView = createTextView("", 12, mutedColor, false);
    searchStatusView.setPadding(0, dp(8), 0, dp(2));
    searchPanel.addView(searchStatusView);
    searchResultsContainer = new LinearLayout(this);
    searchResultsContainer.setOrientation(LinearLayout.VERTICAL);
    searchPanel.addView(searchResultsContainer);
    setBottomSpacing(searchPanel, 20);
    contentColumn.addView(searchPanel);

    LinearLayout libraryPanel = createSection("Recent Uploads", "Your deduplicated paper library");
    LinearLayout libraryHeader = createRow();
    statusView = createTextView("Local cache ready.", 12, mutedColor, false);
    Button refresh = createButton("Refresh", false);
    refresh.setOnClickListener(new OnlyIdeasClickListener(this, 8));
    libraryHeader.addView(statusView, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    libraryHeader.addView(refresh, new LinearLayout.LayoutParams(dp(94), dp(42)));
    libraryPanel.addView(libraryHeader);
    paperListContainer = new LinearLayout(this);
    paperListContainer.setOrientation(LinearLayout.VERTICAL);
    libraryPanel.addView(paperListContainer);
    setBottomSpacing(libraryPanel, 18);
    contentColumn.addView(libraryPanel);

    LinearLayout workspace = new LinearLayout(this);
    workspace.setOrientation(LinearLayout.VERTICAL);
    workspace.setPadding(0, dp(6), 0, 0);
    TextView workspaceText = createTextView(
        "The library, upload, conversion, search, and history surfaces are native. The full Mathpix reader and paper chat remain available during their native migration.",
        12, mutedColor, false);
    workspace.addView(workspaceText);
    Button openWorkspace = createButton("Open full paper workspace", false);
    openWorkspace.setOnClickListener(new OnlyIdeasClickListener(this, 0));
    LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
    openParams.topMargin = dp(8);
    workspace.addView(openWorkspace, openParams);
    contentColumn.addView(workspace);

    scrollView.addView(contentColumn, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scrollView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    AppUtils.setupEdgeToEdge(this, root, darkColor, backgroundColor);

    // Restores the unsent query text saved by onPause. The preference key ends with a short hash
    // of the current user id, so each account keeps its own draft.
    AccountStore draftStore = repository.cache;
    queryInput.setText(((SharedPreferences) draftStore.second).getString(
        "onlyideas_search_draft_" + AccountStore.shortHash(repository.currentUserId()), ""));
    // Cached settings are applied before any network call, so the spinners show the last known
    // choices right away.
    applySettings(searchSettings = repository.loadCachedSettings());
    PagedList recent = repository.loadCachedRecentPapers();
    List recentItems = recent.items;
    showPapers(recentItems);
    // sequence is read as a millisecond timestamp of the cached list. A value of zero or less
    // counts as infinitely old. For example, a list cached 30 000 ms ago shows "Loaded from local
    // cache.", while one cached 90 000 ms ago shows the syncing message.
    if (!recentItems.isEmpty()) {
      long age = recent.sequence <= 0
          ? Long.MAX_VALUE
          : System.currentTimeMillis() - recent.sequence;
      setStatus(statusView,
          age < 60000 ? "Loaded from local cache." : "Showing cached papers; syncing...",
          false);
    }
    AccountStore searchStore = repository.cache;
    String searchJson = ((SharedPreferences) searchStore.second).getString(
        "onlyideas_search_json_" + AccountStore.shortHash(repository.currentUserId()), "");
    OperationResult recentSearch;
    // Restores the last search results for this user. Malformed JSON is caught and treated as no
    // cached search, so startup does not fail on a bad cache entry.
    if (searchJson != null && !searchJson.trim().isEmpty()) {
      try {
        recentSearch = OnlyIdeasRepository.parseSearch("", new JSONObject(searchJson));
      } catch (Exception exception) {
        recentSearch = OperationResult.empty();
      }
    } else {
      recentSearch = OperationResult.empty();
    }
    if (!((List) recentSearch.papers).isEmpty()) {
      showSearchResults(recentSearch);
      setStatus(searchStatusView, "Cached results · " + (String) recentSearch.query, false);
    }
    // Without a session the cached content stays visible, but inputs are disabled and the method
    // returns before any background work is queued.
    if (store.getSessionId().trim().isEmpty()) {
      setStatus(statusView, "Sign in from EchoMind before opening your paper library.", true);
      setActionsEnabled(false);
      return;
    }
    setActionsEnabled(true);
    applySettings(repository.loadCachedSettings());
    // Queued before refreshLibrary's task. The executor has a single thread, so this task finishes
    // before the library sync starts.
    executor.execute(new RefreshRunnable(this, 0));
    refreshLibrary(false);
    AccountStore jobStore = repository.cache;
    // A saved research job survives leaving the screen. It is stored under a per-user key and
    // cleared by pollResearchResult once the job finishes.
    String activeJson = ((SharedPreferences) jobStore.second).getString(
        "onlyideas_active_research_json_" + AccountStore.shortHash(repository.currentUserId()), "");
    LinkPreview activeJob;
    if (activeJson != null && !activeJson.trim().isEmpty()) {
      try {
        JSONObject object = new JSONObject(activeJson);
        // JSON errors, such as a value that is not an object, are caught below and treated as no
        // saved job.
        activeJob = new LinkPreview(0,
            object.optString("client_request_id", ""),
            object.optString("job_id", ""),
            object.optString("query", ""),
            object.optString("model", "codex-5.3-spark"));
      } catch (Exception exception) {
        activeJob = null;
      }
    } else {
      activeJob = null;
    }
    // Resumes only when both title and description are non-empty. description goes back into the
    // query box, and image picks the spinner entry when it matches one of the model options.
    if (activeJob != null
        && !activeJob.title.isEmpty()
        && !activeJob.description.isEmpty()) {
      queryInput.setText(activeJob.description);
      int previousIndex = modelOptions().indexOf(activeJob.image);
      if (previousIndex >= 0) {
        modelSpinner.setSelection(previousIndex);
      }
      // Search stays disabled while the resumed job is polled, so a second request cannot start
      // alongside it.
      searchButton.setEnabled(false);
      setProgressVisible(true);
      setStatus(searchStatusView,
          "Resuming saved research · you can safely leave and return later.",
          false);
      executor.execute(new LocationParcel(this, 26, activeJob));
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Either field can still be null if onCreate stopped early. The draft is saved under the
    // current user so onCreate can restore it.
    if (repository != null && queryInput != null) {
      String draft = queryInput.getText().toString();
      repository.cache.setSearchDraft(repository.currentUserId(), draft);
    }
  }

  @Override
  public final void onDestroy() {
    // Drops pending main-thread callbacks first, then interrupts the worker. pollResearchResult
    // reacts to that interrupt by leaving its loop.
    mainHandler.removeCallbacksAndMessages(null);
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 5301 is the PDF picker request.
    if (requestCode != 5301 || resultCode != RESULT_OK
        || data == null || data.getData() == null) {
      return;
    }
    Uri uri = data.getData();
    try {
      // Asks to keep read access to the picked document. A failure here is ignored and processing
      // continues.
      getContentResolver().takePersistableUriPermission(
          uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (Exception ignored) {
    }
    String mimeType = getContentResolver().getType(uri);
    String displayName = "paper.pdf";
    long size = 0;
    // Reads the provider's display name and size. Missing columns or a failed query leave the
    // defaults "paper.pdf" and 0 bytes.
    try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (nameIndex >= 0) {
          displayName = cursor.getString(nameIndex);
        }
        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
          size = cursor.getLong(sizeIndex);
        }
      }
    } catch (Exception ignored) {
    }
    // Accepts the file if the MIME type contains "pdf" or the name ends in ".pdf", ignoring case.
    // For example, a null MIME type with the name "Notes.PDF" still passes.
    boolean isPdf = (mimeType != null
        && mimeType.toLowerCase(Locale.ROOT).contains("pdf"))
        || (displayName != null
        && displayName.toLowerCase(Locale.ROOT).endsWith(".pdf"));
    if (!isPdf) {
      setStatus(uploadStatusView, "Choose a PDF document.", true);
      return;
    }
    String fileName = displayName == null || displayName.trim().isEmpty()
        ? "paper.pdf" : displayName.trim();
    // A new pick drops any earlier server file and task. Convert therefore stays disabled until
    // the new file has been uploaded.
    pendingUpload = new EchoMindRepository2(
        fileName, size, new ActionDispatcher(this, 7, uri));
    serverFileId = "";
    taskId = "";
    // An unknown size shows as "0 B", because size stays 0 when the provider gives none.
    fileNameView.setText(fileName + " · " + formatBytes(size));
    setStatus(uploadStatusView,
        "Ready to upload. Duplicate PDFs reuse the existing server copy.", false);
    uploadButton.setEnabled(true);
    convertButton.setEnabled(false);
  }

  /**
   * Rebuilds the model adapter from settings.models. An unknown saved model falls back to position
   * 0 through Math.max.
   */
  public final void applySettings(PaperSelection settings) {
    this.searchSettings = settings;
    if (modelSpinner != null) {
      List<String> models = modelOptions();
      modelSpinner.setAdapter(new ArrayAdapter<String>(
          this, android.R.layout.simple_spinner_dropdown_item, modelNames(models)));
      int selected = models.indexOf((String) settings.searchModel);
      modelSpinner.setSelection(Math.max(0, selected));
    }
    if (pageSpinner != null) {
      // Converts a page count to a spinner position clamped to 0..9. For example, a count of 12
      // selects position 9 ("10 pages"), and 0 selects position 0 ("1 page").
      pageSpinner.setSelection(Math.max(0, Math.min(9, settings.pageCount - 1)));
    }
  }

  /**
   * Never returns an empty list. When settings or their model list are missing or empty, a
   * one-item list holding the default model id is returned, so the spinner always has a choice.
   */
  public final List<String> modelOptions() {
    PaperSelection settings = this.searchSettings;
    if (settings != null) {
      List<String> models = (List<String>) settings.models;
      if (models != null && !models.isEmpty()) {
        return (List<String>) this.searchSettings.models;
      }
    }
    return Collections.singletonList("codex-5.3-spark");
  }

  /**
   * Maps each model id to its label through the index shared by modelIds and modelLabels. An id
   * not found there is shown in its cleaned form, and the output keeps the input order, so spinner
   * position i still matches modelOptions().get(i).
   */
  public static ArrayList<String> modelNames(List<String> models) {
    ArrayList<String> labels = new ArrayList<>();
    for (String model : models) {
      int index = OnlyIdeasRepository.modelIds.indexOf(OnlyIdeasRepository.clean(model));
      labels.add(index >= 0
          ? (String) OnlyIdeasRepository.modelLabels.get(index)
          : OnlyIdeasRepository.clean(model));
    }
    return labels;
  }

  public final void openLink(String link) {
    String trimmed = link == null ? "" : link.trim();
    // A path starting with "/" is resolved against the configured server host. Any other text is
    // parsed as it is.
    String target = trimmed.startsWith("/") ? ServerConfig.hostConfig.resolveUrl(trimmed) : trimmed;
    try {
      Uri uri = Uri.parse(target);
      // Only http and https are opened, including for resolved paths. Anything else, such as a
      // mailto link, ends up in the catch and shows a toast instead.
      if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
        throw new IllegalArgumentException("Unsupported URL");
      }
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
    } catch (Exception exception) {
      Toast.makeText(this, "Unable to open this link.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Polls a research job up to 96 times, sleeping 2 500 ms after each pending reply, which gives
   * at most about 240 seconds of waiting. It blocks the calling thread, so all UI changes go
   * through runOnUiThread.
   */
  public final void pollResearchResult(LinkPreview request, Button actionButton) {
    int attempt = 0;
    try {
      for (; attempt < 96 && !Thread.currentThread().isInterrupted(); attempt++) {
        OperationResult polled = repository.fetchResearchJob(
            request.title,
            request.description,
            request.image);
        // A finished job clears the saved job record, so onCreate will not resume it again. Error
        // and success then take separate UI paths, codes 0 and 1.
        if (!polled.isPending()) {
          if (!((String) polled.error).isEmpty()) {
            repository.cache.setActiveResearchJson(repository.currentUserId(), "");
            runOnUiThread(new ResultUpdater(this, polled, actionButton, 0));
            return;
          }
          repository.cache.setActiveResearchJson(repository.currentUserId(), "");
          runOnUiThread(new ResultUpdater(this, polled, actionButton, 1));
          return;
        }
        // Only the first pending reply triggers this UI update, so it is not repeated on every
        // poll.
        if (attempt == 0) {
          runOnUiThread(new RefreshRunnable(this, 1));
        }
        Thread.sleep(2_500);
      }
      // Reached when all 96 attempts came back pending, or when the thread was interrupted between
      // polls. The saved job record is kept in that case.
      runOnUiThread(new ResearchResumeRunnable(this, actionButton, 0));
    } catch (InterruptedException exception) {
      // Restores the interrupt flag so the executor's shutdown is still visible to the caller.
      Thread.currentThread().interrupt();
    } catch (Exception exception) {
      runOnUiThread(new ResearchResumeRunnable(this, actionButton, 1));
    }
  }

  public final void showSearchResults(OperationResult result) {
    searchResultsContainer.removeAllViews();
    // An empty list shows a hint card instead of results. Each result card below is added in list
    // order.
    List items = (List) result.papers;
    if (items.isEmpty()) {
      searchResultsContainer.addView(createEmptyState("No verified results",
          "Try a more specific query, DOI, or title."));
      return;
    }
    for (SearchResult item : (List<SearchResult>) items) {
      LinearLayout card = createCard();
      card.addView(createTextView(item.title, 15, textColor, true));
      ArrayList<String> signals = new ArrayList<>();
      // Missing fields become dash placeholders, so the line always has three parts. For example,
      // year "2021", empty journal and IF "3.2" give "2021 · Journal — · IF 3.2".
      signals.add(item.year.isEmpty() ? "Year —" : item.year);
      signals.add(item.journal.isEmpty() ? "Journal —" : item.journal);
      signals.add(item.impactFactor.isEmpty() ? "IF —" : "IF " + item.impactFactor);
      StringBuilder signalText = new StringBuilder();
      for (int index = 0; index < signals.size(); index++) {
        if (index > 0) signalText.append(" · ");
        signalText.append(signals.get(index));
      }
      TextView signalView = createTextView(
          signalText.toString(), 12, tealColor, true);
      signalView.setPadding(0, dp(5), 0, 0);
      card.addView(signalView);
      if (!item.summary.isEmpty()) {
        TextView summary = createTextView(item.summary, 13, mutedColor, false);
        summary.setPadding(0, dp(7), 0, 0);
        card.addView(summary);
      }
      if (!item.keywords.isEmpty()) {
        TextView keywords = createTextView(
            "Keywords: " + item.keywords, 12, mutedColor, false);
        keywords.setPadding(0, dp(6), 0, 0);
        card.addView(keywords);
      }
      if (!item.doi.isEmpty()) {
        card.addView(createTextView("DOI " + item.doi, 12, mutedColor, false));
      }

      LinearLayout links = createRow();
      // Link buttons appear only for non-empty targets. Open takes the spare row width, while the
      // DOI and PDF buttons are 76 dp wide.
      if (!item.url.isEmpty()) {
        Button open = createButton("Open", true);
        open.setOnClickListener(new LinkClickListener(this, item, 0));
        links.addView(open, new LinearLayout.LayoutParams(0, dp(42), 1));
      }
      if (!item.doi.isEmpty()) {
        Button doi = createButton("DOI", false);
        doi.setOnClickListener(new LinkClickListener(this, item, 1));
        links.addView(doi, new LinearLayout.LayoutParams(dp(76), dp(42)));
      }
      if (!item.pdfUrl.isEmpty()) {
        Button pdf = createButton("PDF", false);
        pdf.setOnClickListener(new LinkClickListener(this, item, 2));
        links.addView(pdf, new LinearLayout.LayoutParams(dp(76), dp(42)));
      }
      LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      linkParams.topMargin = dp(9);
      card.addView(links, linkParams);
      setBottomSpacing(card, 9);
      searchResultsContainer.addView(card);
    }
  }

  public final void refreshLibrary(boolean remote) {
    PagedList current = repository.loadCachedRecentPapers();
    if (!remote && current.sequence > 0
        && System.currentTimeMillis() - current.sequence < 60_000) {
      showPapers(current.items);
      setStatus(statusView, "Loaded from local cache.", false);
      return;
    }
    setProgressVisible(true);
    setStatus(statusView, "Syncing paper library...", false);
    executor.execute(new LocationParcel(this, 28, current));
  }

  /**
   * Refills an open history dialog. The listener attached to each card also receives the dialog.
   */
  public final void showSearchHistory(LinearLayout container, TextView summaryView,
                                      List<SanitizedFields> searches, AlertDialog dialog) {
    // The first child is the header; everything after it is a history entry.
    while (container.getChildCount() > 1) {
      container.removeViewAt(1);
    }
    if (searches == null || searches.isEmpty()) {
      summaryView.setText("No saved searches yet.");
      return;
    }
    summaryView.setText(searches.size() + " saved searches · tap one to restore its papers");
    for (SanitizedFields search : searches) {
      LinearLayout card = createCard();
      String savedAt = search.folder;
      String model = search.inbox;
      card.addView(createTextView(
          search.summary.isEmpty() ? "Untitled search" : search.summary, 14, textColor, true));
      // An entry with no stored model shows the default model id, and the saved time is appended
      // only when present.
      if (model.isEmpty()) {
        model = "codex-5.3-spark";
      }
      card.addView(createTextView(
          model + (savedAt.isEmpty() ? "" : " · " + savedAt), 11, mutedColor, false));
      card.setOnClickListener(new ActionClickListener5(this, search, dialog, 15));
      setBottomSpacing(card, 8);
      container.addView(card);
    }
  }

  /**
   * Rebuilds the library list from scratch each call. A null or empty list shows the empty-state
   * text instead.
   */
  public final void showPapers(List<ResearchPaper> papers) {
    paperListContainer.removeAllViews();
    if (papers == null || papers.isEmpty()) {
      paperListContainer.addView(createEmptyState(
          "No papers yet", "Choose a PDF above to build your library."));
      return;
    }
    for (ResearchPaper paper : papers) {
      LinearLayout card = createCard();
      LinkPreview source = paper.source;
      card.addView(createTextView(
          paper.displayTitle(), 15, textColor, true));
      ArrayList<String> meta = new ArrayList<>();
      // Metadata parts are skipped when empty and joined with " · ". For example, "a.pdf", 2048
      // bytes and description "1-3" produce "a.pdf · 2.0 KB · pages 1-3 · " followed by
      // source.title.
      if (!paper.fallbackTitle.isEmpty()) {
        meta.add(paper.fallbackTitle);
      }
      if (paper.sizeBytes > 0) {
        meta.add(formatBytes(paper.sizeBytes));
      }
      if (source != null && !source.description.isEmpty()) {
        meta.add("pages " + source.description);
      }
      if (source != null) {
        meta.add(source.title);
      }
      StringBuilder metaText = new StringBuilder();
      for (int index = 0; index < meta.size(); index++) {
        if (index > 0) metaText.append(" · ");
        metaText.append(meta.get(index));
      }
      card.addView(createTextView(metaText.toString(), 12, mutedColor, false));

      LinearLayout actions = createRow();
      // A paper whose source has a url gets Reader and Discuss. One without gets Convert instead,
      // and a PDF button is added whenever the paper's own url is set.
      if (source != null && !source.url.isEmpty()) {
        Button read = createButton("Reader", true);
        read.setOnClickListener(new OnlyIdeasItemClickListener(this, paper, 0));
        actions.addView(read, new LinearLayout.LayoutParams(0, dp(42), 1));

        Button chat = createButton("Discuss", false);
        chat.setOnClickListener(new OnlyIdeasItemClickListener(this, paper, 1));
        LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(dp(92), dp(42));
        chatParams.leftMargin = dp(6);
        actions.addView(chat, chatParams);
      } else {
        Button convert = createButton("Convert", true);
        convert.setOnClickListener(new OnlyIdeasItemClickListener(this, paper, 2));
        actions.addView(convert, new LinearLayout.LayoutParams(0, dp(42), 1));
      }
      if (!paper.url.isEmpty()) {
        Button original = createButton("PDF", false);
        original.setOnClickListener(new OnlyIdeasItemClickListener(this, paper, 3));
        actions.addView(original, new LinearLayout.LayoutParams(dp(82), dp(42)));
      }
      LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      actionParams.topMargin = dp(9);
      card.addView(actions, actionParams);
      setBottomSpacing(card, 9);
      paperListContainer.addView(card);
    }
  }

  /**
   * A blank identity stops here with an error message before anything is disabled or queued.
   */
  public final void startConversion(String identity) {
    if (identity == null || identity.trim().isEmpty()) {
      setStatus(convertStatusView, "Upload or select a paper first.", true);
      return;
    }
    // The spinner position is zero-based. For example, position 2 gives pages = 3 and the text
    // "from 3 pages...", while position 0 gives "1 page" with no "s".
    int pages = pageSpinner.getSelectedItemPosition() + 1;
    convertButton.setEnabled(false);
    setProgressVisible(true);
    setStatus(convertStatusView,
        "Creating a readable paper from " + pages + " page"
            + (pages == 1 ? "" : "s") + "...",
        false);
    // The convert button stays disabled until a later step re-enables it, such as
    // continueConversionPolling or showReadablePaper.
    executor.execute(new DispatchRunnable(pages, 3, this, identity));
  }

  public final void showReadablePaper(LinkPreview source) {
    setStatus(convertStatusView,
        "Completed · cached for future reading and AI discussion.",
        false);
    convertButton.setEnabled(true);
    setProgressVisible(false);
    // Passes true to skip the 60-second cache check, so the newly converted paper is fetched from
    // the server.
    refreshLibrary(true);
    // With no source text the status update still happens, but no dialog is shown.
    if (source.image.trim().isEmpty()) return;
    TextView readable = createTextView(source.image, 13, textColor, false);
    readable.setTextIsSelectable(true);
    readable.setPadding(dp(12), dp(8), dp(12), dp(16));
    ScrollView readableScroll = new ScrollView(this);
    readableScroll.addView(readable);
    new AlertDialog.Builder(this)
        .setTitle("Readable Paper Source")
        .setView(readableScroll)
        .setNegativeButton("Close", null)
        .show();
  }

  /**
   * Vertical block with a bold title and a muted subtitle. Callers append their own content after
   * these two children.
   */
  public final LinearLayout createSection(String title, String subtitle) {
    LinearLayout section = new LinearLayout(this);
    section.setOrientation(LinearLayout.VERTICAL);
    section.addView(createTextView(title, 18, textColor, true));
    TextView subtitleView = createTextView(subtitle, 12, mutedColor, false);
    subtitleView.setPadding(0, dp(2), 0, dp(9));
    section.addView(subtitleView);
    return section;
  }

  public final LinearLayout createRow() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  /**
   * White rounded card with a 1 dp border. It is reused for upload, results, history entries and
   * library papers.
   */
  public final LinearLayout createCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(13), dp(12), dp(13), dp(12));
    card.setBackground(createRoundedBackground(Color.WHITE, borderColor, 7));
    return card;
  }

  /**
   * Title and body are joined with a newline into one centred TextView.
   */
  public final TextView createEmptyState(String title, String body) {
    TextView empty = createTextView(title + "\n" + body, 13, mutedColor, false);
    empty.setGravity(Gravity.CENTER);
    empty.setPadding(dp(12), dp(18), dp(12), dp(18));
    return empty;
  }

  /**
   * Primary buttons are white on the accent colour. Secondary ones are dark text on white with a
   * border.
   */
  public final Button createButton(String label, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(13);
    button.setAllCaps(false);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(primary ? Color.WHITE : textColor);
    button.setBackground(createRoundedBackground(
        primary ? accentColor : Color.WHITE,
        primary ? accentColor : borderColor, 6));
    button.setPadding(dp(10), 0, dp(10), 0);
    return button;
  }

  /**
   * A null label list becomes an empty adapter, so the spinner is created without items.
   */
  public final Spinner createSpinner(List<String> labels) {
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<String>(
        this, android.R.layout.simple_spinner_dropdown_item,
        labels == null ? new ArrayList<String>() : labels));
    spinner.setBackground(createRoundedBackground(Color.WHITE, borderColor, 6));
    return spinner;
  }

  /**
   * Null text becomes "", and size is passed to setTextSize in its default sp unit.
   */
  public final TextView createTextView(String text, int size, int color, boolean bold) {
    TextView textView = new TextView(this);
    textView.setText(text == null ? "" : text);
    textView.setTextSize(size);
    textView.setTextColor(color);
    textView.setLineSpacing(0, 1.12f);
    if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return textView;
  }

  /**
   * Corner radius and the 1 dp stroke are both converted with dp, so borders scale with screen
   * density.
   */
  public final GradientDrawable createRoundedBackground(int fill, int stroke, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radiusDp));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * Overwrites any layout params already set on the view. It only takes effect when the view is
   * later added without explicit params.
   */
  public final void setBottomSpacing(LinearLayout view, int bottomDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(bottomDp);
    view.setLayoutParams(params);
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.75, dp(16) =
   * round(44.0) = 44.
   */
  public final int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * A null view is ignored and null text shows as empty. Error text is red, and normal text uses
   * the muted colour.
   */
  public static void setStatus(TextView view, String text, boolean error) {
    if (view == null) return;
    view.setText(text == null ? "" : text);
    view.setTextColor(error ? Color.rgb(185, 28, 28) : mutedColor);
  }

  /**
   * Even when enabled is true, Upload needs a pending file and Convert needs a known server file.
   */
  public final void setActionsEnabled(boolean enabled) {
    if (uploadButton != null) {
      uploadButton.setEnabled(enabled && pendingUpload != null);
    }
    if (convertButton != null) {
      convertButton.setEnabled(enabled && !serverFileId.isEmpty());
    }
    if (queryInput != null) queryInput.setEnabled(enabled);
    if (searchButton != null) searchButton.setEnabled(enabled);
  }

  public final void setProgressVisible(boolean visible) {
    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Sizes below 1024 are shown as whole bytes, and each larger unit divides by 1024. For example,
   * 1536 gives "1.5 KB" and 5 242 880 gives "5.00 MB". Locale.US keeps the decimal point a dot.
   */
  public static String formatBytes(long bytes) {
    if (bytes < 1024) return bytes + " B";
    double kb = bytes / 1024.0;
    if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
    double mb = kb / 1024.0;
    if (mb < 1024) return String.format(Locale.US, "%.2f MB", mb);
    return String.format(Locale.US, "%.2f GB", mb / 1024.0);
  }
}
