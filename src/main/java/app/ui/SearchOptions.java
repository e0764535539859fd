/*
 * Plain holder for a search toggle and its label; the three-argument constructor needs a non-null
 * label, which it trims.
 */
package app.ui;

public final class SearchOptions {
	public boolean enabled;
	public String label;

	public SearchOptions() {
	}

	public SearchOptions(final int maxResults, final String label, final boolean enabled) {
		this.enabled = enabled;
		this.label = label.trim();
		Math.max(10, Math.min(100, maxResults));
	}
}
