/*
 * Handles the popup menu on an enhancement text view. Item 2 copies the view's current text to the
 * clipboard. Item 1 opens an explanation built from that text, the content's language, the user's
 * mother tongue, and the content type and id. The text is read once, before the item is checked.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

public final class EnhancementMenuListener implements PopupMenu.OnMenuItemClickListener {
	public final ChatController controller;
	public final TextView textView;
	public final String language;
	public final String contentType;
	public final String contentId;

	public EnhancementMenuListener(ChatController controller, TextView textView, String language, String contentType,
			String contentId) {
		this.controller = controller;
		this.textView = textView;
		this.language = language;
		this.contentType = contentType;
		this.contentId = contentId;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final String text = ChatController.readText(textView);
		// An empty text shows a toast and still returns true, so the click counts as handled.
		if (item.getItemId() == 2) {
			if (text.isEmpty()) {
				Toast.makeText(controller.activity,
						controller.localize("Unable to copy enhancement text", "暂时无法复制增强文本",
								"強化テキストをコピーできませんでした"),
						Toast.LENGTH_SHORT).show();
				return true;
			}
			final ClipboardManager clipboardManager = (ClipboardManager) controller.activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// With no clipboard service, the click is consumed without any feedback.
			if (clipboardManager == null) {
				return true;
			}
			clipboardManager.setPrimaryClip(
					ClipData.newPlainText("EchoMind enhancement", text));
			Toast.makeText(controller.activity,
					controller.localize("Enhancement text copied", "已复制增强文本", "強化テキストをコピーしました"),
					Toast.LENGTH_SHORT).show();

			return true;
		}
		if (item.getItemId() == 1) {
			final String motherTongue = controller.appStore.getMotherTongueType();
			controller.showExplanation(new ShareLinks(text, language, motherTongue, contentType,
					contentId, 0));
			return true;
		}
		// Returning false leaves any other menu item unhandled here.
		return false;
	}

}
