/*
 * Routes one click handler to one of eight behaviors picked by mode, with each branch reading the
 * same five fields under its own casts. Voice buttons (modes 0, 1, 5 and 6) play audio for a
 * message or comment, or ask for it over the activity's socket or a background task. Mode 2
 * declines a game invite, mode 3 loads comment enhancement cards, mode 4 starts a shared
 * challenge, and any other mode deletes a post from a confirm dialog. Slow work goes to
 * activity.backgroundExecutor as task objects, after the tapped buttons are disabled or put into a
 * loading state.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import org.json.JSONObject;

// Shared click listener; the mode selects which button of the activity it serves.
public final class ActionClickListener7 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; the two typed constructors fix it at 4 and 2, and the general
     * one takes it from the caller.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * model, view and extra are untyped so every mode can reuse them; onClick casts each to the
     * type its branch expects, so a listener built with the wrong objects for its mode throws
     * ClassCastException on the first click.
     */
    public final Object model;
    public final Object view;
    public final Object extra;

    /**
     * General constructor; its argument order is model, extra, view, which differs from the field
     * order.
     */
    public ActionClickListener7(
            MainActivity activity,
            Object model,
            Object extra,
            Object view,
            int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.model = model;
        this.extra = extra;
        this.view = view;
    }

    /**
     * Mode 4 form: the profile goes to model, the button to view and the status text to extra,
     * matching the casts in case 4.
     */
    public ActionClickListener7(
            MainActivity activity,
            SpeechProfile model,
            IconButton view,
            TextView extra

    ) {
        this.mode = 4;
        this.activity = activity;
        this.model = model;
        this.view = view;
        this.extra = extra;
    }

    /**
     * Mode 2 form: the string goes to extra and the two buttons go to view and model, so case 2
     * can disable both after answering.
     */
    public ActionClickListener7(MainActivity activity, String groupId, IconButton View1, IconButton View2) {
        this.mode = 2;
        this.activity = activity;
        this.extra = groupId;
        this.view = View1;
        this.model = View2;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            // Voice playback for a group message; when canUseVoice is false the click does
            // nothing.
            case 0: {
                MainActivity activity = this.activity;
                ChatMessage3 model = (ChatMessage3) this.model;
                String label = (String) this.extra;
                IconButton view = (IconButton) this.view;
                int inkColor = MainActivity.INK_COLOR;
                if (activity.canUseVoice()) {
                    // A non-positive id means the message has no server id yet, so there is
                    // nothing to request voice for.
                    if (model.messageId <= 0) {
                        Toast.makeText(activity, "Message must finish sending before voice playback.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String enhancementType = EchoMindRepository.normalizeLanguage(label);
                    if (enhancementType.trim().isEmpty()) {
                        Toast.makeText(activity, "Choose an enhancement language first.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The voice model from getStatusLabel is part of both the audio lookup and the
                    // request key, so switching it misses audio stored for another model.
                    String voiceModel = activity.getStatusLabel(model);
                    String audioText = EchoMindRepository.cleanField(model.getEnhancementAudioText(enhancementType, voiceModel));
                    // Audio text already on the message skips the socket round trip, and
                    // togglePlayback receives the tapped button along with it.
                    if (!audioText.isEmpty()) {
                        activity.togglePlayback(view, audioText);
                        break;
                    }
                    // When the activity's deleting flag is false, no request is sent and
                    // reloadAfterStart is called instead.
                    if (!activity.deleting) {
                        Toast.makeText(activity, "Generated voice is temporarily unavailable.", Toast.LENGTH_SHORT).show();
                        activity.reloadAfterStart();
                        break;
                    }
                    // The connection is requested before the payload is built. The send below
                    // still fails if the socket is not open by then, and WebSocketClient.send also
                    // refuses AI event types while AI processing is not allowed.
                    activity.connectFriendsSocket();
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("type", "group_refetch_language_voice");
                        // Both id keys carry the same messageId, e.g. 42 for group_message_id and
                        // message_id; group_id is added only when an active group exists.
                        payload.put("group_message_id", model.messageId);
                        payload.put("message_id", model.messageId);
                        payload.put("enhancement_type", enhancementType);
                        payload.put("voice_model", voiceModel);
                        GroupSummary group = activity.activeGroup;
                        if (group != null) {
                            payload.put("group_id", group.id);
                        }
                        WebSocketClient socket = activity.socketClient;
                        // A null client and a refused send get the same offline message and
                        // register no key, so the button never enters the loading state.
                        if (socket == null || !socket.send(payload)) {
                            Toast.makeText(activity, "Voice request failed. Group socket is offline.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The button is stored under this key in buttonsByKey, and the key is
                        // added to requestedVoiceKeys, only after a successful send, so a failed
                        // send leaves no pending entry.
                        String key = MainActivity.buildKey(model.messageId, "group", enhancementType, voiceModel);
                        activity.buttonsByKey.put(key, view);
                        activity.requestedVoiceKeys.add(key);
                        activity.updatePlayButton(view, "loading");
                        Toast.makeText(activity, "Preparing " + MainActivity.nativeLanguageName(enhancementType) + " voice with " + voiceModel + "...", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Toast.makeText(activity, "Voice request failed.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                break;
            }
            // Delegates entirely to playVoiceMessage with the message, language and button.
            case 1: {
                MainActivity activity = this.activity;
                ChatMessage message = (ChatMessage) this.model;
                String enhancementType = (String) this.extra;
                IconButton button = (IconButton) this.view;
                int inkColor = MainActivity.INK_COLOR;
                activity.playVoiceMessage(message, enhancementType, button);
                break;
            }
            // Answers the invite with false and disables both buttons so neither can be tapped
            // again.
            case 2: {
                MainActivity activity = this.activity;
                String target = (String) this.extra;
                IconButton button1 = (IconButton) this.view;
                IconButton button2 = (IconButton) this.model;
                int inkColor = MainActivity.INK_COLOR;
                activity.respondGameInvite(target, false);
                button1.setEnabled(false);
                button2.setEnabled(false);
                break;
            }

            case 3: {
                MainActivity activity = this.activity;
                InputPanelState postPage = (InputPanelState) this.model;
                ViewGroup enhancementCard = (LinearLayout) this.extra;
                IconButton button = (IconButton) this.view;
                int inkColor = MainActivity.INK_COLOR;
                // The holder must exist and have a positive comment id; otherwise a toast reports
                // the missing server id.
                if (postPage.holder != null && postPage.holder.commentId > 0) {
                    LinearLayout comment_enhancements = null;
                    int index = 0;
                    // Find the container tagged for comment enhancement cards.
                    while (true) {
                        if (index >= enhancementCard.getChildCount()) {
                            break;
                        }
                        View childAt = enhancementCard.getChildAt(index);
                        Object tag = childAt.getTag();
                        // Only direct children are checked, and the first LinearLayout whose tag
                        // equals the string wins; calling equals on the literal keeps a null tag
                        // from throwing.
                        if ((childAt instanceof LinearLayout) && "comment_enhancements".equals(tag)) {
                            comment_enhancements = (LinearLayout) childAt;
                            break;
                        }
                        index++;
                    }
                    // Without that container the click returns silently, leaving the button
                    // enabled and its text unchanged.
                    if (comment_enhancements == null) {
                        return;
                    }
                    // The current label is captured before it is replaced with Loading..., and it
                    // is handed to UiTask5 together with the button and the container.
                    String label = button.getText().toString();
                    button.setEnabled(false);
                    button.setText("Loading...");
                    // Old cards are cleared so only the loading note shows while the fetch runs.
                    comment_enhancements.setVisibility(View.VISIBLE);
                    comment_enhancements.removeAllViews();
                    TextView loadingNote = activity.makeEmptyLabel("Fetching comment enhancement cards...");
                    loadingNote.setPadding(0, activity.dp(5), 0, activity.dp(3));
                    comment_enhancements.addView(loadingNote);
                    // The fetch runs on backgroundExecutor with the holder, button, container and
                    // saved label.
                    activity.backgroundExecutor.execute(new UiTask5(activity, postPage.holder, button, comment_enhancements, label, 8));
                } else {
                    Toast.makeText(activity, "This comment is missing a server id", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // Starts a shared challenge; a null profile or an empty label shows the unavailable
            // message, and a blank session id shows the sign-in message.
            case 4: {
                MainActivity activity = this.activity;
                SpeechProfile profile = (SpeechProfile) this.model;
                IconButton speakButton = (IconButton) this.view;
                TextView statusView = (TextView) this.extra;
                int inkColor = MainActivity.INK_COLOR;
                if (profile != null && !profile.label.isEmpty()) {
                    if (activity.settingsStore.getSessionId().trim().isEmpty()) {
                        // localize takes the English, Chinese and Japanese text; the last argument
                        // of showStatus is true for the refusal messages and false for the
                        // progress message.
                        MainActivity.showStatus(statusView, activity.localize(
                                "Sign in to play this challenge.",
                                "登录后即可参与此挑战。",
                                "このチャレンジをプレイするにはログインしてください。"
                        ), true);
                        break;
                    }
                    // startingChallengeId acts as a single-start guard. It is set to the profile
                    // label before UiTask4 is queued, and while it is non-empty every further tap,
                    // for any challenge, gets the already-starting message.
                    if (activity.startingChallengeId.isEmpty()) {
                        activity.startingChallengeId = profile.label;
                        speakButton.setEnabled(false);
                        speakButton.setText(activity.localize("Starting...", "正在启动…", "開始中…"));
                        MainActivity.showStatus(statusView, activity.localize("Starting challenge...", "正在启动挑战…", "チャレンジを開始中…"), false);
                        activity.backgroundExecutor.execute(new UiTask4(activity, profile, speakButton, statusView, 16));
                        break;
                    }
                    MainActivity.showStatus(statusView, activity.localize(
                            "Another challenge is already starting.",
                            "另一个挑战正在启动。",
                            "別のチャレンジを開始しています。"
                    ), true);
                    break;
                }
                MainActivity.showStatus(statusView, activity.localize(
                        "This shared challenge is unavailable.",
                        "这个分享的挑战不可用。",
                        "この共有チャレンジは利用できません。"
                ), true);
                break;
            }

            // Comment voice playback: extra holds the NoteDraft whose label names the language.
            case 5: {
                MainActivity activity = this.activity;
                PostPage postPage = (PostPage) this.model;
                NoteDraft translation = (NoteDraft) this.extra;
                IconButton button = (IconButton) this.view;
                int inkColor = MainActivity.INK_COLOR;
                String enhancementType = translation.label;
                if (postPage == null || postPage.commentId <= 0) {
                    Toast.makeText(activity, "This comment is missing a server id", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Unsupported languages stop here with a toast built from the language's display
                // name.
                if (!MainActivity.isSupportedLanguage(enhancementType)) {
                    Toast.makeText(activity, MainActivity.languageDisplayName(enhancementType).concat(" comment TTS is not available on this server path yet"), Toast.LENGTH_SHORT).show();
                    break;
                }
                String voiceModel = activity.settingsStore.getAiVoiceModel();
                // Key for this comment, language and voice model. For comment 17, label "en" and
                // voice model "v1" it is comment:17:en:v1, so changing either setting misses the
                // audio stored on the button.
                String keyPrefix = "comment:" + postPage.commentId + ":" + enhancementType + ":" + voiceModel;
                Object tag = button.getTag();
                // Reuse audio already cached on the button for the same key.
                if (tag instanceof TextPair2) {
                    TextPair2 cached = (TextPair2) tag;
                    // The stored pair must match the key exactly and hold non-blank audio;
                    // anything else falls through to a fresh request.
                    if (keyPrefix.equals(cached.first) && !cached.second.trim().isEmpty()) {
                        activity.togglePlayback(button, cached.second);
                        break;
                    }
                }
                if (!activity.deleting) {
                    Toast.makeText(activity, "Generated voice is temporarily unavailable.", Toast.LENGTH_SHORT).show();
                    activity.reloadAfterStart();
                    break;
                }
                // The button is disabled and shown as loading, then its original text and the key
                // are passed to UiTask along with the button.
                CharSequence originalLabel = button.getText();
                button.setEnabled(false);
                activity.updatePlayButton(button, "loading");
                activity.backgroundExecutor.execute(new UiTask(activity, postPage, enhancementType, voiceModel, button, keyPrefix, originalLabel));
                break;
            }

            // Plays AI message voice only when a URL exists and the enhancement data matches the
            // current voice model. That is the user's model for the user's own messages and the AI
            // model otherwise; if either check fails, voice generation is requested instead.
            case 6: {
                MainActivity activity = this.activity;
                AiMessageRef aiMessage = (AiMessageRef) this.model;
                String postId = (String) this.extra;
                IconButton speakButton = (IconButton) this.view;
                JSONObject enhancement = MainActivity.findEnhancementData(aiMessage, postId);
                String audioUrl = MainActivity.buildAudioUrl(enhancement);
                if (audioUrl.isEmpty() || !MainActivity.matchesVoiceModel(aiMessage.mine
                        ? activity.settingsStore.getUserVoiceModel()
                        : activity.settingsStore.getAiVoiceModel(), enhancement)) {
                    activity.requestVoiceGeneration(aiMessage, postId);
                    break;
                }
                activity.togglePlayback(speakButton, audioUrl);
                break;
            }

            // Confirmed delete from the dialog: model is the confirm button, extra the dialog and
            // view the post.
            default: {
                MainActivity activity = this.activity;
                View confirmButton = (Button) this.model;
                AlertDialog dialog = (AlertDialog) this.extra;
                Post post = (Post) this.view;
                int inkColor = MainActivity.INK_COLOR;
                // Both dialog buttons are disabled before the ownership check; -2 is AlertDialog's
                // negative button, so neither confirm nor cancel can be tapped while this runs.
                confirmButton.setEnabled(false);
                dialog.getButton(-2).setEnabled(false);
                // Non-owners get the dialog dismissed and a toast. Owners see the title change to
                // e.g. Deleting post #42..., and the delete runs in PostActionTask, which also
                // receives the dialog.
                if (!activity.isActiveComment(post)) {
                    dialog.dismiss();
                    Toast.makeText(activity, "Only the owner can delete this post.", Toast.LENGTH_SHORT).show();
                } else {
                    TextView titleText = activity.titleText;
                    if (titleText != null) {
                        titleText.setText("Deleting post #" + post.postId + "...");
                    }
                    activity.backgroundExecutor.execute(new PostActionTask(activity, post, dialog, 0));
                }
                break;
            }
        }
    }
}
