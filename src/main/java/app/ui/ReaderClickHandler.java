/*
 * Routes clicks from the reader screen's controls to OnlyIdeasReaderActivity, based on the mode
 * given at construction. Modes 0 and 1 show or hide progress, 2 shows details, 3 finishes the
 * activity, and 4 opens the PDF link. Every other mode falls past the switch and opens
 * OnlyIdeasDiscussionActivity for the current paper.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.OnlyIdeasReaderActivity;

// Click handlers for the reader screen's buttons, selected by mode; the last mode opens the paper discussion.
public final class ReaderClickHandler implements View.OnClickListener {

    public final int mode;

    public final OnlyIdeasReaderActivity activity;

    public ReaderClickHandler(OnlyIdeasReaderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        OnlyIdeasReaderActivity activity = this.activity;
            switch (mode) {
                case 0:
                    int i0 = OnlyIdeasReaderActivity.backgroundColor;
                    activity.setProgressVisible(true);
                    return;
                case 1:
                    int i1 = OnlyIdeasReaderActivity.backgroundColor;
                    activity.setProgressVisible(false);
                    return;
                case 2:
                    int i3 = OnlyIdeasReaderActivity.backgroundColor;
                    activity.setDetailsVisible(true);
                    return;
                case 3:
                    int i4 = OnlyIdeasReaderActivity.backgroundColor;
                    activity.finish();
                    return;
                case 4:
                    // An empty pdfUrl shows a toast instead of opening a link.
                    if (activity.pdfUrl.isEmpty()) {
                        Toast.makeText(activity, "PDF link is not available.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activity.openLink(activity.pdfUrl);
                    return;
            }
            // Without a paper id the discussion screen is never started; only a toast is shown.
            if (activity.paperId.isEmpty()) {
                Toast.makeText(activity, "Paper discussion is not available.", Toast.LENGTH_SHORT).show();
                return;
            }
            ConversionRecord record = activity.conversionRecord;
            String fallbackTitle = activity.fallbackTitle;
            int colorBackground = OnlyIdeasDiscussionActivity.COLOR_BACKGROUND;
            Intent intent = new Intent(activity, OnlyIdeasDiscussionActivity.class);
            // With a conversion record, the intent carries its paper id, conversion id and assets
            // URL. Its title prefers record.title, then record.filename, then "Research paper";
            // for example, an empty title with filename "a.pdf" gives "a.pdf". Without a record,
            // only fallbackTitle is sent.
            if (record != null) {
                intent.putExtra("paper_id", record.paperId);
                intent.putExtra("conversion_id", record.conversionId);
                String fileName = record.filename;
                String title = record.title;
                if (!title.isEmpty()) {
                    fileName = title;
                } else if (fileName.isEmpty()) {
                    fileName = "Research paper";
                }
                intent.putExtra("title", fileName);
                intent.putExtra("assets_base_url", record.assetsBaseUrl);
            } else {
                intent.putExtra("title", fallbackTitle);
            }
            activity.startActivity(intent);
    }
}
