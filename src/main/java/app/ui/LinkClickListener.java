/*
 * Opens one link of a search result in OnlyIdeasActivity when clicked, with the mode choosing
 * which field to use.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.OnlyIdeasActivity;

public final class LinkClickListener implements View.OnClickListener {
    public final int mode;
    public final OnlyIdeasActivity activity;
    public final SearchResult item;

    public LinkClickListener(OnlyIdeasActivity activity, SearchResult item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 opens item.url. Mode 1 appends item.doi to the doi.org resolver prefix. Any other
        // mode opens item.pdfUrl.
        if (this.mode != 0) {
            if (this.mode != 1) {
                this.activity.openLink(this.item.pdfUrl);
                return;
            }
            OnlyIdeasActivity onlyIdeasActivity = this.activity;
            StringBuilder sb = new StringBuilder("https://doi.org/");
            onlyIdeasActivity.openLink(sb.append(this.item.doi).toString());
            return;
        }
        this.activity.openLink(this.item.url);
    }
}
