/*
 * Runs one of many activity operations, picked by the integer action fixed at construction, so one
 * listener class can serve many buttons. The invitation-email, email-update and invitation-code
 * actions work the same way. Each checks form input on the UI thread, disables the button that was
 * clicked and shows a progress header. Each then hands the work to the activity's
 * backgroundExecutor, and if the executor refuses the job, the button is re-enabled and an error
 * header is shown. The other actions call straight into MainActivity: they open dialogs, flip
 * stored preferences, merge pending feed entries or switch tabs.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.util.LinkedHashMap;
import java.util.concurrent.RejectedExecutionException;

public final class ActionClickListener6 implements View.OnClickListener {
  /**
   * Selects the switch branch in onClick; any value without a case of its own falls to the default
   * branch, which sets chatView to "list" and shows tab 3.
   */
  public final int action;
  public final MainActivity activity;

  public ActionClickListener6(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    int action = this.action;
    MainActivity activity = this.activity;

    switch (action) {
      case 0: {
        // profileViews can be null; a null value, or an authState other than 3, drops out of the
        // nested ifs to the sign-in prompt at the end of this case.
        ProfileViews views = activity.profileViews;
        if (views != null) {
          String emptyCode = "";
          View sendButton = views.sendInviteButton;
          EditText emailInput = views.inviteEmailInput;
          if (activity.authState == 3) {
            String email = androidx.activity.SharedHelpers.trimmedText(emailInput);
            // The recipient must match EMAIL_PATTERN; on failure focus returns to the field so it
            // can be corrected, and nothing is saved or sent.
            if (!MainActivity.EMAIL_PATTERN.matcher(email).matches()) {
              activity.setHeaderStatus("Enter a valid recipient email address.", true);
              emailInput.requestFocus();
              return;
            }

            AutoAcceptSettings settings = MainActivity.readSettingsForm(views);
            // Auto-group needs either a new group name or an existing autoGroupId; the click stops
            // only when autoGroup is on and both are empty.
            if (settings.autoGroup && settings.groupName.isEmpty() && settings.autoGroupId.isEmpty()) {
              activity.setHeaderStatus("Group name is required when auto-group is enabled.", true);
              views.groupNameInput.requestFocus();
              return;
            }

            // Settings are saved before the button is disabled and the job submitted, so they stay
            // saved even if the executor rejects the job below.
            activity.saveInviteSettings(views);
            sendButton.setEnabled(false);
            activity.setHeaderStatus("Sending invitation email...", false);
            // The cached code is reused only when matchesSettings reports it fits the current
            // settings; otherwise the empty string is passed to InviteEmailTask.
            String code =
                MainActivity.matchesSettings(activity.latestInviteCode, settings)
                    ? activity.latestInviteCode.code
                    : emptyCode;

            InviteEmailTask task = new InviteEmailTask(activity, email, code, settings);
            // ActionTask receives the task, this request, the disabled button, the views, the
            // success text and mode 6.
            StampedText request = activity.newSessionRequest();

            try {
              activity.backgroundExecutor.execute(
                  new ActionTask(activity, task, request, sendButton, views, "Invitation email sent and code cached.", 6));
              return;
            } catch (RejectedExecutionException e) {
              sendButton.setEnabled(true);
              activity.setHeaderStatus("Invitation request is unavailable while EchoMind is closing.", true);
              return;
            }
          }
        }

        // Reached when profileViews is null or authState is not 3.
        activity.showStatus("Sign in before sending an invitation.");
        return;
      }
      case 1: {
        ProfileViews views = activity.profileViews;
        if (views != null) {
          View updateButton = views.updateEmailButton;
          if (activity.authState == 3) {
            String email = androidx.activity.SharedHelpers.trimmedText(views.accountEmailInput);
            // An empty account email passes; only a non-empty value has to match EMAIL_PATTERN.
            if (!email.isEmpty() && !MainActivity.EMAIL_PATTERN.matcher(email).matches()) {
              activity.setHeaderStatus("Enter a valid account email address.", true);
              return;
            }

            updateButton.setEnabled(false);
            activity.setHeaderStatus("Preparing confirmation email...", false);
            StampedText request = activity.newSessionRequest();

            try {
              // UiTask4 with mode 12 receives the trimmed email, the request and the views.
              activity.backgroundExecutor.execute(new UiTask4(activity, email, request, views, 12));
              return;
            } catch (RejectedExecutionException e) {
              updateButton.setEnabled(true);
              activity.setHeaderStatus("Email update is unavailable while EchoMind is closing.", true);
              return;
            }
          }
        }

        activity.showStatus("Sign in before updating your email.");
        return;
      }
      case 2: {
        ProfileViews views = activity.profileViews;
        if (views != null) {
          View generateButton = views.generateInviteButton;
          if (activity.authState == 3) {
            // Same auto-group rule as case 0, but no recipient email is checked because only a
            // code is produced.
            AutoAcceptSettings settings = MainActivity.readSettingsForm(views);
            if (settings.autoGroup && settings.groupName.isEmpty() && settings.autoGroupId.isEmpty()) {
              activity.setHeaderStatus("Group name is required when auto-group is enabled.", true);
              views.groupNameInput.requestFocus();
              return;
            }

            activity.saveInviteSettings(views);
            generateButton.setEnabled(false);
            activity.setHeaderStatus("Generating invitation code...", false);
            // ActionDispatcher with mode 3 carries the settings and is wrapped in ActionTask the
            // same way InviteEmailTask is in case 0.
            ActionDispatcher dispatcher = new ActionDispatcher(activity, 3, settings);
            StampedText request = activity.newSessionRequest();

            try {
              activity.backgroundExecutor.execute(
                  new ActionTask(activity, dispatcher, request, generateButton, views, "Invitation code generated and cached.", 6));
              return;
            } catch (RejectedExecutionException e) {
              generateButton.setEnabled(true);
              activity.setHeaderStatus("Invitation request is unavailable while EchoMind is closing.", true);
              return;
            }
          }
        }

        activity.showStatus("Sign in before generating an invitation.");
        return;
      }
      case 3: {
        if (activity.authState != 3) {
          activity.showStatus("Sign in before managing invitations.");
        } else {
          // Builds the dialog body: a status line, a vertical list inside a ScrollView fixed at
          // 430 dp high, and a row of two equal-weight buttons.
          LinearLayout layout = androidx.activity.SharedHelpers.newLinearLayout(activity, 1);
          layout.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
          TextView statusView = activity.createStyledTextView("Showing cached invitations.", 12, activity.mutedColor, false);
          layout.addView(statusView);
          ScrollView scrollView = new ScrollView(activity);
          LinearLayout listLayout = new LinearLayout(activity);
          listLayout.setOrientation(1);
          scrollView.addView(listLayout);
          layout.addView(scrollView, new LinearLayout.LayoutParams(-1, activity.dp(430)));
          ViewGroup row = activity.createRow();
          View refreshButton = activity.createActionButton("Refresh", false);
          IconButton loadMoreButton = activity.createActionButton("Load more", false);
          row.addView(refreshButton, new LinearLayout.LayoutParams(0, activity.dp(40), 1.0F));
          row.addView(loadMoreButton, new LinearLayout.LayoutParams(0, activity.dp(40), 1.0F));
          layout.addView(row);
          Dialog dialog = new AlertDialog.Builder(activity).setTitle("Manage Invitations").setView(layout)
              .setNegativeButton("Close", null).create();
          // Both listeners share the list, status view and load-more button; Refresh uses mode 0
          // and Load more uses mode 1.
          refreshButton.setOnClickListener(new PanelToggleListener(activity, listLayout, statusView, loadMoreButton, 0));
          loadMoreButton.setOnClickListener(new PanelToggleListener(activity, listLayout, statusView, loadMoreButton, 1));
          // Cached invitations are rendered and the dialog shown before any sync starts, so the
          // list appears at once.
          activity.renderInvitations(listLayout, statusView, loadMoreButton);
          dialog.show();
          EchoMindRepository store = activity.socialRepository;
          // A savedAt of 0 or less counts as no cache. Example: a cache saved 45000 ms ago gives
          // 45000 >= 30000 and a sync runs; one saved 10000 ms ago is left as is.
          long cachedAt = store.loadCachedInvitations(store.store.getSessionId()).savedAt;
          // Refresh from the server when the cache is missing or older than 30 seconds.
          if (cachedAt <= 0L || System.currentTimeMillis() - cachedAt >= 30000L) {
            activity.syncInvitations(false, listLayout, statusView, loadMoreButton);
          }
        }
        return;
      }
      case 4: {
        int inkColor = MainActivity.INK_COLOR;
        activity.openImagePicker(41025);
        return;
      }
      case 5:
        // A non-null voiceRecorder means a recording is active, so this click stops it; otherwise
        // it tries to start a new one.
        if (activity.voiceRecorder != null) {
          activity.stopVoiceRecording(false);
        } else {
          if (activity.dmThread != null) {
            String dmId = activity.dmId;
            // Recording needs an open dmThread and a non-blank dmId; if either is missing, the
            // status line asks for a synced thread.
            if (dmId != null && !dmId.trim().isEmpty()) {
              // checkSelfPermission returns 0 only when access is granted; otherwise the
              // permission is requested with code 41026 and this click starts no recording.
              if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                activity.setStatusText("Microphone permission is needed for voice messages.");
                activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 41026);
                return;
              }
              activity.startDmRecording();
              return;
            }
          }
          activity.setStatusText("Open a synced DM thread before recording voice.");
        }
        return;
      case 6: {
        int inkColor = MainActivity.INK_COLOR;
        // The progress message is shown right after sendSocketRequest returns;
        // ChatSettingsProvider with mode 11 is passed along with the request.
        activity.sendSocketRequest("compact_user_memory", new ChatSettingsProvider(activity, 11));
        activity.showErrorMessage("Compacting user memory...");
        return;
      }
      case 7: {
        int inkColor = MainActivity.INK_COLOR;
        activity.reportDirectMessages();
        return;
      }
      case 8: {
        int inkColor = MainActivity.INK_COLOR;
        activity.loadOlderMessages();
        return;
      }
      case 9: {
        int inkColor = MainActivity.INK_COLOR;
        Toast.makeText(activity, "React, quote, unsend, and edit controls appear on each message row.", Toast.LENGTH_SHORT).show();
        return;
      }
      case 10: {
        int inkColor = MainActivity.INK_COLOR;
        activity.enablePushNotifications();
        return;
      }
      case 11: {
        LinkedHashMap posts = activity.postsById;
        LinkedHashMap pending = activity.dirtyEntries;
        // With nothing pending, only the title text is updated and the timeline is left as it is.
        if (pending.isEmpty()) {
          TextView titleText = activity.titleText;
          if (titleText != null) {
            titleText.setText(activity.localize("You’re up to date.", "已是最新动态。", "最新の状態です。"));
          }
        } else {
          // count is taken before pending is cleared so the content description below can report
          // how many posts were added.
          int count = pending.size();
          // Pending posts go in front of the ones already shown.
          LinkedHashMap merged = new LinkedHashMap<>();
          // LinkedHashMap keeps insertion order, so pending keys come first; a key in both maps
          // keeps its front position but takes the value from posts, because the second putAll
          // overwrites it.
          merged.putAll(pending);
          merged.putAll(posts);
          // postsById is cleared and refilled rather than replaced, so any other holder of that
          // map sees the new order.
          posts.clear();
          posts.putAll(merged);
          // maxTokens only grows here. Example: maxTokens 20, with 15 shown and 10 new distinct
          // posts, becomes 25.
          activity.maxTokens = Math.max(activity.maxTokens, posts.size());
          pending.clear();
          activity.updateNewPostsButton();
          activity.renderTimeline(false);
          View scrollView = activity.scrollView;
          if (scrollView != null) {
            // Posting queues the scroll task on the view, so it runs after this handler and the
            // render call above have finished.
            scrollView.post(new MainActivityTask2(activity, 8));
          }

          TextView titleText = activity.titleText;
          if (titleText != null) {
            titleText.setText(activity.localize("You’re up to date.", "已是最新动态。", "最新の状態です。"));
            // The description carries the count in each language; in English a count of 1 ends in
            // "post." and any other count ends in "posts.".
            activity.titleText.setContentDescription(
                activity.localize(
                    "Showing " + count + " newly revealed post" + (count == 1 ? "." : "s."),
                    androidx.activity.SharedHelpers.wrapNumber(count, "已显示 ", " 条新动态。"),
                    count + "件の新しい投稿を表示しました。"));
          }
        }
        return;
      }
      case 12: {
        int inkColor = MainActivity.INK_COLOR;
        activity.refreshFeed(false, true);
        return;
      }
      case 13: {
        int inkColor = MainActivity.INK_COLOR;
        // Both snooze actions store a time 604800000 ms (seven days) ahead; this one also
        // dismisses the prompt, while case 14 only refreshes visibility.
        activity.getPreferences(0)
            .edit()
            .putLong("echomind.push.setupSnoozedUntil", System.currentTimeMillis() + 604800000L)
            .apply();
        activity.updatePushSetupVisibility();
        activity.dismissPushPrompt();
        return;
      }
      case 14: {
        int inkColor = MainActivity.INK_COLOR;
        activity.getPreferences(0)
            .edit()
            .putLong("echomind.push.setupSnoozedUntil", System.currentTimeMillis() + 604800000L)
            .apply();
        activity.updatePushSetupVisibility();
        return;
      }
      case 15:
        activity.showSignIn(activity.authProvider);
        return;
      case 16: {
        int inkColor = MainActivity.INK_COLOR;
        activity.showRegisterForm("");
        return;
      }
      case 17:
        activity.activeTab = 0;
        activity.showTab(1);
        return;
      case 18: {
        int inkColor = MainActivity.INK_COLOR;
        activity.openExternalLink("https://chat.service.example/privacy#ai");
        return;
      }
      case 19: {
        int inkColor = MainActivity.INK_COLOR;
        // The draft calls come before dmThreadKind and dmThread are reset, so they run while the
        // current thread is still set.
        activity.restoreDraft();
        activity.saveReplyDraft();
        activity.dmThreadKind = "list";
        activity.dmThread = null;
        activity.showTab(4);
        return;
      }
      case 20: {
        // Each click writes the inverse of the stored flag under the key from sessionScopedKey;
        // apply updates the preferences in memory before returning and writes to disk later.
        boolean shown = activity.settingsStore.isDmShowEnhancements();
        AccountStore settings = activity.settingsStore;
        ((SharedPreferences) settings.second)
            .edit()
            .putBoolean(settings.sessionScopedKey("dm_show_enhancements"), !shown)
            .apply();
        activity.updateEnhanceButton();
        activity.renderMessages();
        // The message follows the new value, !shown: cards that were hidden become visible, and
        // the reverse.
        activity.setStatusText(!shown ? "Enhancement cards visible." : "Enhancement cards hidden.");
        activity.updateThreadView();
        return;
      }
      case 21: {
        int inkColor = MainActivity.INK_COLOR;
        activity.showTranslationPicker();
        return;
      }
      case 22:
        activity.showSignIn(activity.authProvider);
        return;
      default:
        activity.chatView = "list";
        activity.showTab(3);
        return;
    }
  }
}
