/*
 * Holds two strings. The two-argument constructor sanitizes the first and normalizes the second as
 * a locale setting, while the five-argument one stores the title and hint as given.
 */
package app.ui;

public final class ValuePair {
    public final String first;
    public final String second;

    public ValuePair(String first, String second) {
        this.first = AppUtils.sanitizeBody(first);
        this.second = AppUtils.normalizeLocaleSetting(second);
    }

    public ValuePair(int page, String title, String hint, String correct, String wrong) {
        first = title;
        Math.max(0, page);
        second = hint;
        EchoMindRepository.orDefault(correct, "en");
        EchoMindRepository.orDefault(wrong, "en");
    }
}
