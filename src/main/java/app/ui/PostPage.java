package app.ui;

import java.util.ArrayList;
import java.util.List;

/** Immutable post data; the with* methods return updated copies. */
public final class PostPage {
    public final int postId;
    public final int authorId;
    public final int commentCount;
    public final int likeCount;
    public final String source;
    public final String title;
    public final String body;
    public final String imageUrl;
    public final int depth;
    public final int limit;
    public final boolean hasMore;
    public final int offset;
    public final List items;

    /**
     * Null strings become empty, except source, which defaults to "echomind". A null items list
     * becomes a new empty list, so no field is ever null.
     */
    public PostPage(int postId, int authorId, int commentCount, int likeCount, String source,
                    String title, String body, String imageUrl, int depth, int limit,
                    boolean hasMore, int offset, List items) {
        this.postId = postId;
        this.authorId = authorId;
        this.commentCount = commentCount;
        this.likeCount = likeCount;
        this.source = source == null ? "echomind" : source;
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.depth = depth;
        this.limit = limit;
        this.hasMore = hasMore;
        this.offset = offset;
        this.items = items == null ? new ArrayList<>() : items;
    }

    /**
     * A negative limit clamps to 0, so -5 becomes 0. The same items list is passed to the copy.
     */
    public PostPage withLimit(int limit, boolean hasMore) {
        return new PostPage(postId, authorId, commentCount, likeCount, source, title, body,
                imageUrl, depth, Math.max(0, limit), hasMore, offset, items);
    }

    /**
     * A negative offset clamps to 0; every other field carries over unchanged.
     */
    public PostPage withOffset(int offset) {
        return new PostPage(postId, authorId, commentCount, likeCount, source, title, body,
                imageUrl, depth, limit, hasMore, Math.max(0, offset), items);
    }
}
