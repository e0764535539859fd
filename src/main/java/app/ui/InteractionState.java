package app.ui;

/**
 * The viewer's like, favorite and share flags of a post with the counts; a count of -1 was not
 * reported.
 */
public final class InteractionState {
    public final boolean liked;
    public final boolean favorited;
    public final boolean shared;
    public final int likes;
    public final int favorites;
    public final int shares;

    public InteractionState(boolean liked, boolean favorited, boolean shared, int likes, int favorites, int shares) {
        this.liked = liked;
        this.favorited = favorited;
        this.shared = shared;
        this.likes = likes;
        this.favorites = favorites;
        this.shares = shares;
    }
}
