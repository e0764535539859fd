/*
 * Runs one of two follow-ups chosen by kind, with the shared fields carrying different data per
 * constructor. Kind 0 sends a recorded chat voice turn as an audio_chunk socket request after
 * checking that the session still matches, and deletes the temporary audio on each outcome. Kind 1
 * applies a loaded request conversation to a RequestsPanel: it drops stale results, handles errors
 * and validates the JSON shape before storing and rendering it.
 */
package app.ui;

import app.agent.ui.RequestsPanel;
import art.lazying.echomind.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatVoiceRequestTask implements Runnable {

	public final int kind;
	public final Object target;
	public final int requestId;
	public final String transcript;
	public final Serializable payload;
	public final long ownerId;
	public final String workspaceId;
	public final String itemId;
	public final Object extra;

	/**
	 * Kind 0: requestId holds the request token, payload the audio file and extra the optional
	 * transcript pair.
	 */
	public ChatVoiceRequestTask(MainActivity owner, String transcript, long ownerId, File audioFile, String workspaceId, String itemId, int requestToken, ValuePair transcriptPayload) {
		this.kind = 0;
		this.target = owner;
		this.requestId = requestToken;
		this.transcript = transcript;
		this.ownerId = ownerId;
		this.payload = audioFile;
		this.workspaceId = workspaceId;
		this.itemId = itemId;
		this.extra = transcriptPayload;
	}

	/**
	 * Kind 1: requestId holds the panel generation, transcript the user id signed in when the
	 * request started, payload any failure, itemId the item id and extra the response body.
	 */
	public ChatVoiceRequestTask(RequestsPanel owner, int generation, String signedInUserId, Exception captured, long ownerId, String workspaceId, String requestId, JSONObject data) {
		this.kind = 1;
		this.target = owner;
		this.requestId = generation;
		this.transcript = signedInUserId;
		this.payload = captured;
		this.ownerId = ownerId;
		this.workspaceId = workspaceId;
		this.itemId = requestId;
		this.extra = data;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				MainActivity activity = (MainActivity)target;
				File audioFile = (File)payload;
				ValuePair transcriptPayload = (ValuePair)extra;
				final int requestId = this.requestId;
				final String workspaceId = this.workspaceId;
				final String sessionId = this.itemId;
				// A turn started for another request, workspace or session is dropped and its
				// audio deleted rather than sent into the wrong conversation.
				if (!activity.isCurrentSession(requestId, workspaceId, sessionId)) {
				    MainActivity.deleteTempAudio(audioFile);
				    activity.onStateUpdate(requestId,
				                    "Chat voice turn canceled after the conversation changed."
				    );
				    break;
				} else if (transcript == null || transcript.trim().isEmpty()) {
				    MainActivity.deleteTempAudio(audioFile);
				    activity.onStateUpdate(requestId,
				                    "Recorded Chat audio could not be prepared for send."
				    );
				    break;
				}
				String clientMessageId = "android-chat-voice-"
				                + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
				// Each send gets a fresh lowercase random client message id, and the audio is
				// deleted right after this call whether or not the send succeeded.
				boolean sent = activity.sendSocketRequest("audio_chunk",
				                new VoicePayloadWriter(activity, this.transcript, this.itemId, ownerId, audioFile, clientMessageId,
				                                transcriptPayload));
				// Clean up temp file after sending
				MainActivity.deleteTempAudio(audioFile);
				if (sent) {
				    if (activity.voiceState.active) {
				        activity.voiceState.state = 4;
				    }
				    activity.updateRecordingControls();
				    activity.showErrorMessage(transcriptPayload == null
				                    ? "Chat audio sent · waiting for EchoMind transcription."
				                    : "Private on-device transcript sent · EchoMind is responding."
				    );
				} else {
				    activity.stopChatRecording(
				                    "Chat socket is offline; audio was not sent.", false
				    );
				}
			} break;

			case 1: {
				RequestsPanel panel = (RequestsPanel)target;
				Exception captured = (Exception)payload;
				JSONObject data = (JSONObject)extra;
				// Results from a dead panel or an older generation are ignored without touching
				// the loading state.
				if (!panel.isAlive() || requestId != panel.generation) break;
				// From here on the list is re-enabled even when the result is later discarded.
				panel.loading = false;
				RequestsPanel.setEnabledRecursive(panel.itemList, true);
				String currentUserId = panel.accountSource.getSignedInUserId();
				// If the signed-in user changed since the request, or the failure's httpStatus is
				// 401, the panel is closed instead of showing data.
				if (!this.transcript.equals(currentUserId)
				                || captured != null && RequestsPanel.httpStatus(captured) == 401) {
				    panel.finishOrDismiss();
				    break;
				}
				// The result must still match the shown overview's owner, the workspace, the
				// selected item and a showing sheet dialog, or it is dropped silently.
				if (panel.overview == null
				                || ownerId != panel.overview.optLong("owner_id")
				                || !workspaceId.equals(panel.workspaceId)
				                || !itemId.equals(panel.selectedItemId)
				                || panel.sheetDialog == null || !panel.sheetDialog.isShowing()) {
				    break;
				}
				if (captured != null) {
				    // Forbidden or missing items clear the conversation and the selection and
				    // reload. Every error still shows its message as the status.
				    if (RequestsPanel.isForbiddenOrMissing(captured)) {
				        panel.conversation = null;
				        panel.selectedItemId = "";
				        panel.load(null);
				    }
				    panel.setStatus(RequestsPanel.errorMessage(captured));
				    break;
				}
				boolean valid = false;
				// Any failed envelope check here leaves valid false: success, enabled, version 1,
				// and a matching owner and workspace are all required.
				if (data != null && data.optBoolean("success")
				                && data.optBoolean("enabled")
				                && data.optInt("request_conversation_version") == 1
				                && data.optLong("owner_id") == ownerId
				                && workspaceId.equals(data.optString(
				                                "workspace_id"))) {
				    JSONObject item = data.optJSONObject("item");
				    JSONArray events = data.optJSONArray("events");
				    // The item must match the requested id, have a non-negative numeric revision
				    // and name the owner as creator or recipient, and there may be at most 200
				    // events.
				    valid = item != null && itemId.equals(item.optString("item_id"))
				                    && item.opt("revision") instanceof Number
				                    && item.optInt("revision", -1) >= 0
				                    && (item.optLong("creator_id") == ownerId
				                            || item.optLong("recipient_id") == ownerId)
				                    && events != null && events.length() <= 200;
				    HashSet<String> ids = new HashSet<>();
				    int previous = 0;
				    // The loop runs only while valid is true, so item and events are non-null
				    // inside it. Each event needs a unique non-empty id and a sequence above the
				    // previous one: 1, 2, 5 passes, while 1, 3, 3 stops at the third event.
				    for (int index = 0; valid && index < events.length();
				                    index += 1) {
				        JSONObject event = events.optJSONObject(index);
				        valid = event != null
				                        && !event.optString("event_id").isEmpty()
				                        && ids.add(event.optString("event_id"))
				                        && event.optInt("sequence") > previous
				                        && event.optLong("actor_id") > 0
				                        && (event.optLong("actor_id")
				                                == item.optLong("creator_id")
				                                || event.optLong("actor_id")
				                                == item.optLong(
				                                                "recipient_id"))
				                        && event.opt("text") instanceof String
				                        && event.opt("reason_code") instanceof String
				                        && event.opt("created_at") instanceof String;
				        if (!valid) break;
				        previous = event.optInt("sequence");
				    }
				    valid = valid && data.opt("has_more") instanceof Boolean;
				}
				if (!valid) {
				    panel.conversation = null;
				    panel.setStatus(
				                    "The request conversation could not be confirmed. Refresh to retry."
				    );
				    break;
				}
				panel.conversation = data;
				// Keeps the selected item's cached revision in step with the confirmed one; a
				// failed put is ignored.
				if (panel.selectedItem != null
				                && itemId.equals(panel.selectedItem.optString(
				                                "item_id"))) {
				    try {
				        panel.selectedItem.put("revision", data.optJSONObject("item")
				                        .optInt("revision"));
				    } catch (Exception ignored) {
				    }
				}
				panel.setStatus("");
				panel.renderRequestDialog();
				// opened is non-null because validation required the item. An unread update
				// triggers a read_request action.
				JSONObject opened = data.optJSONObject("item");
				if (opened.optBoolean("unread_update")) {
				    panel.sendItemAction(opened, "read_request");
				}
			} break;

		}
	}

}
