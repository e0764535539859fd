package app.ui;

/** How the signed-in viewer relates to a profile: their id, whether they follow it, whether friends. */
public final class ViewerState {
    public final int userId;
    public final boolean following;
    public final boolean isFriend;

    public ViewerState(int userId, boolean following, boolean isFriend) {
        this.userId = userId;
        this.following = following;
        this.isFriend = isFriend;
    }
}
