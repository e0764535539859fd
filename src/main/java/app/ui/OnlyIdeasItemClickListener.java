/*
 * Handles taps on a paper entry, by mode. Mode 0 opens the reader, 1 opens the discussion, 2
 * selects the paper and starts its conversion, and any other mode opens the paper's url.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.OnlyIdeasReaderActivity;

public final class OnlyIdeasItemClickListener implements View.OnClickListener {
	public final int mode;
	public final OnlyIdeasActivity activity;
	public final ResearchPaper paper;

	public OnlyIdeasItemClickListener(OnlyIdeasActivity activity, ResearchPaper paper, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.paper = paper;
	}

	@Override
	public void onClick(View v) {
		switch (this.mode) {
		case 0: {
			final Intent intent = new Intent(activity, OnlyIdeasReaderActivity.class);
			// A null paper still starts the reader, only without extras. Modes 2 and above
			// dereference paper directly and need it non-null.
			if (paper != null) {
				intent.putExtra("paper_id", paper.key);
				intent.putExtra("title", paper.displayTitle());
				intent.putExtra("pdf_url", paper.url);
				final LinkPreview conversion = paper.source;
				if (conversion != null) {
					// The conversion_id extra carries the url of the paper's source preview and is
					// left out when the paper has no source.
					intent.putExtra("conversion_id", conversion.url);
				}
			}
			activity.startActivity(intent);
			break;
		}
		case 1: {
			final Intent intent = new Intent(activity, OnlyIdeasDiscussionActivity.class);
			// Same extras as the reader, minus pdf_url.
			if (paper != null) {
				intent.putExtra("paper_id", paper.key);
				intent.putExtra("title", paper.displayTitle());
				final LinkPreview conversion = paper.source;
				if (conversion != null) {
					intent.putExtra("conversion_id", conversion.url);
				}
			}
			activity.startActivity(intent);
			break;
		}
		case 2: {
			// The id is stored on the activity first, and startConversion is then given that same
			// serverFileId value.
			activity.serverFileId = paper.key;
			OnlyIdeasActivity.setStatus(activity.convertStatusView, "Selected “" + paper.displayTitle()
					+ "” for conversion.", false);
			activity.convertButton.setEnabled(true);
			activity.startConversion(activity.serverFileId);
			break;
		}
		default: {
			activity.openLink(paper.url);
			break;
		}
		}
	}
}
