/*
 * Button that paints one centered icon drawable on top of its normal drawing instead of using
 * compound drawables. Setting non-empty text removes the icon, while null or empty text keeps it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Button;
import android.widget.TextView;

public final class IconButton extends Button {
	public IconDrawable icon;
	public int iconSize;

	public IconButton(final Context context) {
		super(context);
	}

	/**
	 * Type 0 removes the icon; a negative size becomes 0, which onDraw also treats as no icon.
	 */
	public void setIcon(final int type, final int color, final int size, final boolean draft) {
		icon = type == 0 ? null : new IconDrawable(type, color, draft);
		iconSize = Math.max(0, size);
		setCompoundDrawables(null, null, null, null);
		invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (icon == null || iconSize <= 0) {
			return;
		}
		// Centers the square icon: width 100, height 60 and size 24 give left 38 and top 18.
		final int left = (getWidth() - iconSize) / 2;
		final int top = (getHeight() - iconSize) / 2;
		icon.setBounds(left, top, left + iconSize, top + iconSize);
		icon.draw(canvas);
	}

	@Override
	public void setText(final CharSequence text, final TextView.BufferType type) {
		if (text != null && text.length() > 0) {
			icon = null;
			iconSize = 0;
		}
		super.setText(text, type);
	}
}
