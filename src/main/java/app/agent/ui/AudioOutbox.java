/*
 * Keeps a per-account, on-disk queue of outgoing audio messages and drives each one through
 * attachment upload, send, retry and cancellation against the remote agent service. The queue is a
 * JSON array in queue.json, inside a directory named by the SHA-256 hex of the user id, and each
 * recording is copied beside it as input_<32 hex>.bin. Every read-modify-write of that file runs
 * under the static LOCK. updateEntry merges the cancel, pause, revision and retry fields already
 * on disk, so requestCancel or retryFailed calls made during a processQueue pass are not
 * overwritten. processQueue claims its directory in activePaths and rechecks isOwner between
 * remote calls, so a change of signed-in account ends the pass.
 */
package app.agent.ui;

import android.content.Context;

import androidx.activity.SharedHelpers;
import androidx.activity.result.d_2;

import app.api.ApiResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AiConsent;
import app.ui.ChatException;
import app.ui.FileInputSource;
import app.ui.HttpErrorException;

import app.agent.http.AgentApiClient;

public final class AudioOutbox {
  /**
   * Static, so one monitor serializes queue and recording file access for every instance and
   * account; it is reentrant, which lets updateEntry and readQueue run inside callers that already
   * hold it.
   */
  public static final Object LOCK = new Object();
  /**
   * Absolute paths of outbox directories with a processQueue pass in progress; membership is
   * guarded by synchronizing on the set itself, not on LOCK.
   */
  public static final HashSet activePaths = new HashSet();
  /**
   * Maximum number of queue entries, enforced when reading, enqueuing and adopting remote
   * messages.
   */
  private static final int QUEUE_LIMIT = 12;
  /**
   * 128 MiB (134,217,728 bytes) cap on the summed declared sizes of all queued inputs plus a new
   * message's inputs, checked only in enqueue.
   */
  private static final long TOTAL_LIMIT = 128L * 1024 * 1024;
  /**
   * 32 MiB cap on the summed input sizes of a single enqueued message.
   */
  private static final long AUDIO_LIMIT = 32L * 1024 * 1024;
  public final File outboxDir;

  public AudioOutbox(Context context, String userId) {
    // The directory is not created here; enqueue and adoptRemoteStatus create it lazily with
    // mkdirs.
    File base = new File(context.getApplicationContext().getNoBackupFilesDir(), "agent_audio_outbox");
    if (userId == null || userId.trim().isEmpty()) throw new IllegalArgumentException("Account required");
    // Hashing gives a fixed 64-character lowercase hex name, which isOwner later compares against
    // the signed-in user's hash.
    this.outboxDir = new File(base, sha256Hex(userId.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Unlike the constructor, a blank id is a silent no-op here. Only files matching the outbox's
   * own name patterns whose canonical parent is the outbox directory are deleted, so a symlink
   * resolving elsewhere or an unknown file is left in place.
   */
  public static void deleteOutbox(Context context, String userId) {
    if (userId == null || userId.trim().isEmpty()) return;
    AudioOutbox outbox = new AudioOutbox(context, userId);
    synchronized (LOCK) {
      File[] children = outbox.outboxDir.listFiles();
      if (children != null) for (File child : children) try {
        // An IOException while canonicalizing one child skips just that child.
        if (child.getCanonicalFile().getParentFile().equals(outbox.outboxDir.getCanonicalFile())
            && (child.getName().matches("input_[0-9a-f]{32}\\.bin")
                || child.getName().equals("queue.json") || child.getName().equals("queue.tmp"))) child.delete();
      } catch (IOException ignored) {}
      // Removing the directory fails and is ignored if anything was left in it.
      outbox.outboxDir.delete();
    }
  }

  /**
   * Each digest byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters;
   * for example byte -1 formats as "ff". Any checked failure is rethrown unchecked.
   */
  public static String sha256Hex(byte[] value) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
        hex.append(String.format(Locale.ROOT, "%02x", item));
      }
      return hex.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Works from one snapshot of the queue, keeping each item current through updateEntry; a false
   * return means the entry was removed meanwhile and ends the pass. Exceptions for one item are
   * caught and recorded so the remaining items are still processed.
   */
  public final void processQueue(d_2 client) throws IOException, JSONException {
    // A second concurrent pass over the same directory returns at once; the finally releases the
    // claim even if readQueue throws.
    synchronized (activePaths) { if (!activePaths.add(outboxDir.getAbsolutePath())) return; }
    try {
    ArrayList<MessageItem> entries = readQueue();
    for (MessageItem item : entries) {
      if (!isOwner(client) || Thread.currentThread().isInterrupted()) return;
      // A paused item is skipped unless a cancel was requested or retries are queued, e.g. an item
      // paused after a 4xx error with no retry waits here.
      if (item.paused && !item.cancel && item.retries.length() == 0) continue;
      try {
        // Looking up the remote record first means a message the server accepted before a crash is
        // tracked rather than sent again.
        List<RunSnapshot> remotes = client.getAudioSends(item.thread, item.id);
        // Besides saving, updateEntry merges a concurrent cancel or retry from disk into item
        // before the decisions below.
        if (!isOwner(client) || !updateEntry(item)) return;
        RunSnapshot remote = remotes.isEmpty() ? null : remotes.get(0);
        // Thrown into the catch below: an IOException is not an HTTP error, so the item stays
        // unpaused and is checked again next pass.
        if (remote != null && !remote.matches(item.id, item.content, item.attachmentIds())) throw new IOException("Audio identity changed");
        // A terminal run that has a task summary needs nothing more, so the entry and its
        // recordings are dropped.
        if (remote != null && remote.isTerminal() && !remote.summary.isEmpty()) { removeEntry(item.id); continue; }
        if (item.cancel) {
          if (remote == null) {
            // Attempted uploads may already exist remotely; admit them so their drafts can be removed below.
            for (AttachmentPayload input : item.inputs) {
              // Only inputs whose upload was started but whose attachment id was never stored are
              // admitted again with their stored uploadId, so their ids are known and their drafts
              // can be removed.
              if (!input.attachmentId.isEmpty() || !input.uploadAttempted) continue;
              if (!isOwner(client)) return;
              input.attachmentId = admitInput(client, item, input);
              if (!updateEntry(item) || !isOwner(client)) return;
            }
          }
          // A run that is already under way is recorded and the entry kept; the cancel is retried
          // on a later pass.
          if (remote != null && !remote.summary.isEmpty() && !remote.isTerminal()) {
            item.taskId = remote.summary; item.state = remote.status; updateEntry(item);
            continue;
          }
          // No cancel call is made when the remote run is already cancelled or completed.
          if (remote != null && !"cancelled".equals(remote.status) && !"completed".equals(remote.status))
            client.cancelAudioSend(item.thread, item.id);
          // Drafts are kept when the run completed or failed. A 404 or 409 from draft removal is
          // tolerated; any other HTTP error reaches the catch and keeps the entry.
          if (remote == null || (!"completed".equals(remote.status) && !"failed".equals(remote.status)))
            for (String attachmentId : item.attachmentIds())
              try { client.removeAttachmentDraft(item.thread, attachmentId); }
              catch (HttpErrorException error) { if (error.code != 404 && error.code != 409) throw error; }
          removeEntry(item.id);
          continue;
        }
        // With no remote record, every input lacking an attachment id is uploaded, and then the
        // message is sent.
        if (remote == null) {
          // An accepted message with no remote record is not resent; it is treated as a failure
          // and left for a later pass.
          if (item.accepted) throw new IOException("Accepted audio status unavailable");
          for (AttachmentPayload input : item.inputs) {
            if (!input.attachmentId.isEmpty()) continue;
            // The attempt is persisted before uploading, so after a crash the cancel branch knows
            // a remote draft may exist.
            input.uploadAttempted = true;
            if (!updateEntry(item)) return;
            // cancel can become true here through updateEntry's merge of a concurrent
            // requestCancel.
            if (item.cancel || !isOwner(client)) break;
            input.attachmentId = admitInput(client, item, input);
            if (!updateEntry(item)) return;
            if (item.cancel || !isOwner(client)) break;
          }
          // Skipping the send leaves a cancelled item for the cancel branch on the next pass.
          if (item.cancel || !isOwner(client)) continue;
          remote = client.sendAudioMessage(item.thread, item.id, item.content, item.attachmentIds());
        }
        // remote.events is stored as retryAttachmentIds, the set retryFailed draws on when it
        // queues retries.
        item.accepted = true; item.state = remote.status; item.taskId = remote.summary; item.retryAttachmentIds.clear(); item.retryAttachmentIds.addAll(remote.events);
        if ("completed".equals(remote.status) || "cancelled".equals(remote.status)) { removeEntry(item.id); continue; }
        // Each retry is removed from disk by removeRetryId before the later updateEntry runs;
        // otherwise that merge would restore it from disk. keysOf returns a copy, so removing from
        // item.retries inside the loop is allowed.
        if (item.retries.length() > 0) {
          for (String attachmentId : keysOf(item.retries)) {
            String retryId = item.retries.getString(attachmentId);
            client.retryAttachmentDraft(item.thread, attachmentId, retryId);
            removeRetryId(item.id, attachmentId, retryId);
            item.retries.remove(attachmentId);
          }
        }
        // Only a failed remote status pauses the item; other non-terminal statuses keep it active
        // for polling.
        item.paused = "failed".equals(remote.status);
        // Recordings are deleted once the server has accepted the message, and only if the entry
        // still exists; removeEntry already deletes them otherwise.
        if (updateEntry(item)) synchronized (LOCK) { deleteRecordings(item); }
      } catch (Exception error) {
        if (!isOwner(client)) return;
        // A 4xx response pauses the item until retryFailed or requestCancel; network errors, 5xx
        // responses and other exceptions leave it unpaused for the next pass.
        item.paused = error instanceof HttpErrorException && ((HttpErrorException) error).code >= 400 && ((HttpErrorException) error).code < 500;
        // Unaccepted items show "waiting", while accepted ones keep the last remote state.
        if (!item.accepted) item.state = "waiting";
        updateEntry(item);
      }
    }
    } finally { synchronized (activePaths) { activePaths.remove(outboxDir.getAbsolutePath()); } }
  }

  /**
   * Copies the keys into a new set so callers can remove entries from the JSONObject while
   * iterating.
   */
  public static HashSet<String> keysOf(JSONObject value) {
    HashSet<String> items = new HashSet<>();
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) items.add(keys.next());
    return items;
  }

  /**
   * False when no one is signed in (empty id) or when another account is; e.g. an outbox built for
   * user A with the client signed in as B yields different hashes.
   */
  public final boolean isOwner(d_2 client) {
    String localUserId = client.getSignedInUserId();
    return !localUserId.isEmpty() && outboxDir.getName().equals(sha256Hex(localUserId.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Uploads one stored recording and returns its attachment id, accepting exactly two response
   * shapes: a 202 while audio is still processing, or a 201 with full attachment metadata.
   */
  public final String admitInput(d_2 client, MessageItem item, AttachmentPayload input) throws ChatException, HttpErrorException, AgentException, IOException, JSONException {
    File recording = recordingFile(input.blob);
    // The stored size must still match the file exactly, so a truncated or replaced recording is
    // never uploaded.
    if (!recording.isFile() || recording.length() != input.size) throw new IOException("Recording unavailable");
    FileInputSource source = new FileInputSource(recording, 5);
    AiConsent.requireAiPermission();
    String threadId = d_2.validateId(item.thread, "conversation");
    String name = d_2.sanitizeFileName(input.name);
    String mime = d_2.resolveMimeType(input.mime, name);
    // Name, MIME type and size are validated again on each upload.
    if (name.isEmpty() || mime.isEmpty() || !d_2.isWithinSizeLimit(input.size, mime)) throw new AgentException("This attachment is not supported.");
    ApiResponse response = AgentApiClient.uploadAgentAttachment(SharedHelpers.concat("/api/agent/threads/", threadId, "/attachments"), name, mime,
        input.size, input.uploadId, source, client.requireSession(), true);
    int status = response.id;
    JSONObject body = (JSONObject) response.payload;
    if (!Boolean.TRUE.equals(body.opt("success"))) throw new AgentException("Attachment admission could not be confirmed.");
    // Audio may still be transcribing, in which case only its id is returned
    if (status == 202 && "audio".equals(d_2.mimeCategory(mime)) && body.length() == 4
        && threadId.equals(body.opt("thread_id")) && "processing".equals(body.opt("state"))
        && body.opt("attachment_id") instanceof String) {
      return d_2.validateAttachmentId(body.optString("attachment_id"));
    }
    Attachment attachment = Attachment.parse(body.optJSONObject("attachment"));
    // Otherwise the body must be a 201 with exactly two keys, success and attachment, and the
    // attachment's kind must match the uploaded MIME category.
    if (status != 201 || body.length() != 2 || attachment == null || !d_2.mimeCategory(mime).equals(attachment.kind))
      throw new AgentException("Agent returned incomplete audio admission metadata.");
    return attachment.id;
  }

  /**
   * A missing queue.json yields an empty list. Any invalid field rejects the whole file with an
   * IOException, so callers never receive a partial queue.
   */
  public final ArrayList<MessageItem> readQueue() throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = new ArrayList<>();
      File queue = new File(outboxDir, "queue.json");
      if (!queue.exists()) return entries;
      // The 512 KiB (524,288-byte) cap also keeps the int cast below in range.
      if (queue.length() > 512 * 1024) throw new IOException("Invalid audio queue");
      byte[] bytes = new byte[(int) queue.length()];
      try (FileInputStream input = new FileInputStream(queue)) {
        int total = 0;
        while (total < bytes.length) {
          int read = input.read(bytes, total, bytes.length - total);
          if (read <= 0) break;
          total += read;
        }
        // If the file shrank during the read, the loop ends early and the read is rejected.
        if (total != bytes.length) throw new IOException("Incomplete audio queue");
      }
      JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
      if (array.length() > QUEUE_LIMIT) throw new IOException("Invalid audio queue");
      HashSet ids = new HashSet();
      for (int index = 0; index < array.length(); index++) {
        JSONObject value = array.getJSONObject(index);
        String id = value.getString("id");
        String thread = value.getString("thread");
        String content = value.getString("content");
        // An id is 8 to 128 characters and a thread 8 to 120; each starts with an alphanumeric
        // character. The ids set rejects duplicate message ids.
        if (!id.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,127}") || !ids.add(id)
            || !thread.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,119}")
            || content.length() > 12000 || content.indexOf('\0') >= 0) throw new IOException("Invalid audio queue");
        JSONArray rawInputs = value.getJSONArray("inputs");
        if (rawInputs.length() < 1 || rawInputs.length() > 4) throw new IOException("Invalid audio queue");
        ArrayList<AttachmentPayload> inputs = new ArrayList();
        for (int inputIndex = 0; inputIndex < rawInputs.length(); inputIndex++) {
          JSONObject rawInput = rawInputs.getJSONObject(inputIndex);
          String inputName = rawInput.getString("name");
          String inputMime = rawInput.getString("mime");
          long inputSize = rawInput.getLong("size");
          String inputUploadId = rawInput.getString("upload_id");
          AttachmentPayload input = new AttachmentPayload(null, inputName, inputMime, inputSize, inputUploadId, rawInput.getString("attachment_id"));
          input.blob = rawInput.getString("blob");
          // When present, upload_attempted must be a real boolean; when absent, it defaults to
          // true only for "waiting" entries with no attachment id.
          if (rawInput.has("upload_attempted") && !(rawInput.get("upload_attempted") instanceof Boolean)) {
            throw new IOException("Invalid upload attempt state");
          }
          input.uploadAttempted = rawInput.optBoolean("upload_attempted",
              "waiting".equals(value.optString("state")) && input.attachmentId.isEmpty());
          // Called only for its check of the blob name; the returned file is discarded.
          if (!input.blob.isEmpty()) recordingFile(input.blob);
          // Matches the placeholder inputs written by adoptRemoteStatus (accepted, no blob, size
          // 0, attachment id set), which are exempt from the upload-id and size checks.
          boolean admittedInput = value.getBoolean("accepted") && input.blob.isEmpty() && inputSize == 0
              && !input.attachmentId.isEmpty();
          if ((!admittedInput && !inputUploadId.matches("upload_[0-9a-f]{32}"))
              || (!input.attachmentId.isEmpty() && !input.attachmentId.matches("att_[0-9a-f]{32}"))
              || (!admittedInput && !d_2.isWithinSizeLimit(inputSize, inputMime)))
            throw new IOException("Invalid audio input");
          inputs.add(input);
        }
        MessageItem item = new MessageItem(id, thread, content, value.getLong("created"), inputs);
        item.accepted = value.getBoolean("accepted");
        item.cancel = value.getBoolean("cancel");
        item.paused = value.getBoolean("paused");
        item.state = value.getString("state");
        item.taskId = value.getString("task_id");
        // A missing revision reads as 0.
        item.revision = value.optInt("revision", 0);
        // State must be one of the seven listed values, taskId must be empty or an 8 to 120
        // character id, and created must be positive.
        if (!Arrays.asList("queued", "waiting", "processing", "transcription_failed", "completed", "failed", "cancelled").contains(item.state)
            || (!item.taskId.isEmpty() && !item.taskId.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,119}"))
            || item.createdAt <= 0 || item.revision < 0) throw new IOException("Invalid audio state");
        // Retry ids must be attachment ids of this message, each listed once.
        JSONArray eventIds = value.optJSONArray("retry_attachment_ids");
        if (eventIds != null) for (int index2 = 0; index2 < eventIds.length(); index2++) {
          String attachmentId = eventIds.getString(index2);
          if (!item.attachmentIds().contains(attachmentId) || item.retryAttachmentIds.contains(attachmentId)) {
            throw new IOException("Invalid retry input");
          }
          item.retryAttachmentIds.add(attachmentId);
        }
        // retries maps attachment id to a retry id of 8 to 128 characters.
        JSONObject retries = value.getJSONObject("retries");
        for (String key : keysOf(retries)) {
          String retryId = retries.getString(key);
          if (!item.attachmentIds().contains(key) || !retryId.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,127}"))
            throw new IOException("Invalid retry identity");
          item.retries.put(key, retryId);
        }
        entries.add(item);
      }
      return entries;
    }
  }

  /**
   * The name pattern excludes path separators. The canonical-parent check also rejects a name that
   * resolves outside the outbox, such as a symlink.
   */
  public final File recordingFile(String name) throws IOException {
    if (!name.matches("input_[0-9a-f]{32}\\.bin")) throw new IOException("Invalid recording path");
    File file = new File(outboxDir, name);
    if (!file.getCanonicalFile().getParentFile().equals(outboxDir.getCanonicalFile())) throw new IOException("Invalid recording path");
    return file;
  }

  /**
   * Validates the message, enforces count and size limits, and copies each new recording into the
   * outbox before saving the queue. On any failure the copied recordings are deleted and the queue
   * is left unchanged.
   */
  public final MessageItem enqueue(String thread, String content, ArrayList<AttachmentPayload> inputs) throws IOException, JSONException {
    synchronized (LOCK) {
      if (thread == null || !thread.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,119}") || content == null || content.length() > 12000 || content.indexOf('\0') >= 0 || inputs.isEmpty() || inputs.size() > 4) throw new IOException("Invalid audio message");
      ArrayList<MessageItem> entries = readQueue();
      if (entries.size() >= QUEUE_LIMIT) throw new IOException("Audio queue is full");
      long existing = 0;
      for (MessageItem item : entries) for (AttachmentPayload existingInput : item.inputs) existing += existingInput.size;
      long addition = 0; int audio = 0; int image = 0;
      for (AttachmentPayload input : inputs) {
        if (input == null || !d_2.isWithinSizeLimit(input.size, input.mime)
            || d_2.sanitizeFileName(input.name).isEmpty() || !input.uploadId.matches("upload_[0-9a-f]{32}")
            || (!input.attachmentId.isEmpty() && !input.attachmentId.matches("att_[0-9a-f]{32}"))) throw new IOException("Invalid audio input");
        // Counted by MIME prefix: at least one audio input and at most two images are allowed. Two
        // 20 MiB audio inputs total 40 MiB and exceed AUDIO_LIMIT.
        addition += input.size; if (input.mime.startsWith("image/")) image++; if (input.mime.startsWith("audio/")) audio++;
      }
      if (audio == 0 || addition > AUDIO_LIMIT || image > 2 || existing + addition > TOTAL_LIMIT) throw new IOException("Audio queue limit reached");
      if (!outboxDir.isDirectory() && !outboxDir.mkdirs()) throw new IOException("Audio storage unavailable");
      // The trim happens after validation, so the 12000-character limit applied to the untrimmed
      // text.
      MessageItem item = new MessageItem(d_2.newClientId("audio"), thread, content.trim(), System.currentTimeMillis(), new ArrayList());
      try {
        for (AttachmentPayload source : inputs) {
          // The queued copy has no source file, so later changes to the caller's list or file are
          // not reflected in the queue.
          AttachmentPayload input = new AttachmentPayload(null, source.name, source.mime, source.size, source.uploadId, source.attachmentId);
          item.inputs.add(input);
          // Inputs that already have an attachment id need no upload, so no recording is copied
          // for them.
          if (!input.attachmentId.isEmpty()) continue;
          // A dashless UUID supplies exactly 32 hex digits, matching the pattern recordingFile
          // requires.
          input.blob = "input_" + UUID.randomUUID().toString().replace("-", "") + ".bin";
          if (source.file == null || !source.file.isFile() || source.file.length() != source.size) throw new IOException("Recording is unavailable");
          // Copying stops as soon as the source grows past its declared size, and short copies are
          // rejected after the loop. The sync puts the bytes on disk before the queue refers to
          // them.
          try (FileInputStream input_stream = new FileInputStream(source.file); FileOutputStream output = new FileOutputStream(recordingFile(input.blob))) {
            long copied = 0; byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = input_stream.read(buffer)) != -1) {
              copied += read;
              if (copied > input.size) throw new IOException("Recording changed");
              output.write(buffer, 0, read);
            }
            if (copied != input.size) throw new IOException("Recording changed");
            output.getFD().sync();
          }
        }
        // The queue is written only after every recording has been copied and synced.
        entries.add(item); writeQueue(entries); return item;
      } catch (Exception error) { deleteRecordings(item); throw error; }
    }
  }

  /**
   * Deletion results are ignored, but a malformed blob name throws.
   */
  public final void deleteRecordings(MessageItem item) throws IOException {
    for (AttachmentPayload input : item.inputs) if (!input.blob.isEmpty()) recordingFile(input.blob).delete();
  }

  /**
   * Records a message already known remotely so processQueue can track it, using remote.title as
   * the thread, remote.agentId as the content and remote.toolCalls as attachment ids. An existing
   * entry is only checked for matching identity and is never modified.
   */
  public final void adoptRemoteStatus(RunSnapshot remote) throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = readQueue();
      for (MessageItem item : entries) if (item.id.equals(remote.id)) {
        if (!item.thread.equals(remote.title) || !remote.matches(item.id, item.content, item.attachmentIds())) throw new IOException("Audio identity changed");
        return;
      }
      if (entries.size() >= QUEUE_LIMIT) throw new IOException("Audio queue is full");
      if (!outboxDir.isDirectory() && !outboxDir.mkdirs()) throw new IOException("Audio storage unavailable");
      ArrayList<AttachmentPayload> inputs = new ArrayList();
      // Placeholder inputs carry only an attachment id; readQueue accepts exactly this shape as an
      // admitted input.
      for (String identity : (List<String>) remote.toolCalls) inputs.add(new AttachmentPayload(null, "", "", 0, "", identity));
      MessageItem item = new MessageItem(remote.id, remote.title, remote.agentId, System.currentTimeMillis(), inputs);
      // Marked accepted so processQueue never sends it again.
      item.accepted = true; item.state = remote.status; item.taskId = remote.summary; item.retryAttachmentIds.addAll(remote.events);
      entries.add(item); writeQueue(entries);
    }
  }

  /**
   * An unknown id does nothing. The queue is saved before recordings are deleted, so queue.json
   * never refers to a deleted file.
   */
  public final void removeEntry(String id) throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = readQueue();
      MessageItem removed = null;
      for (MessageItem item : entries) if (item.id.equals(id)) removed = item;
      if (removed != null) { entries.remove(removed); writeQueue(entries); deleteRecordings(removed); }
    }
  }
  /**
   * The revision bump makes this cleared pause win over a stale in-memory copy, because
   * updateEntry keeps the disk value of paused when the disk revision is newer. An unknown id does
   * nothing.
   */
  public final void requestCancel(String id) throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = readQueue();
      for (MessageItem item : entries) if (item.id.equals(id)) {
        item.cancel = true;
        item.paused = false;
        item.revision++;
        updateEntry(item);
        return;
      }
    }
  }
  /**
   * Removes the retry only while the stored value still equals retryId; otherwise the queue is
   * left untouched.
   */
  public final void removeRetryId(String messageId, String attachmentId, String retryId) throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = readQueue();
      for (MessageItem item : entries) if (item.id.equals(messageId)
          && retryId.equals(item.retries.optString(attachmentId))) {
        item.retries.remove(attachmentId);
        writeQueue(entries);
        return;
      }
    }
  }
  /**
   * Returns null when any non-failed entry on the thread still has an input without an attachment
   * id, signalling the set is incomplete; otherwise returns the union of those entries' attachment
   * ids.
   */
  public final HashSet pendingAttachmentIds(String thread) throws IOException, JSONException {
    HashSet result = new HashSet();
    for (MessageItem item : readQueue()) if (item.thread.equals(thread) && !"failed".equals(item.state)) {
      for (AttachmentPayload input : item.inputs) {
        if (input.attachmentId.isEmpty()) return null;
        result.addAll(item.attachmentIds());
      }
    }
    return result;
  }
  /**
   * Unpauses the entry and bumps its revision. For transcription_failed entries, it assigns a new
   * retry id to each retry attachment that lacks one, and processQueue sends those retries after
   * finding the remote record.
   */
  public final void retryFailed(String id) throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = readQueue();
      for (MessageItem item : entries) if (item.id.equals(id)) {
        item.paused = false; item.revision++;
        if ("transcription_failed".equals(item.state)) {
          for (String attachmentId : item.retryAttachmentIds) if (!item.retries.has(attachmentId)) {
            item.retries.put(attachmentId, d_2.newClientId("retry"));
          }
        }
        updateEntry(item); return;
      }
    }
  }
  /**
   * Merge rule: cancel is sticky, paused comes from disk when the disk revision is newer, revision
   * takes the maximum, and retries on disk are kept unless already present. Example: processQueue
   * holds revision 0 and sets paused true, but requestCancel already wrote revision 1 with paused
   * false; the saved result is cancel true, paused false, revision 1.
   */
  public final boolean updateEntry(MessageItem updated) throws IOException, JSONException {
    synchronized (LOCK) {
      ArrayList<MessageItem> entries = readQueue();
      for (int index = 0; index < entries.size(); index++) if (entries.get(index).id.equals(updated.id)) {
        MessageItem saved = entries.get(index);
        updated.cancel |= saved.cancel;
        if (saved.revision > updated.revision) updated.paused = saved.paused;
        updated.revision = Math.max(updated.revision, saved.revision);
        for (String attachmentId : keysOf(saved.retries))
          if (!updated.retries.has(attachmentId)) updated.retries.put(attachmentId, saved.retries.getString(attachmentId));
        entries.set(index, updated); writeQueue(entries); return true;
      }
      return false;
    }
  }

  /**
   * Callers must hold LOCK. Writing to queue.tmp, syncing, then renaming over queue.json means a
   * crash mid-write leaves the previous queue.json in place.
   */
  public final void writeQueue(ArrayList<MessageItem> entries) throws IOException, JSONException {
    JSONArray array = new JSONArray();
    for (MessageItem item : entries) {
      JSONArray inputs = new JSONArray();
      for (AttachmentPayload input : item.inputs) inputs.put(new JSONObject()
          .put("name", input.name).put("mime", input.mime).put("size", input.size).put("upload_id", input.uploadId)
          .put("attachment_id", input.attachmentId).put("blob", input.blob)
          .put("upload_attempted", input.uploadAttempted));
      array.put(new JSONObject().put("id", item.id).put("thread", item.thread).put("content", item.content)
          .put("created", item.createdAt).put("inputs", inputs).put("accepted", item.accepted)
          .put("cancel", item.cancel).put("paused", item.paused).put("state", item.state)
          .put("task_id", item.taskId).put("retries", item.retries).put("revision", item.revision)
          .put("retry_attachment_ids", new JSONArray(item.retryAttachmentIds)));
    }
    File temp = new File(outboxDir, "queue.tmp");
    try (FileOutputStream output = new FileOutputStream(temp)) {
      output.write(array.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    // A failed rename is surfaced as an error, so the in-memory change is not assumed to be saved.
    if (!temp.renameTo(new File(outboxDir, "queue.json"))) throw new IOException("Audio queue could not be saved");
  }

}
