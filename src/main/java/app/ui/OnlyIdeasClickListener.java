/*
 * Click handler shared by the OnlyIdeas screen's buttons, with action selecting the behaviour. The
 * actions open the web workspace, close the screen, edit settings, run a search, show search
 * history, pick, upload or convert a PDF, or refresh the library. Input checks, dialogs and saved
 * drafts are handled on the click thread. Search, history sync and upload are handed to
 * activity.executor as UiTask5 or RefreshRunnable, which receive the views and pending objects
 * they need to finish. Current choices come from activity.searchSettings, and the model list comes
 * from activity.modelOptions.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import art.lazying.echomind.LegacyWebActivity;
import art.lazying.echomind.OnlyIdeasActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class OnlyIdeasClickListener implements View.OnClickListener {
    public final int action;
    public final OnlyIdeasActivity activity;

    public OnlyIdeasClickListener(OnlyIdeasActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // Opens the workspace page in LegacyWebActivity, passing a server-resolved URL and
                // a title as extras.
                String url = ServerConfig.hostConfig.resolveUrl("/miniprogram/onlyideas/");
                Intent intent = new Intent(activity, LegacyWebActivity.class);
                intent.putExtra("art.lazying.echomind.extra.LEGACY_URL", url);
                intent.putExtra("art.lazying.echomind.extra.LEGACY_TITLE", "OnlyIdeas workspace");
                activity.startActivity(intent);
                return;
            }
            case 1:
                activity.finish();
                return;
            case 2: {
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(activity.dp(16), activity.dp(4), activity.dp(16), activity.dp(8));
                panel.addView(activity.createTextView("Response language", 12, OnlyIdeasActivity.mutedColor, true));
                // Indexes found in languageCodes are used to select languageNames entries, so both
                // arrays must stay in the same order. A saved code that matches nothing leaves
                // index 0.
                Spinner languageSpinner = activity.createSpinner(Collections.unmodifiableList(Arrays.asList(OnlyIdeasActivity.languageNames)));
                int selected = 0;
                for (int index = 0; index < OnlyIdeasActivity.languageCodes.length; index++) {
                    if (OnlyIdeasActivity.languageCodes[index].equals(activity.searchSettings.language)) {
                        selected = index;
                        break;
                    }
                }
                languageSpinner.setSelection(selected);
                panel.addView(languageSpinner, new LinearLayout.LayoutParams(-1, activity.dp(48)));
                panel.addView(activity.createTextView("Paper search model", 12, OnlyIdeasActivity.mutedColor, true));
                List<String> modelOptions = activity.modelOptions();
                Spinner modelSpinner2 = activity.createSpinner(OnlyIdeasActivity.modelNames(modelOptions));
                // indexOf returns -1 for a model no longer offered, and Math.max turns that into
                // the first entry.
                modelSpinner2.setSelection(Math.max(0, modelOptions.indexOf(activity.searchSettings.searchModel)));
                panel.addView(modelSpinner2, new LinearLayout.LayoutParams(-1, activity.dp(48)));
                panel.addView(activity.createTextView("Default readable-paper pages", 12, OnlyIdeasActivity.mutedColor, true));
                Spinner pagesSpinner2 = activity.createSpinner(Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")));
                // pageCount maps to a zero-based index clamped to 0..9: 3 selects item 2 ("3"), 15
                // selects item 9 ("10"), and 0 or less selects item 0.
                pagesSpinner2.setSelection(Math.max(0, Math.min(9, activity.searchSettings.pageCount - 1)));
                panel.addView(pagesSpinner2, new LinearLayout.LayoutParams(-1, activity.dp(48)));
                // Save is created without a listener. DialogShowListener4 receives the dialog, the
                // spinners and the option list once the dialog is shown.
                AlertDialog settingsDialog = new AlertDialog.Builder(activity).setTitle("OnlyIdeas Settings").setView(panel).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                settingsDialog.setOnShowListener(new DialogShowListener4(activity, settingsDialog, languageSpinner, modelOptions, modelSpinner2, pagesSpinner2));
                settingsDialog.show();
                return;
            }
            case 3: {
                View searchButton = activity.searchButton;
                String query = androidx.activity.SharedHelpers.trimmedText(activity.queryInput);
                if (query.isEmpty()) {
                    OnlyIdeasActivity.setStatus(activity.searchStatusView, "Enter keywords, a DOI, URL, title, or research question.", true);
                    return;
                }
                // The selected position is clamped to the current list. For example, with position
                // 5 selected and only 3 models, index 2 is used.
                int index = Math.max(0, activity.modelSpinner.getSelectedItemPosition());
                List<String> currentModels = activity.modelOptions();
                String modelId = currentModels.get(Math.min(index, currentModels.size() - 1));
                int labelIndex = OnlyIdeasRepository.modelIds.indexOf(OnlyIdeasRepository.clean(modelId));
                // Shows the known label for the model id, or the cleaned id itself when it is not
                // in modelIds.
                String modelLabel2 = labelIndex >= 0 ? (String) OnlyIdeasRepository.modelLabels.get(labelIndex) : OnlyIdeasRepository.clean(modelId);
                OnlyIdeasRepository repository = activity.repository;
                // The query draft and a pending request are saved before any background work
                // starts. The request's two ids are the same fresh random UUID.
                repository.cache.setSearchDraft(repository.currentUserId(), query);
                String runId = UUID.randomUUID().toString();
                LinkPreview pending = new LinkPreview(0, runId, runId, query, modelId);
                repository.savePendingRequest(pending);
                // The button is disabled and progress is shown here. UiTask5 mode 16 receives
                // searchButton along with the query, the model and the pending request.
                searchButton.setEnabled(false);
                activity.setProgressVisible(true);
                OnlyIdeasActivity.setStatus(activity.searchStatusView, "Researching scholarly sources with " + modelLabel2 + "...", false);
                activity.searchResultsContainer.removeAllViews();
                activity.executor.execute(new UiTask5(activity, query, modelId, pending, searchButton, 16));
                return;
            }
            case 4: {
                LinearLayout panel2 = new LinearLayout(activity);
                panel2.setOrientation(LinearLayout.VERTICAL);
                panel2.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(12));
                final TextView statusLabel = activity.createTextView("Loading local history...", 12, OnlyIdeasActivity.mutedColor, false);
                panel2.addView(statusLabel);
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(panel2);
                // The dialog opens first with a loading label and is then filled from local
                // storage, which is read on this thread.
                AlertDialog historyDialog = new AlertDialog.Builder(activity).setTitle("Search History").setView(scroll).setNegativeButton("Close", null).create();
                historyDialog.show();
                OnlyIdeasRepository repository2 = activity.repository;
                String userId = repository2.currentUserId();
                AccountStore accountStore = repository2.cache;
                // The history JSON and its save time are stored per user, under keys ending in
                // AccountStore.shortHash of the user id.
                String raw = ((SharedPreferences) accountStore.second).getString("onlyideas_history_json_" + AccountStore.shortHash(userId), "");
                PagedList seed;
                // Missing, blank or unparsable history gives an empty list with save time 0, which
                // always leads to a sync below.
                if (raw != null && !raw.trim().isEmpty()) {
                    try {
                        ArrayList history = OnlyIdeasRepository.parseHistory(new JSONObject(raw));
                        long savedAt = ((SharedPreferences) accountStore.second).getLong("onlyideas_history_saved_at_" + AccountStore.shortHash(userId), 0L);
                        seed = new PagedList(0, savedAt, history);
                    } catch (Exception error) {
                        seed = new PagedList(0, 0L, new ArrayList<>());
                    }
                } else {
                    seed = new PagedList(0, 0L, new ArrayList<>());
                }
                activity.showSearchHistory(panel2, statusLabel, seed.items, historyDialog);
                // The local copy counts as fresh for one minute after it was saved.
                long age = seed.sequence > 0 ? System.currentTimeMillis() - seed.sequence : Long.MAX_VALUE;
                // Example: a copy saved 30000 ms ago gives age 30000, below 60000, so no sync
                // runs. A save time of 0 gives Long.MAX_VALUE and always syncs.
                if (age < 60000) {
                    statusLabel.setText("Loaded from local cache.");
                    return;
                }
                statusLabel.setText("Syncing search history...");
                // UiTask5 mode 15 receives the panel, the label, the dialog and the seed list.
                activity.executor.execute(new UiTask5(activity, panel2, statusLabel, historyDialog, seed, 15));
                return;
            }
            case 5:
                Intent pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                pickIntent.addCategory("android.intent.category.OPENABLE");
                pickIntent.setType("application/pdf");
                // 65 combines FLAG_GRANT_READ_URI_PERMISSION (1) and
                // FLAG_GRANT_PERSISTABLE_URI_PERMISSION (64). The chosen document comes back
                // through the activity result with request code 5301.
                pickIntent.addFlags(65);
                activity.startActivityForResult(pickIntent, 5301);
                return;
            case 6:
                // Upload needs activity.pendingUpload to be set; without it only a status error is
                // shown.
                if (activity.pendingUpload == null) {
                    OnlyIdeasActivity.setStatus(activity.uploadStatusView, "Choose a PDF first.", true);
                    return;
                }
                activity.uploadButton.setEnabled(false);
                activity.setProgressVisible(true);
                OnlyIdeasActivity.setStatus(activity.uploadStatusView, "Uploading PDF securely...", false);
                activity.executor.execute(new RefreshRunnable(activity, 2));
                return;
            case 7:
                activity.startConversion(activity.serverFileId);
                return;
            default:
                // Any action value above 7 refreshes the library, passing true.
                activity.refreshLibrary(true);
        }
    }
}
