/*
 * Posts one reaction for a post to the social API and parses the reply into an InteractionState.
 * The request completes inside execute, which returns the parsed state or throws, so HTTP, IO and
 * JSON failures reach the caller as the declared exceptions.
 */
package app.ui;

import app.agent.http.AgentApiClient;

import art.lazying.echomind.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Sends a like, share or favorite for a post, depending on the mode.
public final class PostReactionRequest {
    public final int mode;
    public final MainActivity activity;
    public final Post post;

    public PostReactionRequest(
            MainActivity activity,
            Post post,
            int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.post = post;
    }

    /**
     * Mode 0 calls /like, mode 1 /share and any other value /favorite. Each sends a body like
     * {"post_id":42} with the session id from the repository's config, which must be an
     * AccountStore or the cast throws ClassCastException.
     */
    public final InteractionState execute()
            throws HttpErrorException, IOException, JSONException {
        switch (mode) {
            case 0: {
                SocialApi repository = activity.postRepository;
                int postId = post.postId;
                JSONObject body = new JSONObject().put("post_id", postId);
                return SocialApi.parseInteractionState(AgentApiClient.postJson("/api/social/post/like", ((AccountStore) repository.config).getSessionId(), body));
            }
            case 1: {
                SocialApi repository = activity.postRepository;
                int postId = post.postId;
                JSONObject body = new JSONObject().put("post_id", postId);
                return SocialApi.parseInteractionState(AgentApiClient.postJson("/api/social/post/share", ((AccountStore) repository.config).getSessionId(), body));
            }
            default: {
                SocialApi repository = activity.postRepository;
                int postId = post.postId;
                JSONObject body = new JSONObject().put("post_id", postId);
                return SocialApi.parseInteractionState(AgentApiClient.postJson("/api/social/post/favorite", ((AccountStore) repository.config).getSessionId(), body));
            }
        }
    }
}
