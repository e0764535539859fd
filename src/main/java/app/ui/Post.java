/*
 * Holds one timeline post in final fields, all set by a single constructor. Each with* method
 * passes every field into a new Post and changes only the named ones, so a screen updates a post
 * by swapping its reference. Lists and nested objects are passed by reference and shared between
 * the copies.
 */
package app.ui;

import java.util.List;

/** Immutable post data as the timeline shows it; the with* methods return updated copies. */
public final class Post {
    public final int postId;
    public final int userId;
    public final String username;
    public final String author;
    public final String content;
    public final String createdAt;
    public final String relativeTime;
    public final String visibility;
    public final String avatarUrl;
    public final int avatarSeed;
    /**
     * following and isFollowing are separate flags. withLiked writes one value into both, while
     * friend and followDirect keep what was given.
     */
    public final boolean following;
    public final boolean friend;
    public final boolean followDirect;
    public final boolean isFollowing;
    /**
     * media, enhancements and enhancementLanguages are stored as the references passed, without
     * copy or null check. Changing such a list changes it in every copy that shares it.
     */
    public final List<MediaAttachment> media;
    public final ItemSummary quote;
    public final LinkPreview linkPreview;
    public final PostPage topComment;
    /**
     * Counters and the viewer's own flags are stored as given. Of these, only commentCount can be
     * replaced, through withCommentCount.
     */
    public final int likes;
    public final int favorites;
    public final int shares;
    public final int forwards;
    public final int commentCount;
    public final boolean liked;
    public final boolean favorited;
    public final boolean shared;
    public final boolean forwarded;
    public final List<NoteDraft> enhancements;
    public final List<String> enhancementLanguages;
    public final boolean enhancementAutoFetch;
    public final SpeechProfile gameShare;

    /**
     * The argument order matches the field order, and every with* call depends on it. Swapping two
     * neighbours of the same type, such as likes and favorites, would still compile and mix the
     * values up.
     */
    public Post(int postId, int userId, String username, String author, String content, String createdAt,
                String relativeTime, String visibility, String avatarUrl, int avatarSeed, boolean following,
                boolean friend, boolean followDirect, boolean isFollowing, List<MediaAttachment> media,
                ItemSummary quote, LinkPreview linkPreview, PostPage topComment, int likes, int favorites,
                int shares, int forwards, int commentCount, boolean liked, boolean favorited, boolean shared,
                boolean forwarded, List<NoteDraft> enhancements, List<String> enhancementLanguages,
                boolean enhancementAutoFetch, SpeechProfile gameShare) {
        this.postId = postId;
        this.userId = userId;
        this.username = username;
        this.author = author;
        this.content = content;
        this.createdAt = createdAt;
        this.relativeTime = relativeTime;
        this.visibility = visibility;
        this.avatarUrl = avatarUrl;
        this.avatarSeed = avatarSeed;
        this.following = following;
        this.friend = friend;
        this.followDirect = followDirect;
        this.isFollowing = isFollowing;
        this.media = media;
        this.quote = quote;
        this.linkPreview = linkPreview;
        this.topComment = topComment;
        this.likes = likes;
        this.favorites = favorites;
        this.shares = shares;
        this.forwards = forwards;
        this.commentCount = commentCount;
        this.liked = liked;
        this.favorited = favorited;
        this.shared = shared;
        this.forwarded = forwarded;
        this.enhancements = enhancements;
        this.enhancementLanguages = enhancementLanguages;
        this.enhancementAutoFetch = enhancementAutoFetch;
        this.gameShare = gameShare;
    }

    /**
     * Only visibility differs: withVisibility("friends") returns a post equal in every other
     * field, and the original is left unchanged.
     */
    public Post withVisibility(String visibility) {
        return new Post(postId, userId, username, author, content, createdAt, relativeTime, visibility, avatarUrl,
                avatarSeed, following, friend, followDirect, isFollowing, media, quote, linkPreview, topComment, likes,
                favorites, shares, forwards, commentCount, liked, favorited, shared, forwarded, enhancements,
                enhancementLanguages, enhancementAutoFetch, gameShare);
    }

    /** The same post with the viewer following its author or not. */
    public Post withLiked(boolean followingAuthor) {
        // followingAuthor goes into both the following and the isFollowing slots. The liked flag
        // and the like count are passed through unchanged.
        return new Post(postId, userId, username, author, content, createdAt, relativeTime, visibility, avatarUrl,
                avatarSeed, followingAuthor, friend, followDirect, followingAuthor, media, quote, linkPreview, topComment,
                likes, favorites, shares, forwards, commentCount, liked, favorited, shared, forwarded, enhancements,
                enhancementLanguages, enhancementAutoFetch, gameShare);
    }

    /** The same post with another comment count. */
    public Post withCommentCount(int count) {
        // count goes into the commentCount slot unchecked, so a negative value is stored as is.
        return new Post(postId, userId, username, author, content, createdAt, relativeTime, visibility, avatarUrl,
                avatarSeed, following, friend, followDirect, isFollowing, media, quote, linkPreview, topComment, likes,
                favorites, shares, forwards, count, liked, favorited, shared, forwarded, enhancements,
                enhancementLanguages, enhancementAutoFetch, gameShare);
    }
}
