/*
 * Handles confirm actions in popups and dialogs: a text-enhancement menu, account deletion,
 * comment editing and OnlyIdeas paper settings. Each action code decides how the Object slots are
 * cast. The usual pattern is to validate input on the UI thread, lock the dialog's controls and
 * show progress text, then run the request on the host activity's executor, passing those controls
 * to the task.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;

import java.util.List;

public final class DialogClickListener4 implements View.OnClickListener {
    public final int action;
    public final Object host;
    /**
     * The two constructors fill extra from different parameters: the typed one uses its last view,
     * the generic one uses its third argument.
     */
    public final View anchor;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object extra;

    public DialogClickListener4(MainActivity mainActivity, EditText editText, Object obj, KeyEvent.Callback callback, KeyEvent.Callback callback2, TextView textView, int i) {
        this.action = i;
        this.host = mainActivity;
        this.anchor = editText;
        this.first = obj;
        this.second = callback;
        this.third = callback2;
        this.extra = textView;
    }

    public DialogClickListener4(Object obj, View view, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.action = i;
        this.host = obj;
        this.anchor = view;
        this.extra = obj2;
        this.first = obj3;
        this.second = obj4;
        this.third = obj5;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChatController chatController = (ChatController) this.host;
                IconButton iconButton = (IconButton) this.anchor;
                TextView textView = (TextView) this.extra;
                String language = (String) this.first;
                String contentType = (String) this.second;
                String contentId = (String) this.third;
                // A cancelled controller ignores the tap. Otherwise a menu with Explain (id 1) and
                // Copy text (id 2) is anchored to the button and handled by
                // EnhancementMenuListener, which receives the text view and the content language,
                // type and id.
                if (!chatController.cancelled) {
                    PopupMenu popupMenu = new PopupMenu(chatController.activity, iconButton);
                    popupMenu.getMenu().add(0, 1, 0, chatController.localize("Explain", "解释", "説明"));
                    popupMenu.getMenu().add(0, 2, 1, chatController.localize("Copy text", "复制文本", "テキストをコピー"));
                    popupMenu.setOnMenuItemClickListener(new EnhancementMenuListener(chatController, textView, language, contentType, contentId));
                    popupMenu.show();
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.host;
                EditText editText = (EditText) this.anchor;
                String str4 = (String) this.first;
                Button button = (Button) this.second;
                AlertDialog alertDialog = (AlertDialog) this.third;
                TextView textView2 = (TextView) this.extra;
                int i = MainActivity.INK_COLOR;
                // The typed confirmation must match the stored username under equalsTrimmed; a
                // mismatch sets a field error and leaves every control enabled.
                if (!ReportTypes.equalsTrimmed(str4, editText.getText().toString())) {
                    editText.setError(mainActivity.localize("Username must match exactly.", "用户名必须完全匹配。", "ユーザー名が完全に一致する必要があります。"));
                    return;
                }
                // The field, the confirm button and the negative button are locked before the
                // request so they cannot be pressed again while the deletion runs.
                editText.setEnabled(false);
                button.setEnabled(false);
                alertDialog.getButton(-2).setEnabled(false);
                textView2.setText(mainActivity.localize("Deleting account...", "正在删除账号...", "アカウントを削除中..."));
                textView2.setTextColor(mainActivity.mutedColor);
                textView2.setVisibility(View.VISIBLE);
                // A fresh attempt stamp from the account repository goes to ActionTask along with
                // the username, dialog, field and status view.
                StampedText accessToken = mainActivity.accountRepository.nextAttempt();
                mainActivity.backgroundExecutor.execute(new ActionTask(mainActivity, str4, alertDialog, editText, textView2, accessToken, 9));
                return;
            case 2:
                MainActivity mainActivity2 = (MainActivity) this.host;
                EditText editText2 = (EditText) this.anchor;
                InputPanelState inputPanelState = (InputPanelState) this.first;
                AlertDialog alertDialog2 = (AlertDialog) this.second;
                Button button2 = (Button) this.third;
                TextView textView3 = (TextView) this.extra;
                // The text is read with textOf and passed through truncateWords before validation,
                // so both the empty check and the unchanged check use the shortened text.
                String truncateWords = MainActivity.truncateWords(MainActivity.textOf(editText2));
                if (truncateWords.isEmpty()) {
                    editText2.setError("Comment cannot be empty.");
                    return;
                }
                // Unchanged text closes the dialog without sending a request.
                if (truncateWords.equals(inputPanelState.holder.content)) {
                    alertDialog2.dismiss();
                    return;
                }
                editText2.setError(null);
                editText2.setEnabled(false);
                button2.setEnabled(false);
                button2.setText("Saving...");
                alertDialog2.getButton(-2).setEnabled(false);
                textView3.setText("Updating comment...");
                textView3.setVisibility(View.VISIBLE);
                // The comment id comes from the same holder whose content was compared above.
                int commentId = inputPanelState.holder.commentId;
                mainActivity2.backgroundExecutor.execute(new MainTaskRunnable2(mainActivity2, commentId, truncateWords, alertDialog2, editText2, button2, textView3));
                return;
            default:
                OnlyIdeasActivity onlyIdeasActivity = (OnlyIdeasActivity) this.host;
                Spinner spinner = (Spinner) this.anchor;
                List list = (List) this.extra;
                Spinner spinner2 = (Spinner) this.first;
                Spinner spinner3 = (Spinner) this.second;
                AlertDialog alertDialog3 = (AlertDialog) this.third;
                // The language comes from languageCodes at the first spinner's position. The model
                // index is clamped into the list, so position -1 with three entries gives index 0.
                // The third spinner's position is shifted up by one, so its first entry means 1.
                answerStreamer.PaperSelection paperSelection = new answerStreamer.PaperSelection(OnlyIdeasActivity.languageCodes[spinner.getSelectedItemPosition()], (String) list.get(Math.min(Math.max(0, spinner2.getSelectedItemPosition()), list.size() - 1)), spinner3.getSelectedItemPosition() + 1, list);
                // Only the positive button is disabled before SettingsSaveTask runs.
                alertDialog3.getButton(-1).setEnabled(false);
                onlyIdeasActivity.executor.execute(new SettingsSaveTask(onlyIdeasActivity, paperSelection, alertDialog3, 0));
                return;
        }
    }
}
