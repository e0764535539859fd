/*
 * Spinner selection listener with two modes chosen by the marker. Mode 0 snaps a plain Spinner
 * back to its first entry. The other mode switches an OnlyIdeasDiscussionActivity to the picked
 * language. That switch updates the activity's fields, rebuilds and re-caches the loaded brief
 * with the new language, re-renders, then saves the preference in the background through
 * DiscussionTask. The source is cast according to the mode, so it must be a Spinner for mode 0 and
 * the discussion activity otherwise.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;

import java.util.ArrayList;

public final class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener {
    /** 0 resets the spinner when the second entry is picked, otherwise the discussion language changes. */
    private final int mode;
    private final KeyEvent.Callback source;

    public LanguageSpinnerListener(KeyEvent.Callback source, int marker) {
                mode = marker;this.source=source;   }
    @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id){switch(mode){case 0:resetSelection(position);break;default:languageSelected(p,v,position,id);break;}}
    @Override public void onNothingSelected(AdapterView<?> p){handleNothingSelected(p);}
    private void handleNothingSelected(AdapterView<?> ignored) {}

    private void resetSelection(int position) {
        // Only index 1 is reverted; any other pick stays selected.
        if (position == 1) ((Spinner)source).setSelection(0);
    }

    private void languageSelected(AdapterView<?> parent, View view, int position, long id) {
        OnlyIdeasDiscussionActivity self=(OnlyIdeasDiscussionActivity)source;
        // Picks are ignored while an analysis is running.
        if (self.analyzing || position < 0) return;
        String[] codes = OnlyIdeasActivity.languageCodes;
        // Positions beyond the code table are ignored rather than indexed.
        if (position >= codes.length) return;
        final String language = AppUtils.trimOrEmpty(codes[position]);
        // An empty code, or the code already in use, causes no reload and no save.
        if (language.isEmpty() || language.equals(self.languageCode)) return;
        self.languageCode = language; self.requestId++; self.briefLoaded = false;
        ResearchPaperPayload brief = self.brief;
        if (brief != null) {
            String paperId = OnlyIdeasRepository.clean(brief.paperId);
            String title = OnlyIdeasRepository.clean(brief.conversionId);
            // A blank title becomes "Research paper".
            String category = OnlyIdeasRepository.clean(brief.title).isEmpty() ? "Research paper" : OnlyIdeasRepository.clean(brief.title);
            String summary = OnlyIdeasRepository.clean(brief.threadId);
            String paperLanguage = OnlyIdeasRepository.clean(language).isEmpty() ? "english" : OnlyIdeasRepository.clean(language);
            String url = OnlyIdeasRepository.clean(brief.assetsBaseUrl);
            // Relative paths are resolved against the backend address.
            String resolvedUrl = url.startsWith("/") ? ServerConfig.hostConfig.resolveUrl(url) : url;
            // The message list is copied, with null treated as empty, so the new payload does not
            // share the old list.
            ArrayList items = brief.messages == null ? new ArrayList<>() : new ArrayList<>(brief.messages);
            // The rebuilt payload carries the new language and an empty sixth field, and replaces
            // self.brief before caching.
            ResearchPaperPayload updated = self.brief = new ResearchPaperPayload(paperId,title,category,summary,paperLanguage,"",resolvedUrl,items);
            self.discussionStore.cacheDiscussion(updated); self.renderChat();
        }
        // The status line is set before the save is queued on the executor.
        self.setStatus("Saving preferred language...", false);
        self.executor.execute(new DiscussionTask(self,language, 0));
    }

}
