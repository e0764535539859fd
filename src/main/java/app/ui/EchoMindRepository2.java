/*
 * Gathers several roles in one class, and the constructor used decides the role. Each method casts
 * the untyped owner and dependency slots to the collaborator it needs, such as an account store, a
 * sync database, a request guard, an outbox directory or the main activity. Group media and posts
 * wait in per-account outbox directories: a versioned queue.json manifest is written through
 * AtomicFile, and media is staged in a hidden directory and then renamed into place. Sign-in code
 * takes a stamp from nextAttempt and commits only through runIfCurrent, so a superseded attempt
 * cannot write state. Other methods wrap backend HTTP calls, mirror sync events into SQLite and
 * cache social data in SharedPreferences. It also serves as a speech listener for the live caption
 * screen.
 */
package app.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.TextView;

import app.agent.http.AgentApiClient;
import app.cache.LoadResult;
import app.clock.Clock;
import app.net.StatusLine;
import app.reward.RewardPresentationState;
import app.text.Strings;

import art.lazying.echomind.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EchoMindRepository2 implements SpeechListener {

    /**
     * Static, so every instance in the process shares it. It is held around each read-modify-write
     * of a group media manifest: queueGroupMedia, updateGroupMediaQueued, clearGroupMediaError and
     * the kind 0 branch of removeQueued. readQueue takes no lock itself, so callers that change
     * the queue must hold this monitor across the read and the write.
     */
    public static final Object groupMediaLock = new Object();
    /**
     * Plays the same role for the post outbox. It is held by queuePost, updatePostQueued and the
     * post branch of removeQueued, so two instances cannot interleave reads and writes of one post
     * manifest.
     */
    public static final Object postOutboxLock = new Object();

    /**
     * Chooses the branch in queueDirectoryFor, readQueue and removeQueued. Only 0 selects the
     * group media outbox; any other value selects the post outbox. The other constructors store
     * fixed values that go with the types they put into owner and dependency.
     */
    public final int kind;
    /**
     * Untyped collaborator whose meaning depends on the constructor: a friend for the speech
     * listener, a comment outbox, a cleaned file name, an account store, or the outbox root
     * directory. Methods cast it without checking, so calling a method on an instance built for
     * another role fails with a ClassCastException.
     */
    public final Object owner;
    /**
     * Second untyped collaborator, cast per method in the same way. It can be the main activity, a
     * clock, an action dispatcher, a request guard, an account store or a sync database, depending
     * on how the instance was built.
     */
    public final Object dependency;

    /**
     * Speech listener form: onPartialText and onFinalText read the activity from dependency and
     * the friend from owner.
     */
    public EchoMindRepository2(MainActivity activity, SenderInfo friend) {
        this.kind = 4;
        this.dependency = activity;
        this.owner = friend;
    }

    /**
     * Used by requestExplanation, which casts owner back to CommentOutbox and passes its storage
     * as the request options for every explain call.
     */
    public EchoMindRepository2(RewardPresentationState apiClient) {
        this.kind = 2;
        this.owner = new CommentOutbox(apiClient);
        this.dependency = new Clock(3);
    }

    public EchoMindRepository2(String str, long j4, ActionDispatcher actionDispatcher) {
        this.kind = 7;
        // Falls back to "paper.pdf" when OnlyIdeasRepository.clean returns an empty string; clean
        // runs a second time to get the stored value.
        this.owner = OnlyIdeasRepository.clean(str).isEmpty() ? "paper.pdf" : OnlyIdeasRepository.clean(str);
        this.dependency = actionDispatcher;
        Math.max(0L, j4);
    }

    /**
     * Lets callers choose the kind and both collaborators directly. This suits methods that expect
     * other pairs, such as an account store owner with a sync database dependency for the sync
     * methods, or an account store dependency for the DM and friend calls.
     */
    public EchoMindRepository2(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.owner = obj2;
        this.dependency = obj3;
    }

    /**
     * Same as the four-argument form, but the owner comes first.
     */
    public EchoMindRepository2(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.dependency = obj2;
    }

    /**
     * Sign-in form. The request guard is created per instance, so attempt numbers from nextAttempt
     * only compare against other stamps from the same instance. The account store supplies the
     * session id for every currency check.
     */
    public EchoMindRepository2(AgentApiClient apiClient, AccountStore appStore) {
        this.kind = 9;
        this.dependency = new RequestGuard();
        this.owner = appStore;
    }

    /**
     * Outbox form: owner becomes a directory under the app's private files directory, and
     * queueDirectoryFor later nests one hashed subdirectory per account inside it.
     */
    public EchoMindRepository2(MainActivity activity, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                Clock clock = new Clock(6);
                // Kind 1 gets the post outbox directory; readQueue and removeQueued treat any
                // non-zero kind as posts, so this pairing lines up.
                this.owner = new File(activity.getApplicationContext().getFilesDir(), "post_outbox");
                this.dependency = clock;
                return;
            }
            default: {
                Clock clock = new Clock(4);
                // Every kind other than 1 lands here, but readQueue and removeQueued only treat
                // kind 0 as group media, so a group media instance must be built with kind 0 to
                // read the manifest it writes.
                this.owner = new File(activity.getApplicationContext().getFilesDir(), "group_media_outbox");
                this.dependency = clock;
                return;
            }
        }
    }

    /**
     * Copies one image or voice clip into the account's group media outbox and appends a manifest
     * entry for it. Bytes go into a fresh staging directory and are renamed to the message id, and
     * the manifest is written only after that rename. Any failure removes what was created and
     * rethrows, so no manifest entry points at missing media.
     */
    public QueuedGroupMedia queueGroupMedia(String ownerKey, String groupId, String type, SocialApi source) {
        // A null or blank group id is rejected before the lock is taken or any disk work begins.
        groupId = trimOrEmpty(groupId);
        if (groupId.isEmpty()) throw new IllegalArgumentException("A group is required.");
        if (!"image".equals(type) && !"voice".equals(type)) throw new IllegalArgumentException("Unsupported group media type.");
        synchronized (groupMediaLock) {
            ArrayList<QueuedGroupMedia> queue = readQueue(ownerKey);
            // The 50-item cap is checked before any bytes are copied; readQueue and
            // writeGroupMediaQueue enforce the same limit.
            if (queue.size() >= 50) throw new IllegalStateException("The offline group media queue is full. Reconnect before adding another item.");
            File owner = queueDirectoryFor(ownerKey);
            File dir = new File(owner, "media");
            ensureGroupMediaDirectory(dir, "Could not prepare private group media storage.");
            // The id must be unused both in the queue and as a directory name on disk, because a
            // media directory is named after the id.
            String messageId = newGroupMediaId(type, queue, dir);
            // A random suffix keeps parallel or left-over stagings apart. Any directory with this
            // prefix is deleted by pruneGroupMediaFiles on the next readQueue, so a crash mid-copy
            // leaves nothing behind for long.
            File staging = new File(dir, ".staging-native-group-media-" + UUID.randomUUID());
            File destination = new File(dir, messageId);
            ensureGroupMediaDirectory(staging, "Could not stage private group media.");
            boolean published = false;
            try {
                // The byte budget is 128 MiB minus what the queue already holds. For example, 100
                // MiB queued leaves 28 MiB, and stageGroupMedia further caps an image at 12 MiB.
                // sumGroupMediaBytes throws if the stored sizes already break the limit.
                StagedGroupMedia staged = stageGroupMedia(source, staging, "image".equals(type), 134217728L - sumGroupMediaBytes(queue));
                // A rename either fully publishes the staged directory or fails; an existing
                // destination is refused rather than merged into.
                if (destination.exists() || !staging.renameTo(destination)) throw new IOException("Could not publish staged group media.");
                // From here on, a failure must also delete the published directory, because the
                // manifest does not yet list it.
                published = true;
                // Images start at the upload stage and voice clips at the transcription stage; the
                // later fields stay empty until those stages fill them.
                String stage = "image".equals(type) ? "upload" : "transcribe";
                QueuedMediaFile media = staged.toQueued(destination);
                // The empty upload token, transcript and audio URL, the "auto" language, zero
                // attempts and empty error mark a fresh item. createdAt is at least 1 even if the
                // clock reads 0 or earlier.
                QueuedGroupMedia item = new QueuedGroupMedia(messageId, type, groupId, stage, media,
                        "", "", "auto", "", Math.max(1L, System.currentTimeMillis()), 0, "");
                queue.add(item);
                // The manifest is written after the media is in place. If this write throws, the
                // catch below deletes the published directory, so disk and manifest stay in step.
                writeGroupMediaQueue(owner, queue);
                return item;
            } catch (RuntimeException error) {
                deleteTree(staging);
                if (published) deleteTree(destination);
                throw error;
            } catch (Exception error) {
                deleteTree(staging);
                if (published) deleteTree(destination);
                throw new IllegalStateException("Could not copy group media into private storage.", error);
            }
        }
    }

    /**
     * Runs the task only if the stamp is still the current attempt for the current session, and
     * reports whether it ran. After the task, the stamp's text is reset to the session id as the
     * task left it. A later check with the same stamp, as in finishSignIn and logout, then
     * compares against the new session.
     */
    public boolean runIfCurrent(StampedText invitationRequest, Runnable runnable) {
        RequestGuard guard = (RequestGuard) this.dependency;
        AccountStore appStore = (AccountStore) this.owner;
        // Holding the guard's monitor makes check-and-run one step against nextAttempt, which
        // bumps the counter under the same monitor; a newer attempt cannot slip in between the
        // check and the task.
        synchronized (guard) {
            if (guard.isCurrent(invitationRequest, appStore.getSessionId())) {
                runnable.run();
                String sessionId = appStore.getSessionId();
                invitationRequest.text = sessionId == null ? "" : sessionId.trim();
                return true;
            }
        }
        return false;
    }

    /** Returns the per-account outbox directory, named by a SHA-256 hash of the environment and session. */
    public File queueDirectoryFor(String str) {
        // Both branches build the same name: a null key is treated as empty and the key is
        // trimmed, so " abc " and "abc" map to one directory.
        switch (this.kind) {
            case 0: {
                // The fixed "production:" prefix is hashed together with the key, so the directory
                // name differs from a bare hash of the key.
                String identity = "production:" + trimOrEmpty(str);
                File root = (File) this.owner;
                String name;
                try {
                    // A SHA-256 digest gives 32 bytes, rendered below as 64 lowercase hex
                    // characters, so raw account keys never appear in file names.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
                    char[] hex = "0123456789abcdef".toCharArray();
                    char[] chars = new char[digest.length * 2];
                    for (int i = 0; i < digest.length; i++) {
                        byte value = digest[i];
                        int index = i * 2;
                        // Each byte becomes two hex digits, high nibble first; the 0xff mask stops
                        // sign extension. For example, byte 0xA7 becomes 'a' then '7'.
                        chars[index] = hex[(value & 0xff) >>> 4];
                        chars[index + 1] = hex[value & 0xf];
                    }
                    name = new String(chars);
                } catch (Exception e) {
                    // Only if SHA-256 is unavailable does the name fall back to the string's
                    // hashCode in hex, at most eight characters.
                    name = Integer.toHexString(identity.hashCode());
                }
                // The directory is not created here; ensureGroupMediaDirectory and ensureDirectory
                // create it on the first write.
                return new File(root, name);
            }
            default: {
                String trimmed = str == null ? "" : str.trim();
                String identity = "production:" + trimmed;
                File root = (File) this.owner;
                String name;
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
                    char[] hex = "0123456789abcdef".toCharArray();
                    char[] chars = new char[digest.length * 2];
                    for (int i = 0; i < digest.length; i++) {
                        byte value = digest[i];
                        int index = i * 2;
                        chars[index] = hex[(value & 0xff) >>> 4];
                        chars[index + 1] = hex[value & 0xf];
                    }
                    name = new String(chars);
                } catch (Exception e) {
                    name = Integer.toHexString(identity.hashCode());
                }
                return new File(root, name);
            }
        }
    }

    /**
     * Clears the needs_hydration flag for the given post ids in the current account's
     * sync_invalidations rows. The hydrate query at the end of syncNative then stops returning
     * them, and the next syncNative trim can delete those rows once they fall outside the newest
     * 512.
     */
    public void markGroupMediaHydrated(ArrayList arrayList) {
        SyncDatabase database = (SyncDatabase) this.dependency;
        // The account key is derived from the session id the same way syncNative derives it, so
        // both methods address the same rows.
        String account = SyncDatabase.hashAccount(((AccountStore) this.owner).getSessionId());
        synchronized (database) {
            // Nulls, duplicates and non-positive ids are dropped first; an empty result returns
            // without opening a writable database.
            ArrayList u4 = SyncDatabase.distinctPositiveIds(arrayList);
            if (u4.isEmpty()) {
                return;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("needs_hydration", Integer.valueOf(0));
            // The argument array must match the SQL: the account key first, then the ids in list
            // order. For ids [5, 9] it is {account, "5", "9"} against "account_key = ? AND post_id
            // IN (…)".
            String[] strArr = new String[u4.size() + 1];
            int i = 0;
            strArr[0] = SyncDatabase.normalizeAccount(account);
            while (i < u4.size()) {
                int i4 = i + 1;
                strArr[i4] = String.valueOf(u4.get(i));
                i = i4;
            }
            database.getWritableDatabase().update("sync_invalidations", contentValues, "account_key = ? AND post_id IN (" + SyncDatabase.placeholders(u4.size()) + ")", strArr);
        }
    }

    /**
     * Queues a post for later upload. A text-only post only adds a manifest entry. A post with
     * media stages its image and audio files in one directory, renames it to the request id and
     * then writes the manifest, on the same publish-then-record pattern as queueGroupMedia.
     */
    public QueuedPost queuePost(String ownerKey, String text, String visibility, Integer quoteId, LinkPreview linkPreview,
                                TextPair image, ArrayList audios) {
        String input = text == null ? "" : text.trim();
        // A null or negative quote id becomes 0, and 0 means no quote in the checks below.
        int resolvedQuoteId = quoteId == null ? 0 : Math.max(0, quoteId.intValue());
        // The preview is passed through its JSON form, and one that fromJson refuses is rejected
        // instead of being queued as null.
        LinkPreview queuedLinkPreview = linkPreview == null ? null : LinkPreview.fromJson(linkPreview.toJson());
        if (linkPreview != null && queuedLinkPreview == null) throw new IllegalArgumentException("The post link preview is invalid.");
        // audios must not be null. Each element is checked below, and a null element is rejected
        // rather than skipped.
        List<TextPair> audioInput = audios.isEmpty() ? Collections.EMPTY_LIST : new ArrayList<>(audios.size());
        if (!audios.isEmpty()) {
            for (Object audio : audios) {
                if (audio == null) throw new IllegalArgumentException("Audio attachments cannot be null.");
                audioInput.add((TextPair) audio);
            }
        }
        // At least one of trimmed text, a positive quote, an image or an audio clip is required.
        if (input.isEmpty() && resolvedQuoteId == 0 && image == null && audioInput.isEmpty()) throw new IllegalArgumentException("Post text, a quote, or at least one media attachment is required.");
        synchronized (postOutboxLock) {
            ArrayList<QueuedPost> queue = readQueue(ownerKey);
            // Twenty posts is the per-account cap, checked before any id or media directory is
            // allocated.
            if (queue.size() >= 20) throw new IllegalStateException("The offline post queue is full. Reconnect before adding another post.");
            File owner = queueDirectoryFor(ownerKey);
            String requestId = newPostId(owner, queue);
            // Taken before staging starts, so the timestamp does not include the copy time; it is
            // at least 1.
            long createdAt = Math.max(1L, System.currentTimeMillis());
            // Text-only posts never touch the media directory, so they have nothing to clean up on
            // failure.
            if (image == null && audioInput.isEmpty()) {
                QueuedPost textOnly = new QueuedPost(requestId, input, normalizeVisibility(visibility), resolvedQuoteId, queuedLinkPreview, null, Collections.EMPTY_LIST, createdAt, 0, "");
                queue.add(textOnly); writePostQueue(owner, queue); return textOnly;
            }
            File media = new File(owner, "media"); ensureDirectory(media, "Could not prepare the post outbox media directory.");
            // The staging name takes the UUID part of the request id, which is everything after
            // the 12-character "native-post-" prefix, plus a fresh random UUID.
            // prunePostMediaFiles removes any left-over directory with this prefix.
            File staging = new File(media, ".staging-native-post-" + requestId.substring(12) + "-" + UUID.randomUUID());
            ensureDirectory(staging, "Could not stage post outbox media."); File destination = new File(media, requestId); boolean published = false;
            try {
                // Budget = 128 MiB minus the bytes already queued. The image and all audio clips
                // in this post then share what is left.
                long remaining = 134217728L - sumPostMediaBytes(queue);
                if (remaining < 0L) throw new IllegalStateException("The offline post media queue exceeds its private storage limit.");
                StagedGroupMedia stagedImage = image == null ? null : stagePostMedia(image, staging, "image", true, remaining);
                // Each staged file reduces the budget for the next one. For example, with 100 MiB
                // queued and a 20 MiB image, all audio clips together may take at most 8 MiB.
                if (stagedImage != null) remaining -= stagedImage.sizeBytes;
                ArrayList<StagedGroupMedia> stagedAudios = new ArrayList<>();
                for (int i = 0; i < audioInput.size(); i++) {
                    // Audio files are stored as "audio-0", "audio-1" and so on inside the post's
                    // media directory; stagePostMedia throws as soon as the remaining budget
                    // reaches zero.
                    StagedGroupMedia audio = stagePostMedia(audioInput.get(i), staging, "audio-" + i, false, remaining);
                    stagedAudios.add(audio); remaining -= audio.sizeBytes;
                }
                // Publishing is one rename; an existing directory with the request id is refused
                // rather than overwritten.
                if (destination.exists() || !staging.renameTo(destination)) throw new IOException("Could not publish staged post outbox media.");
                published = true;
                // The queued file paths point into the published directory, not the staging one,
                // because staging no longer exists after the rename.
                QueuedMediaFile queuedImage = stagedImage == null ? null : new QueuedMediaFile(stagedImage.storedName, stagedImage.fileName, stagedImage.mimeType, new File(destination, stagedImage.storedName), stagedImage.sizeBytes);
                ArrayList<QueuedMediaFile> queuedAudios = new ArrayList<>();
                for (StagedGroupMedia audio : stagedAudios)
                    queuedAudios.add(new QueuedMediaFile(audio.storedName, audio.fileName, audio.mimeType, new File(destination, audio.storedName), audio.sizeBytes));
                QueuedPost post = new QueuedPost(requestId, input, normalizeVisibility(visibility), resolvedQuoteId, queuedLinkPreview, queuedImage, queuedAudios, createdAt, 0, "");
                queue.add(post); writePostQueue(owner, queue); return post;
            } catch (RuntimeException error) {
                deleteRecursively(staging); if (published) deleteRecursively(destination);
                throw error;
            } catch (Exception error) {
                deleteRecursively(staging); if (published) deleteRecursively(destination);
                throw new IllegalStateException("Could not copy post outbox media.", error);
            }
        }
    }

    /**
     * Sends only the request id to the caller-supplied path, authenticated with the account
     * store's session, and turns a response without success true into an exception carrying the
     * server's error or the fallback text.
     */
    public void respondToRequest(int requestId, String path, String fallbackError) throws HttpErrorException, IOException, JSONException {
        JSONObject object = new JSONObject().put("request_id", requestId);
        JSONObject response = AgentApiClient.postJson(path, ((AccountStore) this.dependency).getSessionId(), object);
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(response.optString("error", fallbackError));
        }
    }

    /**
     * First half of sending a DM voice message: uploads the recording for transcription with a
     * three-minute timeout. The returned object carries the upload token that sendDmVoice or
     * cancelVoice later sends back, plus the transcript, language, audio URL and an optional
     * message.
     */
    public AccountStore uploadVoiceForDm(String dmId, String clientMessageId, File audio, String fileName, String sessionId)
            throws HttpErrorException, IOException, JSONException {
        // The recording must still exist on disk; nothing is sent otherwise.
        if (audio == null || !audio.exists()) {
            throw new IllegalStateException("Recorded voice file is missing.");
        }
        // A LinkedHashMap keeps the form fields in insertion order in the multipart body.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("dm_id", dmId == null ? "" : dmId);
        fields.put("client_message_id", clientMessageId == null ? "" : clientMessageId);
        boolean transcriptEmpty = "".isEmpty();
        ChatMessage noMessage = null;
        if (!transcriptEmpty) {
            fields.put("client_transcript", "");
            fields.put("client_language", AppUtils.languageCode(null));
        }
        JSONObject object = AgentApiClient.postSingleFile(
                "/api/friends/dm/voice/transcribe",
                fields,
                new UploadSpec("audio", fileName == null ? audio.getName() : fileName,
                        "audio/mp4", new FileInputSource(audio, 0)),
                sessionId,
                180000);
        if (!object.optBoolean("success", false)) {
            throw new IllegalStateException(object.optString("error", "Voice transcription failed."));
        }
        JSONObject messageJson = object.optJSONObject("message");
        // Missing fields default to empty strings, with "auto" for the language; a missing or
        // non-object message leaves that slot null.
        return new AccountStore(
                object.optString("upload_token", ""),
                object.optString("transcript", ""),
                object.optString("language", "auto"),
                object.optString("audio_url", ""),
                messageJson != null ? ChatMessage.fromJson(messageJson) : noMessage);
    }

    /** Merges DM sync events into the locally cached threads of the given user. */
    public StatusLine applyDmEvents(int userId, List list) {
        // The returned status collects each applied event's time in version, counts applied events
        // in code, and lists the friend ids whose threads were saved in message.
        StatusLine status = new StatusLine(2);
        // Nothing is loaded or saved for an empty list or a non-positive user id.
        if (list == null || list.isEmpty() || userId <= 0) return status;
        LinkedHashMap merged = new LinkedHashMap();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            TimedPayload baseEvent = (TimedPayload) iter.next();
            if (baseEvent == null) continue;
            // Events without a positive time are skipped and are not counted.
            long j4 = baseEvent.time;
            if (j4 <= 0L) continue;
            JSONObject data = baseEvent.payload;
            JSONArray participants = data.optJSONArray("participants");
            int otherId = 0;
            if (participants != null) {
                // The peer is the first positive participant that is not the current user. For
                // participants [7, 3] and user 3, the peer is 7.
                for (int i = 0; i < participants.length(); i++) {
                    int candidate = participants.optInt(i, 0);
                    if (candidate > 0 && candidate != userId) {
                        otherId = candidate;
                        break;
                    }
                }
            }
            String dmId = data.optString("dm_id", "").trim();
            int messageId = data.optInt("message_id", 0);
            // An event needs a peer, a DM id and a positive message id, or it is skipped without
            // changing any thread.
            if (otherId <= 0 || dmId.isEmpty() || messageId <= 0) continue;
            String key = String.valueOf(otherId);
            MessageParser1 thread = (MessageParser1) merged.get(key);
            if (thread == null) {
                // Each peer's cached messages are loaded once per call, so later events for the
                // same peer see the earlier ones' changes.
                thread = new MessageParser1(otherId, key, loadDmMessages(key));
                merged.put(key, thread);
            }
            List c6 = thread.messages;
            // Any label other than "delete" is treated as an insert-or-update of the carried
            // message.
            if (!"delete".equals(baseEvent.label)) {
                JSONObject messageObj = data.optJSONObject("message");
                // An upsert without a message object, or whose message has no positive id, is
                // skipped before the thread is marked changed.
                if (messageObj == null) continue;
                ChatMessage incoming = ChatMessage.fromJson(messageObj);
                if (incoming.id <= 0) continue;
                int foundIndex = -1;
                for (int i = 0; i < c6.size(); i++) {
                    ChatMessage existing = (ChatMessage) c6.get(i);
                    // A match on server id, or on a non-empty client message id, replaces the
                    // entry in place. A locally pending message sent with that client id is thus
                    // replaced by the server copy instead of duplicated.
                    if (existing.id == incoming.id || !incoming.getClientMessageId().isEmpty() && incoming.getClientMessageId().equals(existing.getClientMessageId())) {
                        foundIndex = i;
                        break;
                    }
                }
                if (foundIndex >= 0) c6.set(foundIndex, incoming);
                else c6.add(incoming);
            } else {
                // Walking backwards keeps indexes valid while removing. Every copy with the
                // deleted id is removed, using the event's message_id rather than the payload's
                // message.
                for (int i = c6.size() - 1; i >= 0; i--) {
                    if (((ChatMessage) c6.get(i)).id == messageId) c6.remove(i);
                }
            }
            // If several events hit one thread, the DM id from the last one wins.
            thread.dmId = dmId;
            thread.changed = true;
            ((ArrayList) status.version).add(Long.valueOf(j4));
            status.code++;
        }
        for (MessageParser1 thread : (Collection<MessageParser1>) merged.values()) {
            if (!thread.changed) continue;
            String key = thread.key;
            ArrayList messages = thread.messages;
            while (messages.size() > 200) messages.remove(0);
            // Only changed threads are written back; threads touched only by skipped events keep
            // their stored data.
            saveDmId(key, thread.dmId);
            saveDmMessages(key, messages);
            ((LinkedHashSet) status.message).add(thread.friendId);
        }
        return status;
    }

    /**
     * Asks the server whether a trimmed username is free, without a session. A 400 becomes a
     * RequestException with the server's message or a format hint, other HTTP errors propagate,
     * and a missing available flag counts as taken.
     */
    public boolean checkUsernameAvailable(String str) throws HttpErrorException, RequestException {
        JSONObject m;
        try {
            if (false) {
                throw (HttpErrorException) null;
            }
            m = AgentApiClient.getJson(Uri.parse("/api/auth/username_available").buildUpon().appendQueryParameter("username", str == null ? "" : str.trim()).build().toString(), "");
        } catch (HttpErrorException e) {
            if (e.code == 400) {
                throw new RequestException(e.errorMessage("Invalid username format"));
            }
            throw e;
        }
        if (!m.optBoolean("success", false)) {
            throw new RequestException(m.optString("error", "Unable to verify username right now."));
        }
        return m.optBoolean("available", false);
    }

    /**
     * Records one more failed attempt and its error text on the matching group media item, and
     * returns the new item or null. An id that is not a well-formed group media id returns null
     * without reading the disk. The error text is stored as given, unlike updatePostQueued, which
     * trims it.
     */
    public QueuedGroupMedia updateGroupMediaQueued(String ownerKey, String messageId, String lastError) {
        String normalizedId = validGroupMediaId(messageId);
        if (normalizedId.isEmpty()) return null;
        synchronized (groupMediaLock) {
            File owner = queueDirectoryFor(ownerKey);
            ArrayList<QueuedGroupMedia> queue = readQueue(ownerKey);
            for (int i = 0; i < queue.size(); i++) {
                QueuedGroupMedia existing = (QueuedGroupMedia) queue.get(i);
                if (!normalizedId.equals(existing.messageId)) continue;
                // Items are rebuilt rather than changed in place; only attempts and the last error
                // differ from the existing entry.
                QueuedGroupMedia updated = new QueuedGroupMedia(existing.messageId, existing.kind,
                        existing.groupId, existing.stage, existing.media, existing.uploadToken,
                        existing.transcript, existing.language, existing.audioUrl, existing.createdAtMs,
                        existing.attempts + 1, lastError);
                queue.set(i, updated);
                writeGroupMediaQueue(owner, queue);
                return updated;
            }
            return null;
        }
    }

    /**
     * Signs out in steps: revoke the server session if there is one, then run the local task
     * through runIfCurrent. A superseded attempt returns at once, without a server call and
     * without running the task.
     */
    public LogoutResult logout(StampedText token) {
        AccountStore appStore = (AccountStore) this.owner;
        if (!isCurrentAttempt(token)) {
            return new LogoutResult("Already signed out locally. Local private data cleared.", (byte) 0);
        }
        String sessionId = appStore.getSessionId();
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            try {
                // The request uses the session id read before the task runs.
                JSONObject object = AgentApiClient.postJson("/logout", sessionId, new JSONObject());
                // The local task runs whether the server confirms, declines or fails. Only the
                // returned message tells the three cases apart.
                runIfCurrent(token, new androidx.activity.c(13, appStore));
                if (object.optBoolean("success", false)) {
                    return new LogoutResult("Signed out. Server session revoked and local data cleared.", (byte) 0);
                }
                return new LogoutResult("Server did not confirm logout.", (byte) 0);
            } catch (Exception e) {
                runIfCurrent(token, new androidx.activity.c(13, appStore));
                return new LogoutResult("Signed out locally. Server revoke will need network retry.", (byte) 0);
            }
        }
        // With no session to revoke, only the local task runs.
        runIfCurrent(token, new androidx.activity.c(13, appStore));
        return new LogoutResult("Already signed out locally. Local private data cleared.", (byte) 0);
    }

    /**
     * Abandons an uploaded voice clip. It posts the upload token to the send endpoint with cancel
     * set to true instead of finalizing it, and treats a response without success true as a
     * failure.
     */
    public void cancelVoice(String dmId, String uploadToken, String clientMessageId, String sessionId)
            throws HttpErrorException, IOException, JSONException {
        JSONObject object = AgentApiClient.postJson(
                "/api/friends/dm/voice/send",
                sessionId,
                new JSONObject()
                        .put("dm_id", dmId == null ? "" : dmId)
                        .put("upload_token", uploadToken)
                        .put("client_message_id", clientMessageId == null ? "" : clientMessageId)
                        .put("cancel", true));
        if (!object.optBoolean("success", false)) {
            throw new IllegalStateException(
                    object.optString("error", "Voice message could not be cancelled."));
        }
    }

    /**
     * Clears the error text of the matching group media item and keeps its attempt count, so the
     * item can be shown or retried as fresh. An invalid id or an id not in the queue returns null.
     */
    public QueuedGroupMedia clearGroupMediaError(String ownerKey, String messageId) {
        String normalizedId = validGroupMediaId(messageId);
        if (normalizedId.isEmpty()) return null;
        synchronized (groupMediaLock) {
            File owner = queueDirectoryFor(ownerKey);
            ArrayList<QueuedGroupMedia> queue = readQueue(ownerKey);
            for (int i = 0; i < queue.size(); i++) {
                QueuedGroupMedia existing = (QueuedGroupMedia) queue.get(i);
                if (!normalizedId.equals(existing.messageId)) continue;
                QueuedGroupMedia cleared = new QueuedGroupMedia(existing.messageId, existing.kind,
                        existing.groupId, existing.stage, existing.media, existing.uploadToken,
                        existing.transcript, existing.language, existing.audioUrl, existing.createdAtMs,
                        existing.attempts, "");
                queue.set(i, cleared);
                writeGroupMediaQueue(owner, queue);
                return cleared;
            }
            return null;
        }
    }

    /**
     * Trades a one-time handoff ticket for a session, then finishes sign-in with it. Both the
     * stale-attempt check here and the one inside finishSignIn must pass.
     */
    public SignInState exchangeTransferTicket(StampedText invitationRequest, String str)
            throws HttpErrorException, AppException, IOException, JSONException {
        JSONObject v4;
        if (!isCurrentAttempt(invitationRequest)) {
            throw new AppException("This sign-in request was superseded. Please try again.");
        }
        String trim = str == null ? "" : str.trim();
        // A blank ticket fails locally without a network call.
        if (trim.isEmpty()) {
            throw new ValidationException("This sign-in handoff is missing its ticket.");
        }
        try {
            v4 = AgentApiClient.postJson("/api/auth/transfer/exchange", "", new JSONObject().put("ticket", trim));
        } catch (HttpErrorException e) {
            int i4 = e.code;
            // Any 4xx or 5xx becomes a validation error carrying the server's message or the
            // default text; other HTTP codes propagate unchanged.
            if (i4 >= 400 && i4 < 600) {
                throw new ValidationException(e.errorMessage("This sign-in handoff is invalid, expired, or already used."));
            }
            throw e;
        }
        String trim2 = v4.optString("session_id", "").trim();
        // Both success true and a non-blank session id are needed; remember_me comes from the
        // server's response, not from the caller.
        if (v4.optBoolean("success", false) && !trim2.isEmpty()) {
            return finishSignIn(trim2, v4.optBoolean("remember_me", false), invitationRequest);
        }
        throw new ValidationException(v4.optString("error", "EchoMind returned no session."));
    }

    /**
     * Gets a language explanation. It POSTs once and returns a ready result at once; otherwise it
     * polls the job until it is ready, failed, no longer pending, interrupted or out of attempts.
     * Worst case: 14 GETs with 13 pauses of 1.5 s, about 19.5 s of sleeping plus request time.
     */
    public ExplanationResult requestExplanation(ShareLinks request, String sessionId)
            throws ChatException, HttpErrorException, IOException, InterruptedException, JSONException {
        CommentOutbox client = (CommentOutbox) this.owner;
        // The network check runs first, so nothing is built or sent when it throws.
        NetworkGuard.check();
        // The request's fields are read as: url gives the source id, kind the source type, author
        // the source language, title the text and language the mother tongue.
        String sourceId = request.url;
        String sourceType = request.kind;
        String language = request.author;
        String text = request.title;
        // Text and source language are required; the source type and source id are sent only when
        // non-empty.
        if (text.isEmpty() || language.isEmpty()) {
            throw new ChatException("Enhancement text and language are required.");
        }
        JSONObject object = new JSONObject();
        object.put("text", text);
        object.put("source_lang", language);
        object.put("mother_tongue", request.language);
        if (!sourceType.isEmpty()) {
            object.put("source_type", sourceType);
        }
        if (!sourceId.isEmpty()) {
            object.put("source_id", sourceId);
        }
        String session = trimToEmpty(sessionId);
        RewardPresentationState options = (RewardPresentationState) client.storage;
        // The first call uses a 15 s timeout; the GET polls below use 10 s.
        String body = AgentApiClient.sendRequest("POST", "/api/explain", object, session, 15000, false, options);
        JSONObject response = new JSONObject(body);
        // parseExplanation returns null for any status other than "ready", which is what sends
        // control to the polling path.
        ExplanationResult ready = parseExplanation(response);
        if (ready != null) {
            return ready;
        }
        String jobId = trimToEmpty(response.optString("job_id", ""));
        // The job id must be 32 to 128 characters from letters, digits, underscore and hyphen, and
        // the status must be "pending", or the request counts as not accepted.
        if (jobId == null || !jobId.matches("[A-Za-z0-9_-]{32,128}") || !"pending".equals(statusOf(response))) {
            throw new ChatException("Explanation service did not accept the request.");
        }
        int attempt = 0;
        while (attempt < 14) {
            // The interrupt flag is checked before each poll, so cancelling the worker thread
            // stops the loop within one poll.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Explanation request cancelled.");
            }
            String pollSession = trimToEmpty(sessionId);
            RewardPresentationState pollOptions = (RewardPresentationState) client.storage;
            String token = jobId.trim();
            // The token is checked again against the same pattern before it becomes a path
            // segment.
            if (!token.matches("[A-Za-z0-9_-]{32,128}")) {
                throw new IllegalArgumentException("Explanation polling token is invalid.");
            }
            String path = "/api/explain/".concat(token);
            String pollBody = AgentApiClient.sendRequest("GET", path, null, pollSession, 10000, false, pollOptions);
            JSONObject pollResponse = new JSONObject(pollBody);
            ExplanationResult result = parseExplanation(pollResponse);
            if (result != null) {
                return result;
            }
            if ("error".equals(statusOf(pollResponse))) {
                throw new ChatException("Explanation service could not complete the request.");
            }
            if (!"pending".equals(statusOf(pollResponse))) {
                throw new ChatException("Explanation status was incomplete.");
            }
            // No sleep after the last attempt, so the final failure is thrown right away.
            if (++attempt < 14) {
                Thread.sleep(1500L);
            }
        }
        throw new ChatException("Explanation is still processing. Please retry shortly.");
    }

    /**
     * Reads which third-party sign-in providers are enabled and how the invitation field behaves
     * during registration. A response without success true becomes a ValidationException.
     */
    public EditState loadProviders() throws ValidationException {
        JSONObject object = AgentApiClient.getJson("/api/auth/providers", "");
        if (!object.optBoolean("success", false)) {
            throw new ValidationException("Provider sign-in is unavailable.");
        }
        JSONObject providers = object.optJSONObject("providers");
        JSONObject google = providers == null ? null : providers.optJSONObject("google");
        JSONObject apple = providers == null ? null : providers.optJSONObject("apple");
        JSONObject registration = object.optJSONObject("registration");
        // A provider counts as enabled only when its object exists and its enabled flag is true.
        boolean googleEnabled = google != null && google.optBoolean("enabled", false);
        boolean appleEnabled = apple != null && apple.optBoolean("enabled", false);
        Object invitationRequired = registration == null ? null : registration.opt("invitation_required");
        // An invitation counts as required unless the server says false explicitly; a missing
        // registration object or key means required.
        boolean requiresInvitation = !Boolean.FALSE.equals(invitationRequired);
        Object invitationVisible = registration != null ? registration.opt("invitation_visible") : null;
        // The field is shown when an invitation is required or visible is not explicitly false.
        // For example, required false with visible missing still shows it, while required false
        // with visible false hides it.
        boolean showsInvitation = !Boolean.FALSE.equals(invitationRequired) || !Boolean.FALSE.equals(invitationVisible);
        return new EditState(googleEnabled, appleEnabled, requiresInvitation, showsInvitation);
    }

    /**
     * Uploads one DM image as multipart with a two-minute timeout and returns the server's
     * message. The file name defaults to "dm-image" and the MIME type to image/jpeg.
     */
    public ChatMessage sendDmImage(String dmId, String clientMessageId, String fileName, String mimeType, InputSource source)
            throws HttpErrorException, IOException, JSONException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("dm_id", dmId == null ? "" : dmId);
        fields.put("client_message_id", clientMessageId == null ? "" : clientMessageId);
        fileName = fileName == null ? "dm-image" : fileName;
        return parseSentMessage("Image was not sent.",
                AgentApiClient.postSingleFile("/api/friends/dm/image", fields,
                        new UploadSpec("image", fileName, mimeType == null ? "image/jpeg" : mimeType, source),
                        ((AccountStore) this.dependency).getSessionId(), 120000));
    }

    /**
     * Sends a text DM and returns the stored message. Only a positive quote id is attached, and a
     * success without a message object still throws.
     */
    public ChatMessage sendDmText(int quoteMessageId, String dmId, String text, String clientMessageId, String sessionId)
            throws HttpErrorException, IOException, JSONException {
        JSONObject object = new JSONObject().put("dm_id", dmId == null ? "" : dmId).put("text", text)
                .put("client_message_id", clientMessageId == null ? "" : clientMessageId);
        if (quoteMessageId > 0) {
            object.put("quote_message_id", quoteMessageId);
        }
        JSONObject response = AgentApiClient.postJson("/api/friends/dm/send", sessionId, object);
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(response.optString("error", "DM message was not sent."));
        }
        JSONObject message = response.optJSONObject("message");
        if (message == null) {
            throw new IllegalStateException("DM message response was empty.");
        }
        return ChatMessage.fromJson(message);
    }

    /**
     * Second half of a voice DM: finalizes the clip uploaded by uploadVoiceForDm by sending its
     * upload token with the final text, with a two-minute timeout. The language defaults to
     * "auto".
     */
    public ChatMessage sendDmVoice(String dmId, String uploadToken, String text, String language, String clientMessageId,
                                   String sessionId) throws HttpErrorException, IOException, JSONException {
        return parseSentMessage("Voice message was not sent.",
                AgentApiClient.postWithTimeout("/api/friends/dm/voice/send",
                        new JSONObject().put("dm_id", dmId == null ? "" : dmId)
                                .put("upload_token", uploadToken == null ? "" : uploadToken)
                                .put("text", text).put("language", language == null ? "auto" : language)
                                .put("client_message_id", clientMessageId == null ? "" : clientMessageId),
                        sessionId, 120000));
    }

    /**
     * Sends a friend request and reduces the outcome to one status word, checked in this order:
     * accepted, pending, resent, sent.
     */
    public String sendFriendRequest(String username) throws HttpErrorException, IOException, JSONException {
        JSONObject object = new JSONObject().put("username", username == null ? "" : username.trim());
        JSONObject response = AgentApiClient.postJson("/api/friends/request", ((AccountStore) this.dependency).getSessionId(), object);
        // An auto-accept counts as success even when the success flag is false.
        if (!response.optBoolean("success", false) && !response.optBoolean("auto_accepted", false)) {
            throw new IllegalStateException(response.optString("error", "Friend request was not sent."));
        }
        if (response.optBoolean("auto_accepted", false)) {
            return "accepted";
        }
        if (response.optBoolean("already_pending", false)) {
            return "pending";
        }
        if (response.optBoolean("reactivated", false)) {
            return "resent";
        }
        return "sent";
    }

    /**
     * Asks the server to disable this device; it does nothing without a session. Every failure,
     * including a JSON or network error, is swallowed.
     */
    public void disableDevice() {
        AccountStore appStore = (AccountStore) this.owner;
        String sessionId = appStore.getSessionId();
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            try {
                AgentApiClient.postJson("/api/native/device/disable", sessionId, new JSONObject().put("device_id", appStore.getOrCreateDeviceId()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Completes a password reset. The token is trimmed and required, the new password is sent
     * exactly as typed, any 4xx becomes a SyncException with the server's message, and 5xx errors
     * propagate.
     */
    public String resetPassword(String token, String newPassword, String confirmPassword)
            throws HttpErrorException, SyncException, IOException, JSONException {
        String trimmed = token == null ? "" : token.trim();
        if (trimmed.isEmpty()) {
            throw new SyncException("This reset link is missing its token.");
        }
        JSONObject object = new JSONObject();
        object.put("token", trimmed);
        object.put("new_password", newPassword);
        object.put("confirm_password", confirmPassword == null ? "" : confirmPassword);
        JSONObject response;
        try {
            response = AgentApiClient.postJson("/reset", "", object);
        } catch (HttpErrorException e) {
            int code = e.code;
            if (code >= 400 && code < 500) {
                throw new SyncException(e.errorMessage("This reset link is invalid or expired."));
            }
            throw e;
        }
        if (!response.optBoolean("success", false)) {
            throw new SyncException(response.optString("error", "Password reset failed."));
        }
        return response.optString("message", "Password reset successful.");
    }

    /**
     * Loads friends and friend requests with two calls in sequence; a failure of the first skips
     * the second. The result holds friends, incoming and outgoing lists in the same slots that
     * saveFriendsPage reads.
     */
    public SocialApi loadFriends() {
        AccountStore appStore = (AccountStore) this.dependency;
        JSONObject m = AgentApiClient.getJson("/api/friends/list", appStore.getSessionId());
        if (!m.optBoolean("success", false)) {
            throw new IllegalStateException(m.optString("error", "Friends could not be loaded."));
        }
        JSONObject m2 = AgentApiClient.getJson("/api/friends/requests", appStore.getSessionId());
        if (!m2.optBoolean("success", false)) {
            throw new IllegalStateException(m2.optString("error", "Friend requests could not be loaded."));
        }
        return new SocialApi(parseFriendUsers(m.optJSONArray("friends")),
                parseFriendRequests(m2.optJSONArray("incoming"), true),
                parseFriendRequests(m2.optJSONArray("outgoing"), false));
    }

    /**
     * Password sign-in. It rejects a superseded attempt, maps 400 and 401 to one generic
     * credentials error, requires a non-blank session id and then commits through finishSignIn.
     * Other HTTP errors propagate.
     */
    public SignInState login(String username, String password, boolean rememberMe, StampedText invitationRequest) {
        try {
            if (!isCurrentAttempt(invitationRequest)) {
                throw new AppException("This sign-in request was superseded. Please try again.");
            }
            JSONObject object = new JSONObject();
            object.put("username", username.trim());
            object.put("password", password);
            object.put("remember_me", rememberMe);
            JSONObject response;
            try {
                response = AgentApiClient.postJson("/login", "", object);
            } catch (HttpErrorException e) {
                int code = e.code;
                if (code != 400 && code != 401) {
                    throw e;
                }
                throw new AppException("Invalid username or password.");
            }
            if (!response.optBoolean("success", false)) {
                String error = response.optString("error", "Login failed.");
                // A server error of empty text falls back to "Login failed." so the user never
                // sees a blank message.
                throw new AppException(!error.isEmpty() ? error : "Login failed.");
            }
            String sessionId = response.optString("session_id", "");
            if (sessionId.trim().isEmpty()) {
                throw new AppException("Login succeeded but no session was returned.");
            }
            return finishSignIn(sessionId, rememberMe, invitationRequest);
        } catch (Throwable th) {
            // rethrowUnchecked throws the caught exception unchanged, checked ones included,
            // without wrapping; the throw keyword only satisfies the compiler.
            throw rethrowUnchecked(th);
        }
    }

    /** Pulls native sync events, stores them locally and reports what needs refreshing. */
    public ChatBufferState syncNative() throws HttpErrorException, IOException, JSONException {
        // With no session, an empty state is returned and no network call is made.
        String sessionId = ((AccountStore) this.owner).getSessionId();
        if (sessionId == null || sessionId.trim().isEmpty()) return new ChatBufferState();
        // Rows are keyed by a hash of the session id, so each session keeps its own sync tables.
        String accountKey = SyncDatabase.hashAccount(sessionId);
        String deviceId = ((AccountStore) this.owner).getOrCreateDeviceId();
        SyncDatabase database = (SyncDatabase) this.dependency;
        // A negative stored sequence takes the baseline path below instead of pulling events.
        long localSeq = database.getLastSeq(accountKey);

        boolean hasRegistration;
        synchronized (database) {
            // The stored registration counts as fresh only if the device id matches, the app
            // version equals the one registerDevice sends, and it is at most 24 hours old (86 400
            // 000 ms).
            try (Cursor cursor = database.getReadableDatabase().query("device_registration", new String[]{"device_id", "app_version", "registered_at"}, "account_key = ?", new String[]{SyncDatabase.normalizeAccount(accountKey)}, null, null, null, "1")) {
                hasRegistration = cursor.moveToFirst() && (deviceId == null ? "" : deviceId.trim()).equals(cursor.getString(0)) && "0.2.1".equals(cursor.getString(1)) && System.currentTimeMillis() - cursor.getLong(2) <= Math.max(0L, 86400000L);
            }
        }
        RequestGuard registration = null;
        // Registration is refreshed when it is stale, and also before setting the first baseline,
        // because the baseline comes from the registration response.
        if (!hasRegistration || localSeq < 0L) {
            registration = registerDevice(sessionId, accountKey, deviceId);
        }
        // First sync: the server's current sequence becomes the baseline and no history is
        // replayed. The state reports connected with that sequence in expiresAt.
        if (localSeq < 0L) {
            long j6 = registration == null ? 0L : registration.requestId;
            database.saveSyncBaseline(j6, accountKey);
            ChatBufferState v7 = new ChatBufferState();
            v7.connected = true;
            v7.expiresAt = Math.max(0L, j6);
            return v7;
        }
        ChatBufferState stateAcc = new ChatBufferState();
        stateAcc.startedAt = Math.max(0L, localSeq);
        // At most 12 pages per call; if the server still reports more, the next call resumes from
        // the stored last_seq.
        for (int attempt = 0; attempt < 12; attempt++) {
            JSONObject jSONObject2;
            try {
                if (false) {
                    throw (HttpErrorException) null;
                }
                jSONObject2 = AgentApiClient.getJson(AppUtils.syncDeltaUrl(localSeq, deviceId), sessionId);
            } catch (HttpErrorException e5) {
                // Only a 404 on the first page is handled. The server is taken to no longer know
                // the device, so the local registration row is dropped, the device is registered
                // again and the page is fetched once more. Any other error, or a 404 on a later
                // page, propagates.
                if (e5.code != 404 || attempt > 0) {
                    throw e5;
                }
                synchronized (database) {
                    database.getWritableDatabase().delete("device_registration", "account_key = ?", new String[]{SyncDatabase.normalizeAccount(accountKey)});
                }
                registerDevice(sessionId, accountKey, deviceId);
                jSONObject2 = AgentApiClient.getJson(AppUtils.syncDeltaUrl(localSeq, deviceId), sessionId);
            }
            if (!jSONObject2.optBoolean("success", false)) {
                throw new IllegalStateException(jSONObject2.optString("error", "Native sync response failed"));
            }
            // Per page: every touched post id, deleted posts, posts needing hydration, and posts
            // with comment events. They are merged into the running state below.
            Set<Integer> linkedHashSet = new LinkedHashSet<>();
            Set<Integer> linkedHashSet0 = new LinkedHashSet<>();
            Set<Integer> linkedHashSet2 = new LinkedHashSet<>();
            Set<Integer> linkedHashSet3 = new LinkedHashSet<>();
            long l10;
            long l11;
            long l9Reset;
            boolean z8;
            boolean hasMore;
            synchronized (database) {
                long l9 = Math.max(0L, jSONObject2.optLong("current_seq", 0L));
                boolean z7 = jSONObject2.optBoolean("reset_required", false);

                // When the server demands a reset, the account's timeline and invalidation rows
                // are wiped and the baseline jumps to current_seq. The muted flag reports this,
                // and the method returns without pulling more pages.
                if (z7) {
                    SQLiteDatabase sQLiteDatabase8 = database.getWritableDatabase();
                    String storedKey = SyncDatabase.normalizeAccount(accountKey);
                    sQLiteDatabase8.delete("timeline_meta", "account_key = ?", new String[]{storedKey});
                    sQLiteDatabase8.delete("timeline_posts", "account_key = ?", new String[]{storedKey});
                    sQLiteDatabase8.delete("sync_invalidations", "account_key = ?", new String[]{storedKey});
                    database.saveSyncBaseline(l9, accountKey);
                    l9Reset = l9;
                    hasMore = false;
                    z8 = true;
                    l10 = 0L;
                    l11 = 0L;
                } else {
                    SQLiteDatabase sQLiteDatabase9 = database.getWritableDatabase();
                    JSONArray jSONArray = jSONObject2.optJSONArray("events");
                    long localBaseline = Math.max(0L, database.getLastSeq(accountKey));
                    // Event inserts, the sync_meta update and the trim share one transaction, so a
                    // crash never records a new last_seq without its events.
                    sQLiteDatabase9.beginTransaction();

                    try {
                        l10 = 0L;
                        if (jSONArray != null) {
                            for (int position = 0; position < jSONArray.length(); position++) {
                                JSONObject eventObj = jSONArray.optJSONObject(position);
                                if (eventObj == null) continue;

                                // Events without a positive sequence number are ignored.
                                long eventSeq = Math.max(0L, eventObj.optLong("seq", 0L));
                                if (eventSeq <= 0L) continue;

                                JSONObject payloadObj = eventObj.optJSONObject("payload");
                                if (payloadObj == null) payloadObj = new JSONObject();

                                String entityType = eventObj.optString("entity_type", "");
                                String eventOp = eventObj.optString("op", "");
                                String eventScope = eventObj.optString("scope", "");

                                int postIdx = payloadObj.optInt("post_id", 0);
                                // Post events without post_id in the payload fall back to a
                                // numeric entity id; a non-numeric one leaves the id at 0, so the
                                // post-specific handling below is skipped.
                                if (postIdx <= 0 && "post".equals(entityType)) {
                                    try {
                                        postIdx = Integer.parseInt(eventObj.optString("entity_id", "0"));
                                    } catch (Exception ignored) {
                                        postIdx = 0;
                                    }
                                }

                                // Only post upserts and invalidations ask for the post to be
                                // refetched; deletes and count-only events do not.
                                boolean needsHydrate = postIdx > 0 && "post".equals(entityType) && (
                                        "upsert".equals(eventOp) || "invalidate".equals(eventOp)
                                );

                                // DM, group, chat and settings rows are also flagged
                                // needs_hydration, so the loadPending* calls at the end can return
                                // them.
                                boolean isDm = "dm".equals(eventScope) && "dm_message".equals(entityType);
                                boolean isGroup = "groups".equals(eventScope) && (
                                        "group_message".equals(entityType) || "group".equals(entityType)
                                );
                                boolean isChat = "chat".equals(eventScope) && (
                                        "chat_message".equals(entityType) || "conversation".equals(entityType)
                                );
                                boolean isSettings = "settings".equals(eventScope) && "user_settings".equals(entityType);

                                ContentValues cv = new ContentValues();
                                cv.put("account_key", SyncDatabase.normalizeAccount(accountKey));
                                cv.put("seq", Long.valueOf(eventSeq));
                                cv.put("scope", eventScope);
                                cv.put("entity_type", entityType);
                                cv.put("entity_id", eventObj.optString("entity_id", ""));
                                cv.put("operation", eventOp);
                                cv.put("post_id", Integer.valueOf(Math.max(0, postIdx)));
                                cv.put("payload_hash", eventObj.optString("payload_hash", ""));
                                cv.put("payload_json", payloadObj.toString());
                                cv.put("needs_hydration", Integer.valueOf(needsHydrate || isDm || isGroup || isChat || isSettings ? 1 : 0));
                                cv.put("created_at", Long.valueOf(System.currentTimeMillis()));

                                // An insert that conflicts with an existing row returns -1 and the
                                // event is skipped, so a replayed page neither counts again nor
                                // reapplies deletes or counts.
                                long insertedRow = sQLiteDatabase9.insertWithOnConflict(
                                        "sync_invalidations", null, cv, SQLiteDatabase.CONFLICT_IGNORE
                                );
                                if (insertedRow < 0L) continue;

                                // Counts newly stored events only; it becomes lastSeenAt in the
                                // state.
                                l10++;

                                if (postIdx > 0) {
                                    linkedHashSet.add(postIdx);
                                    // A post delete removes the cached post; any other post-linked
                                    // event refreshes its counts from the payload.
                                    if ("delete".equals(eventOp) && "post".equals(entityType)) {
                                        SyncDatabase.removePost(sQLiteDatabase9, SyncDatabase.normalizeAccount(accountKey), postIdx);
                                        linkedHashSet0.add(postIdx);
                                    } else {
                                        SyncDatabase.refreshCounts(sQLiteDatabase9, SyncDatabase.normalizeAccount(accountKey), postIdx, payloadObj);
                                    }

                                    if (needsHydrate) {
                                        linkedHashSet2.add(postIdx);
                                    }

                                    // Comment activity is recognised by a "comment" entity type or
                                    // a "comments" scope.
                                    if ("comment".equals(entityType) || "comments".equals(eventObj.optString("scope", ""))) {
                                        linkedHashSet3.add(postIdx);
                                    }
                                }
                            }
                        }

                        // The new last_seq never moves backwards: it is the larger of the stored
                        // value and to_seq, falling back to from_seq. For example, stored 120 with
                        // to_seq 150 gives 150, while stored 120 with only from_seq 100 stays 120.
                        l11 = Math.max(localBaseline, Math.max(0L, jSONObject2.optLong("to_seq", jSONObject2.optLong("from_seq", 0L))));
                        ContentValues metaCv = SyncDatabase.scopeValues(accountKey);
                        metaCv.put("last_seq", Long.valueOf(l11));
                        // -1 clears any pending baseline; markCommentsSynced treats a negative
                        // value as nothing to promote.
                        metaCv.put("pending_baseline_seq", Long.valueOf(-1L));
                        metaCv.put("last_success_at", Long.valueOf(System.currentTimeMillis()));
                        metaCv.put("last_error", "");
                        sQLiteDatabase9.insertWithOnConflict("sync_meta", null, metaCv, SQLiteDatabase.CONFLICT_REPLACE);

                        // Keeps the table bounded. Settled rows are deleted unless they are among
                        // the account's 512 highest sequence numbers, and rows still awaiting
                        // hydration are kept however old they are.
                        sQLiteDatabase9.execSQL(
                                "DELETE FROM sync_invalidations WHERE account_key = ? AND needs_hydration = 0 AND seq NOT IN (SELECT seq FROM sync_invalidations WHERE account_key = ? ORDER BY seq DESC LIMIT 512)",
                                new Object[]{SyncDatabase.normalizeAccount(accountKey), SyncDatabase.normalizeAccount(accountKey)}
                        );

                        hasMore = jSONObject2.optBoolean("has_more", false);
                        sQLiteDatabase9.setTransactionSuccessful();
                    } finally {
                        sQLiteDatabase9.endTransaction();
                    }
                    l9Reset = 0L;
                    z8 = false;
                }
            }

            // lastSeenAt sums the inserted counts across pages, startedAt and expiresAt keep their
            // maxima, and muted stays true once any page demanded a reset.
            stateAcc.lastSeenAt += l10;
            stateAcc.startedAt = Math.max(stateAcc.startedAt, l11);
            stateAcc.expiresAt = Math.max(stateAcc.expiresAt, l9Reset);
            stateAcc.muted |= z8;
            stateAcc.seenIds.addAll(linkedHashSet);
            stateAcc.pendingIds.addAll(linkedHashSet0);
            stateAcc.ackedIds.addAll(linkedHashSet2);
            stateAcc.failedIds.addAll(linkedHashSet3);

            if (z8) {
                return stateAcc;
            }
            // The next page starts from the sequence just committed; a page without has_more ends
            // the loop early.
            localSeq = l11;
            if (!hasMore) {
                break;
            }
        }

        ArrayList<Integer> hydrate = new ArrayList<>();
        synchronized (database) {
            // Reads at most 50 distinct post ids still awaiting hydration, oldest sequence first
            // (Math.max(1, Math.min(100, 50)) is 50). Posts flagged by earlier calls are returned
            // again until markGroupMediaHydrated clears them.
            try (Cursor cursor2 = database.getReadableDatabase().query(true, "sync_invalidations", new String[]{"post_id"}, "account_key = ? AND needs_hydration = 1 AND post_id > 0", new String[]{SyncDatabase.normalizeAccount(accountKey)}, null, null, "seq ASC", String.valueOf(Math.max(1, Math.min(100, 50))))) {
                while (cursor2.moveToNext()) {
                    int pi = cursor2.getInt(0);
                    if (pi > 0 && !hydrate.contains(pi)) {
                        hydrate.add(Integer.valueOf(pi));
                    }
                }
            }
        }
        // These pending ids join the ids flagged by this call's pages.
        stateAcc.ackedIds.addAll(hydrate);
        stateAcc.outgoing.addAll(database.loadPendingDm(accountKey));
        stateAcc.incoming.addAll(database.loadPendingGroups(accountKey));
        stateAcc.retained.addAll(database.loadPendingChat(accountKey));
        stateAcc.archived.addAll(database.loadPendingSettings(accountKey));
        // Reports the last committed sequence, replacing the maximum gathered during the loop.
        stateAcc.startedAt = localSeq;
        return stateAcc;
    }

    /**
     * Loads one page of followers or following for a profile and caches the merged list. For a
     * later page, the cached items come first and new ones are merged by cache key. The stored
     * next offset is the caller's offset plus the number fetched.
     */
    public ItemBatch loadPeople(UserIdentity userIdentity, String friendListKind, int offset) {
        if (!userIdentity.hasIdentity()) {
            throw new IllegalArgumentException("A profile user id or username is required.");
        }
        AccountStore store = (AccountStore) this.owner;
        String sessionId = store.getSessionId();
        String normalizedKind = normalizeFriendListKind(friendListKind);
        // Page size works out to 50, and a negative offset becomes 0.
        int a = Math.max(1, Math.min(100, 50));
        int b = Math.max(0, offset);
        boolean fetchFollowers = "followers".equals(normalizedKind);
        // Only the chosen list gets a limit and offset; the other list's limit and offset are sent
        // as 0.
        JSONObject response = AgentApiClient.getJson(AppUtils.profileUrl(userIdentity.userId, userIdentity.username, fetchFollowers ? a : 0, fetchFollowers ? b : 0, fetchFollowers ? 0 : a, fetchFollowers ? 0 : b), sessionId);
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(response.optString("error", "People could not be loaded."));
        }

        ArrayList<UserHandle> fetched = parsePeople(response.optJSONArray(normalizedKind));
        boolean hasMore = response.optBoolean(fetchFollowers ? "has_more_followers" : "has_more_following", false);
        LinkedHashMap<String, UserHandle> merged = new LinkedHashMap<>();
        // Page one replaces the cache; later pages extend it. Putting an existing key keeps its
        // first position but takes the new value. For example, cached [A, B] plus fetched [B', C]
        // gives [A, B', C].
        if (b > 0) {
            for (UserHandle handle : (List<UserHandle>) ((ItemBatch) loadPeopleCache(sessionId, userIdentity, normalizedKind).value).items) {
                merged.put(handle.cacheKey(), handle);
            }
        }
        for (UserHandle handle : fetched) {
            merged.put(handle.cacheKey(), handle);
        }
        // The next offset counts only what the server returned. For offset 50 and 50 fetched, it
        // is 100, however many entries dedupe removed.
        ItemBatch b1 = new ItemBatch(normalizedKind, new ArrayList(merged.values()), fetched.size() + b, hasMore);
        // Throws if the session changed during the request, so a result is never written under a
        // key for a session that is no longer active.
        verifyAccountUnchanged(sessionId);
        String id = userIdentity.cacheKey();
        JSONObject rootObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (UserHandle next : (List<UserHandle>) b1.items) {
            JSONObject jsonObject2 = new JSONObject();
            try {
                // The keys match what parsePeople reads, so loadPeopleCache can rebuild the same
                // handles; a failing put leaves that entry partly filled.
                jsonObject2.put("id", next.userId);
                jsonObject2.put("username", next.username);
                jsonObject2.put("avatar_url", next.alias);
                jsonObject2.put("avatar_seed", next.rank);
                jsonObject2.put("first_name", next.firstName);
                jsonObject2.put("last_name", next.lastName);
            } catch (Exception e) {
            }
            jsonArray.put(jsonObject2);
        }
        try {
            rootObj.put("kind", b1.label);
            rootObj.put("items", jsonArray);
            rootObj.put("next_offset", b1.limit);
            rootObj.put("has_more", b1.enabled);
        } catch (Exception e) {
        }
        String cacheJson = rootObj.toString();
        // Must match the key loadPeopleCache builds from the same session, identity and list kind,
        // or the cache would never be found.
        String cacheKey = AccountStore.shortHash(sessionId) + "_" + AccountStore.sanitizeKeyPart(id) + "_" + AccountStore.sanitizeKeyPart(normalizedKind);
        ((SharedPreferences) store.second).edit()
                .putString(Strings.concat("social_people_json_", cacheKey), cacheJson == null ? "" : cacheJson)
                .putLong(Strings.concat("social_people_saved_at_", cacheKey), System.currentTimeMillis()).apply();
        return b1;
    }

    /**
     * Reads the cached people page for one session, profile and list kind, with its save time. A
     * missing identity, no stored JSON or unparseable JSON each give an empty page with save time
     * 0.
     */
    public LoadResult loadPeopleCache(String sessionId, UserIdentity userIdentity, String friendListKind) {
        AccountStore store = (AccountStore) this.owner;
        String listKind = normalizeFriendListKind(friendListKind);
        if (!userIdentity.hasIdentity()) {
            return new LoadResult(new ItemBatch(listKind, new ArrayList(), 0, false), 0L);
        }
        String id = userIdentity.cacheKey();
        String cacheKey = AccountStore.shortHash(sessionId) + "_" + AccountStore.sanitizeKeyPart(id) + "_" + AccountStore.sanitizeKeyPart(listKind);
        String savedJson = ((SharedPreferences) store.second).getString("social_people_json_" + cacheKey, "");
        if (savedJson != null && !savedJson.trim().isEmpty()) {
            try {
                JSONObject jSONObject0 = new JSONObject(savedJson);
                // The stored kind is normalized again, so an unexpected value reads back as
                // followers.
                String k5 = normalizeFriendListKind(jSONObject0.optString("kind", listKind));
                ItemBatch j6 = new ItemBatch(k5,
                        parsePeople(jSONObject0.optJSONArray("items")),
                        jSONObject0.optInt("next_offset", 0),
                        jSONObject0.optBoolean("has_more", false));
                return new LoadResult(j6, store.getSocialPeopleSavedAt(sessionId, userIdentity.cacheKey(), listKind));
            } catch (Exception e) {
                return new LoadResult(new ItemBatch(listKind, new ArrayList(), 0, false), 0L);
            }
        }
        return new LoadResult(new ItemBatch(listKind, new ArrayList(), 0, false), 0L);
    }

    /**
     * Fetches a profile with the first 6 followers and 6 following and parses it. It checks the
     * session is unchanged, then caches the raw response under the lookup identity. parseProfile
     * throws on failure before anything is cached.
     */
    public ChatThreadState loadProfile(UserIdentity userIdentity) {
        if (userIdentity == null || !userIdentity.hasIdentity()) {
            throw new IllegalArgumentException("A profile user id or username is required.");
        }
        AccountStore store = (AccountStore) this.owner;
        String sessionId = store.getSessionId();
        JSONObject response = AgentApiClient.getJson(AppUtils.profileUrl(userIdentity.userId, userIdentity.username, 6, 0, 6, 0), sessionId);
        ChatThreadState parsed = parseProfile(response);

        verifyAccountUnchanged(sessionId);
        store.saveSocialProfile(sessionId, userIdentity.cacheKey(), response.toString());

        // Also cache the profile under its canonical identity when it was looked up another way.
        UserHandle user = (UserHandle) parsed.header;
        // A lookup by username and the same user by id can give different cache keys; the second
        // save lets either lookup hit the cache.
        UserIdentity canonical = new UserIdentity(user.userId, 1, user.username);
        if (!canonical.cacheKey().equals(userIdentity.cacheKey())) {
            store.saveSocialProfile(sessionId, canonical.cacheKey(), response.toString());
        }
        return parsed;
    }

    /**
     * Opens or fetches the DM thread with a user, addressed by id when it is positive, otherwise
     * by name. A null user sends no query parameter, and parseDmThread throws when the server
     * reports failure.
     */
    public ItemBatch openDm(SenderInfo user) {
        Uri.Builder builder = Uri.parse("/api/friends/dm/open").buildUpon();
        if (user != null && user.id > 0) {
            builder.appendQueryParameter("friend_id", String.valueOf(user.id));
        } else if (user != null) {
            builder.appendQueryParameter("friend_username", user.name == null ? "" : user.name);
        }
        AccountStore store = (AccountStore) this.dependency;
        JSONObject response = AgentApiClient.getJson(builder.build().toString(), store.getSessionId());
        return parseDmThread(response, user == null ? 0 : user.id);
    }

    public String loadDmId(String str) {
        AccountStore appStore = (AccountStore) this.dependency;
        // Stored under a session-scoped key, so DM ids from another session are not seen; an
        // unknown peer gives "".
        return ((SharedPreferences) appStore.second).getString(appStore.sessionScopedKey("dm_id_" + AccountStore.sanitizeKeyPart(str)), "");
    }

    /**
     * Reads the session-scoped cached messages for one peer. Missing or blank data reads as an
     * empty array, and corrupt JSON gives an empty list rather than an exception.
     */
    public ArrayList loadDmMessages(String str) {
        AccountStore appStore = (AccountStore) this.dependency;
        SharedPreferences prefs = (SharedPreferences) appStore.second;
        String key = appStore.sessionScopedKey("dm_messages_" + AccountStore.sanitizeKeyPart(str));
        String fallback = "[]";
        String string = prefs.getString(key, "[]");
        try {
            return parseDmMessages(new JSONArray(string != null && !string.trim().isEmpty() ? string : fallback));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Confirms an email address with a GET and no session, and ignores the response body. A blank
     * token fails locally, any 4xx becomes one fixed message, and other HTTP errors propagate.
     */
    public void confirmEmail(String token) throws HttpErrorException, FetchException, IOException {
        if (token == null) {
            token = "";
        } else {
            token = token.trim();
        }
        if (token.isEmpty()) {
            throw new FetchException("This confirmation link is missing its token.");
        }
        try {
            AgentApiClient.sendRequest("GET",
                    Uri.parse("/confirm_email")
                            .buildUpon()
                            .appendQueryParameter("token", token.trim())
                            .build()
                            .toString(),
                    null,
                    "",
                    10000,
                    false,
                    null);
        } catch (HttpErrorException e) {
            int code = e.code;
            if (code >= 400 && code < 500) {
                throw new FetchException("This confirmation link is invalid or has already been used.");
            }
            throw e;
        }
    }

    /**
     * Saves the raw settings JSON and its save time first, then rebuilds the DM enhancement
     * language list only when settings has that key with an array value.
     */
    public void saveUserSettings(JSONObject settings) {
        AccountStore appStore = (AccountStore) this.owner;
        if (settings == null) {
            return;
        }
        appStore.setLastSettingsJson(settings.toString());
        appStore.setLastSettingsSavedAt(System.currentTimeMillis());
        if (!settings.has("enhancementLanguages")) {
            return;
        }
        JSONArray jSONArray = settings.optJSONArray("enhancementLanguages");
        if (jSONArray == null) {
            return;
        }
        JSONArray jSONArray2 = new JSONArray();
        for (int i = 0; i < jSONArray.length(); i++) {
            String value = jSONArray.optString(i, "");
            // Values are trimmed and lowercased, "chinese_simplified" becomes "chinese", unlisted
            // languages are dropped and duplicates keep their first position. For example,
            // ["English", "chinese_simplified", "xx", "chinese"] becomes ["english", "chinese"].
            String language = value == null ? "" : value.trim().toLowerCase();
            if ("chinese_simplified".equals(language)) {
                language = "chinese";
            } else if (!"english".equals(language) && !"japanese".equals(language) && !"cantonese".equals(language)
                    && !"chinese".equals(language) && !"korean".equals(language) && !"vietnamese".equals(language)
                    && !"french".equals(language) && !"spanish".equals(language) && !"arabic".equals(language)) {
                language = "";
            }
            if (!language.isEmpty()) {
                boolean z3 = false;
                for (int i4 = 0; i4 < jSONArray2.length(); i4++) {
                    if (language.equals(jSONArray2.optString(i4, ""))) {
                        z3 = true;
                        break;
                    }
                }
                if (!z3) {
                    jSONArray2.put(language);
                }
            }
        }
        appStore.setDmEnhancementLanguagesJson(jSONArray2.toString());
    }

    /**
     * Promotes the pending comments baseline to last_seq and clears it, for the posts_comments
     * scope only. A missing row or a negative pending value leaves sync_meta unchanged.
     */
    public void markCommentsSynced() {
        String sessionId = ((AccountStore) this.owner).getSessionId();
        SyncDatabase database = (SyncDatabase) this.dependency;
        String account = SyncDatabase.hashAccount(sessionId);
        synchronized (database) {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            long j4;
            try (Cursor query = writableDatabase.query("sync_meta", new String[]{"pending_baseline_seq"}, "account_key = ? AND scope = ?", new String[]{SyncDatabase.normalizeAccount(account), "posts_comments"}, null, null, null, "1")) {
                j4 = query.moveToFirst() ? query.getLong(0) : -1L;
            }
            if (j4 >= 0L) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("last_seq", Long.valueOf(j4));
                contentValues.put("pending_baseline_seq", Long.valueOf(-1L));
                contentValues.put("last_success_at", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("last_error", "");
                writableDatabase.update("sync_meta", contentValues, "account_key = ? AND scope = ?", new String[]{SyncDatabase.normalizeAccount(account), "posts_comments"});
            }
        }
    }

    /**
     * Session ids are compared after trimming, with null treated as empty, so a change in
     * surrounding whitespace alone does not count as a switch.
     */
    public void verifyAccountUnchanged(String sessionId) {
        AccountStore store = (AccountStore) this.owner;
        String expectedSession = sessionId == null ? "" : sessionId.trim();
        String currentSession = store.getSessionId() != null ? store.getSessionId().trim() : "";
        if (!expectedSession.equals(currentSession)) {
            throw new IllegalStateException("Account changed while the profile request was running.");
        }
    }

    /**
     * Writes under the same session-scoped key that loadDmId reads; a null DM id is stored as "".
     */
    public void saveDmId(String str, String str2) {
        AccountStore appStore = (AccountStore) this.dependency;
        ((SharedPreferences) appStore.second)
                .edit()
                .putString(appStore.sessionScopedKey("dm_id_" + AccountStore.sanitizeKeyPart(str)), str2 == null ? "" : str2)
                .apply();
    }

    /**
     * Removes each distinct positive id through SyncDatabase.removePost inside one transaction, so
     * either all the removals commit or none do.
     */
    public void markDmRead(List list) {
        SyncDatabase database = (SyncDatabase) this.dependency;
        String a4 = SyncDatabase.hashAccount(((AccountStore) this.owner).getSessionId());
        synchronized (database) {
            ArrayList u4 = SyncDatabase.distinctPositiveIds(list);
            if (u4.isEmpty()) {
                return;
            }
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                Iterator it = u4.iterator();
                while (it.hasNext()) {
                    SyncDatabase.removePost(writableDatabase, SyncDatabase.normalizeAccount(a4), ((Integer) it.next()).intValue());
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Starts a new sign-in attempt. The counter goes up under the guard's monitor and the stamp
     * records the trimmed session id at that moment. Every call gives a new number, so a stamp
     * from an earlier call no longer carries the latest one.
     */
    public StampedText nextAttempt() {
        RequestGuard requestGuard = (RequestGuard) this.dependency;
        String sessionId = ((AccountStore) this.owner).getSessionId();
        StampedText invitationRequest;
        synchronized (requestGuard) {
            invitationRequest = new StampedText(requestGuard.requestId += 1L, sessionId == null ? "" : sessionId.trim());
        }
        return invitationRequest;
    }

    /**
     * Shows live partial speech. The caption view gets the trimmed text, or a localized
     * "Listening…" placeholder while the player is still listening; otherwise the view is left as
     * is. The transcript always gets the raw text.
     */
    public void onPartialText(String text) {
        MainActivity activity = (MainActivity) this.dependency;
        if (activity.liveCaptionView != null) {
            String caption = text.trim();
            if (caption.isEmpty()) {
                SpeechSession session = activity.audioPlayer;
                if (session != null && session.listening) {
                    caption = activity.localize("Listening\u2026", "\u6b63\u5728\u8046\u542c\u2026",
                            "\u805e\u304d\u53d6\u308a\u4e2d\u2026");
                }
            }
            if (!caption.isEmpty()) {
                activity.liveCaptionView.setText(caption);
            }
        }
        activity.updateLiveTranscript(text);
        LiveNotifier notifier = activity.liveNotifier();
        if (notifier != null) {
            String title = "EchoTalk \u00b7 " + activity.getFriendDisplayName((SenderInfo) this.owner);
            long now = System.currentTimeMillis();
            String clipped = LiveNotifier.clip(180, text);
            // Notifications are throttled: clipped to 180 characters, skipped when empty or equal
            // to the last one, and shown at most once every 900 ms.
            if (!clipped.isEmpty() && !clipped.equals(notifier.lastText) && now - notifier.lastShownAt >= 900L) {
                notifier.show("You", clipped, title, "listening");
            }
        }
    }

    /**
     * Sends final recognized speech as a DM. The message is saved to the local outbox first and
     * shown as pending, then sent over the web socket or, failing that, over HTTP. The caption and
     * notification always update at the end, even when nothing was sent.
     */
    public void onFinalText(String text) {
        MainActivity activity = (MainActivity) this.dependency;
        SenderInfo friend = (SenderInfo) this.owner;
        String message = text.trim();
        send:
        {
            // Empty text, no friend or no open DM id skips sending; the caption and notification
            // below still update.
            if (!message.isEmpty() && friend != null) {
                int friendId = friend.id;
                String dmId = activity.dmId;
                if (dmId != null && !dmId.trim().isEmpty()) {
                    QueuedMessage entry;
                    try {
                        MessageOutbox outboxStore = activity.messageStore;
                        String accountKey = activity.storeKey(activity.settingsStore.getSessionId());
                        String currentDmId = activity.dmId;
                        // The recipient check is inside the try, so a bad id is reported through
                        // the status text like a failed save, not thrown.
                        if (friendId <= 0) {
                            throw new IllegalArgumentException("A DM recipient is required.");
                        }
                        entry = outboxStore.enqueue(0, accountKey, "dm", String.valueOf(friendId), currentDmId, message, "");
                    } catch (Exception e) {
                        activity.setStatusText(MainActivity.errorMessage(e, "Could not save this message locally."));
                        // Leaves the labeled block when the message could not be queued, so
                        // nothing is shown as pending for it.
                        break send;
                    }
                    String clientId = entry.clientMessageId;
                    // The client id is remembered so a later server copy with the same id can
                    // replace this pending entry instead of duplicating it.
                    activity.pendingClientIds.add(clientId);
                    ChatMessage pending = MainActivity.createPendingMessage(activity.currentUserId, message, clientId, null);
                    activity.dmMessages.add(pending);
                    activity.renderMessages();
                    activity.updateFriendActivity(friendId, String.valueOf(System.currentTimeMillis()));
                    activity.persistQueue();
                    activity.scrollToBottom();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "dm_send");
                        object.put("dm_id", activity.dmId);
                        object.put("text", message);
                        object.put("client_message_id", pending.getClientMessageId());
                        object.put("live", true);
                        object.put("live_language", !activity.liveLanguage.isEmpty() ? activity.liveLanguage : activity.defaultLanguage());
                        WebSocketClient socket = activity.socketClient;
                        // HTTP is the fallback when there is no socket, when the socket refuses
                        // the frame, or when building the JSON throws.
                        if (socket == null || !socket.send(object)) {
                            activity.sendDmOverHttp(pending, friend, message);
                        }
                    } catch (Exception e) {
                        activity.sendDmOverHttp(pending, friend, message);
                    }
                }
            }
        }
        TextView captionView = activity.liveCaptionView;
        if (captionView != null) {
            captionView.setText(text);
        }
        LiveNotifier notifier = activity.liveNotifier();
        if (notifier != null) {
            notifier.show("You", text, "EchoTalk \u00b7 " + activity.getFriendDisplayName(friend), "sent");
        }
    }

    /**
     * Writes a peer's messages under the session-scoped key that loadDmMessages reads. Null
     * entries are skipped, and a failure while filling one entry is swallowed, with the partly
     * filled object still stored.
     */
    public void saveDmMessages(String key, ArrayList list) {
        AccountStore appStore = (AccountStore) this.dependency;
        JSONArray jSONArray = new JSONArray();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ChatMessage message = (ChatMessage) it.next();
                if (message == null) {
                    continue;
                }
                JSONObject metadata = message.metadata;
                JSONObject jSONObject2 = new JSONObject();
                try {
                    jSONObject2.put("id", message.id);
                    jSONObject2.put("sender_id", message.senderId);
                    jSONObject2.put("content", message.content);
                    jSONObject2.put("timestamp", message.timestamp);
                    jSONObject2.put("message_type", message.messageType);
                    // Metadata is written only when non-empty and the quote only when present,
                    // keeping stored entries small.
                    if (metadata.length() > 0) {
                        jSONObject2.put("metadata", metadata);
                    }
                    JSONObject quote = message.quote;
                    if (quote != null) {
                        jSONObject2.put("quote", quote);
                    }
                    jSONObject2.put("enhancements", message.enhancements);
                    jSONObject2.put("reactions", message.reactions);
                    jSONObject2.put("pending", message.pending);
                    jSONObject2.put("failed", message.failed);
                } catch (Exception ignored) {
                }
                jSONArray.put(jSONObject2);
            }
        }
        String str = jSONArray.toString();
        ((SharedPreferences) appStore.second)
                .edit()
                .putString(appStore.sessionScopedKey("dm_messages_" + AccountStore.sanitizeKeyPart(key)), str == null ? "[]" : str)
                .apply();
    }

    /**
     * Caches the friends page for the current session with its save time. Friends come from value,
     * incoming requests from config and outgoing from aux, the same order loadFriends builds.
     */
    public void saveFriendsPage(SocialApi page) {
        AccountStore appStore = (AccountStore) this.dependency;
        JSONObject root = new JSONObject();
        JSONArray friends = new JSONArray();
        for (SenderInfo friend : (List<SenderInfo>) page.value) {
            JSONObject item = new JSONObject();
            try {
                // The keys are the ones parseFriendUsers reads, so the cached page can be parsed
                // like a fresh response.
                item.put("id", friend.id);
                item.put("username", friend.name);
                item.put("online", friend.verified);
                item.put("unread", friend.count);
                item.put("is_ai", friend.isAssistant);
                item.put("avatar_url", friend.avatarUrl);
                item.put("avatar_seed", friend.kind);
                item.put("display_name", friend.nickname);
                item.put("last_message_at", friend.handle);
            } catch (Exception e) {
            }
            friends.put(item);
        }
        JSONArray incoming = new JSONArray();
        for (FriendRequest request : (List<FriendRequest>) page.config) {
            incoming.put(request.toJson());
        }
        JSONArray outgoing = new JSONArray();
        for (FriendRequest request : (List<FriendRequest>) page.aux) {
            outgoing.put(request.toJson());
        }
        try {
            root.put("friends", friends);
            root.put("incoming", incoming);
            root.put("outgoing", outgoing);
        } catch (Exception e) {
        }
        String json = root.toString();
        ((SharedPreferences) appStore.second).edit().putString(appStore.sessionScopedKey("friends_page_json"), json == null ? "" : json)
                .putLong(appStore.sessionScopedKey("friends_page_saved_at"), System.currentTimeMillis()).apply();
    }

    /**
     * Turns a profile response into one state object. It throws when success is not true or when
     * there is no user with a positive id; a missing profile object counts as empty.
     */
    public ChatThreadState parseProfile(JSONObject object) {
        if (!object.optBoolean("success", false)) {
            String error = object.optString("error", "Profile could not be loaded.");
            throw new IllegalStateException(error);
        }
        JSONObject user = object.optJSONObject("user");
        if (user == null || user.optInt("id", 0) <= 0) {
            throw new IllegalStateException("Profile response did not contain a user.");
        }
        JSONObject profile = object.optJSONObject("profile");
        if (profile == null) {
            profile = new JSONObject();
        }
        int userId = user.optInt("id", 0);
        // nullToEmpty trims and also turns a literal "null" into "", so a JSON null never shows up
        // as text.
        String username = nullToEmpty(user.optString("username", "user"));
        String avatarUrl = nullToEmpty(user.optString("avatar_url", ""));
        int avatarSeed = user.optInt("avatar_seed", -1);
        String userFirstName = user.optString("first_name", "");
        String profileFirstName = profile.optString("first_name", "");
        String cleanFirstName = nullToEmpty(userFirstName);
        // The user object's first name wins; the profile object's is used only when the user's is
        // blank, and the last name works the same way.
        String firstName = cleanFirstName.isEmpty() ? nullToEmpty(profileFirstName) : cleanFirstName;
        String userLastName = user.optString("last_name", "");
        String profileLastName = profile.optString("last_name", "");
        String cleanLastName = nullToEmpty(userLastName);
        String lastName = cleanLastName.isEmpty() ? nullToEmpty(profileLastName) : cleanLastName;
        UserHandle handle = new UserHandle(userId, username, avatarUrl, avatarSeed, firstName, lastName);
        JSONObject counts = object.optJSONObject("counts");
        // Missing counts read as 0, and a missing viewer gives id 0 with both flags false.
        int posts = counts == null ? 0 : counts.optInt("posts", 0);
        int followers = counts == null ? 0 : counts.optInt("followers", 0);
        int following = counts == null ? 0 : counts.optInt("following", 0);
        int lacTotal = counts == null ? 0 : counts.optInt("lac_total", 0);
        int lacToday = counts == null ? 0 : counts.optInt("lac_today", 0);
        GridCell profileCounts = new GridCell(posts, followers, following, lacTotal, lacToday);
        JSONObject viewer = object.optJSONObject("viewer");
        int viewerId = viewer == null ? 0 : viewer.optInt("id", 0);
        boolean viewerFollowing = viewer != null && viewer.optBoolean("following", false);
        boolean isFriend = viewer != null && viewer.optBoolean("is_friend", false);
        ViewerState viewerState = new ViewerState(viewerId, viewerFollowing, isFriend);
        ArrayList postList = new ArrayList<>();
        JSONArray array = object.optJSONArray("posts");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Post post = SocialApi.parsePost(array.optJSONObject(i));
                if (post != null) {
                    postList.add(post.withLiked(viewerState.following));
                }
            }
        }
        // Followers and following go through parsePeople, which drops entries with neither a
        // positive id nor a name.
        ArrayList followerList = parsePeople(object.optJSONArray("followers"));
        ArrayList followingList = parsePeople(object.optJSONArray("following"));
        boolean hasMoreFollowers = object.optBoolean("has_more_followers", false);
        boolean hasMoreFollowing = object.optBoolean("has_more_following", false);
        String bio = nullToEmpty(profile.optString("bio", ""));
        return new ChatThreadState(handle, profileCounts, viewerState, followerList, followingList, hasMoreFollowers,
                hasMoreFollowing, postList, bio);
    }

    /**
     * Registers this device and platform with the server, then records the registration locally
     * for syncNative's freshness check. The returned guard only carries the server's current
     * sequence, clamped to at least 0, in requestId.
     */
    public RequestGuard registerDevice(String sessionId, String accountKey, String deviceId)
            throws HttpErrorException, IOException, JSONException {
        JSONObject response = AgentApiClient.postJson("/api/native/device/register", sessionId,
                new JSONObject()
                        .put("device_id", deviceId)
                        .put("platform", "android")
                        .put("app_version", "0.2.1"));
        if (response.optBoolean("success", false) == false) {
            String message = response.optString("error", "Device registration failed");
            throw new IllegalStateException(message);
        }
        SyncDatabase syncDatabase = (SyncDatabase) this.dependency;
        synchronized (syncDatabase) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("account_key", SyncDatabase.normalizeAccount(accountKey));
            contentValues.put("device_id", deviceId == null ? "" : deviceId.trim());
            contentValues.put("app_version", "0.2.1");
            contentValues.put("registered_at", Long.valueOf(System.currentTimeMillis()));
            // CONFLICT_REPLACE keeps one registration row per account key, replacing the old one.
            syncDatabase.getWritableDatabase().insertWithOnConflict("device_registration", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        long currentSeq = Math.max(0L, response.optLong("current_seq", 0L));
        RequestGuard guard = new RequestGuard();
        guard.requestId = Math.max(0L, currentSeq);
        return guard;
    }

    /**
     * Starts a password reset for an email or username. The input must be non-null and non-blank,
     * and any 4xx becomes a SyncException. A blank success message is replaced by a neutral text
     * that does not reveal whether the account exists.
     */
    public String requestPasswordReset(String str) throws HttpErrorException, SyncException, IOException, JSONException {
        String identity = str.trim();
        if (identity.isEmpty()) {
            throw new SyncException("Please enter your email or username.");
        }
        JSONObject object = new JSONObject();
        object.put("identity", identity);
        JSONObject response;
        try {
            response = AgentApiClient.postJson("/forgot_password", "", object);
        } catch (HttpErrorException e) {
            int code = e.code;
            if (code >= 400 && code < 500) {
                throw new SyncException(
                        e.errorMessage("Unable to process request. Try again later."));
            }
            throw e;
        }
        if (!response.optBoolean("success", false)) {
            throw new SyncException(response.optString("error", "Unable to process request. Try again later."));
        }
        String message = response.optString("message", "");
        return message.trim().isEmpty()
                ? "If an account exists, you will receive reset instructions."
                : message;
    }

    /**
     * Deletes the signed-in account after the user types a confirmation. Both success and deleted
     * must be true, and any 4xx becomes a ChatException with the server's message.
     */
    public void deleteAccount(String confirmation) throws ChatException, HttpErrorException, IOException, JSONException {
        String trim = confirmation.trim();
        if (trim.isEmpty()) {
            throw new ChatException("Type your exact username to confirm account deletion.");
        }
        JSONObject v7;
        try {
            JSONObject object = new JSONObject().put("confirmation", trim);
            v7 = AgentApiClient.postJson("/api/account/delete", ((AccountStore) this.owner).getSessionId(), object);
        } catch (HttpErrorException e) {
            int code = e.code;
            if (code >= 400 && code < 500) {
                throw new ChatException(e.errorMessage("Account deletion was not accepted."));
            }
            throw e;
        }
        if (!v7.optBoolean("success", false) || !v7.optBoolean("deleted", false)) {
            throw new ChatException(v7.optString("error", "EchoMind did not confirm account deletion."));
        }
    }

    /**
     * Removes every cached profile and people entry, whatever session or identity it belongs to,
     * by key prefix. The whole batch goes through one editor and one apply.
     */
    public void clearSocialCache() {
        SharedPreferences prefs = (SharedPreferences) ((AccountStore) this.owner).second;
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("social_profile_json_")
                    || key.startsWith("social_profile_saved_at_")
                    || key.startsWith("social_people_json_")
                    || key.startsWith("social_people_saved_at_")) {
                edit.remove(key);
            }
        }
        edit.apply();
    }

    /**
     * Wipes all five sync tables for every account in one transaction. The next syncNative then
     * re-registers the device and starts from a fresh baseline.
     */
    public void clearSyncData() {
        SyncDatabase database = (SyncDatabase) this.dependency;
        synchronized (database) {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                writableDatabase.delete("sync_invalidations", null, null);
                writableDatabase.delete("timeline_meta", null, null);
                writableDatabase.delete("timeline_posts", null, null);
                writableDatabase.delete("device_registration", null, null);
                writableDatabase.delete("sync_meta", null, null);
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Registers an account from the sign-up form. The form travels in a ChatThreadState whose
     * fields are reused: threadId for the username, header for the email, body for the password,
     * footer for the invite code, participants and attachments for the first and last names,
     * reactions for the avatar, and pinned and muted for the terms and age flags.
     */
    public RegistrationResult register(ChatThreadState details) {
        try {
            JSONObject object = new JSONObject();
            String username = details.threadId;
            String avatar = (String) details.reactions;
            String lastName = (String) details.attachments;
            String firstName = (String) details.participants;
            object.put("username", username == null ? "" : username.trim());
            String email = (String) details.header;
            object.put("email", email == null ? "" : email.trim());
            String password = (String) details.body;
            object.put("password", password == null ? "" : password);
            String inviteCode = (String) details.footer;
            object.put("invite_code", inviteCode == null ? "" : inviteCode.trim());
            object.put("accept_terms", details.pinned);
            object.put("confirm_age", details.muted);
            if (firstName != null && !firstName.trim().isEmpty()) {
                object.put("first_name", firstName.trim());
            }
            if (lastName != null && !lastName.trim().isEmpty()) {
                object.put("last_name", lastName.trim());
            }
            // Only a data:image value is sent as the avatar; anything else is left out.
            if (avatar != null && avatar.startsWith("data:image")) {
                object.put("avatar_data", avatar);
            }
            JSONObject response;
            try {
                response = AgentApiClient.postJson("/register", "", object);
            } catch (HttpErrorException e) {
                int code = e.code;
                if (code >= 400 && code < 500) {
                    throw new RequestException(e.errorMessage("Registration failed."));
                }
                throw e;
            }
            if (!response.optBoolean("success", false)) {
                throw new RequestException(response.optString("error", "Registration failed."));
            }
            // A missing confirmation-required flag counts as true, so the user is asked to confirm
            // unless the server says otherwise.
            return new RegistrationResult(response.optString("message", "Account created successfully. Please confirm your email."),
                    response.optBoolean("email_confirmation_required", true),
                    response.optBoolean("confirmation_email_sent", false), response.optBoolean("email_confirmed", false),
                    1);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Asks the server to start a third-party sign-in and returns its authorization URL. Provider
     * and mode must each be one of two known values, and signup also needs the form details. The
     * URL is returned only when the server reports success, it uses https and its host is exactly
     * the one expected for that provider.
     */
    public String providerSignInUrl(String providerValue, String modeValue,
                                    boolean rememberMe, ChatThreadState credential)
            throws HttpErrorException, ValidationException, IOException, JSONException {
        String providerSlug = providerValue.trim().toLowerCase(Locale.ROOT);
        String modeSlug = modeValue.trim().toLowerCase(Locale.ROOT);
        if (!"google".equals(providerSlug) && !"apple".equals(providerSlug)
                || !"login".equals(modeSlug) && !"signup".equals(modeSlug)) {
            throw new ValidationException("The provider sign-in request is invalid.");
        }
        JSONObject payload = new JSONObject();
        payload.put("platform", "android");
        payload.put("mode", modeSlug);
        payload.put("remember_me", rememberMe);
        payload.put("next", "/app");
        // Signup sends the same profile fields as register, but never a password or avatar.
        if ("signup".equals(modeSlug)) {
            if (credential == null) {
                throw new ValidationException("Complete the sign-up details first.");
            }
            String username = credential.threadId;
            payload.put("username", username == null ? "" : username.trim());
            String inviteCode = (String) credential.footer;
            payload.put("invite_code", inviteCode == null ? "" : inviteCode.trim());
            String firstName = (String) credential.participants;
            payload.put("first_name", firstName == null ? "" : firstName.trim());
            String lastName = (String) credential.attachments;
            payload.put("last_name", lastName == null ? "" : lastName.trim());
            payload.put("accept_terms", credential.pinned);
            payload.put("confirm_age", credential.muted);
        }
        JSONObject response;
        try {
            response = AgentApiClient.postJson(AppUtils.oauthStartUrl(providerSlug), "", payload);
        } catch (HttpErrorException e) {
            int code = e.code;
            // Any 4xx or 5xx during the start call becomes a validation error with the server's
            // message or the default.
            if (code >= 400 && code < 600) {
                throw new ValidationException(e.errorMessage("Provider sign-in is unavailable."));
            }
            throw e;
        }
        String authUrl = response.optString("authorization_url", "").trim();
        String host = "";
        if (response.optBoolean("success", false)) {
            try {
                URI uri = new URI(authUrl);
                if ("https".equalsIgnoreCase(uri.getScheme())) {
                    if (uri.getHost() != null) {
                        host = uri.getHost().toLowerCase(Locale.ROOT);
                    }
                    if ("google".equals(providerSlug) && "accounts.google.com".equals(host)) {
                        return authUrl;
                    }
                    if ("apple".equals(providerSlug) && "appleid.apple.com".equals(host)) {
                        return authUrl;
                    }
                }
            } catch (Exception e) {
                // Malformed URLs fall through to the failure below.
            }
        }
        // Reached on failure, a non-https URL, a wrong host or an unparseable URL. The server's
        // error text is preferred when it sent one.
        throw new ValidationException(response.optString("error", "Provider sign-in returned an unsafe authorization URL."));
    }

    /**
     * Verifies a new session and commits it only if this attempt is still current. Any whoami
     * failure becomes one validation error, and authenticatedUserId must yield a positive id. The
     * label is the username, then the email, then "user".
     */
    public SignInState finishSignIn(String token, boolean rememberMe, StampedText invitationRequest) throws AppException {
        JSONObject m;
        if (!isCurrentAttempt(invitationRequest)) {
            throw new AppException("This sign-in request was superseded. Please try again.");
        }
        try {
            m = AgentApiClient.getJson("/api/whoami", token);
        } catch (Exception e) {
            throw new ValidationException("Sign-in succeeded, but EchoMind could not verify the session. Try again.");
        }
        String label = "user";
        JSONObject jSONObject = m.optJSONObject("user");
        int authenticatedUserId = authenticatedUserId(m);
        if (jSONObject == null || authenticatedUserId <= 0) {
            throw new ValidationException("EchoMind could not verify the signed-in account.");
        }

        String username = jSONObject.optString("username");
        String email = jSONObject.optString("email");
        if (username != null && !username.trim().isEmpty()) {
            label = username;
        } else if (email != null && !email.trim().isEmpty()) {
            label = email;
        }
        SignInState signIn = SignInState.signedIn(authenticatedUserId, label);
        // The commit runs inside runIfCurrent, so a newer attempt started during the whoami call
        // wins and this one throws instead of writing.
        if (!runIfCurrent(invitationRequest, new UiTask3(this, token, rememberMe, m, signIn))) {
            throw new AppException("This sign-in request was superseded. Please try again.");
        }
        return signIn;
    }

    /**
     * Counts one more failed send and stores the trimmed error for the matching queued post, doing
     * nothing when the id is blank or not queued. clientRequestId must not be null.
     */
    public void updatePostQueued(String ownerKey, String clientRequestId, String lastError) {
        String id = clientRequestId.trim();
        if (id.isEmpty()) return;
        synchronized (postOutboxLock) {
            File owner = queueDirectoryFor(ownerKey);
            ArrayList<QueuedPost> queue = readQueue(ownerKey);
            for (int i = 0; i < queue.size(); i++) {
                QueuedPost existing = (QueuedPost) queue.get(i);
                if (!existing.clientRequestId.equals(id)) continue;
                QueuedPost updated = new QueuedPost(existing.clientRequestId, existing.content,
                        existing.visibility, existing.quotePostId, existing.linkPreview, existing.image,
                        existing.audio, existing.createdAtMs, existing.attempts + 1,
                        lastError == null ? "" : lastError.trim());
                queue.set(i, updated);
                writePostQueue(owner, queue);
                return;
            }
        }
    }

    /**
     * Removes a settled item and its media. The manifest is written first, then the item's media
     * directory is deleted, then orphans are pruned. If the deletion fails, the manifest already
     * drops the item, and a later prune removes the left-over directory.
     */
    public void removeQueued(String ownerKey, String id) {
        switch (kind) {
            case 0: {
                String normalizedId = validGroupMediaId(id);
                // A malformed id returns before the lock is taken or anything is read.
                if (normalizedId.isEmpty()) return;
                synchronized (groupMediaLock) {
                    File owner = queueDirectoryFor(ownerKey);
                    ArrayList<QueuedGroupMedia> queue = readQueue(ownerKey);
                    boolean removed = false;
                    // Walks backwards so removal keeps indexes valid; every duplicate entry is
                    // removed.
                    for (int i = queue.size() - 1; i >= 0; i--) {
                        if (normalizedId.equals(queue.get(i).messageId)) {
                            queue.remove(i);
                            removed = true;
                        }
                    }
                    if (!removed) return;
                    writeGroupMediaQueue(owner, queue);
                    // A failed deletion throws after the manifest is written, so callers learn
                    // about it while the queue itself is already correct.
                    if (!deleteTree(new File(new File(owner, "media"), normalizedId)))
                        throw new IllegalStateException("Could not remove settled group media.");
                    pruneGroupMediaFiles(owner, collectGroupMediaIds(queue));
                }
                return;
            }
            default: {
                id = id.trim();
                if (id.isEmpty()) return;
                synchronized (postOutboxLock) {
                    File owner = queueDirectoryFor(ownerKey);
                    ArrayList<QueuedPost> queue = readQueue(ownerKey);
                    ArrayList<String> mediaIds = new ArrayList<>();
                    for (int i = queue.size() - 1; i >= 0; i--) {
                        QueuedPost post = queue.get(i);
                        if (post.clientRequestId.equals(id)) {
                            mediaIds.add(post.clientRequestId);
                            queue.remove(i);
                        }
                    }
                    // Text-only posts have no media directory; deleteRecursively returns true for
                    // a missing path, so removing them does not throw.
                    if (mediaIds.isEmpty()) return;
                    writePostQueue(owner, queue);
                    for (String mediaId : mediaIds)
                        if (!deleteRecursively(new File(new File(owner, "media"), mediaId)))
                            throw new IllegalStateException("Could not remove post outbox media.");
                    prunePostMediaFiles(owner, collectPostIds(queue));
                }
                return;
            }
        }
    }

    /**
     * Loads the account's manifest for this instance's kind and then prunes orphaned media
     * directories, so even a read can delete files. Callers that go on to write must hold the
     * matching outbox lock.
     */
    public ArrayList readQueue(String ownerKey) {
        switch (kind) {
            case 0: {
                File owner = queueDirectoryFor(ownerKey);
                File manifest = new File(owner, "queue.json");
                File backup = new File(manifest.getPath() + ".bak");
                ArrayList<QueuedGroupMedia> queue;
                // With neither the manifest nor its backup present, the queue is empty and nothing
                // is parsed.
                if (!manifest.isFile() && !backup.isFile()) {
                    queue = new ArrayList<>();
                } else {
                    // AtomicFile.openRead prefers the backup when one exists, so a write
                    // interrupted midway falls back to the last complete manifest.
                    AtomicFile atomicFile = new AtomicFile(manifest);
                    try (FileInputStream fis = atomicFile.openRead();
                         ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        int n;
                        while ((n = fis.read(chunk)) != -1) {
                            buf.write(chunk, 0, n);
                            // The read stops past 1 MiB, the same cap writeGroupMediaQueue
                            // enforces when writing.
                            if (buf.size() > 1048576)
                                throw new IOException("The group media outbox manifest is too large.");
                        }
                        JSONObject root = new JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
                        // Version 1 only, at most 50 items, each parseable and with a unique id.
                        // Any violation throws, so a damaged manifest never yields a partial
                        // queue.
                        if (root.optInt("version", 0) != 1)
                            throw new JSONException("Unsupported group media outbox version.");
                        JSONArray array = root.optJSONArray("items");
                        if (array == null || array.length() > 50)
                            throw new JSONException("Invalid group media outbox item list.");
                        ArrayList<QueuedGroupMedia> parsed = new ArrayList<>();
                        HashSet<String> ids = new HashSet<>();
                        for (int i = 0; i < array.length(); i++) {
                            QueuedGroupMedia item = QueuedGroupMedia.fromJson(
                                    array.optJSONObject(i), new File(owner, "media"));
                            if (item == null || !ids.add(item.messageId))
                                throw new JSONException("Invalid group media outbox entry.");
                            parsed.add(item);
                        }
                        // Called only to check that the stored sizes are positive and within 128
                        // MiB; its total is not used here.
                        sumGroupMediaBytes(parsed);
                        queue = parsed;
                    } catch (Exception e) {
                        // Every parse or I/O failure surfaces as one unchecked exception naming
                        // the outbox.
                        throw new IllegalStateException("Could not read the group media outbox.", e);
                    }
                }
                // Runs on every successful read, so orphans from crashed queue or remove calls are
                // cleaned up.
                pruneGroupMediaFiles(owner, collectGroupMediaIds(queue));
                return queue;
            }
            default: {
                File owner = queueDirectoryFor(ownerKey);
                File manifest = new File(owner, "queue.json");
                File backup = new File(manifest.getPath() + ".bak");
                ArrayList<QueuedPost> queue;
                if (!manifest.isFile() && !backup.isFile()) {
                    queue = new ArrayList<>();
                } else {
                    AtomicFile atomicFile = new AtomicFile(manifest);
                    try (FileInputStream fis = atomicFile.openRead();
                         ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        int n;
                        // Unlike the group media branch, this branch has no size or item cap while
                        // reading.
                        while ((n = fis.read(chunk)) != -1) {
                            buf.write(chunk, 0, n);
                        }
                        JSONObject root = new JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
                        if (root.optInt("version", 0) != 1)
                            throw new JSONException("Unsupported post outbox metadata version.");
                        JSONArray array = root.optJSONArray("items");
                        if (array == null)
                            throw new JSONException("Post outbox metadata has no items array.");
                        ArrayList<QueuedPost> parsed = new ArrayList<>();
                        HashSet<String> ids = new HashSet<>();
                        for (int i = 0; i < array.length(); i++) {
                            QueuedPost post = QueuedPost.fromJson(array.optJSONObject(i),
                                    new File(owner, "media"));
                            if (post == null || !ids.add(post.clientRequestId))
                                throw new JSONException("Post outbox metadata contains an invalid item.");
                            parsed.add(post);
                        }
                        queue = parsed;
                    } catch (Exception e) {
                        throw new IllegalStateException("Could not read the post outbox.", e);
                    }
                }
                // Removes post media directories that no queued post names, and any left-over
                // staging directory.
                prunePostMediaFiles(owner, collectPostIds(queue));
                return queue;
            }
        }
    }

    /**
     * Reads at most limit entries, each trimmed and cut to 4000 characters. Empty ones are
     * dropped, so the result can be shorter than limit.
     */
    public static ArrayList parseStringList(int limit, JSONArray jSONArray) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (jSONArray != null) {
            for (int i2 = 0; i2 < Math.min(jSONArray.length(), limit); i2++) {
                String value = truncate(4000, jSONArray.optString(i2, ""));
                if (!value.isEmpty()) {
                    arrayList.add(value);
                }
            }
        }
        return arrayList;
    }

    /**
     * Trims first, then cuts. For example, truncate(3, "  abcd ") gives "abc", and null gives "".
     */
    public static String truncate(int maxLength, String value) {
        String trimmed = trimToEmpty(value);
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }
        return trimmed.substring(0, maxLength);
    }

    /**
     * Checks the stamp against the guard and the account store's session, without running
     * anything.
     */
    public boolean isCurrentAttempt(StampedText invitationRequest) {
        return ((RequestGuard) this.dependency).isCurrent(invitationRequest, ((AccountStore) this.owner).getSessionId());
    }

    /**
     * Copies one post media stream into the staging directory and returns its stored name, display
     * name, MIME type and size. The copy aborts as soon as the running total passes the quota, and
     * an empty result is rejected. A zero or negative quota fails before the stream is read.
     */
    public static StagedGroupMedia stagePostMedia(
            TextPair media, File file, String storedName, boolean isImage, long quota) throws IOException {
        if (quota <= 0L) {
            throw new IOException("The offline post media queue is full.");
        }
        File outFile = new File(file, storedName);
        InputStream stream = media.parent.open();
        long copied = 0L;
        try {
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                if (stream == null) throw new IOException("A post media source returned no stream.");
                byte[] buf = new byte[16384];
                while (true) {
                    int n = stream.read(buf);
                    if (n == -1) break;
                    copied += (long) n;
                    // The check comes before the write, so the bytes that pass the quota are never
                    // written to the file.
                    if (copied > quota) {
                        throw new IOException("Queued post media is limited to 128 MiB per account and environment.");
                    }
                    out.write(buf, 0, n);
                }
                // The fsync pushes the bytes to storage before the staging directory is renamed
                // and recorded in the manifest.
                out.getFD().sync();
            }
        } catch (Throwable error) {
            // On failure the source stream is closed too, and a close error is attached as
            // suppressed so the first cause is kept.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }
            throw error;
        }
        stream.close();
        if (copied <= 0L) throw new IOException("Post media cannot be empty.");
        String name = media.label.trim();
        if (name.isEmpty()) name = isImage ? "post_image.jpg" : "post_audio.m4a";
        else name = name.replaceAll("[\\\\/\\r\\n\"]+", "_");
        String mime = media.detail.replace("\r", "").replace("\n", "").trim();
        if (mime.isEmpty()) mime = isImage ? "image/jpeg" : "audio/mp4";
        return new StagedGroupMedia(storedName, name, mime, copied);
    }

    /**
     * Deletes directories named with a well-formed group media id that is not in the set, and
     * every staging directory. Plain files are left alone, and the media directory itself is
     * removed once it is empty.
     */
    public static void pruneGroupMediaFiles(File file, HashSet hashSet) {
        File file2 = new File(file, "media");
        File[] listFiles = file2.listFiles();
        if (listFiles != null) {
            for (File file3 : listFiles) {
                String name = file3.getName();
                if ((isGroupMediaId(name) && !hashSet.contains(name))
                        || name.startsWith(".staging-native-group-media-")) {
                    if (file3.isDirectory()) {
                        deleteTree(file3);
                    }
                }
            }
            File[] listFiles2 = file2.listFiles();
            if (listFiles2 != null) {
                if (listFiles2.length == 0) {
                    file2.delete();
                }
            }
        }
    }

    /**
     * Returns null unless the status is "ready", which tells requestExplanation to keep polling. A
     * ready response without an explanation, or one whose every field is empty, throws.
     */
    public static ExplanationResult parseExplanation(JSONObject response) throws ChatException {
        if (!"ready".equals(statusOf(response))) {
            return null;
        }
        JSONObject explanation = response.optJSONObject("explanation");
        if (explanation == null) {
            throw new ChatException("Explanation response was incomplete.");
        }

        ArrayList vocabulary = new ArrayList<>();
        JSONArray vocabJsonArray = explanation.optJSONArray("vocabulary");
        // At most 50 vocabulary entries are read, and an entry whose three fields are all empty
        // after trimming is dropped.
        for (int i = 0; vocabJsonArray != null && i < Math.min(vocabJsonArray.length(), 50); i = i + 1) {
            JSONObject vocabJson = vocabJsonArray.optJSONObject(i);
            if (vocabJson != null) {
                String word = truncate(1000, vocabJson.optString("word", ""));
                String meaning = truncate(4000, vocabJson.optString("meaning", ""));
                String notes = truncate(4000, vocabJson.optString("notes", ""));
                VocabularyItem item = new VocabularyItem(word, meaning, notes);
                if (!word.isEmpty() || !meaning.isEmpty() || !notes.isEmpty()) {
                    vocabulary.add(item);
                }
            }
        }

        ArrayList grammarPoints = new ArrayList<>();
        JSONArray grammarJsonArray = explanation.optJSONArray("grammar_points");
        // At most 30 grammar points with up to 20 examples each; a point is kept if it has any
        // text or any example.
        for (int i = 0; grammarJsonArray != null && i < Math.min(grammarJsonArray.length(), 30); i = i + 1) {
            JSONObject grammarJson = grammarJsonArray.optJSONObject(i);
            if (grammarJson != null) {
                String point = truncate(1000, grammarJson.optString("point", ""));
                String grammarExplanation = truncate(8000, grammarJson.optString("explanation", ""));
                NamedItemList gramItem = new NamedItemList(point, grammarExplanation,
                        parseStringList(20, grammarJson.optJSONArray("examples")));
                if (!point.isEmpty() || !grammarExplanation.isEmpty() || !gramItem.items.isEmpty()) {
                    grammarPoints.add(gramItem);
                }
            }
        }

        String title = truncate(1000, explanation.optString("title", ""));
        String pronunciation = truncate(8000, explanation.optString("pronunciation", ""));
        String summary = truncate(12000, explanation.optString("summary", ""));
        ExplanationResult result = new ExplanationResult(
                title,
                pronunciation,
                summary,
                vocabulary,
                grammarPoints,
                parseStringList(50, explanation.optJSONArray("usage_notes")),
                truncate(12000, explanation.optString("gloss", "")),
                truncate(200, explanation.optString("level", "")),
                parseStringList(50, explanation.optJSONArray("warnings"))
        );

        // Trimming and truncation run before this check, so whitespace-only content counts as
        // empty.
        boolean allEmpty = title.isEmpty()
                && pronunciation.isEmpty()
                && summary.isEmpty()
                && ((List) result.vocabulary).isEmpty()
                && ((List) result.grammarPoints).isEmpty()
                && ((List) result.usageNotes).isEmpty()
                && ((String) result.gloss).isEmpty()
                && ((String) result.level).isEmpty()
                && ((List) result.warnings).isEmpty();

        if (allEmpty) {
            throw new ChatException("Explanation response was empty.");
        }
        return result;
    }

    /**
     * mkdirs can fail because another thread created the directory first; the second isDirectory
     * check accepts that case.
     */
    public static void ensureDirectory(File file, String error) {
        if (file.isDirectory() == false) {
            if (file.mkdirs() == false) {
                if (file.isDirectory() == false) {
                    throw new IllegalStateException(error);
                }
            }
        }
    }

    /**
     * Draws up to 10 random ids with the type's prefix. An id is used only if it is in neither the
     * queue nor the media directory on disk.
     */
    public static String newGroupMediaId(String type, ArrayList existingItems, File mediaDir) {
        HashSet existingIds = collectGroupMediaIds(existingItems);
        String prefix;
        if ("image".equals(type)) {
            prefix = "native-group-image-";
        } else {
            prefix = "native-group-voice-";
        }
        for (int i = 0; i < 10; i = i + 1) {
            String nextId = prefix + UUID.randomUUID();
            if (!existingIds.contains(nextId)) {
                if (!new File(mediaDir, nextId).exists()) {
                    return nextId;
                }
            }
        }
        throw new IllegalStateException("Could not allocate a group media request ID.");
    }

    /**
     * Sums queued media sizes and throws on a non-positive size or a total over 128 MiB. Comparing
     * the total with the limit minus the item avoids overflow. For example, a total of 120 MiB
     * plus a 10 MiB item fails because 120 MiB is more than 118 MiB.
     */
    public static long sumGroupMediaBytes(ArrayList items) {
        long totalBytes = 0;
        for (Object obj : items) {
            long itemSize = ((QueuedGroupMedia) obj).media.sizeBytes;
            long remaining = 134217728L - itemSize;
            if (itemSize <= 0 || totalBytes > remaining) {
                throw new IllegalStateException(
                        "The group media outbox exceeds its private storage limit.");
            }
            totalBytes = totalBytes + itemSize;
        }
        return totalBytes;
    }

    /**
     * Same rule as ensureDirectory: it throws only when the path is still not a directory after
     * mkdirs.
     */
    public static void ensureGroupMediaDirectory(File dir, String errorMsg) {
        boolean isDir = dir.isDirectory();
        if (!isDir) {
            boolean mkdirsResult = dir.mkdirs();
            if (!mkdirsResult) {
                boolean stillDir = dir.isDirectory();
                if (!stillDir) {
                    throw new IllegalStateException(errorMsg);
                }
            }
        }
    }

    /**
     * Accepts only the two group media prefixes followed by a UUID in canonical form. The round
     * trip rejects uppercase UUIDs and the shortened forms UUID.fromString accepts, so only ids
     * made by newGroupMediaId match.
     */
    public static boolean isGroupMediaId(String id) {
        if (id == null) return false;
        String prefix = "native-group-image-";
        if (!id.startsWith("native-group-image-")) {
            prefix = "native-group-voice-";
            if (!id.startsWith("native-group-voice-")) return false;
        }
        String suffix = id.substring(prefix.length());
        try {
            UUID parsed = UUID.fromString(suffix);
            return parsed.toString().equals(suffix);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static HashSet collectGroupMediaIds(ArrayList list) {
        HashSet<String> ids = new HashSet<>();
        for (Object item : list) {
            ids.add(((QueuedGroupMedia) item).messageId);
        }
        return ids;
    }

    /**
     * Copies one group image or voice clip into the staging directory. The cap is the smaller of
     * the remaining queue budget and a per-type limit of 12 MiB for images or 20 MiB for voice.
     * The stream comes from the source's aux, the name from value and the MIME type from config.
     */
    public static StagedGroupMedia stageGroupMedia(SocialApi sourceStream, File stagingDir, boolean isImage, long remainingQuota) throws IOException {
        if (remainingQuota <= 0) {
            throw new IOException("The offline group media queue is full.");
        }
        long maxAllowed = Math.min(remainingQuota, isImage ? 12582912L : 20971520L);
        String storedName = isImage ? "image" : "audio";
        File destFile = new File(stagingDir, storedName);

        InputStream inputStream = ((InputSource) sourceStream.aux).open();
        long totalBytes = 0;
        try {
            try (FileOutputStream fileOutput = new FileOutputStream(destFile)) {
                if (inputStream == null) {
                    throw new IOException("A group media source returned no stream.");
                }
                byte[] buffer = new byte[16384];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    totalBytes = totalBytes + bytesRead;
                    // The error names the per-type limit even when the queue budget was the
                    // tighter one. For example, with 5 MiB left an 8 MiB image fails with the 12
                    // MiB message.
                    if (totalBytes > maxAllowed) {
                        String errorMsg = isImage ? "Choose a group image no larger than 12 MiB."
                                : "Choose a group voice recording no larger than 20 MiB.";
                        throw new IOException(errorMsg);
                    }
                    fileOutput.write(buffer, 0, bytesRead);
                }
                fileOutput.getFD().sync();
            }
        } catch (Throwable error) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
            }
            throw error;
        }
        inputStream.close();
        if (totalBytes <= 0) {
            throw new IOException("Group media cannot be empty.");
        }
        String rawName = ((String) sourceStream.value).trim();
        if (rawName.isEmpty()) {
            rawName = isImage ? "group-image.jpg" : "group-voice.m4a";
        } else {
            rawName = rawName.replaceAll("[\\\\/\\r\\n\"]+", "_");
            // Display names are cut to 240 characters after sanitizing; post media has no such
            // cap.
            if (rawName.length() > 240) {
                rawName = rawName.substring(0, 240);
            }
        }
        String rawMime = ((String) sourceStream.config).replace("\r", "").replace("\n", "").trim();
        if (rawMime.isEmpty()) {
            rawMime = isImage ? "image/jpeg" : "audio/mp4";
        }
        return new StagedGroupMedia(storedName, rawName, rawMime, totalBytes);
    }

    /**
     * Draws up to 10 random post ids. An id is used only if it is in neither the queue nor the
     * media directory on disk.
     */
    public static String newPostId(File postDir, ArrayList existingPosts) {
        HashSet existingIds = collectPostIds(existingPosts);

        for (int attempt = 0; attempt < 10; attempt++) {
            String newId = "native-post-" + UUID.randomUUID();
            if (!existingIds.contains(newId)) {
                File mediaDir = new File(postDir, "media");
                File candidateDir = new File(mediaDir, newId);
                if (!candidateDir.exists()) {
                    return newId;
                }
            }
        }
        throw new IllegalStateException("Could not allocate a post request ID.");
    }

    /**
     * Adds the image and every audio clip of each post, with the same overflow-safe 128 MiB check
     * and rejection of non-positive sizes as sumGroupMediaBytes.
     */
    public static long sumPostMediaBytes(ArrayList posts) {
        long totalBytes = 0;

        for (Object item : posts) {
            QueuedPost post = (QueuedPost) item;
            if (post.image != null) {
                long imageBytes = post.image.sizeBytes;
                if (imageBytes <= 0 || totalBytes > 134217728L - imageBytes) {
                    throw new IllegalStateException(
                            "The offline post media queue exceeds its private storage limit.");
                }
                totalBytes += imageBytes;
            }
            for (QueuedMediaFile audio : (List<QueuedMediaFile>) post.audio) {
                long audioBytes = audio.sizeBytes;
                if (audioBytes <= 0 || totalBytes > 134217728L - audioBytes) {
                    throw new IllegalStateException(
                            "The offline post media queue exceeds its private storage limit.");
                }
                totalBytes += audioBytes;
            }
        }
        return totalBytes;
    }

    /**
     * Checks the item count and byte total before writing, so an over-limit queue is never
     * persisted. The manifest goes through AtomicFile, which keeps the old file as a backup until
     * the new one is complete.
     */
    public static void writeGroupMediaQueue(File mediaOutboxDir, ArrayList queuedItems) {
        if (queuedItems.size() > 50) {
            throw new IllegalStateException("The group media outbox exceeds its item limit.");
        }
        sumGroupMediaBytes(queuedItems);
        ensureGroupMediaDirectory(mediaOutboxDir, "Could not prepare the group media outbox.");
        JSONObject manifest = new JSONObject();
        JSONArray itemList = new JSONArray();
        try {
            manifest.put("version", 1);
            for (Object item : queuedItems) {
                itemList.put(((QueuedGroupMedia) item).toJson());
            }
            manifest.put("items", itemList);
        } catch (JSONException jsonEx) {
            throw new IllegalStateException("Could not serialize the group media outbox.", jsonEx);
        }
        AtomicFile atomicFile = new AtomicFile(new File(mediaOutboxDir, "queue.json"));
        FileOutputStream fos = null;
        try {
            byte[] jsonBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
            // The 1 MiB cap matches the cap readQueue enforces, so anything written can be read
            // back.
            if (jsonBytes.length > 1048576) {
                throw new IOException("The group media outbox manifest is too large.");
            }
            fos = atomicFile.startWrite();
            fos.write(jsonBytes);
            // The fsync runs before finishWrite drops the backup; on failure, failWrite brings the
            // old manifest back.
            fos.getFD().sync();
            atomicFile.finishWrite(fos);
        } catch (Exception writeEx) {
            if (fos != null) {
                atomicFile.failWrite(fos);
            }
            throw new IllegalStateException("Could not persist the group media outbox.", writeEx);
        }
    }

    public static String trimOrEmpty(String value) {
        return (value == null) ? "" : value.trim();
    }

    /** Deletes a file or directory tree without following directories that resolve elsewhere. */
    public static boolean deleteTree(File fileOrDir) {
        if (fileOrDir != null && fileOrDir.exists()) {
            try {
                if (fileOrDir.isDirectory()) {
                    // A directory whose canonical path differs from its canonical parent plus its
                    // name resolves elsewhere. Its children are then not traversed, and only the
                    // entry itself is deleted below.
                    File parent = fileOrDir.getParentFile();
                    boolean isSymlinkDirty = false;
                    if (parent == null) {
                        isSymlinkDirty = false;
                    } else {
                        File canonicalParent = parent.getCanonicalFile();
                        File expectedCanonical = new File(canonicalParent, fileOrDir.getName());
                        File actualCanonical = fileOrDir.getCanonicalFile();
                        isSymlinkDirty = actualCanonical.equals(expectedCanonical) == false;
                    }
                    if (isSymlinkDirty == false) {
                        boolean allDeleted = true;
                        File[] children = fileOrDir.listFiles();
                        // An unreadable listing returns false rather than risking a delete that
                        // would fail.
                        if (children == null) {
                            return false;
                        }
                        for (File child : children) {
                            boolean childResult = deleteTree(child);
                            // The non-short-circuit & keeps deleting the remaining children even
                            // after one fails.
                            allDeleted = allDeleted & childResult;
                        }
                        if (allDeleted == false) {
                            return false;
                        }
                    }
                }
                // A file that disappeared concurrently also counts as deleted.
                return fileOrDir.delete() || (fileOrDir.exists() == false);
            } catch (IOException ioex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the post manifest with the same AtomicFile steps as writeGroupMediaQueue, but without
     * the item or size checks.
     */
    public static void writePostQueue(File dir, ArrayList remainingQueue) {
        ensureDirectory(dir, "Could not prepare the post outbox.");
        JSONObject manifest = new JSONObject();
        JSONArray itemsArray = new JSONArray();
        try {
            manifest.put("version", 1);
            for (Object item : remainingQueue) {
                JSONObject entry = ((QueuedPost) item).toJson();
                itemsArray.put(entry);
            }
            manifest.put("items", itemsArray);
        } catch (JSONException jsonex) {
            throw new IllegalStateException("Could not serialize the post outbox.", jsonex);
        }
        AtomicFile atomicFile = new AtomicFile(new File(dir, "queue.json"));
        FileOutputStream outputStream = null;
        try {
            outputStream = atomicFile.startWrite();
            outputStream.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.getFD().sync();
            atomicFile.finishWrite(outputStream);
        } catch (Exception writeError) {
            if (outputStream != null) {
                atomicFile.failWrite(outputStream);
            }
            throw new IllegalStateException("Could not persist the post outbox.", writeError);
        }
    }

    /**
     * Deletes directories named with a well-formed post id not in the allowed set, and every post
     * staging directory. Plain files are left alone, and the media directory is removed once
     * empty.
     */
    public static void prunePostMediaFiles(File outboxDir, HashSet allowedNames) {
        File mediaDir = new File(outboxDir, "media");
        File[] mediaFiles = mediaDir.listFiles();
        if (mediaFiles == null) return;

        for (File mediaFile : mediaFiles) {
            String fileName = mediaFile.getName();
            boolean isPostId = isPostId(fileName);
            boolean isAllowed = allowedNames.contains(fileName);
            boolean isTempPost = fileName.startsWith(".staging-native-post-");
            if ((isPostId && !isAllowed) || isTempPost) {
                if (mediaFile.isDirectory()) {
                    deleteRecursively(mediaFile);
                }
            }
        }
        File[] remainingFiles = mediaDir.listFiles();
        if (remainingFiles != null && remainingFiles.length == 0) {
            mediaDir.delete();
        }
    }

    /**
     * Accepts "native-post-" followed by a canonical UUID; 12 is that prefix's length.
     */
    public static boolean isPostId(String candidate) {
        if (candidate == null || candidate.startsWith("native-post-") == false) {
            return false;
        }
        String rawUuid = candidate.substring(12);
        try {
            UUID parsed = UUID.fromString(rawUuid);
            String formatted = parsed.toString();
            return formatted.equals(rawUuid);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String trimToEmpty(String input) {
        return (input != null) ? input.trim() : "";
    }

    /** Tells whether a failed request is worth retrying later. */
    public static boolean isError(Exception ex) {
        // Anything that is not an HTTP error, such as a network failure, counts as retryable.
        boolean isHttpError = ex instanceof HttpErrorException;
        if (!isHttpError) {
            return true;
        }

        HttpErrorException httpEx = (HttpErrorException) ex;
        int responseCode = httpEx.code;

        // Of the HTTP errors, only 401, 408, 425, 429 and any 5xx count as retryable; other 4xx
        // codes do not.
        boolean isRetryable = (responseCode == 401) || (responseCode == 408) || (responseCode == 425)
                || (responseCode == 429) || (responseCode >= 500);

        return isRetryable;
    }

    /**
     * Unwraps an open-thread response into the DM id, its messages, the has_more flag and the id
     * to page back from. A response without success true throws with the server's message.
     */
    public static ItemBatch parseDmThread(JSONObject response, int expectedPeerId) {
        if (response.optBoolean("success", false) == false) {
            String error = response.optString("error", "DM thread was not opened.");
            throw new IllegalStateException(error);
        }
        String dmId = response.optString("dm_id", "");
        response.optInt("friend_id", expectedPeerId);
        ArrayList messages = parseDmMessages(response.optJSONArray("messages"));
        boolean hasMore = response.optBoolean("has_more", false);
        int nextBeforeId = response.optInt("next_before_id", 0);
        ItemBatch parsed = new ItemBatch(dmId, messages, hasMore, nextBeforeId);
        return parsed;
    }

    /**
     * Trims, and maps a literal "null" in any case to "".
     */
    public static String nullToEmpty(String value) {
        String trimmed = (value != null) ? value.trim() : "";
        if ("null".equalsIgnoreCase(trimmed) == false) {
            return trimmed;
        }
        return "";
    }

    /**
     * Lowercases and turns underscores into hyphens before matching, so "zh_TW" becomes "zh-tw"
     * and maps to chinese_traditional. Unknown tags give "".
     */
    public static String normalizeLanguage(String inputLang) {
        String cleaned = trimToEmpty(inputLang).toLowerCase(Locale.ROOT).replace('_', '-');
        switch (cleaned) {
            case "en":
            case "en-gb":
            case "en-us":
            case "english":
                return "english";
            case "zh":
                return "chinese";
            case "zh-hans":
                return "chinese";
            case "zh-hant":
                return "chinese_traditional";
            case "zh-cn":
                return "chinese";
            case "zh-tw":
                return "chinese_traditional";
            case "traditional-chinese":
            case "chinese-traditional":
                return "chinese_traditional";
            case "simplified-chinese":
            case "chinese-simplified":
            case "chinese":
            case "mandarin":
                return "chinese";
            case "zh-yue":
            case "yue":
            case "cantonese":
                return "cantonese";
            case "ja":
            case "jp":
                return "japanese";
            case "japanese":
                return "japanese";
            case "ko":
                return "korean";
            case "korean":
                return "korean";
            case "fr":
            case "fr-fr":
                return "french";
            case "french":
                return "french";
            case "de":
            case "de-de":
                return "german";
            case "german":
                return "german";
            case "es":
            case "es-es":
            case "es-mx":
                return "spanish";
            case "spanish":
                return "spanish";
            case "ar":
            case "ar-sa":
            case "ar-eg":
                return "arabic";
            case "arabic":
                return "arabic";
            case "ru":
            case "ru-ru":
                return "russian";
            case "russian":
                return "russian";
            case "vi":
                return "vietnamese";
            case "vietnamese":
                return "vietnamese";
            default:
                return "";
        }
    }

    /**
     * Builds friend entries tolerant of several field names. The id comes from id or user_id, and
     * the name from username, then display_name, then name, then an id-based name, then "Friend".
     * The display name falls back to first and last name joined.
     */
    public static ArrayList parseFriendUsers(JSONArray users) {
        ArrayList parsed = new ArrayList();
        if (users != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user != null) {
                    int userId = user.optInt("id", user.optInt("user_id", 0));
                    String username = firstNonBlank(
                            user.optString("username"),
                            user.optString("display_name"),
                            user.optString("name"),
                            userId > 0 ? androidx.activity.SharedHelpers.withPrefix(userId, "user-") : "Friend");
                    boolean online = user.optBoolean("online", false);
                    int unreadCount = user.optInt("unread", user.optInt("unread_count", 0));
                    boolean isAi = user.optBoolean("is_ai", false);
                    String avatarUrl = user.optString("avatar_url", "");
                    int avatarSeed = user.optInt("avatar_seed", -1);
                    String displayName = firstNonBlank(
                            user.optString("display_name"),
                            (user.optString("first_name", "") + " " + user.optString("last_name", "")).trim(),
                            "",
                            "");
                    String lastMessageAt = firstNonBlank(
                            user.optString("last_message_at"),
                            user.optString("last_dm_at"),
                            "",
                            "");
                    SenderInfo sender = new SenderInfo(userId, username, online, unreadCount, isAi, avatarUrl, avatarSeed, displayName, lastMessageAt);
                    parsed.add(sender);
                }
            }
        }
        return parsed;
    }

    /**
     * Builds people handles, with the id from id or user_id and the name from username, then
     * display_name. Entries with neither a positive id nor a name are dropped.
     */
    public static ArrayList parsePeople(JSONArray array) {
        ArrayList<UserHandle> people = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject person = array.optJSONObject(i);
                if (person != null) {
                    int userId = person.optInt("id", person.optInt("user_id", 0));
                    String username = person.optString("username", "");
                    String displayName = person.optString("display_name", "");
                    String name = nullToEmpty(username);
                    if (name.isEmpty()) {
                        name = nullToEmpty(displayName);
                    }
                    if (userId > 0 || !name.isEmpty()) {
                        people.add(new UserHandle(userId, name, nullToEmpty(person.optString("avatar_url", "")),
                                person.optInt("avatar_seed", -1), nullToEmpty(person.optString("first_name", "")),
                                nullToEmpty(person.optString("last_name", ""))));
                    }
                }
            }
        }
        return people;
    }

    /**
     * The direction picks the name keys: incoming requests look for the sender, outgoing ones for
     * the recipient, and both fall back to username and then "Friend".
     */
    public static ArrayList parseFriendRequests(JSONArray requestsArray, boolean isIncoming) {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        if (requestsArray != null) {
            for (int i = 0; i < requestsArray.length(); i = i + 1) {
                JSONObject requestObj = requestsArray.optJSONObject(i);
                if (requestObj != null) {
                    int requestId = requestObj.optInt("request_id", requestObj.optInt("id", 0));
                    String username = "";
                    if (isIncoming) {
                        username = firstNonBlank(
                                requestObj.optString("from_username"),
                                requestObj.optString("username"),
                                requestObj.optString("from"),
                                "Friend");
                    } else {
                        username = firstNonBlank(
                                requestObj.optString("to_username"),
                                requestObj.optString("username"),
                                requestObj.optString("to"),
                                "Friend");
                    }
                    String createdAt = requestObj.optString("created_at", "");
                    FriendRequest parsed = new FriendRequest(requestId, username, createdAt, isIncoming);
                    requests.add(parsed);
                }
            }
        }
        return requests;
    }

    public static ArrayList parseDmMessages(JSONArray messagesArray) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        if (messagesArray != null) {
            for (int i = 0; i < messagesArray.length(); i++) {
                JSONObject msgObj = messagesArray.optJSONObject(i);
                if (msgObj != null) {
                    messages.add(ChatMessage.fromJson(msgObj));
                }
            }
        }
        return messages;
    }

    /**
     * Anything other than "following", ignoring case, becomes "followers", including null and
     * blank input.
     */
    public static String normalizeFriendListKind(String kind) {
        boolean isFollowing = "following".equalsIgnoreCase(nullToEmpty(kind));
        return isFollowing ? "following" : "followers";
    }

    /**
     * Returns the message of a successful send. A success without a message throws with the
     * fallback text; a failure throws with the server's error or the fallback.
     */
    public static ChatMessage parseSentMessage(String errorFallback, JSONObject response) {
        if (response.optBoolean("success", false)) {
            JSONObject messageJson = response.optJSONObject("message");
            if (messageJson != null) {
                ChatMessage messageObject = ChatMessage.fromJson(messageJson);
                return messageObject;
            }
            throw new IllegalStateException(errorFallback);
        }
        String backendError = response.optString("error", errorFallback);
        throw new IllegalStateException(backendError);
    }

    /**
     * Only exact lowercase values pass after trimming; anything else, including "Friends", becomes
     * "public".
     */
    public static String normalizeVisibility(String visibility) {
        String vis = (visibility != null) ? visibility.trim() : "";
        if ((!"private".equals(vis) && !"friends".equals(vis)) && !"public".equals(vis)) {
            return "public";
        }
        return vis;
    }

    /** Returns the first of the three values that has text, trimmed, or the fallback as is. */
    public static String firstNonBlank(String first, String second, String third, String fallback) {
        if (first != null && !first.trim().isEmpty()) {
            return first.trim();
        }
        if (second != null && !second.trim().isEmpty()) {
            return second.trim();
        }
        if (third != null && !third.trim().isEmpty()) {
            return third.trim();
        }
        return fallback;
    }

    /**
     * Post ids double as media directory names, so this set is also what the media pruning keeps.
     */
    public static HashSet collectPostIds(ArrayList posts) {
        HashSet<String> result = new HashSet<>();
        for (Object post : posts) {
            result.add(((QueuedPost) post).clientRequestId);
        }
        return result;
    }

    /** Deletes a file or directory tree without following directories that resolve elsewhere. */
    public static boolean deleteRecursively(File target) {
        if (target == null || (target.exists() == false)) {
            return true;
        }
        try {
            if (target.isDirectory()) {
                File parentDir = target.getParentFile();
                boolean hasSymlinkedParent = false;
                if (parentDir == null) {
                    hasSymlinkedParent = false;
                } else {
                    File canonicalParent = parentDir.getCanonicalFile();
                    File expectedPath = new File(canonicalParent, target.getName());
                    File actualPath = target.getCanonicalFile();
                    // Same check as deleteTree: a directory that resolves elsewhere is deleted as
                    // a single entry, without walking its children.
                    hasSymlinkedParent = actualPath.equals(expectedPath) == false;
                }
                if (hasSymlinkedParent == false) {
                    File[] children = target.listFiles();
                    if (children == null) {
                        return false;
                    }
                    boolean allDeleted = true;
                    for (File child : children) {
                        boolean childDeleted = deleteRecursively(child);
                        allDeleted = allDeleted & childDeleted;
                    }
                    if (allDeleted == false) {
                        return false;
                    }
                }
            }
            boolean deleted = target.delete();
            if (deleted) {
                return true;
            }
            boolean stillExists = target.exists();
            if (stillExists == false) {
                return true;
            }
            return false;
        } catch (IOException ioException) {
            return false;
        }
    }

    /**
     * Returns the signed-in user id, or 0 when any check fails. authenticated must be the boolean
     * true, not the string "true". The id, taken from id or user_id, must be an integral JSON
     * number from 1 to Integer.MAX_VALUE. The role must be a non-blank string other than visitor.
     */
    public static int authenticatedUserId(JSONObject body) {
        Object authFlag = body.opt("authenticated");
        Boolean isAuthenticated = Boolean.TRUE;
        if (isAuthenticated.equals(authFlag) == false) {
            return 0;
        }
        JSONObject user = body.optJSONObject("user");
        if (user == null) {
            return 0;
        }
        String key = "id";
        if (user.has("id") == false) {
            key = "user_id";
        }
        Object rawId = user.opt(key);
        long userId = 0;
        // A string id or a fractional number fails here, so "42" or 42.5 gives 0.
        if ((rawId instanceof Integer) || (rawId instanceof Long)) {
            userId = ((Number) rawId).longValue();
        } else {
            return 0;
        }
        Object role = user.opt("role");
        if ((userId <= 0) || (userId > 2147483647L) || (role instanceof String) == false) {
            return 0;
        }
        String roleStr = ((String) role).trim();
        if (roleStr.isEmpty()) {
            return 0;
        }
        if ("visitor".equalsIgnoreCase(roleStr)) {
            return 0;
        }
        return (int) userId;
    }

    /**
     * Trims, then returns the id only if it is a well-formed group media id; otherwise returns "".
     */
    public static String validGroupMediaId(String messageId) {
        String id = trimOrEmpty(messageId);
        String validId = "";
        if (isGroupMediaId(id)) {
            validId = id;
        }
        return validId;
    }

    /**
     * Trimmed and lowercased with the root locale, so "Ready" and " PENDING " match the checks in
     * the explanation code.
     */
    public static String statusOf(JSONObject response) {
        String rawStatus = trimToEmpty(response.optString("status", ""));
        return rawStatus.toLowerCase(Locale.ROOT);
    }

    /**
     * The unchecked cast lets a checked exception pass through a method that does not declare it.
     * The declared return type lets callers write "throw rethrowUnchecked(th)" and satisfy the
     * compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
