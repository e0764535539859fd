/*
 * Routes popup clicks to activity actions. In mode 0, a menu item id picks a language by position,
 * saves it, mirrors the mother-tongue setting when sync is on, and refreshes the screen. Other
 * activity modes map item ids 1 to 4 onto settings and notification actions. The popup-backed
 * instance, mode 2, turns a list row click into a click on the matching button.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

/**
 * Mode 0 handles the language menu; any other mode handles the settings and notification menu.
 * As an item listener it serves a button row's overflow popup.
 */
public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {
        public final int mode;
        public final MainActivity activity;

        /**
         * Holder whose config field carries the open ListPopupWindow; null means the popup is
         * already closed.
         */
        public SocialApi popup;
        public ButtonListAdapter adapter;

        public MenuItemClickListener(MainActivity activity, int mode){this.mode=mode;this.activity=activity;}

        public MenuItemClickListener(SocialApi popup, ButtonListAdapter adapter){this.mode=2;this.activity=null;this.popup=popup;this.adapter=adapter;}

        /** A popup row closes the popup and clicks the button it mirrors, while that is usable. */
        @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id){
            Button button=(Button) adapter.getItem(position);
            // The popup is dismissed and its reference cleared before the click, so the action
            // runs with the popup gone and the popup is not dismissed twice.
            if (popup.config != null) ((ListPopupWindow) popup.config).dismiss();
            popup.config=null;
            if (button.isEnabled() && button.getVisibility()==View.VISIBLE) button.performClick();
        }

        @Override public final boolean onMenuItemClick(MenuItem item){
            switch(mode){
            case 0:
                // Item ids are one-based positions: id 3 selects languageCodes[2], and ids outside
                // the table return false, which leaves the item unhandled.
                int requested = item.getItemId() - 1;
                if (requested < 0 || requested >= MainActivity.languageCodes.length) return false;
                int selected = Math.max(0, Math.min(requested, MainActivity.languageCodes.length - 1));
                // Read before saving so that the later comparison can tell whether the language
                // actually changed.
                String previousLanguage = activity.settingsStore.getAppLanguageCode();
                activity.settingsStore.setAppLanguageCode(MainActivity.languageCodes[selected]);
                // motherTongueTypes must be index-aligned with languageCodes.
                if (activity.settingsStore.isSyncMotherTongue()) activity.settingsStore.setMotherTongueType(MainActivity.motherTongueTypes[selected]);
                activity.applyLayoutDirection();
                activity.updateLanguageDescription();
                if (activity.screenTitle != null) activity.screenTitle.setText(activity.tabLabel(activity.screenMode));
                activity.refreshSections();
                activity.scheduleSettingsAutoSave();
                // The current tab is rebuilt only on a real change and only when the content area
                // exists; picking the same language again skips the rebuild.
                if (!MainActivity.languageCodes[selected].equals(previousLanguage) && activity.contentLayout != null) activity.showTab(activity.screenMode);
                Toast.makeText(activity, activity.localize(androidx.activity.SharedHelpers.appendAndBuild(new StringBuilder(), MainActivity.languageNames[selected], " selected"), "已选择"+MainActivity.languageNames[selected], androidx.activity.SharedHelpers.appendAndBuild(new StringBuilder(), MainActivity.languageNames[selected], "を選択しました")), Toast.LENGTH_SHORT).show();
                return true;
            default:
                // Ids 1 to 4 flush queued settings, refresh badges, mark notifications read, or
                // ask for reset confirmation; any other id returns false.
                if(item.getItemId()==1){activity.flushPendingSettings();activity.showStatus("Queued settings flush requested.");activity.refreshStatusLabel();}
                else if(item.getItemId()==2)activity.refreshNotificationBadges(true);
                else if(item.getItemId()==3)activity.markNotificationsRead();
                else if(item.getItemId()==4)new AlertDialog.Builder(activity).setTitle("Reset all settings?").setMessage("This asks EchoMind to reset saved settings to defaults.").setPositiveButton("Reset",new DialogChoiceListener(activity,5)).setNegativeButton("Cancel",null).show();
                else return false;
                return true;
            }
        }
    }
