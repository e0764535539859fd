/*
 * Sign-in state made of a user id, a label, a count and a handle.
 */
package app.ui;

import app.text.Strings;

public final class SignInState {
    public final int userId;
    public final String label;
    public final int count;
    public final String handle;

    public SignInState(int i, String str, int i2, String str2) {
        this.userId = i;
        this.label = str;
        this.count = i2;
        // Only the handle is normalized here: null becomes empty and the rest is trimmed. The
        // label is stored as given.
        this.handle = str2 == null ? "" : str2.trim();
    }

    public static SignInState fromSession(String str, SenderInfo senderInfo, String str2, int i) {
        // Arguments are reordered for the (label, id, handle, count) constructor, and a null
        // sender gives id 0.
        return new SignInState(str, senderInfo == null ? 0 : senderInfo.id, str2, i);
    }

    public static SignInState signedIn(int i, String str) {
        // Builds userId 3 with the label "Signed in as @" plus the trimmed name. A negative count
        // becomes 0, and a null name gives an empty handle.
        return new SignInState(3, Strings.concat("Signed in as @", str == null ? "" : str.trim()), Math.max(0, i), str == null ? "" : str.trim());
    }

    public static SignInState signedOut() {
        return new SignInState(2, "Signed out or visitor", 0, "");
    }

    /**
     * All four parts must be set: a non-empty label and handle and a positive id and count.
     * signedOut has count 0, so it is never complete. signedIn is complete only with a count of at
     * least 1 and a non-blank name.
     */
    public boolean isComplete() {
        return !this.label.isEmpty() && this.userId > 0 && !this.handle.isEmpty() && this.count > 0;
    }

    public SignInState(String str, int i, String str2, int i2) {
        this.label = str == null ? "" : str.trim();
        this.userId = i;
        this.handle = str2 == null ? "" : str2.trim();
        this.count = i2;
    }
}
