/*
 * Immutable pair of strings in which null becomes an empty string.
 */
package app.ui;

public final class TextPair3 {
   public final String first;
   public final String second;

   public TextPair3(String first, String second) {
      this.first = first == null ? "" : first;
      this.second = second == null ? "" : second;
   }
}
