/*
 * An IllegalStateException subtype with message and message-plus-cause constructors; its CODE
 * constant is always 0.
 */
package app.ui;

public final class AppStateException extends IllegalStateException {
   public static final int CODE;

   static {
      CODE = 0;
   }


   public AppStateException(String message) {
      super(message);
   }

   public AppStateException(String message, Throwable cause) {
      super(message, cause);
   }
}
