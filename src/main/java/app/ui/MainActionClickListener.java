package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.SharedHelpers;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.LegacyWebActivity;
import art.lazying.echomind.MainActivity;

import java.util.Collections;

/**
 * Handles the main screen's buttons. Each instance is bound to one actionId, and any id not listed
 * below closes the panel.
 */
public final class MainActionClickListener implements View.OnClickListener {
   public final int actionId;
   public final MainActivity activity;

   public MainActionClickListener(MainActivity activity, int actionId) {
      this.actionId = actionId;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      MainActivity activity = this.activity;
      switch(this.actionId) {
      case 0:
         // When loadConversations(true) returns false, the cached list is shown at once and the
         // status shows its size instead of a loading message.
         if (activity.loadConversations(true)) {
            activity.showErrorMessage("Loading conversations from EchoMind...");
         } else {
            activity.showConversationList();
            activity.showErrorMessage(activity.formatConversationsLoaded(activity.conversationStore.loadConversations().size()));
         }
         return;
      case 1:
         // currentAccountKey is emptied before openImagePicker, so the value from an earlier pick is
         // not carried into this one.
         activity.currentAccountKey = "";
         activity.openImagePicker(41021);
         return;
      case 2: {
         // The URL is read before clearActiveThread runs. cursor is assigned after both
         // clearActiveThread and updatePreviewDraft, so neither call can overwrite it.
         String previewUrl = activity.activeLabel;
         activity.clearActiveThread();
         activity.updatePreviewDraft();
         activity.cursor = previewUrl;
         activity.setStatusText2("Link preview removed. The URL remains in your post.");
         return;
      }
      case 3:
         activity.showTab(3);
         return;
      case 4: {
         // Drop the unscoped legacy keys, as AccountStore does when built, then open the legacy web
         // surface
         Context appContext = activity.getApplicationContext();
         // The same prefs object supplies the language and theme
         // for the URL built below.
         SharedPreferences prefs = appContext.getSharedPreferences("echomind_native", Context.MODE_PRIVATE);
         // apply() updates the in-memory values at once and writes them to disk in the background.
         SharedHelpers.removeKeys(SharedHelpers.removeKeys(SharedHelpers.removeKeys(prefs.edit()
               .remove("post_draft").remove("pending_post_quote").remove("pending_post_quote_ts")
               .remove("pending_post_link_preview"), "post_visibility", "posts_appearance_json",
               "pending_settings_json", "pending_settings_request_id"), "last_settings_json",
               "last_settings_saved_at", "profile_first_name", "profile_last_name"), "profile_email",
               "invite_max_uses", "invite_language", "invite_auto_friend").remove("invite_create_group")
               .remove("invite_group_name").remove("invite_email").apply();
         // Builds a relative URL. With no saved language it looks like
         // /miniprogram/onlyideas/?surface=native&ui_lang=en&theme=…, where theme is
         // ThemeNames.toWebTheme of app_theme, which defaults to "default_light".
         String url = Uri.parse("/miniprogram/onlyideas/").buildUpon()
               .appendQueryParameter("surface", "native")
               .appendQueryParameter("ui_lang", prefs.getString("app_language_code", "en"))
               .appendQueryParameter("theme",
                     ThemePalette.normalizeThemeName(prefs.getString("app_theme", "default_light"))).build().toString();
         // The extras are keyed by plain strings, and the receiving activity must look them up
         // under exactly these names.
         activity.startActivity(new Intent(activity, LegacyWebActivity.class)
               .putExtra("art.lazying.echomind.extra.LEGACY_URL", url)
               .putExtra("art.lazying.echomind.extra.LEGACY_TITLE", "OnlyIdeas"));
         return;
      }
      case 5:
         activity.startActivity(new Intent(activity, GameActivity.class));
         return;
      case 6:
         // The toast is shown before checkSession runs.
         Toast.makeText(activity, "Checking EchoMind session", Toast.LENGTH_SHORT).show();
         activity.checkSession();
         return;
      case 7:
         activity.showTab(6);
         return;
      case 8:
         // authProvider is set before showRegisterForm, so the empty form returns to tab 6.
         activity.authProvider = 6;
         activity.showRegisterForm("");
         return;
      case 9:
         // introVisible is cleared before showScreen. Screen 6 opens only when sessionState is 3;
         // otherwise screen 1 opens.
         activity.introVisible = false;
         activity.showTab(activity.authState != 3 ? 1 : 6);
         return;
      case 10:
         activity.refreshCurrentScreen();
         return;
      case 11:
         // The status reflects whether sendSocketRequest accepted the request: true shows a loading
         // message, and false says cached settings are shown. localize takes the English text
         // first, then two translations.
         activity.showStatus(activity.sendSocketRequest("load_settings", null)
               ? activity.localize("Loading settings from EchoMind...",
                     "\u6b63\u5728\u4ece EchoMind \u52a0\u8f7d\u8bbe\u7f6e\u2026",
                     "EchoMind\u304b\u3089\u8a2d\u5b9a\u3092\u8aad\u307f\u8fbc\u307f\u4e2d\u2026")
               : activity.localize("Chat socket offline; showing cached settings.",
                     "\u804a\u5929\u8fde\u63a5\u5df2\u79bb\u7ebf\uff0c\u6b63\u5728\u663e\u793a\u7f13\u5b58\u8bbe\u7f6e\u3002",
                     "\u30c1\u30e3\u30c3\u30c8\u63a5\u7d9a\u306f\u30aa\u30d5\u30e9\u30a4\u30f3\u3067\u3059\u3002\u30ad\u30e3\u30c3\u30b7\u30e5\u6e08\u307f\u8a2d\u5b9a\u3092\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002"));
         return;
      case 12: {
         // The menu is anchored to the tapped view. Item ids 1 to 4 are what
         // MenuItemClickListener(activity, 1) receives, while the fourth add() argument only sets display
         // order.
         PopupMenu menu = new PopupMenu(activity, view);
         menu.getMenu().add(0, 1, 0,
               activity.localize("Flush queued changes", "\u540c\u6b65\u5f85\u5904\u7406\u66f4\u6539",
                     "\u4fdd\u7559\u4e2d\u306e\u5909\u66f4\u3092\u540c\u671f"));
         menu.getMenu().add(0, 2, 1,
               activity.localize("Refresh notification badges", "\u5237\u65b0\u901a\u77e5\u5fbd\u7ae0",
                     "\u901a\u77e5\u30d0\u30c3\u30b8\u3092\u66f4\u65b0"));
         menu.getMenu().add(0, 3, 2,
               activity.localize("Mark notifications read", "\u5c06\u901a\u77e5\u6807\u4e3a\u5df2\u8bfb",
                     "\u901a\u77e5\u3092\u65e2\u8aad\u306b\u3059\u308b"));
         menu.getMenu().add(0, 4, 3,
               activity.localize("Reset to defaults", "\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e",
                     "\u30c7\u30d5\u30a9\u30eb\u30c8\u306b\u623b\u3059"));
         menu.setOnMenuItemClickListener(new MenuItemClickListener(activity, 1));
         menu.show();
         return;
      }
      case 13:
         // Nothing is sent while notifications are off. Otherwise the local notification always
         // goes out. The remote test runs only when sessionState is 3 and opted_in is set in
         // "echomind_native_push", and it runs on the executor rather than the UI thread.
         if (!NativeNotifications.areEnabled(activity)) {
            activity.showStatus("Allow Android notifications before sending a test.");
         } else {
            NativeNotifications.show(activity, "EchoMind", "Native notifications are enabled on this device.",
                  Collections.singletonMap("tab", "posts"));
            if (activity.authState == 3 && activity.getSharedPreferences("echomind_native_push", Context.MODE_PRIVATE).getBoolean("opted_in", false)) {
               activity.showStatus("Local notification sent; asking EchoMind to test remote delivery...");
               activity.backgroundExecutor.execute(new MainActivityTask2(activity, 24));
            } else {
               activity.showStatus("Local Android notification sent. Remote delivery is not active yet.");
            }
         }
         return;
      case 14: {
         // Each field fills the width (-1 is MATCH_PARENT) and is 48dp tall. PasswordDialogListener
         // receives all three fields and acts when Update is pressed.
         LinearLayout layout = SharedHelpers.newLinearLayout(activity, 1);
         int padding = activity.dp(12);
         layout.setPadding(padding, padding, padding, 0);
         EditText currentField = activity.createPasswordInput("Current password");
         EditText newField = activity.createPasswordInput("New password");
         EditText confirmField = activity.createPasswordInput("Confirm new password");
         layout.addView(currentField, new LinearLayout.LayoutParams(-1, activity.dp(48)));
         layout.addView(newField, new LinearLayout.LayoutParams(-1, activity.dp(48)));
         layout.addView(confirmField, new LinearLayout.LayoutParams(-1, activity.dp(48)));
         new AlertDialog.Builder(activity).setTitle("Update password").setView(layout)
               .setPositiveButton("Update", new PasswordDialogListener(activity, currentField, newField, confirmField, 0))
               .setNegativeButton("Cancel", null).show();
         return;
      }
      case 15:
         // With no player, only a toast is shown and stopPlayback is not called.
         if (activity.audioPlayer == null) {
            Toast.makeText(activity, "No chat audio is playing.", Toast.LENGTH_SHORT).show();
         } else {
            activity.stopPlayback();
            Toast.makeText(activity, "Audio stopped.", Toast.LENGTH_SHORT).show();
         }
         return;
      case 16:
         activity.openAccountPanel();
         return;
      case 17:
         // Cases 17 and 19 differ only in refreshPanel's first argument.
         activity.refreshPanel(true, true);
         return;
      case 18:
         activity.markNotificationsRead();
         return;
      case 19:
         activity.refreshPanel(false, true);
         return;
      case 20:
         activity.flushPendingSettings();
         return;
      case 21:
         // Clearing starts only from the positive button through DialogChoiceListener(activity, 3);
         // Cancel just closes the dialog.
         new AlertDialog.Builder(activity)
               .setTitle(activity.localize("Clear private data and sign out?",
                     "\u6e05\u9664\u79c1\u4eba\u6570\u636e\u5e76\u9000\u51fa\u767b\u5f55\uff1f",
                     "\u500b\u4eba\u30c7\u30fc\u30bf\u3092\u6d88\u53bb\u3057\u3066\u30ed\u30b0\u30a2\u30a6\u30c8\u3057\u307e\u3059\u304b\uff1f"))
               .setMessage(activity.localize("This removes local conversations, media, and queued sends. It does not delete your EchoMind account.",
                     "\u8fd9\u4f1a\u79fb\u9664\u672c\u5730\u5bf9\u8bdd\u3001\u5a92\u4f53\u548c\u5f85\u53d1\u9001\u5185\u5bb9\uff0c\u4f46\u4e0d\u4f1a\u5220\u9664 EchoMind \u8d26\u53f7\u3002",
                     "\u7aef\u672b\u5185\u306e\u4f1a\u8a71\u3001\u30e1\u30c7\u30a3\u30a2\u3001\u9001\u4fe1\u5f85\u3061\u3092\u524a\u9664\u3057\u307e\u3059\u3002EchoMind\u30a2\u30ab\u30a6\u30f3\u30c8\u306f\u524a\u9664\u3055\u308c\u307e\u305b\u3093\u3002"))
               .setNegativeButton(activity.localize("Cancel", "\u53d6\u6d88", "\u30ad\u30e3\u30f3\u30bb\u30eb"), null)
               .setPositiveButton(activity.localize("Clear and sign out", "\u6e05\u9664\u5e76\u9000\u51fa",
                     "\u6d88\u53bb\u3057\u3066\u30ed\u30b0\u30a2\u30a6\u30c8"), new DialogChoiceListener(activity, 3)).show();
         return;
      case 22:
         activity.loadConversations(true);
         return;
      case 23:
         new AlertDialog.Builder(activity).setTitle(activity.getDisclosureText("withdrawConfirmation"))
               .setMessage(activity.getDisclosureText("withdrawExplanation")).setNegativeButton(activity.getDisclosureText("cancel"), null)
               .setPositiveButton(activity.getDisclosureText("withdraw"), new DialogChoiceListener(activity, 2)).show();
         return;
      case 24:
         // conversationsRequestOffset is zeroed before loadConversations(false). Case 22 calls
         // loadConversations(true) without touching the offset.
         activity.conversationsRequestOffset = 0;
         activity.loadConversations(false);
         return;
      case 25: {
         // ChoiceAppendListener receives the picked index into labels and uses it on codes, so both
         // arrays must keep the same length and order.
         String[] labels = {"Smile", "Heart", "Thumbs up", "Spark", "Laugh", "Wave"};
         String[] codes = {":)", "<3", "+1", "*", "haha", "hello"};
         new AlertDialog.Builder(activity).setTitle("Emoji").setItems(labels, new ChoiceAppendListener(activity, codes, 0)).show();
         return;
      }
      case 26:
         activity.openComposer(true);
         return;
      case 27: {
         // A null username counts as empty. Deletion is offered only when sessionState is 3 and
         // the trimmed name is non-empty. Otherwise a long toast asks for a
         // session refresh.
         String name = activity.username;
         String trimmed;
         if (name == null) {
            trimmed = "";
         } else {
            trimmed = name.trim();
         }
         if (activity.authState == 3 && !trimmed.isEmpty()) {
            LinearLayout layout = SharedHelpers.newLinearLayout(activity, 1);
            layout.setPadding(activity.dp(20), 0, activity.dp(20), 0);
            layout.addView(activity.createStyledTextView(SharedHelpers.appendAndBuild(new StringBuilder(),
                  activity.localize("This cannot be undone. Type your exact username without @ to confirm: ",
                        "\u6b64\u64cd\u4f5c\u65e0\u6cd5\u64a4\u9500\u3002\u8bf7\u8f93\u5165\u4e0d\u5e26 @ \u7684\u5b8c\u6574\u7528\u6237\u540d\u4ee5\u786e\u8ba4\uff1a",
                        "\u3053\u306e\u64cd\u4f5c\u306f\u53d6\u308a\u6d88\u305b\u307e\u305b\u3093\u3002@\u306a\u3057\u3067\u6b63\u78ba\u306a\u30e6\u30fc\u30b6\u30fc\u540d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044: "),
                  trimmed), 13, activity.textColor, false));
            EditText confirmInput = activity.createInput(trimmed);
            // 145 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (144), so the
            // typed name stays visible.
            confirmInput.setInputType(145);
            confirmInput.setContentDescription(activity.localize("Exact username confirmation",
                  "\u5b8c\u6574\u7528\u6237\u540d\u786e\u8ba4",
                  "\u6b63\u78ba\u306a\u30e6\u30fc\u30b6\u30fc\u540d\u306e\u78ba\u8a8d"));
            layout.addView(confirmInput, new LinearLayout.LayoutParams(-1, activity.dp(48)));
            TextView errorView = activity.createTextView("");
            // The error line starts hidden and takes no space. DialogShowListener2 receives it
            // together with the trimmed name it compares against.
            errorView.setVisibility(View.GONE);
            layout.addView(errorView);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                  .setTitle(activity.localize("Delete account?", "\u5220\u9664\u8d26\u53f7\uff1f",
                        "\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f"))
                  .setView(layout)
                  .setNegativeButton(activity.localize("Cancel", "\u53d6\u6d88", "\u30ad\u30e3\u30f3\u30bb\u30eb"), null)
                  .setPositiveButton(activity.localize("Delete permanently", "\u6c38\u4e45\u5220\u9664",
                        "\u5b8c\u5168\u306b\u524a\u9664"), null).create();
            // The positive button is wired once the dialog is shown so the input can be checked first
            dialog.setOnShowListener(new DialogShowListener2(activity, dialog, confirmInput, trimmed, errorView, 0));
            dialog.show();
         } else {
            Toast.makeText(activity,
                  activity.localize("Refresh your signed-in session before deleting the account.",
                        "\u5220\u9664\u8d26\u53f7\u524d\u8bf7\u5237\u65b0\u767b\u5f55\u72b6\u6001\u3002",
                        "\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u524a\u9664\u3059\u308b\u524d\u306b\u30ed\u30b0\u30a4\u30f3\u72b6\u614b\u3092\u66f4\u65b0\u3057\u3066\u304f\u3060\u3055\u3044\u3002"),
                  1).show();
         }
         return;
      }
      case 28:
         activity.openSupport();
         return;
      default:
         activity.resetTabState();
      }
   }
}
