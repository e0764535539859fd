/*
 * Immutable holder for three strings in which a null argument is stored as an empty string, so the
 * fields are never null.
 */
package app.ui;

public final class TextTriple {
   public final String first;
   public final String second;
   public final String third;

   public TextTriple(String first, String second, String third) {
      super();
      this.first = first == null ? "" : first;
      this.second = second == null ? "" : second;
      this.third = third == null ? "" : third;
   }
}
