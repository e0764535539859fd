/*
 * When the anchor view leaves its window, dismisses the ListPopupWindow held in popup.config and
 * clears that field; attaching does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.ListPopupWindow;

public final class PopupDetachListener implements View.OnAttachStateChangeListener {
	public final SocialApi popup;

	public PopupDetachListener(SocialApi popup) {
		this.popup = popup;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		// config must be null or a ListPopupWindow.
		final ListPopupWindow window = (ListPopupWindow) popup.config;
		if (window != null) {
			window.dismiss();
		}
		popup.config = null;
	}
}
