/*
 * Failure handler with three modes set by the constructor. It shows a retry state on a comment
 * panel, shows a retry state on a reply panel, or ends speech recognition with empty text and
 * "auto".
 */
package app.ui;

import android.view.View;
import art.lazying.echomind.MainActivity;

public final class RetryRunnable implements Runnable {
	public final int mode;
	public final int id;
	/**
	 * Holds a CommentPanel, InputPanelState or SpeechRecognitionListener, matching mode.
	 */
	public final Object target;

	public RetryRunnable(final int id, final CommentPanel target) {
		this.mode = 0;
		this.id = id;
		this.target = target;
	}

	public RetryRunnable(final int id, final MainActivity activity, final InputPanelState target) {
		this.mode = 1;
		this.id = id;
		this.target = target;
	}

	public RetryRunnable(final SpeechRecognitionListener target, final int id) {
		this.mode = 2;
		this.target = target;
		this.id = id;
	}

	@Override
	public void run() {
		switch (mode) {
		case 0: {
			final CommentPanel commentPanel = (CommentPanel) target;
			// Acts only while this load is still current and the panel is attached: with loadId 5,
			// a runnable made for id 4 does nothing.
			if (id == commentPanel.loadId && commentPanel.container.getParent() != null) {
				commentPanel.loading = false;
				commentPanel.statusText.setText("Could not load comments. Check the backend connection, then retry.");
				commentPanel.retryButton.setText("Retry");
				commentPanel.retryButton.setVisibility(View.VISIBLE);
				commentPanel.retryButton.setEnabled(true);
			}
			break;
		}
		case 1: {
			final InputPanelState inputPanelState = (InputPanelState) target;
			// Same guard for replies, comparing against the panel's mode field and checking its
			// bubble attachment.
			if (id == inputPanelState.mode && MainActivity.isBubbleAttached(inputPanelState)) {
				inputPanelState.ready = false;
				inputPanelState.secondaryButton.setText("Retry replies");
				inputPanelState.secondaryButton.setEnabled(true);
				inputPanelState.errorText.setText("Could not load replies. Retry when online.");
				inputPanelState.errorText.setVisibility(View.VISIBLE);
			}
			break;
		}
		default: {
			final SpeechRecognitionListener listener = (SpeechRecognitionListener) target;
			// Ends recognition for this id with empty text and "auto".
			listener.finishWith(id, "", "auto");
			break;
		}
		}
	}
}
