/*
 * Dispatches a click to one of many main-screen actions on a shared MainActivity, chosen by a
 * fixed action number, so one class serves many buttons. Most branches read and write fields on
 * the activity, such as the sign-in provider, notification list, paging flags and the current
 * agent-plans client, and then call its helpers. Several branches gate on sign-in first and fall
 * back to the sign-in screen. Others build dialogs in code and hand their controls to separate
 * listeners that handle reset, save and dismiss. Any number without its own case starts a new
 * conversation.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.SharedHelpers;

import app.reward.RewardPresentationState;

import art.lazying.echomind.MainActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only the activity and the action number, both final, so a listener's behaviour is fixed
 * once it is built.
 */
public final class MainActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 through 28 each have a case, and any other value, negative
     * ones included, runs the default branch that creates a conversation.
     */
    public final int actionId;
    public final MainActivity activity;

    public MainActionListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.getClass();
                // Only informs the user; no state changes and nothing is queued for later.
                Toast.makeText(activity, "Voice is available after the enhancement text is ready.", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // Sets authProvider to 1 before opening sign-in, so cases 2 and 7, which reopen
                // sign-in with activity.authProvider, come back to the same provider.
                if (!activity.isReady()) {
                    Toast.makeText(activity, "Sign in to attach images", Toast.LENGTH_SHORT).show();
                    activity.authProvider = 1;
                    activity.showSignIn(1);
                } else {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("image/*");
                    // read + persistable URI permission
                    intent.addFlags(65);
                    // startActivityForResult throws when no app can handle OPEN_DOCUMENT, so the
                    // catch turns that into a toast. The result returns with request code 41017,
                    // while case 5 uses 41027, so the two picker results can be told apart by
                    // code.
                    try {
                        activity.startActivityForResult(intent, 41017);
                    } catch (Exception e) {
                        Toast.makeText(activity, "No image picker is available on this device.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // Cases 2 and 7 are identical: they reopen sign-in with whatever provider was last
            // stored in authProvider.
            case 2: {
                MainActivity activity = this.activity;
                activity.showSignIn(activity.authProvider);
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // The order of these checks matters. While a recording runs (postRecorder set), the
                // click always stops it, even if chat has since gone offline or the permission was
                // revoked. Only when nothing is recording are chat status and the microphone
                // checked before starting.
                if (!activity.isReady()) {
                    Toast.makeText(activity, "Sign in to record posts", Toast.LENGTH_SHORT).show();
                    activity.authProvider = 1;
                    activity.showSignIn(1);
                } else if (activity.postRecorder != null) {
                    activity.stopPostRecording(false);
                } else if (!activity.chatOnline) {
                    activity.setStatusText2("Speech transcription is temporarily unavailable.");
                    activity.reloadAfterStart();
                } else if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    activity.setStatusText2("Microphone permission is needed to record a post.");
                    activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 41018);
                } else {
                    activity.startPostAudioRecording();
                }
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                // pendingMessage is cleared on every click, even when no tab switch follows. The
                // literal-first equals makes a null dmThreadKind a plain no-match.
                activity.pendingMessage = null;
                if (activity.dmThread != null && "thread".equals(activity.dmThreadKind)) {
                    activity.showTab(4);
                }
                break;
            }
            case 5: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.getClass();
                // Same document picker as case 1, but with no sign-in check and with its own
                // request code.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                // read + persistable URI permission
                intent.addFlags(65);
                try {
                    activity.startActivityForResult(intent, 41027);
                } catch (Exception e) {
                    Toast.makeText(activity, "No image picker is available on this device.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // The appearance is loaded once into readerStyle, and every control below starts
                // from that snapshot. The reset and show listeners later receive these same
                // control objects, so this branch only builds the views and wires the listeners.
                ReaderStyle readerStyle = activity.loadPostsAppearance();
                ScrollView scrollView = new ScrollView(activity);
                LinearLayout layout = SharedHelpers.newLinearLayout(activity, 1);
                layout.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(18));
                // The -1 and -2 arguments are MATCH_PARENT and WRAP_CONTENT: full width, height
                // that grows with the content, as a ScrollView child needs.
                scrollView.addView(layout, new FrameLayout.LayoutParams(-1, -2));
                TextView progressBar = activity.createStyledTextView("Changes apply to the cached feed immediately and sync with the same Posts profile used by the PWA.", 12, activity.mutedColor, false);
                progressBar.setPadding(0, 0, 0, activity.dp(10));
                layout.addView(progressBar);
                TextView styledTextView = activity.createStyledTextView("Language", 15, activity.textColor, true);
                styledTextView.setPadding(0, activity.dp(4), 0, activity.dp(3));
                layout.addView(styledTextView);
                layout.addView(activity.createHeader("Mother Tongue"));
                Spinner spinner = activity.createSpinner(MainActivity.languageLabels);
                // The spinner displays languageLabels, but its starting position is looked up in
                // motherTongueTypes. The two arrays must therefore stay in the same order, or the
                // wrong label will appear selected.
                spinner.setSelection(MainActivity.indexOfString(MainActivity.motherTongueTypes, activity.settingsStore.getMotherTongueType(), 0));
                layout.addView(spinner, new LinearLayout.LayoutParams(-1, activity.dp(48)));
                Switch translateSwitch = new Switch(activity);
                translateSwitch.setText("Translate to my language");
                translateSwitch.setChecked(activity.settingsStore.isDmAutoTranslateToMother());
                translateSwitch.setContentDescription("Translate to my mother tongue");
                layout.addView(translateSwitch);
                Switch glassSwitch = new Switch(activity);
                glassSwitch.setText(activity.localize("Show live translation on LightMind AI Glass", "\u5728 LightMind AI \u773c\u955c\u4e0a\u663e\u793a\u5b9e\u65f6\u7ffb\u8bd1", "LightMind AI\u30b0\u30e9\u30b9\u306b\u30ea\u30a2\u30eb\u30bf\u30a4\u30e0\u7ffb\u8a33\u3092\u8868\u793a"));
                // Reads the preference straight from the SharedPreferences held in
                // settingsStore.second, defaulting to on when the key was never written.
                glassSwitch.setChecked(((SharedPreferences) activity.settingsStore.second).getBoolean("glass_companion_enabled", true));
                // Disabling the switch only blocks changes when the companion app is missing. It
                // still shows the saved on or off state.
                glassSwitch.setEnabled(CompanionHudSender.isCompanionInstalled(activity));
                glassSwitch.setContentDescription("glass-companion-toggle");
                layout.addView(glassSwitch);
                Switch autoLoadSwitch = new Switch(activity);
                autoLoadSwitch.setText("Automatically load more while scrolling");
                autoLoadSwitch.setChecked(readerStyle.autoLoadMore);
                autoLoadSwitch.setContentDescription("Automatically load more posts near the bottom of the feed");
                layout.addView(autoLoadSwitch);
                TextView burnInText = activity.createStyledTextView("Surfaces", 15, activity.textColor, true);
                burnInText.setPadding(0, activity.dp(14), 0, activity.dp(3));
                layout.addView(burnInText);
                // Each surface gets one row that pairs a color controller with an opacity
                // controller, both seeded from the matching readerStyle fields: backdrop, post
                // card and enhancement card.
                RewardPresentationState widgetBackgroundController = new RewardPresentationState(activity, "Backdrop color", readerStyle.bgColor);
                SocialApi widgetOpacityController = new SocialApi(activity, "Backdrop opacity", readerStyle.bgOpacity);
                activity.addOptionRow(layout, widgetBackgroundController, widgetOpacityController);
                RewardPresentationState listenerCardController = new RewardPresentationState(activity, "Post card color", readerStyle.cardBgColor);
                SocialApi listenerOpacityController = new SocialApi(activity, "Post card opacity", readerStyle.cardBgOpacity);
                activity.addOptionRow(layout, listenerCardController, listenerOpacityController);
                RewardPresentationState txListenerController = new RewardPresentationState(activity, "Enhancement card color", readerStyle.enhCardBgColor);
                SocialApi txListenerController2 = new SocialApi(activity, "Enhancement card opacity", readerStyle.enhCardBgOpacity);
                activity.addOptionRow(layout, txListenerController, txListenerController2);
                TextView textView3 = activity.createStyledTextView("Typography", 15, activity.textColor, true);
                textView3.setPadding(0, activity.dp(14), 0, activity.dp(3));
                layout.addView(textView3);
                // The stored scale is divided by 100 to get the multiplier the control works with:
                // a stored 110 becomes 1.1, inside the allowed 0.8 to 1.4 range.
                FontSizeControl textSizeController = new FontSizeControl(activity, "Global font scale", readerStyle.fontScale / 100.0f, 0.8f, 1.4f);
                layout.addView(textSizeController.root);
                // languageKeys, languageNames, mainControls and rubyControls are parallel: index 1
                // is the Japanese key, its label, its main-size control and its ruby control.
                String[] languageKeys = {"english", "japanese", "chinese", "cantonese"};
                String[] languageNames = {"English", "\u65e5\u672c\u8a9e", "\u7b80\u4f53\u4e2d\u6587", "\u7cb5\u8a9e"};
                FontSizeControl[] mainControls = new FontSizeControl[4];
                // Slot 0 (english) is never filled because English skips the ruby control, so code
                // that walks this array, in the reset and show listeners, must allow a null entry.
                FontSizeControl[] rubyControls = new FontSizeControl[4];
                for (int index = 0; index < languageKeys.length; index++) {
                    LinearLayout row = SharedHelpers.newLinearLayout(activity, 1);
                    row.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
                    row.setBackground(activity.roundedBackground(Color.rgb(248, 250, 252), activity.borderColor, 8));
                    row.addView(activity.createStyledTextView(languageNames[index], 13, activity.textColor, true));
                    float fontScale = readerStyle.fontScaleFor(languageKeys[index]);
                    FontSizeControl mainControl = new FontSizeControl(activity, "Main", fontScale, 0.8f, 2.0f);
                    mainControls[index] = mainControl;
                    row.addView(mainControl.root);
                    // English has no ruby (reading aid) line
                    if (!"english".equals(languageKeys[index])) {
                        // Japanese ruby can shrink to 0.5 and the others only to 0.6, all up to
                        // 1.6. The title picks Furigana for japanese, Jyutping for cantonese, and
                        // Pinyin otherwise, which here means chinese.
                        float minimumScale = "japanese".equals(languageKeys[index]) ? 0.5f : 0.6f;
                        String title = "japanese".equals(languageKeys[index]) ? "Furigana" : ("cantonese".equals(languageKeys[index]) ? "Jyutping" : "Pinyin");
                        float rubyScale = readerStyle.rubyScaleFor(languageKeys[index]);
                        FontSizeControl rubyControl = new FontSizeControl(activity, title, rubyScale, minimumScale, 1.6f);
                        rubyControls[index] = rubyControl;
                        row.addView(rubyControl.root);
                    }
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.setMargins(0, activity.dp(8), 0, 0);
                    layout.addView(row, rowParams);
                }
                // Reset receives the feed switch, all surface controllers and all font controls,
                // but not the language spinner or the two translation switches.
                IconButton resetButton = activity.createActionButton("Reset Posts appearance", false);
                resetButton.setOnClickListener(new PresetClickListener(autoLoadSwitch, widgetBackgroundController, widgetOpacityController, listenerCardController, listenerOpacityController, txListenerController, txListenerController2, textSizeController, languageKeys, mainControls, rubyControls));
                LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-1, activity.dp(44));
                resetParams.setMargins(0, activity.dp(14), 0, 0);
                layout.addView(resetButton, resetParams);
                // Both buttons get null listeners, which by default just dismiss. The dialog
                // itself and every control go to SettingsDialogShowListener, which runs once the
                // dialog is shown.
                AlertDialog settingsDialog = new AlertDialog.Builder(activity).setTitle("Posts Appearance & Fonts").setView(scrollView).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create();
                settingsDialog.setOnShowListener(new SettingsDialogShowListener(settingsDialog, spinner, autoLoadSwitch, translateSwitch, glassSwitch, activity, widgetOpacityController, listenerOpacityController, txListenerController2, textSizeController, readerStyle, widgetBackgroundController, listenerCardController, txListenerController, mainControls, rubyControls));
                settingsDialog.show();
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                activity.showSignIn(activity.authProvider);
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.restoreDraft2();
                if (activity.activeGroup != null && "thread".equals(activity.currentScreen)) {
                    activity.showTab(5);
                    View threadInput = activity.groupMessageInput;
                    if (threadInput != null) {
                        threadInput.requestFocus();
                    }
                }
                activity.groupStatus = "Edit canceled.";
                TextView statusLabel = activity.statusLabel;
                if (statusLabel != null) {
                    statusLabel.setText("Edit canceled.");
                }
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.openAgentWorkspaces();
                break;
            }
            case 10: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // The menu is anchored to the tapped view. Each item gets id index + 1 and order
                // index, so a menu handler must subtract 1 to recover the position in
                // languageCodes; the third language has id 3.
                PopupMenu languageMenu = new PopupMenu(activity, view);
                int selectedLanguage = MainActivity.indexOfString(MainActivity.languageCodes, activity.settingsStore.getAppLanguageCode(), 0);
                for (int index = 0; index < MainActivity.languageNames.length; index++) {
                    MenuItem languageItem = languageMenu.getMenu().add(0, index + 1, index, MainActivity.languageNames[index]);
                    languageItem.setCheckable(true);
                    // Only the item whose position matches the saved app language code is checked.
                    // This relies on languageCodes and languageNames sharing one order.
                    languageItem.setChecked(index == selectedLanguage);
                }
                languageMenu.setOnMenuItemClickListener(new MenuItemClickListener(activity, 0));
                languageMenu.show();
                break;
            }
            case 11: {
                MainActivity activity = this.activity;
                ArrayList<NotificationModel> notificationList = activity.notifications;
                // This branch requires authState 3, where cases 1 and 3 ask isReady() instead.
                // When it is not 3, the toast is shown and nothing else runs.
                if (activity.authState != 3) {
                    Toast.makeText(activity, activity.localize("Sign in to view notifications.", "\u767b\u5f55\u540e\u67e5\u770b\u901a\u77e5\u3002", "\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u901a\u77e5\u3092\u8868\u793a\u3057\u3066\u304f\u3060\u3055\u3044\u3002"), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // The cached items are copied into the activity's existing list with clear and
                    // addAll rather than replacing the list object, so any other holder of that
                    // list sees the new contents.
                    NotificationState notificationCache = activity.socialRepository.loadCachedNotifications();
                    notificationList.clear();
                    notificationList.addAll(notificationCache.items);
                    activity.notificationsCursor = notificationCache.badgeCount;
                    activity.badgesEnabled = notificationCache.badgesOn;
                    LinearLayout overlayContainer = SharedHelpers.newLinearLayout(activity, 1);
                    overlayContainer.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(4));
                    LinearLayout cardLayout = SharedHelpers.newLinearLayout(activity, 1);
                    cardLayout.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
                    cardLayout.setBackground(activity.roundedBackground(Color.rgb(239, 246, 255), Color.rgb(147, 197, 253), 12));
                    cardLayout.addView(activity.createStyledTextView(activity.localize("Stay in the loop", "\u53ca\u65f6\u4e86\u89e3\u65b0\u52a8\u6001", "\u6700\u65b0\u60c5\u5831\u3092\u53d7\u3051\u53d6\u308b"), 15, activity.textColor, true));
                    // The dialog's views are stored in activity fields, such as headerText,
                    // actionRow, groupsLayout, deleteAction, noticeText, composerContainer and
                    // confirmDialog, before updateNotificationBanner and renderNotifications run.
                    // Each opening replaces these fields with fresh views.
                    activity.headerText = activity.createStyledTextView("", 12, activity.mutedColor, false);
                    activity.headerText.setPadding(0, activity.dp(3), 0, activity.dp(7));
                    cardLayout.addView(activity.headerText);
                    activity.actionRow = activity.createActionButton("", true);
                    activity.actionRow.setOnClickListener(new ActionClickListener6(activity, 10));
                    cardLayout.addView(activity.actionRow, new LinearLayout.LayoutParams(-1, activity.dp(40)));
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.bottomMargin = activity.dp(8);
                    cardLayout.setLayoutParams(cardParams);
                    activity.groupsLayout = cardLayout;
                    overlayContainer.addView(cardLayout);
                    activity.updateNotificationBanner();
                    LinearLayout toolbar = new LinearLayout(activity);
                    toolbar.setOrientation(0);
                    IconButton refreshButton = activity.createActionButton("\u21bb", false);
                    refreshButton.setTextSize(20.0f);
                    refreshButton.setContentDescription(activity.localize("Refresh notifications", "\u5237\u65b0\u901a\u77e5", "\u901a\u77e5\u3092\u66f4\u65b0"));
                    IconButton doneButton = activity.createActionButton("\u2713", false);
                    doneButton.setTextSize(19.0f);
                    doneButton.setContentDescription(activity.localize("Mark all notifications read", "\u5c06\u6240\u6709\u901a\u77e5\u6807\u4e3a\u5df2\u8bfb", "\u3059\u3079\u3066\u306e\u901a\u77e5\u3092\u65e2\u8aad\u306b\u3059\u308b"));
                    activity.deleteAction = activity.createActionButton("\u2193", false);
                    activity.deleteAction.setTextSize(19.0f);
                    activity.deleteAction.setContentDescription(activity.localize("Load older", "\u52a0\u8f7d\u66f4\u65e9\u901a\u77e5", "\u4ee5\u524d\u306e\u901a\u77e5\u3092\u8aad\u307f\u8fbc\u3080"));
                    toolbar.addView(refreshButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f));
                    toolbar.addView(doneButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f));
                    toolbar.addView(activity.deleteAction, new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f));
                    overlayContainer.addView(toolbar);
                    // A timestamp of 0 or less means nothing was ever cached. Otherwise the fresh
                    // or stale wording is chosen, and "{age}" is filled from formatRelativeTime
                    // after localize has picked the language. The no-cache text has no
                    // placeholder, so the replace leaves it unchanged.
                    String notificationStatus = notificationCache.timestamp <= 0L ? activity.localize("No cached notifications yet. Connecting to EchoMind...", "\u6682\u65e0\u7f13\u5b58\u901a\u77e5\u3002\u6b63\u5728\u8fde\u63a5 EchoMind\u2026", "\u30ad\u30e3\u30c3\u30b7\u30e5\u6e08\u307f\u901a\u77e5\u306f\u307e\u3060\u3042\u308a\u307e\u305b\u3093\u3002EchoMind \u306b\u63a5\u7d9a\u4e2d\u2026") : (notificationCache.isFresh() ? activity.localize("Showing cached activity ({age}).", "\u6b63\u5728\u663e\u793a\u7f13\u5b58\u52a8\u6001\uff08{age}\uff09\u3002", "\u30ad\u30e3\u30c3\u30b7\u30e5\u6e08\u307f\u30a2\u30af\u30c6\u30a3\u30d3\u30c6\u30a3\u3092\u8868\u793a\u4e2d\uff08{age}\uff09\u3002") : activity.localize("Showing cached activity ({age}); refreshing...", "\u6b63\u5728\u663e\u793a\u7f13\u5b58\u52a8\u6001\uff08{age}\uff09\uff1b\u540c\u65f6\u5237\u65b0\u4e2d\u2026", "\u30ad\u30e3\u30c3\u30b7\u30e5\u6e08\u307f\u30a2\u30af\u30c6\u30a3\u30d3\u30c6\u30a3\u3092\u8868\u793a\u4e2d\uff08{age}\uff09\u3002\u66f4\u65b0\u4e2d\u2026")).replace("{age}", activity.formatRelativeTime(notificationCache.timestamp));
                    activity.noticeText = activity.createStyledTextView(notificationStatus, 12, activity.mutedColor, false);
                    activity.noticeText.setPadding(activity.dp(2), activity.dp(7), activity.dp(2), activity.dp(5));
                    overlayContainer.addView(activity.noticeText);
                    ScrollView composerScroll = new ScrollView(activity);
                    activity.composerContainer = new LinearLayout(activity);
                    activity.composerContainer.setOrientation(1);
                    composerScroll.addView(activity.composerContainer, new FrameLayout.LayoutParams(-1, -2));
                    // The list area has a fixed 470 dp height inside its own ScrollView, so a long
                    // list scrolls inside the dialog instead of stretching it.
                    overlayContainer.addView(composerScroll, new LinearLayout.LayoutParams(-1, activity.dp(470)));
                    activity.confirmDialog = new AlertDialog.Builder(activity).setTitle(activity.localize("Notifications", "\u901a\u77e5", "\u901a\u77e5")).setView(overlayContainer).setNegativeButton(activity.localize("Close", "\u5173\u95ed", "\u9589\u3058\u308b"), null).create();
                    activity.confirmDialog.setOnDismissListener(new DismissHandler(activity, 1));
                    // The three toolbar buttons are wired only after confirmDialog exists, using
                    // MainActionClickListener ids 17, 18 and 19.
                    refreshButton.setOnClickListener(new MainActionClickListener(activity, 17));
                    doneButton.setOnClickListener(new MainActionClickListener(activity, 18));
                    activity.deleteAction.setOnClickListener(new MainActionClickListener(activity, 19));
                    activity.renderNotifications();
                    activity.confirmDialog.show();
                    // Null entries are skipped, and the scan stops at the first unread item.
                    boolean hasUnread = false;
                    for (NotificationModel item : notificationList) {
                        if (item != null && !item.read) {
                            hasUnread = true;
                            break;
                        }
                    }
                    // a fresh, fully read, non-empty cache needs no refresh
                    if (!notificationCache.isFresh() || hasUnread || notificationList.isEmpty()) {
                        // A refresh runs when the cache is stale, when any item is unread, or when
                        // the list is empty. A fresh cache holding three read items shows the
                        // dialog with no refresh.
                        activity.refreshPanel(true, false);
                        break;
                    }
                }
                break;
            }
            case 12: {
                MainActivity activity = this.activity;
                // Opens the user's own profile only when signed in (authState 3) with a positive
                // user id. Otherwise screenMode is stored as the sign-in provider and used to open
                // sign-in.
                if (activity.authState == 3 && activity.currentUserId > 0) {
                    activity.showProfileDialog(activity.currentUserId, "", false);
                } else {
                    int i = activity.screenMode;
                    activity.authProvider = i;
                    activity.showSignIn(i);
                }
                break;
            }
            case 13: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.loadGroups(true);
                break;
            }
            case 14: {
                MainActivity activity = this.activity;
                EchoMindRepository conversationStoreRepository = activity.conversationStore;
                // A missing conversationStore makes this call loadMemoryItems(null) instead of
                // failing.
                activity.loadMemoryItems(conversationStoreRepository == null ? null : conversationStoreRepository.getActiveConversation());
                break;
            }
            case 15: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // The return value of sendSocketRequest is ignored here and in case 16, so the
                // compacting status appears even if the request could not be sent, unlike case 18.
                activity.sendSocketRequest("compact_user_memory", new ChatSettingsProvider(activity, 6));
                activity.showStatus(activity.localize("Compacting user memory...", "\u6b63\u5728\u538b\u7f29\u7528\u6237\u8bb0\u5fc6\u2026", "\u30e6\u30fc\u30b6\u30fc\u30e1\u30e2\u30ea\u3092\u6574\u7406\u4e2d\u2026"));
                break;
            }
            case 16: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.sendSocketRequest("compact_conversation_memory", new ChatSettingsProvider(activity, 8));
                activity.showStatus(activity.localize("Compacting conversation memory...", "\u6b63\u5728\u538b\u7f29\u5bf9\u8bdd\u8bb0\u5fc6\u2026", "\u4f1a\u8a71\u30e1\u30e2\u30ea\u3092\u6574\u7406\u4e2d\u2026"));
                break;
            }
            case 17: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.refreshCurrentScreen();
                break;
            }
            case 18: {
                MainActivity activity = this.activity;
                // awaitingConfirmation serves as the in-flight flag for conversation paging: taps
                // are refused while it is set, and also once conversationsHasMore is false.
                if (activity.awaitingConfirmation) {
                    activity.showErrorMessage("Conversation page is already loading...");
                } else if (!activity.conversationsHasMore) {
                    activity.showErrorMessage("All conversations are loaded.");
                } else {
                    // A negative next offset is clamped to 0. The requested offset is stored in
                    // conversationsRequestOffset, and the flag is raised before sending.
                    int page = Math.max(0, activity.conversationsNextOffset);
                    activity.conversationsRequestOffset = page;
                    activity.awaitingConfirmation = true;
                    if (!activity.sendSocketRequest("get_conversations", new PagingParamsWriter(page))) {
                        // The flag is lowered again when the send fails, so a dropped connection
                        // does not block later taps.
                        activity.awaitingConfirmation = false;
                        activity.showErrorMessage("Reconnect before loading more conversations.");
                    } else {
                        activity.chatConnected = true;
                        activity.showErrorMessage("Loading more conversations...");
                        // The conversation list is redrawn only when screenMode is 3 and the chat
                        // view is "list", so the loading state shows on the screen the user is
                        // viewing.
                        if (activity.screenMode == 3 && "list".equals(activity.chatView)) {
                            activity.showConversationList();
                        }
                    }
                }
                break;
            }
            case 19: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.showCreateGroupDialog();
                break;
            }
            case 20: {
                MainActivity activity = this.activity;
                activity.scrollViewToEnd(activity.scrollView);
                break;
            }
            case 21: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.showSignIn(6);
                break;
            }
            case 22: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                String noticesText;
                try {
                    // If the bundled notices cannot be read, the IOException is logged, a toast is
                    // shown and the branch ends before any dialog is built.
                    noticesText = AppUtils.loadNotices(activity);
                } catch (IOException e) {
                    Log.e("EchoMindNative", "Could not read bundled third-party notices", e);
                    Toast.makeText(activity, activity.localize("Open source notices are unavailable.", "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u5f00\u6e90\u8f6f\u4ef6\u58f0\u660e\u3002", "\u30aa\u30fc\u30d7\u30f3\u30bd\u30fc\u30b9\u901a\u77e5\u3092\u958b\u3051\u307e\u305b\u3093\u3002"), Toast.LENGTH_SHORT).show();
                    break;
                }
                TextView noticesTextView = activity.createStyledTextView(noticesText, 12, activity.textColor, false);
                // The notices text is selectable so it can be copied. setFillViewport lets short
                // text still fill the dialog's scroll area.
                noticesTextView.setTextIsSelectable(true);
                noticesTextView.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(20));
                ScrollView noticesScrollView = new ScrollView(activity);
                noticesScrollView.setFillViewport(true);
                noticesScrollView.addView(noticesTextView, new FrameLayout.LayoutParams(-1, -2));
                new AlertDialog.Builder(activity)
                        .setTitle(activity.localize("Open Source Notices", "\u5f00\u6e90\u8f6f\u4ef6\u58f0\u660e", "\u30aa\u30fc\u30d7\u30f3\u30bd\u30fc\u30b9\u901a\u77e5"))
                        .setView(noticesScrollView)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            }
            case 23: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.restoreDraft();
                break;
            }
            case 24: {
                MainActivity activity = this.activity;
                // Any open dialog is dismissed before switching to tab 6, so the tab is not left
                // behind it.
                Dialog activeDialog = activity.activeDialog;
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
                activity.showTab(6);
                break;
            }
            case 25: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.getClass();
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                // Here the camera handler is checked with resolveActivity before starting, instead
                // of catching an exception as the pickers do. The photo returns with request code
                // 41024.
                if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
                    Toast.makeText(activity, "No camera is available to scan a profile QR.", Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivityForResult(cameraIntent, 41024);
                }
                break;
            }
            case 26: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.openAgentWorkspaces();
                break;
            }
            case 27: {
                MainActivity activity = this.activity;
                // Any previous client is closed before a new one replaces it, so chatDatabase
                // holds at most one client at a time.
                AgentPlansDialog previousClient = activity.chatDatabase;
                if (previousClient != null) {
                    previousClient.close();
                }
                int userId = activity.currentUserId;
                // The same user id and session id go both to the client and to the
                // DelayedAdvanceTask it is given.
                String apiKey = activity.settingsStore.getSessionId();
                AgentPlansDialog newClient = new AgentPlansDialog(activity, userId, apiKey, new DelayedAdvanceTask(userId, activity, apiKey));
                // The field is assigned before prepare(), so when prepare fails it holds the
                // closed client until the next click replaces it.
                activity.chatDatabase = newClient;
                if (!newClient.prepare()) {
                    newClient.close();
                } else {
                    // On success the dialog is shown first, then refreshTask is posted to the main
                    // handler and the billing account load is started on the client's executor.
                    newClient.dialog.show();
                    newClient.mainHandler.post(newClient.refreshTask);
                    newClient.executor.execute(new BillingAccountLoader(newClient, 0));
                }
                break;
            }
            case 28: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // This mirrors case 8 for direct messages: restoreDraft with tab 4 and the DM
                // input, where case 8 uses restoreDraft2 with tab 5 and the group input. In both
                // cases the "Edit canceled." status is set even when no tab switch happens.
                activity.restoreDraft();
                if (activity.dmThread != null && "thread".equals(activity.dmThreadKind)) {
                    activity.showTab(4);
                    View dmInput = activity.dmMessageInput;
                    if (dmInput != null) {
                        dmInput.requestFocus();
                    }
                }
                activity.setStatusText("Edit canceled.");
                break;
            }
            default: {
                MainActivity activity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                activity.getClass();
                // The title is "Conversation " plus the current date and time in SHORT style (3)
                // for the default locale. When startConversation returns false, the messages say
                // the conversation was saved locally and will be created when chat reconnects.
                String conversationTitle = "Conversation " + DateFormat.getDateTimeInstance(3, 3, Locale.getDefault()).format(new Date());
                if (activity.startConversation(conversationTitle)) {
                    activity.showErrorMessage("Creating conversation on EchoMind...");
                } else {
                    activity.showErrorMessage("Saved locally \u00b7 creating when chat reconnects...");
                    Toast.makeText(activity, "Saved locally; creating when chat reconnects.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
