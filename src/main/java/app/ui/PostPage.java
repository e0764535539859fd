package app.ui;

import java.util.ArrayList;
import java.util.List;

/** Immutable comment data; the with* methods return updated copies. */
public final class PostPage {
    public final int commentId;
    public final int postId;
    public final int parentId;
    public final int userId;
    public final String username;
    public final String content;
    public final String relativeTime;
    public final String avatarUrl;
    public final int avatarSeed;
    public final int likes;
    public final boolean liked;
    public final int replyCount;
    public final List enhancements;

    /**
     * Null strings become empty, except username, which defaults to "echomind". A null
     * enhancements list becomes a new empty list, so no field is ever null.
     */
    public PostPage(int commentId, int postId, int parentId, int userId, String username,
                    String content, String relativeTime, String avatarUrl, int avatarSeed, int likes,
                    boolean liked, int replyCount, List enhancements) {
        this.commentId = commentId;
        this.postId = postId;
        this.parentId = parentId;
        this.userId = userId;
        this.username = username == null ? "echomind" : username;
        this.content = content == null ? "" : content;
        this.relativeTime = relativeTime == null ? "" : relativeTime;
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        this.avatarSeed = avatarSeed;
        this.likes = likes;
        this.liked = liked;
        this.replyCount = replyCount;
        this.enhancements = enhancements == null ? new ArrayList<>() : enhancements;
    }

    /**
     * A negative like count clamps to 0, so -5 becomes 0. The same enhancements list is passed to
     * the copy.
     */
    public PostPage withLikes(int likes, boolean liked) {
        return new PostPage(commentId, postId, parentId, userId, username, content, relativeTime,
                avatarUrl, avatarSeed, Math.max(0, likes), liked, replyCount, enhancements);
    }

    /**
     * A negative reply count clamps to 0; every other field carries over unchanged.
     */
    public PostPage withReplyCount(int replyCount) {
        return new PostPage(commentId, postId, parentId, userId, username, content, relativeTime,
                avatarUrl, avatarSeed, likes, liked, Math.max(0, replyCount), enhancements);
    }
}
