package app.search;

import app.ui.OnlyIdeasRepository;
import app.ui.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One paper search or research job as the server reports it: the query, its ids and model, the
 * status with any error, and the papers found so far.
 */
public final class OperationResult {
    public final String query;
    public final String searchId;
    public final String jobId;
    public final String model;
    public final String status;
    public final String error;
    public final List<SearchResult> papers;

    public OperationResult(String query, String searchId, String jobId, String model, String status, String error, List<SearchResult> papers) {
        this.query = OnlyIdeasRepository.clean(query);
        this.searchId = OnlyIdeasRepository.clean(searchId);
        this.jobId = OnlyIdeasRepository.clean(jobId);
        this.model = OnlyIdeasRepository.clean(model);
        this.status = OnlyIdeasRepository.clean(status);
        this.error = OnlyIdeasRepository.clean(error);
        this.papers = papers == null ? Collections.<SearchResult>emptyList() : Collections.unmodifiableList(new ArrayList<>(papers));
    }

    public static OperationResult empty() {
        return new OperationResult("", "", "", "codex-5.3-spark", "completed", "", null);
    }

    public boolean isComplete() {
        return "completed".equals(status);
    }

    /** Still running on the server: neither completed nor failed with an error. */
    public boolean isPending() {
        return !isComplete() && error.isEmpty();
    }
}
