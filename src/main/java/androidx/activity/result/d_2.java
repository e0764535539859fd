/*
 * Bundles many unrelated jobs into one class; an instance's role is set by the kind number and by
 * which constructor built it. The three Object fields source, data and target hold different
 * things in each role, and the methods serving that role cast them back. The largest role is a
 * client for the agent HTTP endpoints. Kind 8 keeps the API client, the account store and a
 * session snapshot, and each endpoint method validates identifiers, calls AgentApiClient, then
 * rejects any reply whose shape is not exactly as expected. Static helpers normalise titles, file
 * names, MIME types, URLs, timestamps and identifiers for those calls. Other roles decode barcode
 * bit data (kinds 2 and 13), collect bytes into text under a switchable charset (kind 22), build
 * notifications from messaging payloads, schedule upload jobs, and print simple linked lists.
 */
package androidx.activity.result;

import shared.CacheInitializer;
import shared.LaunchOptions;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import app.common.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessagingService;

import app.ui.GameSession;
import app.ui.ChatException;
import app.ui.AiConsent;
import app.ui.AgentSettings;
import app.ui.NotificationHelper;
import app.ui.DelegatingWorker;
import app.ui.AccountStore;
import app.ui.VersionParcel;
import app.ui.SearchOptions;
import app.ui.DispatchTask3;
import app.ui.WebSocketClient;
import app.ui.HttpErrorException;
import app.ui.ServerConfig;

import app.agent.ui.AgentException;
import app.agent.ui.Attachment;
import app.agent.ui.AttachmentEntry;
import app.agent.ui.RunSnapshot;
import app.agent.ui.ChatMessage;
import app.agent.ui.Entitlements;
import app.agent.ui.TrimmedPair;
import app.agent.ui.ThreadSummary;
import app.agent.ui.ListResult;
import app.agent.ui.SenderLabel;

import app.agent.http.AgentApiClient;

import billing.BillingConnection;
import billing.BillingResults;
import billing.BlockResult;
import billing.FallbackTask;

import decoders.FilterParcel;
import decoders.ActionClickListener;
import decoders.DecodedCharacter;
import decoders.DecodedInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import transport.TransportContext;
import transport.UploadRuntime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reward.ImageDownload;
import app.reward.NotificationSupport;
import app.reward.RewardPresentationState;

import tasks.ApiResult;
import tasks.CancelListener;
import tasks.ResultSource;

import inject.Supplier;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.BitArray;
import bits.CharsetCode;

import protoencoding.EncodingContext;

import serialization.Encoder;
import serialization.EncodingException;
import serialization.ObjectEncoder;

import notifications.BigPictureStyle;
import notifications.BigTextStyle;
import notifications.NotificationBuilder;

import safeparcel.SafeParcelWriter;

import messaging.MessageParams;

import core.AppInstance;
import core.AppOptions;

import strings.TextConcat;

import registry.ResponseRegistry;

import collections.StringMap;

import app.executor.TaskExecutor;


import eventstore.EventStore;
import eventstore.SqliteEventStore;

import app.scheduling.PriorityConfig;
import app.scheduling.SchedulingFlag;
import app.scheduling.SchedulerConfig;

import priority.PriorityMapping;

import priority.Priority;

import logging.Logging;

import symbols.ParsingState;
import symbols.SymbolVersion;

import errors.FormatException;
import errors.MissingError;

/**
 * Implements Supplier through get() and CancelListener through onCancel(). Every other method
 * assumes the fields were filled by the matching constructor, so calling it on an instance built
 * for another role fails with a ClassCastException or NullPointerException.
 */
public class d_2 implements Supplier, CancelListener {
    /**
     * Fixed at construction. get() and toString() switch on it, and once an instance is built it
     * is the only marker of its role.
     */
    public final int kind;
    public Object source;
    public Object data;
    public Object target;
    /**
     * Sets only the kind and leaves all three fields null. Kind-4 list entries are built this way
     * and then linked through source by addEntry and the kind-5 constructor. The char argument is
     * never read and only selects this overload.
     */
    public d_2(int kind, char marker) {
        this.kind = kind;
    }
    /**
     * Stores the arguments in source, data, target order. The four-argument overloads differ only
     * in the marker type, which is never read, and each maps the arguments to different fields, so
     * changing the marker type silently rewires the fields.
     */
    public d_2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.source = first;
        this.data = second;
        this.target = third;
    }
    /**
     * Maps first to data, second to target and third to source. get() builds its kind-18 scheduler
     * through this overload, which puts the context in data, the event store in target and the
     * scheduler config in source, the layout scheduleUpload reads.
     */
    public d_2(Object first, Object second, Object third, int kind, boolean marker) {
        this.kind = kind;
        this.data = first;
        this.target = second;
        this.source = third;
    }
    /**
     * Maps first to target, second to source and third to data.
     */
    public d_2(Object first, Object second, Object third, int kind, byte marker) {
        this.kind = kind;
        this.target = first;
        this.source = second;
        this.data = third;
    }
    /**
     * With 22 this sets up the same text accumulator as the single-int constructor: ISO-8859-1
     * charset, an empty pending buffer and no decoded text yet. Any other value leaves an empty
     * ArrayList in source and nothing else.
     */
    public d_2(int capacity, byte b) {
        this.kind = capacity;
        switch (capacity) {
            case 22:
                this.source = StandardCharsets.ISO_8859_1;
                this.data = new StringBuilder();
                return;
            default:
                this.source = new ArrayList<>();
                return;
        }
    }
    /**
     * Kind 21 is the cancel listener. onCancel uses the registry in target, the key in data and
     * the future in source to drop the pending entry and stop its timer.
     */
    public d_2(ResponseRegistry responseRegistry, String key, ScheduledFuture<?> scheduledFuture) {
        this.kind = 21;
        this.target = responseRegistry;
        this.data = key;
        this.source = scheduledFuture;
    }
    /**
     * Builds a named list that toString prints. Kind 5 uses an empty kind-4 d_2 as its head, kept
     * both in source, the tail addEntry appends to, and in target, where toString starts. Any
     * other kind uses a CacheInitializer head, which toString walks only for kind 3. The key is
     * the prefix printed before the braces.
     */
    public d_2(int i, String key) {
        this.kind = i;
        switch (i) {
            case 5:
                d_2 entry = new d_2(4, '\0');
                this.source = entry;
                this.target = entry;
                this.data = key;
                return;
            default:
                CacheInitializer cache = new CacheInitializer(8);
                this.source = cache;
                this.target = cache;
                this.data = key;
                return;
        }
    }
    /**
     * Kind 13 decodes fields from the bit array kept in data. Parsing starts at bit 0 in encoding
     * 1, which decodeNextField treats as numeric. Source is the scratch buffer each field is built
     * in.
     */
    public d_2(BitArray bits) {
        this.kind = 13;
        ParsingState state = new ParsingState();
        state.position = 0;
        state.encoding = 1;
        this.target = state;
        this.source = new StringBuilder();
        this.data = bits;
    }
    /**
     * Kind 8 is the agent client. The session id is captured once, trimmed, here.
     * getSignedInUserId compares it with the store's current value on every call, so after a
     * sign-out or account switch each request stops in requireSession instead of sending the old
     * id.
     */
    public d_2(AgentApiClient client, AccountStore store) {
        this.kind = 8;
        this.target = client;
        this.source = store;
        this.data = trimOrEmpty(store.getSessionId());
    }
    /**
     * Kind 22 text accumulator with the given initial buffer capacity. Decoding starts in
     * ISO-8859-1, so each appended byte maps to the same code point until setCharset switches the
     * charset.
     */
    public d_2(int i) {
        this.kind = 22;
        this.source = StandardCharsets.ISO_8859_1;
        this.data = new StringBuilder(i);
    }
    /**
     * Takes a full symbol grid and keeps only the data modules. Height must be even and within
     * 8..144, width even, and the pair must match one of the 48 known versions; otherwise
     * FormatException.
     */
    public d_2(BitMatrix matrix) throws FormatException {
        this.kind = 2;
        // Height and width are checked separately and then matched as a pair against the version
        // table. A 10 by 12 grid passes the parity checks but is accepted only if some version has
        // exactly 10 rows and 12 columns.
        int dimension = matrix.getHeight();
        if (dimension < 8 || dimension > 144 || (dimension & 1) != 0) {
            throw FormatException.getInstance();
        }
        int dimensionX = matrix.getWidth();
        if ((dimensionX & 1) != 0) {
            throw FormatException.getInstance();
        }
        // Only the first 48 table entries are searched, so the table must hold at least that many.
        SymbolVersion[] versions = SymbolVersion.VERSIONS;
        for (int i = 0; i < 48; i++) {
            SymbolVersion version = versions[i];
            if (version.rows == dimension && version.columns == dimensionX) {
                this.source = version;
                if (matrix.getHeight() != version.rows) {
                    throw new IllegalArgumentException("Dimension of bitMatrix must match the version size");
                }
                // The result keeps only block interiors: blocksDown by blocksAcross blocks of
                // blockRows by blockCols, stacked without gaps. BitMatrix takes width first, so
                // columns come first in the constructor.
                int blockRows = version.blockRows;
                int blockCols = version.blockColumns;
                int blocksDown = version.rows / blockRows;
                int blocksAcross = version.columns / blockCols;
                BitMatrix bitMatrix = new BitMatrix(blocksAcross * blockCols, blocksDown * blockRows);
                // Copy the data regions without their alignment borders.
                for (int blockRowIdx = 0; blockRowIdx < blocksDown; blockRowIdx += 1) {
                    int fromY = blockRowIdx * blockRows;
                    for (int blockColIdx = 0; blockColIdx < blocksAcross; blockColIdx += 1) {
                        int fromX = blockColIdx * blockCols;
                        for (int y = 0; y < blockRows; y += 1) {
                            // Each source block is two modules taller than its data area, so the
                            // read row skips one border row at each block edge. With 14-row
                            // blocks, block row 1 and y 0 read source row 17 and write row 14.
                            int readY = (blockRows + 2) * blockRowIdx + 1 + y;
                            int toY = fromY + y;
                            for (int x = 0; x < blockCols; x += 1) {
                                // Columns follow the same rule: source column (blockCols + 2) *
                                // blockColIdx + 1 + x lands at fromX + x. Only set bits need
                                // copying because the new matrix starts clear.
                                if (matrix.get((blockCols + 2) * blockColIdx + 1 + x, readY)) {
                                    bitMatrix.set(fromX + x, toY);
                                }
                            }
                        }
                    }
                }
                this.data = bitMatrix;
                // Target starts as an all-clear matrix of the same size, and isDataBitSet marks
                // each module in it as that module is read.
                this.target = new BitMatrix(bitMatrix.getWidth(), bitMatrix.getHeight());
                return;
            }
        }
        // Reached only when no version matches the grid size.
        throw FormatException.getInstance();
    }
    /**
     * Kind 7 is the value getConversations returns. Data holds the thread list (an empty list
     * instead of null), target the entitlements and source the settings.
     */
    public d_2(List list, Entitlements policy, AgentSettings namingConfig) {
        this.kind = 7;
        this.data = list == null ? Collections.EMPTY_LIST : list;
        this.target = policy;
        this.source = namingConfig;
    }
    /**
     * Reads bitCount bits starting at position, most significant first. Bits 1, 0, 1 give 4 | 1 =
     * 5. Callers check against the array size before calling.
     */
    public static int extractBits(final int position, final int bitCount, final BitArray bits) {
        int value = 0;
        for (int index = 0; index < bitCount; index++) {
            if (bits.get(position + index)) {
                value |= 1 << bitCount - index - 1;
            }
        }
        return value;
    }
    /**
     * Text attachments are capped at 5 MiB (5,242,880 bytes). Every other category, including an
     * unrecognised one, is capped at 20 MiB (20,971,520 bytes).
     */
    public static long maxSizeFor(final String mimeType) {
        return "text".equals(mimeCategory(mimeType)) ? 5L * 1024L * 1024L : 20L * 1024L * 1024L;
    }
    /**
     * Trims and lowercases before matching, so ' Image/PNG ' gives 'image'. Anything unlisted,
     * including null, gives the empty string, which callers treat as unsupported or as a category
     * mismatch.
     */
    public static String mimeCategory(final String mimeType) {
        final var mime = trimOrEmpty(mimeType).toLowerCase(Locale.ROOT);
        if (mime.startsWith("image/")) return "image";
        if ("application/pdf".equals(mime)) return "pdf";
        if (mime.startsWith("text/")) return "text";
        if (mime.startsWith("audio/")) return "audio";
        return "";
    }
    /**
     * Caps the text at maxLength UTF-16 units and marks a cut with an ellipsis, so the result can
     * be one char longer than maxLength. truncate(3, "abcdef") gives "abc…". A negative max counts
     * as 0, which turns any non-empty text into the ellipsis alone. Null becomes the empty string.
     */
    public static String truncate(final int maxLength, final String text) {
        final var value = text == null ? "" : text;
        final var bounded = Math.max(0, maxLength);
        return value.length() <= bounded ? value : value.substring(0, bounded) + "\u2026";
    }
    /**
     * Produces the name sent with an upload. The result may be empty, and uploadAttachment rejects
     * it in that case.
     */
    public static String sanitizeFileName(final String displayName) {
        var name = Normalizer.normalize(trimOrEmpty(displayName), Normalizer.Form.NFC);
        final var safe = new StringBuilder(name.length());
        // Walks by code point, so characters outside the BMP stay whole. Control and format
        // characters are dropped. Backslash, slash and double quote become underscores, so a/b"c
        // gives a_b_c.
        for (var index = 0; index < name.length();) {
            final int codePoint = name.codePointAt(index);
            index += Character.charCount(codePoint);
            final int type = Character.getType(codePoint);
            if (type == Character.CONTROL || type == Character.FORMAT) {
                continue;
            }
            if (codePoint == '\\' || codePoint == '/' || codePoint == '"') {
                safe.append('_');
            } else {
                safe.appendCodePoint(codePoint);
            }
        }
        name = safe.toString();
        while (name.startsWith(".")) name = name.substring(1);
        // Names over 160 chars are cut to 160. An extension of up to 16 chars after the last dot
        // (at most 17 with the dot) is kept, so a 200-char name ending '.pdf' becomes 156 chars
        // plus '.pdf'. A longer extension is cut like the rest of the name.
        if (name.length() <= 160) return name;
        final var dot = name.lastIndexOf('.');
        if (dot > 0 && name.length() - dot <= 17) {
            final var extension = name.substring(dot);
            return name.substring(0, 160 - extension.length()) + extension;
        }
        return name.substring(0, 160);
    }
    public static String trimOrEmpty(final String value) {
        return value == null ? "" : value.trim();
    }
    /**
     * Throws when 'success' is missing or not true. The message is the server's trimmed 'error'
     * text, or the fallback when that is blank. sneakyThrow passes the AgentException on unchanged
     * although this method declares no checked exceptions.
     */
    public static void checkSuccess(final String fallbackMessage, final JSONObject response) {
        try {
            if (!response.optBoolean("success", false)) {
                final var message = response.optString("error", "").trim();
                throw new AgentException(message.isEmpty() ? fallbackMessage : message);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Joins httpClient and, after a colon, either the closed flag (when connected) or the handler
     * text. The casts assume httpClient and handler hold strings.
     */
    public static String describeKey(final WebSocketClient entry) {
        return (String) entry.httpClient + ":" + (entry.connected ? Boolean.toString(entry.closed) : (String) entry.handler);
    }
    /**
     * Collapses each run of whitespace or space separators into one ASCII space and drops runs at
     * either end. A pending space is written only before the next visible code point and only if
     * something comes before it. Two spaces, 'Trip', two tabs, 'plans' and a space give 'Trip
     * plans'.
     */
    public static String normalizeTitle(final String title) throws AgentException {
        final var normalized = Normalizer.normalize(title == null ? "" : title, Normalizer.Form.NFC);
        final var safe = new StringBuilder(normalized.length());
        var pendingSpace = false;
        for (var index = 0; index < normalized.length();) {
            final int codePoint = normalized.codePointAt(index);
            index += Character.charCount(codePoint);
            final int type = Character.getType(codePoint);
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                pendingSpace = safe.length() > 0;
                continue;
            }
            // Tabs and newlines never reach this test because the whitespace check runs first. A
            // lone surrogate gets here because codePointAt returns it as its own code point.
            // Control, format, private-use and unassigned characters reject the whole title
            // instead of being dropped.
            if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE
                    || type == Character.PRIVATE_USE || type == Character.UNASSIGNED) {
                throw new AgentException("Conversation title contains invalid characters.");
            }
            if (pendingSpace) {
                safe.append(' ');
                pendingSpace = false;
            }
            safe.appendCodePoint(codePoint);
        }
        final var result = safe.toString();
        if (result.isEmpty()) throw new AgentException("Conversation title cannot be empty.");
        // Both limits apply: 120 code points and 240 UTF-8 bytes. Eighty three-byte characters
        // make exactly 240 bytes and pass. Eighty-one make 243 bytes and fail, though they are
        // well under 120 code points.
        if (result.codePointCount(0, result.length()) > 120 || result.getBytes(StandardCharsets.UTF_8).length > 240) {
            throw new AgentException("Conversation title is too long.");
        }
        return result;
    }
    /**
     * Anything other than exactly 'research', including null, becomes 'chat'. The callers shown
     * pass 'chat', so their mode is always 'chat'.
     */
    public static String normalizeMode(final String mode) {
        return "research".equals(mode) ? "research" : "chat";
    }
    /**
     * Reads at most the first 12 array slots, not 12 valid sources, so invalid entries near the
     * front lower the count. A source needs a non-blank title, cut to 300 chars, and a URL that
     * validateHttpsUrl accepts. A later pair whose value equals one already kept is skipped. A
     * null array gives an empty list.
     */
    public static List parseSources(final JSONArray array) {
        if (array == null) return Collections.emptyList();
        final var sources = new ArrayList<TrimmedPair>();
        for (var index = 0; index < Math.min(array.length(), 12); index += 1) {
            TrimmedPair source = null;
            final var item = array.optJSONObject(index);
            if (item != null) {
                final var title = truncate(300, trimOrEmpty(item.optString("title", "")));
                final var url = validateHttpsUrl(item.optString("url", ""));
                source = title.isEmpty() || url.isEmpty() ? null : new TrimmedPair(title, url);
            }
            if (source == null) continue;
            var duplicate = false;
            for (final TrimmedPair existing : sources) {
                if (existing.value.equals(source.value)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) sources.add(source);
        }
        return Collections.unmodifiableList(sources);
    }
    /**
     * The results a reply carries (kind 10): source is the result's page, data its text, target the
     * questions suggested about it. Entries without text are skipped.
     */
    public static List parseResults(final JSONArray array) {
        // A null array gives an empty list.
        if (array == null) return Collections.emptyList();
        final var results = new ArrayList<d_2>();
        for (var index = 0; index < array.length(); index += 1) {
            final var item = array.optJSONObject(index);
            // A non-object slot gives empty text, and the continue below skips it. That same skip
            // keeps the item.optJSONArray call from seeing a null item.
            final var text = item == null ? "" : truncate(300, trimOrEmpty(item.optString("text", "")));
            if (text.isEmpty()) continue;
            final var questions = item.optJSONArray("suggestions");
            final var subjects = new ArrayList<String>();
            for (var question = 0; questions != null && question < questions.length(); question += 1) {
                final var subject = trimOrEmpty(questions.optString(question, ""));
                if (!subject.isEmpty()) subjects.add(subject);
            }
            // Suggestions keep their order with blanks removed. They are neither capped nor
            // de-duplicated.
            results.add(new d_2(trimOrEmpty(item.optString("url", "")), text, Collections.unmodifiableList(subjects), 10));
        }
        return Collections.unmodifiableList(results);
    }
    /**
     * Splits on commas and compares each trimmed, lowercased token exactly, so 'Private, No-Store'
     * contains 'no-store' but not 'no'. Only value is lowercased, so expected must already be
     * lowercase. A null value gives false.
     */
    public static boolean containsToken(final String value, final String expected) {
        if (value == null) return false;
        for (final String token : value.toLowerCase(Locale.ROOT).split(",")) {
            if (expected.equals(token.trim())) return true;
        }
        return false;
    }
    public static String resolveMimeType(final String mimeType, final String displayName) {
        // Strips any parameters after a semicolon and maps common aliases to one spelling before
        // the checks below. 'IMAGE/JPG; q=1' becomes 'image/jpeg' and 'audio/x-m4a' becomes
        // 'audio/mp4'.
        var mime = trimOrEmpty(mimeType).toLowerCase(Locale.ROOT);
        final var separator = mime.indexOf(';');
        if (separator >= 0) mime = mime.substring(0, separator).trim();
        switch (mime) {
            case "image/jpg": mime = "image/jpeg"; break;
            case "text/x-markdown": mime = "text/markdown"; break;
            case "application/csv": mime = "text/csv"; break;
            case "audio/x-m4a", "audio/m4a": mime = "audio/mp4"; break;
            case "audio/x-wav": mime = "audio/wav"; break;
            case "audio/x-aac": mime = "audio/aac"; break;
            default: break;
        }
        // A supported declared type is kept when the file extension is missing or agrees with it.
        // Any other declared type is rejected; a missing or generic one falls back to the extension.
        final var declared = trimOrEmpty(mime).toLowerCase(Locale.ROOT);
        if ("image/jpeg".equals(declared) || "image/png".equals(declared) || "application/pdf".equals(declared)
                || "text/plain".equals(declared) || "text/markdown".equals(declared)
                || "text/csv".equals(declared) || "audio/mp4".equals(declared)
                || "audio/wav".equals(declared) || "audio/mpeg".equals(declared)
                || "audio/webm".equals(declared) || "audio/ogg".equals(declared)
                || "audio/aac".equals(declared)) {
            // A name with no dot, or one ending in a dot, counts as agreeing, so 'scan' or 'scan.'
            // with 'application/pdf' keeps the type.
            final var name = trimOrEmpty(displayName).toLowerCase(Locale.ROOT);
            final var dot = name.lastIndexOf('.');
            final boolean extensionMatchesMime;
            if (dot < 0 || dot == name.length() - 1) {
                extensionMatchesMime = true;
            } else {
                final var extension = name.substring(dot + 1);
                extensionMatchesMime = switch (declared) {
                    case "image/jpeg" -> "jpg".equals(extension) || "jpeg".equals(extension);
                    case "image/png" -> "png".equals(extension);
                    case "application/pdf" -> "pdf".equals(extension);
                    case "text/plain" -> "txt".equals(extension);
                    case "text/markdown" -> "md".equals(extension) || "markdown".equals(extension);
                    case "text/csv" -> "csv".equals(extension);
                    case "audio/mp4" -> "m4a".equals(extension) || "mp4".equals(extension);
                    case "audio/wav" -> "wav".equals(extension);
                    case "audio/mpeg" -> "mp3".equals(extension);
                    case "audio/webm" -> "webm".equals(extension);
                    case "audio/ogg" -> "ogg".equals(extension) || "oga".equals(extension);
                    case "audio/aac" -> "aac".equals(extension);
                    default -> false;
                };
            }
            // Returns the normalised declared type, for example 'image/jpeg' for 'IMAGE/JPG' with
            // 'photo.jpeg'.
            if (extensionMatchesMime) return mime;
        }
        // A supported type that the extension contradicts also lands here. 'image/png' with
        // 'photo.jpg' gives the empty string, not the extension's type.
        if (!mime.isEmpty() && !"application/octet-stream".equals(mime)) return "";

        // Falls back to the extension after the last dot, so 'application/octet-stream' with
        // 'Notes.MD' gives 'text/markdown'. No dot or an unknown extension gives the empty string.
        final var name = trimOrEmpty(displayName).toLowerCase(Locale.ROOT);
        final var dot = name.lastIndexOf('.');
        return switch (dot < 0 ? "" : name.substring(dot + 1)) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "pdf" -> "application/pdf";
            case "txt" -> "text/plain";
            case "md", "markdown" -> "text/markdown";
            case "csv" -> "text/csv";
            case "m4a" -> "audio/mp4";
            case "wav" -> "audio/wav";
            case "mp3" -> "audio/mpeg";
            case "webm" -> "audio/webm";
            case "ogg", "oga" -> "audio/ogg";
            case "aac" -> "audio/aac";
            default -> "";
        };
    }
    /**
     * Returns the trimmed input unchanged when acceptable, otherwise the empty string, which
     * callers test with isEmpty. Input over 1000 chars, or input that URI cannot parse, fails.
     */
    public static String validateHttpsUrl(final String value) {
        final var normalized = trimOrEmpty(value);
        if (normalized.isEmpty() || normalized.length() > 1000) return "";
        try {
            final var parsed = new URI(normalized);
            final var host = parsed.getHost();
            // Requires an https scheme (case ignored), a non-blank host and no user-info part.
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || host == null
                    || host.trim().isEmpty() || parsed.getUserInfo() != null) return "";
            // Refuses hosts that are localhost, have no dot, contain a colon, are only digits and
            // dots, or end in one of the listed suffixes. A single-label host such as 'intranet'
            // fails the dot test, and a dotted numeric address fails the digits test.
            final var lowerHost = host.toLowerCase(Locale.ROOT);
            if ("localhost".equals(lowerHost) || !lowerHost.contains(".")
                    || lowerHost.indexOf(':') >= 0 || lowerHost.matches("[0-9.]+")
                    || lowerHost.endsWith(".local") || lowerHost.endsWith(".internal")
                    || lowerHost.endsWith(".lan") || lowerHost.endsWith(".home")
                    || lowerHost.endsWith(".test") || lowerHost.endsWith(".invalid")
                    || lowerHost.endsWith(".example")) return "";
            return normalized;
        } catch (Exception expected) {
            return "";
        }
    }
    /**
     * Zero and negative sizes fail. The upper bound comes from maxSizeFor, so a 6 MiB text/plain
     * file fails while a 6 MiB PDF passes.
     */
    public static boolean isWithinSizeLimit(final long sizeBytes, final String mimeType) {
        return sizeBytes > 0 && sizeBytes <= maxSizeFor(mimeType);
    }
    /**
     * A null return means the whole list is invalid, while a null array means there are no
     * attachments and gives an empty list. getConversation treats null as a broken message or a
     * broken pending list.
     */
    public static List parseAttachments(final JSONArray array) {
        if (array == null) return Collections.emptyList();
        // Each of these rejects the whole array: more than 4 entries, an unparseable entry, a
        // duplicate id, a third image, or a running total over 32 MiB (33,554,432 bytes). The
        // overflow test runs before the addition, so a huge size cannot wrap the total negative
        // and slip under the cap.
        if (array.length() > 4) return null;
        final var attachments = new ArrayList<Attachment>();
        final var ids = new HashSet<String>();
        var totalBytes = 0L;
        var imageCount = 0;
        for (var index = 0; index < array.length(); index += 1) {
            final var attachment = Attachment.parse(array.optJSONObject(index));
            if (attachment == null || !ids.add(attachment.id)) return null;
            if ("image".equals(attachment.kind)) imageCount += 1;
            if (Long.MAX_VALUE - totalBytes < attachment.sizeBytes) return null;
            totalBytes += attachment.sizeBytes;
            if (imageCount > 2) return null;
            if (totalBytes > 33554432L) return null;
            attachments.add(attachment);
        }
        return Collections.unmodifiableList(attachments);
    }
    /**
     * Accepts only a reply with exactly three keys: success set to literal true, thread_id equal
     * to the requested thread, and a sends array. The array may hold at most 50 entries.
     */
    public static List parseAudioSends(final String threadId, final JSONObject response) throws AgentException {
        if (response.length() != 3 || !Boolean.TRUE.equals(response.opt("success"))
                || !threadId.equals(response.opt("thread_id"))
                || !(response.opt("sends") instanceof JSONArray)) {
            throw new AgentException("Agent returned incomplete audio message metadata.");
        }
        final JSONArray array = response.optJSONArray("sends");
        if (array.length() > 50) {
            throw new AgentException("Too many audio messages.");
        }
        final ArrayList sends = new ArrayList<>();
        final HashSet requestIds = new HashSet<>();
        // Each item check below throws a bare Exception. The catch turns that, any JSON error and
        // any AgentException from the id validators into one generic invalid-metadata error.
        try {
            for (int index = 0; index < array.length(); index++) {
                final JSONObject item = array.getJSONObject(index);
                // Each item must have exactly nine keys. Eight are tested here.
                // retry_attachment_ids is fetched later with getJSONArray, so if it is absent the
                // ninth key is something else and that fetch throws. created_at must parse to a
                // positive time.
                if (item.length() != 9 || !item.has("task_id") || !threadId.equals(item.opt("thread_id"))
                        || !(item.opt("request_id") instanceof String)
                        || !(item.opt("content") instanceof String)
                        || !(item.opt("state") instanceof String)
                        || !(item.opt("error_code") instanceof String)
                        || !(item.opt("created_at") instanceof String)
                        || parseTimestamp(item.optString("created_at")) <= 0L
                        || !(item.opt("attachment_ids") instanceof JSONArray)) {
                    throw new Exception();
                }
                final String requestId = validateId(item.getString("request_id"), "send");
                final String state = item.getString("state");
                // Request ids must be unique within the reply, and state must be one of the five
                // listed values.
                if (!requestIds.add(requestId) || !Arrays.asList(new String[]{"processing", "transcription_failed",
                        "completed", "failed", "cancelled"}).contains(state)) {
                    throw new Exception();
                }
                final String content = item.getString("content");
                // Content is capped at 12,000 UTF-16 units and may not contain a NUL char.
                if (content.length() > 12000 || content.indexOf(0) >= 0) {
                    throw new Exception();
                }
                String taskId = "";
                // task_id may be JSON null, which gives an empty task id, but a completed send
                // must carry one.
                if (!item.isNull("task_id")) {
                    if (!(item.opt("task_id") instanceof String)) {
                        throw new Exception();
                    }
                    taskId = validateId(item.getString("task_id"), "task");
                }
                if ("completed".equals(state) && taskId.isEmpty()) {
                    throw new Exception();
                }
                final ArrayList attachmentIds = new ArrayList<>();
                final JSONArray idArray = item.getJSONArray("attachment_ids");
                for (int idIndex = 0; idIndex < idArray.length(); idIndex++) {
                    if (!(idArray.opt(idIndex) instanceof String)) {
                        throw new Exception();
                    }
                    attachmentIds.add(validateAttachmentId(idArray.getString(idIndex)));
                }
                // validateAttachmentIds throws on more than 4 ids or on duplicates, and it keeps
                // the input order. The list must also be non-empty.
                final List validatedIds = validateAttachmentIds(attachmentIds);
                if (attachmentIds.isEmpty() || !validatedIds.equals(attachmentIds)) {
                    throw new Exception();
                }
                final JSONArray retryArray = item.getJSONArray("retry_attachment_ids");
                final ArrayList retryIds = new ArrayList<>();
                // Each retry id must be one of this send's attachment ids and may appear only
                // once.
                for (int retryIndex = 0; retryIndex < retryArray.length(); retryIndex++) {
                    if (!(retryArray.opt(retryIndex) instanceof String)) {
                        throw new Exception();
                    }
                    final String retryId = validateAttachmentId(retryArray.getString(retryIndex));
                    if (!attachmentIds.contains(retryId) || retryIds.contains(retryId)) {
                        throw new Exception();
                    }
                    retryIds.add(retryId);
                }
                // Retry ids must be present exactly when the state is transcription_failed. A
                // failed-transcription send without any is invalid, and so is any other state that
                // has some.
                if (!"transcription_failed".equals(state) && !retryIds.isEmpty()) {
                    throw new Exception();
                }
                if ("transcription_failed".equals(state) && retryIds.isEmpty()) {
                    throw new Exception();
                }
                // The thread id passed in is stored, not the item's copy. The check above makes
                // the two equal.
                sends.add(new RunSnapshot(requestId, threadId, content, validatedIds, state, taskId, retryIds));
            }
        } catch (Exception exception) {
            throw new AgentException("Agent returned invalid audio message metadata.");
        }
        return Collections.unmodifiableList(sends);
    }
    /**
     * Parses a UTC timestamp, with an optional fraction, into epoch milliseconds. Blank, null or
     * unparseable input gives 0, which parseAudioSends treats as invalid.
     */
    public static long parseTimestamp(final String value) {
        var text = value == null ? "" : value.trim();
        if (text.isEmpty()) return 0L;
        try {
            // Rewrites the fraction to exactly three digits so one pattern fits every input: '.5Z'
            // becomes '.500Z' and '.123456Z' becomes '.123Z'. A value ending in Z with no fraction
            // gets '.000Z'. A value with a numeric offset instead of Z is left as is and then
            // fails to parse.
            final var decimal = text.indexOf('.');
            final var zone = text.endsWith("Z") ? text.length() - 1 : -1;
            if (decimal > 0 && zone > decimal) {
                var fraction = text.substring(decimal + 1, zone) + "000";
                text = text.substring(0, decimal) + "." + fraction.substring(0, 3) + "Z";
            } else if (zone > 0) {
                text = text.substring(0, zone) + ".000Z";
            }
            final DateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them over.
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date parsed = parser.parse(text);
            return parsed == null ? 0L : parsed.getTime();
        } catch (Exception expected) {
            return 0L;
        }
    }
    /**
     * After trimming, accepts only 'att_' followed by exactly 32 lowercase hex digits, so
     * uppercase hex fails.
     */
    public static String validateAttachmentId(final String value) throws AgentException {
        final var normalized = value == null ? "" : value.trim();
        if (!normalized.matches("att_[0-9a-f]{32}")) {
            throw new AgentException("The Agent attachment identifier is invalid.");
        }
        return normalized;
    }
    /**
     * Empty input returns an empty list without any checks. Otherwise more than 4 ids throws
     * before any id is checked, each id is validated and trimmed, and a repeat after trimming
     * throws. The result keeps input order and is unmodifiable.
     */
    public static List validateAttachmentIds(final ArrayList attachmentIds) throws AgentException {
        if (attachmentIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        if (attachmentIds.size() > 4) {
            throw new AgentException("Too many attachments were selected.");
        }
        final ArrayList validated = new ArrayList<>();
        final HashSet seen = new HashSet<>();
        final int size = attachmentIds.size();
        for (int index = 0; index < size; index++) {
            final String attachmentId = validateAttachmentId((String) attachmentIds.get(index));
            if (!seen.add(attachmentId)) {
                throw new AgentException("Duplicate Agent attachment.");
            }
            validated.add(attachmentId);
        }
        return Collections.unmodifiableList(validated);
    }
    /**
     * Encodes one object with the encoder registered for its exact runtime class, so a subclass
     * without its own entry throws EncodingException. Data holds the class-to-encoder map, target
     * a second map and source the fallback encoder. All three go into a fresh EncodingContext on
     * each call.
     */
    public void writeObject(final Object object, final ByteArrayOutputStream output) throws IOException {
        final HashMap encoders = (HashMap) this.data;
        final EncodingContext context = new EncodingContext(output, encoders, (HashMap) this.target, (ObjectEncoder) this.source);
        final Encoder encoder = (ObjectEncoder) encoders.get(object.getClass());
        if (encoder == null) {
            throw new EncodingException("No encoder for " + String.valueOf(object.getClass()));
        }
        encoder.encode(object, context);
    }
    /**
     * Moves pending bytes from data into the decoded text in target. Bytes are kept as chars 0 to
     * 255. Under ISO-8859-1 each char already is its own code point, so the buffer is moved or
     * appended as it is. Otherwise the chars are turned back into the same bytes and decoded with
     * the current charset, so bytes C3 A9 under UTF-8 become a single 'é'.
     */
    public void flushBuffer() {
        if (((Charset) this.source).equals(StandardCharsets.ISO_8859_1)) {
            if (((StringBuilder) this.data).length() > 0) {
                StringBuilder decoded = (StringBuilder) this.target;
                // When no decoded text exists yet, the pending builder itself becomes the text and
                // a fresh builder replaces it, which avoids a copy.
                if (decoded == null) {
                    this.target = (StringBuilder) this.data;
                    this.data = new StringBuilder();
                } else {
                    decoded.append((StringBuilder) this.data);
                    this.data = new StringBuilder();
                }
            }
        } else if (((StringBuilder) this.data).length() > 0) {
            String pendingText = ((StringBuilder) this.data).toString();
            byte[] bytes = pendingText.getBytes(StandardCharsets.ISO_8859_1);
            this.data = new StringBuilder();
            StringBuilder decoded = (StringBuilder) this.target;
            if (decoded == null) {
                this.target = new StringBuilder(new String(bytes, (Charset) this.source));
            } else {
                decoded.append(new String(bytes, (Charset) this.source));
            }
        }
    }
    /**
     * After trimming, an id must start with a letter or digit and have 7 to 127 more chars from
     * letters, digits, dot, underscore, colon and hyphen, so 8 to 128 in all. 'abc' fails and
     * 'thread_01' passes. The label only names the id in the error.
     */
    public static String validateId(final String value, final String label) throws AgentException {
        final var normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,127}")) {
            throw new AgentException(androidx.activity.SharedHelpers.concat("The Agent ", label, " identifier is invalid."));
        }
        return normalized;
    }
    /**
     * Keeps only lowercase letters, digits and '._:-' from the prefix, and uses 'android' if
     * nothing is left. A random UUID follows a hyphen, so ' My App!' gives 'myapp-' plus 36 UUID
     * chars.
     */
    public static String newClientId(final String prefix) {
        var normalized = trimOrEmpty(prefix).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._:-]", "");
        if (normalized.isEmpty()) normalized = "android";
        return normalized + "-" + UUID.randomUUID();
    }
    /**
     * An empty cursor means the first page and is returned as is. Otherwise the cursor must be 1
     * to 19 decimal digits with no leading zero, so '0' and '007' are rejected.
     */
    public static String validateCursor(final String value) throws AgentException {
        final var cursor = trimOrEmpty(value);
        if (cursor.isEmpty()) return "";
        if (cursor.length() > 19 || !cursor.matches("[0-9]+") || cursor.startsWith("0")) {
            throw new AgentException("Conversation history cursor is invalid.");
        }
        return cursor;
    }
    /**
     * Waits for the operation with a limit of 30 and unwraps failures. An IOException or
     * RuntimeException cause is rethrown as is, and any other cause is wrapped in an IOException.
     * Interruption or timeout becomes IOException 'SERVICE_NOT_AVAILABLE'. sneakyThrow lets the
     * checked IOException leave without a throws clause.
     */
    public static Object awaitResult(final ApiResult operation) {
        try {
            try {
                return SafeParcelWriter.await(operation, 30L);
            } catch (ExecutionException exception) {
                final var cause = exception.getCause();
                if (cause instanceof IOException) throw (IOException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new IOException(exception);
            } catch (InterruptedException | TimeoutException exception) {
                throw new IOException("SERVICE_NOT_AVAILABLE", exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Removes the pending entry while holding the lock on the map itself, so the removal is
     * serialised with other code that locks the same map. It then cancels the scheduled future
     * without interrupting it if it is already running.
     */
    @Override public void onCancel(ApiResult operation) {
        final ResponseRegistry registry = (ResponseRegistry) this.target;
        final String key = (String) this.data;
        final Future<?> future = (ScheduledFuture<?>) this.source;
        final StringMap pending = registry.pending;
        synchronized (pending) {
            pending.remove(key);
        }
        future.cancel(false);
    }
    @Override public Object get() {
        // Kind 15 builds an UploadRuntime from two new AgentApiClient instances, made with 19 and
        // 18, plus three values: an AccountStore in data and suppliers in target and source.
        switch (this.kind) {
            case 15:
                AgentApiClient eventClock = new AgentApiClient(19);
                AgentApiClient uptimeClock = new AgentApiClient(18);
                TaskExecutor scheduler = (TaskExecutor) ((app.ui.AccountStore) this.data).get();
                VersionParcel uploader = (VersionParcel) ((Supplier) this.target).get();
                RewardPresentationState initializer = (RewardPresentationState) ((Supplier) this.source).get();
                return new UploadRuntime(eventClock, uptimeClock, scheduler, uploader, initializer);
            default:
                break;
        }
        // Every other kind builds a kind-18 scheduler from a context supplier in data, an
        // event-store supplier in target and a config taken from source. The boolean-marker
        // constructor puts these where scheduleUpload reads them.
        Context context = (Context) ((Supplier) this.data).get();
        EventStore eventStore = (EventStore) ((Supplier) this.target).get();
        SchedulerConfig scheduleConfig = (SchedulerConfig) ((AgentApiClient) this.source).get();
        return new d_2(context, eventStore, scheduleConfig, 18, false);
    }
    /**
     * Returns true when the payload was handled here, either suppressed by 'gcm.n.noui' or shown.
     * Returns false when this process is in the foreground, leaving the message to the app.
     */
    public boolean showNotification() {
        if (((MessageParams) this.source).getBoolean("gcm.n.noui")) {
            return true;
        }
        final Context service = (FirebaseMessagingService) this.target;
        // While the keyguard restricts input the foreground test is skipped and the notification
        // is shown. Otherwise the process entry whose pid matches ours decides: importance 100
        // returns false, and any other value, or no match, goes on to show it.
        if (!((KeyguardManager) service.getSystemService("keyguard")).inKeyguardRestrictedInputMode()) {
            final int myPid = android.os.Process.myPid();
            final List<ActivityManager.RunningAppProcessInfo> processes =
                    ((ActivityManager) service.getSystemService("activity")).getRunningAppProcesses();
            if (processes != null) {
                for (final ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == myPid) {
                        if (info.importance == 100) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        // The image download starts on the executor before the notification is built, so the fetch
        // overlaps the work below. A malformed URL is logged and the notification goes out without
        // an image.
        final String imageUrl = ((MessageParams) this.source).getString("gcm.n.image");
        ImageDownload imageDownload;
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                imageDownload = new ImageDownload(new URL(imageUrl));
            } catch (MalformedURLException exception) {
                Log.w("FirebaseMessaging", "Not downloading image, bad URL: " + imageUrl);
                imageDownload = null;
            }
        } else {
            imageDownload = null;
        }
        if (imageDownload != null) {
            final ExecutorService executor = (ExecutorService) this.data;
            final ResultSource resultSource = new ResultSource();
            // DispatchTask3 fills resultSource, and the task field holds its result. That result
            // is awaited near the end for at most 5.
            imageDownload.future = executor.submit(new DispatchTask3(imageDownload, 11, resultSource));
            imageDownload.task = resultSource.result;
        }
        final Context context = (FirebaseMessagingService) this.target;
        final MessageParams message = (MessageParams) this.source;
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        Bundle metaData = null;
        try {
            // Manifest meta-data supplies the default channel, icon and colour. If it cannot be
            // read, an empty bundle makes the lookups below return their defaults.
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 128);
            if (applicationInfo != null) {
                metaData = applicationInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w("FirebaseMessaging", "Couldn't get own application info: " + exception);
        }
        if (metaData == null) {
            metaData = Bundle.EMPTY;
        }
        // Picks the channel in this order: the payload's channel if the app created it, then the
        // manifest default if created, then a fallback channel created here on first use. On API
        // levels below 26, or when the app targets below 26, the labelled block ends with a null
        // channel.
        String channelId = message.getString("gcm.n.android_channel_id");
        findChannel: {
            if (Build.VERSION.SDK_INT >= 26) {
                boolean targetsChannels;
                try {
                    targetsChannels = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion >= 26;
                } catch (PackageManager.NameNotFoundException exception) {
                    targetsChannels = false;
                }
                if (targetsChannels) {
                    final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (!TextUtils.isEmpty(channelId)) {
                        if (notificationManager.getNotificationChannel(channelId) != null) {
                            break findChannel;
                        }
                        Log.w("FirebaseMessaging",
                                "Notification Channel requested (" + channelId
                                + ") has not been created by the app. Manifest configuration, or default, value will be used.");
                    }
                    channelId = metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
                    if (!TextUtils.isEmpty(channelId)) {
                        if (notificationManager.getNotificationChannel(channelId) != null) {
                            break findChannel;
                        }
                        Log.w("FirebaseMessaging",
                                "Notification Channel set in AndroidManifest.xml has not been created by the app. Default value will be used.");
                    } else {
                        Log.w("FirebaseMessaging",
                                "Missing Default Notification Channel metadata in AndroidManifest. Default value will be used.");
                    }
                    // The fallback channel is created only if it does not exist yet. Its label
                    // comes from a string resource looked up by name, or is 'Misc' when that
                    // resource is missing.
                    if (NotificationHelper.getFallbackChannel(notificationManager) == null) {
                        final int labelId = context.getResources()
                                .getIdentifier("fcm_fallback_notification_channel_label", "string", context.getPackageName());
                        final String label;
                        if (labelId == 0) {
                            Log.e("FirebaseMessaging",
                                    "String resource \"fcm_fallback_notification_channel_label\" is not found. Using default string channel name.");
                            label = "Misc";
                        } else {
                            label = context.getString(labelId);
                        }
                        notificationManager.createNotificationChannel(NotificationHelper.createFallbackChannel(label));
                    }
                    channelId = "fcm_fallback_notification_channel";
                    break findChannel;
                }
            }
            channelId = null;
        }
        final AtomicInteger requestIds = NotificationSupport.requestIds;
        final String appPackage = context.getPackageName();
        final Resources resources = context.getResources();
        final PackageManager appPackageManager = context.getPackageManager();
        final NotificationBuilder builder = new NotificationBuilder(context, channelId);
        // Title and body are localised through the payload's keys and length-limited by
        // NotificationBuilder. The body is also used as expanded text, and a downloaded image
        // style later replaces that style.
        final String title = message.getLocalizedString(resources, appPackage, "gcm.n.title");
        if (!TextUtils.isEmpty(title)) {
            builder.contentTitle = NotificationBuilder.limitLength(title);
        }
        final String body = message.getLocalizedString(resources, appPackage, "gcm.n.body");
        if (!TextUtils.isEmpty(body)) {
            builder.contentText = NotificationBuilder.limitLength(body);
            final BigTextStyle textStyle = new BigTextStyle();
            textStyle.bigText = NotificationBuilder.limitLength(body);
            builder.setStyle(textStyle);
        }
        // Tries icons in this order: the named drawable, the named mipmap, the manifest default,
        // the application's own icon, then the platform default app icon. Each candidate must be
        // non-zero and pass isValidIcon.
        final String iconName = message.getString("gcm.n.icon");
        int iconId;
        findIcon: {
            if (!TextUtils.isEmpty(iconName)) {
                iconId = resources.getIdentifier(iconName, "drawable", appPackage);
                if (iconId != 0 && NotificationSupport.isValidIcon(resources, iconId)) {
                    break findIcon;
                }
                iconId = resources.getIdentifier(iconName, "mipmap", appPackage);
                if (iconId != 0 && NotificationSupport.isValidIcon(resources, iconId)) {
                    break findIcon;
                }
                Log.w("FirebaseMessaging", "Icon resource " + iconName + " not found. Notification will use default icon.");
            }
            iconId = metaData.getInt("com.google.firebase.messaging.default_notification_icon", 0);
            if (iconId == 0 || !NotificationSupport.isValidIcon(resources, iconId)) {
                try {
                    iconId = appPackageManager.getApplicationInfo(appPackage, 0).icon;
                } catch (PackageManager.NameNotFoundException exception) {
                    Log.w("FirebaseMessaging", "Couldn't get own application info: " + exception);
                }
            }
            if (iconId == 0 || !NotificationSupport.isValidIcon(resources, iconId)) {
                iconId = android.R.drawable.sym_def_app_icon;
            }
        }
        builder.notification.icon = iconId;
        // 'gcm.n.sound2' takes precedence over 'gcm.n.sound'. A name that matches a raw resource
        // plays that file. 'default', or a name with no raw resource, uses the RingtoneManager
        // default URI for type 2.
        String sound = message.getString("gcm.n.sound2");
        if (TextUtils.isEmpty(sound)) {
            sound = message.getString("gcm.n.sound");
        }
        final Uri soundUri;
        if (TextUtils.isEmpty(sound)) {
            soundUri = null;
        } else if (!"default".equals(sound) && resources.getIdentifier(sound, "raw", appPackage) != 0) {
            soundUri = Uri.parse("android.resource://" + appPackage + "/raw/" + sound);
        } else {
            soundUri = RingtoneManager.getDefaultUri(2);
        }
        if (soundUri != null) {
            final Notification soundTarget = builder.notification;
            soundTarget.sound = soundUri;
            soundTarget.audioStreamType = -1;
            soundTarget.audioAttributes = new AudioAttributes.Builder().setContentType(4).setUsage(5).build();
        }
        // Picks the tap target in this order: an explicit click action restricted to this package,
        // then a view intent for 'gcm.n.link_android' or 'gcm.n.link', then the app's launch
        // intent. With none of these the notification has no content intent.
        final String clickAction = message.getString("gcm.n.click_action");
        Intent intent;
        if (!TextUtils.isEmpty(clickAction)) {
            intent = new Intent(clickAction);
            intent.setPackage(appPackage);
            intent.setFlags(268435456);
        } else {
            String link = message.getString("gcm.n.link_android");
            if (TextUtils.isEmpty(link)) {
                link = message.getString("gcm.n.link");
            }
            final Uri linkUri = !TextUtils.isEmpty(link) ? Uri.parse(link) : null;
            if (linkUri != null) {
                intent = new Intent("android.intent.action.VIEW");
                intent.setPackage(appPackage);
                intent.setData(linkUri);
            } else {
                intent = appPackageManager.getLaunchIntentForPackage(appPackage);
                if (intent == null) {
                    Log.w("FirebaseMessaging", "No activity found to launch app");
                }
            }
        }
        final PendingIntent contentIntent;
        if (intent == null) {
            contentIntent = null;
        } else {
            // The tap intent carries a copy of the payload's data with every key starting
            // 'google.c.', 'gcm.n.' or 'gcm.notification.' removed, leaving only the remaining
            // data keys.
            intent.addFlags(67108864);
            final Bundle messageData = (Bundle) message.data;
            final Bundle extras = new Bundle(messageData);
            for (final String key : messageData.keySet()) {
                if (key.startsWith("google.c.") || key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                    extras.remove(key);
                }
            }
            intent.putExtras(extras);
            // When 'google.c.a.e' is set, analytics data is added to the tap intent and a delete
            // intent is built for dismissal. Otherwise neither is added.
            if (message.getBoolean("google.c.a.e")) {
                intent.putExtra("gcm.n.analytics_data", message.getAnalyticsData());
            }
            // Each pending intent takes a new request code from the shared counter, so separate
            // notifications get distinct pending intents.
            contentIntent = PendingIntent.getActivity(context, requestIds.incrementAndGet(), intent, 1140850688);
        }
        builder.contentIntent = contentIntent;
        final PendingIntent deleteIntent;
        if (!message.getBoolean("google.c.a.e")) {
            deleteIntent = null;
        } else {
            // Dismissal is sent as a broadcast to this package's receive action, carrying the
            // dismiss intent as 'wrapped_intent'.
            final Intent dismissIntent = new Intent("com.google.firebase.messaging.NOTIFICATION_DISMISS").putExtras(message.getAnalyticsData());
            deleteIntent = PendingIntent.getBroadcast(context, requestIds.incrementAndGet(),
                    new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                    .putExtra("wrapped_intent", dismissIntent), 1140850688);
        }
        if (deleteIntent != null) {
            builder.notification.deleteIntent = deleteIntent;
        }
        // Picks the colour in this order: a parseable 'gcm.n.color', then the manifest colour
        // resource, then none. Bad values are logged and the next option is tried.
        final String colorValue = message.getString("gcm.n.color");
        Integer color;
        resolveColor: {
            if (!TextUtils.isEmpty(colorValue)) {
                try {
                    color = Color.parseColor(colorValue);
                    break resolveColor;
                } catch (IllegalArgumentException exception) {
                    Log.w("FirebaseMessaging", "Color is invalid: " + colorValue + ". Notification will use default color.");
                }
            }
            final int colorId = metaData.getInt("com.google.firebase.messaging.default_notification_color", 0);
            if (colorId != 0) {
                try {
                    color = context.getColor(colorId);
                } catch (Resources.NotFoundException exception) {
                    Log.w("FirebaseMessaging", "Cannot find the color resource referenced in AndroidManifest.");
                    color = null;
                }
            } else {
                color = null;
            }
        }
        if (color != null) {
            builder.color = color;
        }
        final boolean sticky = message.getBoolean("gcm.n.sticky");
        final Notification stickyTarget = builder.notification;
        if (!sticky) {
            stickyTarget.flags |= 0x10;
        } else {
            stickyTarget.flags &= ~0x10;
        }
        builder.localOnly = message.getBoolean("gcm.n.local_only");
        final String ticker = message.getString("gcm.n.ticker");
        if (ticker != null) {
            builder.notification.tickerText = NotificationBuilder.limitLength(ticker);
        }
        // Out-of-range values are logged and ignored, not clamped. Priority must be -2 to 2,
        // visibility -1 to 1, and the count 0 or more.
        Integer priority = message.getInteger("gcm.n.notification_priority");
        if (priority != null && (priority.intValue() < -2 || priority.intValue() > 2)) {
            Log.w("FirebaseMessaging",
                    "notificationPriority is invalid " + priority + ". Skipping setting notificationPriority.");
            priority = null;
        }
        if (priority != null) {
            builder.priority = priority;
        }
        Integer visibility = message.getInteger("gcm.n.visibility");
        if (visibility != null && (visibility.intValue() < -1 || visibility.intValue() > 1)) {
            Log.w("NotificationParams", "visibility is invalid: " + visibility + ". Skipping setting visibility.");
            visibility = null;
        }
        if (visibility != null) {
            builder.visibility = visibility;
        }
        Integer count = message.getInteger("gcm.n.notification_count");
        if (count != null && count.intValue() < 0) {
            Log.w("FirebaseMessaging",
                    "notificationCount is invalid: " + count + ". Skipping setting notificationCount.");
            count = null;
        }
        if (count != null) {
            builder.number = count;
        }
        // 'gcm.n.event_time' must parse as a plain long. When it does, the time is both set on the
        // notification and shown.
        final String eventTime = message.getString("gcm.n.event_time");
        Long when;
        if (!TextUtils.isEmpty(eventTime)) {
            try {
                when = Long.parseLong(eventTime);
            } catch (NumberFormatException exception) {
                Log.w("NotificationParams",
                        "Couldn't parse value of " + MessageParams.userFriendlyKey("gcm.n.event_time") + "(" + eventTime + ") into a long");
                when = null;
            }
        } else {
            when = null;
        }
        if (when != null) {
            builder.showWhen = true;
            builder.notification.when = when;
        }
        // Vibrate timings need at least two entries. An array of one or zero entries is logged and
        // ignored.
        final JSONArray vibrateArray = message.getJsonArray("gcm.n.vibrate_timings");
        long[] vibrate;
        if (vibrateArray != null) {
            try {
                if (vibrateArray.length() <= 1) {
                    throw new JSONException("vibrateTimings have invalid length");
                }
                final int length = vibrateArray.length();
                vibrate = new long[length];
                for (int index = 0; index < length; index++) {
                    vibrate[index] = vibrateArray.optLong(index);
                }
            } catch (JSONException | NumberFormatException exception) {
                Log.w("NotificationParams",
                        "User defined vibrateTimings is invalid: " + vibrateArray + ". Skipping setting vibrateTimings.");
                vibrate = null;
            }
        } else {
            vibrate = null;
        }
        if (vibrate != null) {
            builder.notification.vibrate = vibrate;
        }
        // Light settings need exactly three entries: a colour string, an on time and an off time.
        // A colour that parses to -16777216, or text that does not parse, is refused and the
        // exception's message is logged.
        final JSONArray lightArray = message.getJsonArray("gcm.n.light_settings");
        int[] lights;
        if (lightArray != null) {
            lights = new int[3];
            try {
                if (lightArray.length() != 3) {
                    throw new JSONException("lightSettings don't have all three fields");
                }
                final int argb = Color.parseColor(lightArray.optString(0));
                if (argb == -16777216) {
                    throw new IllegalArgumentException("Transparent color is invalid");
                }
                lights[0] = argb;
                lights[1] = lightArray.optInt(1);
                lights[2] = lightArray.optInt(2);
            } catch (JSONException exception) {
                Log.w("NotificationParams", "LightSettings is invalid: " + lightArray + ". Skipping setting LightSettings");
                lights = null;
            } catch (IllegalArgumentException exception) {
                Log.w("NotificationParams",
                        "LightSettings is invalid: " + lightArray + ". " + exception.getMessage()
                        + ". Skipping setting LightSettings");
                lights = null;
            }
        } else {
            lights = null;
        }
        if (lights != null) {
            final int argb = lights[0];
            final int onMs = lights[1];
            final int offMs = lights[2];
            final Notification lightTarget = builder.notification;
            lightTarget.ledARGB = argb;
            lightTarget.ledOnMS = onMs;
            lightTarget.ledOffMS = offMs;
            // Clears bit 0 of the flags and sets it again only when both the on and off times are
            // non-zero, so times of 500 and 0 leave it clear.
            lightTarget.flags = (onMs != 0 && offMs != 0 ? 1 : 0) | ~1 & lightTarget.flags;
        }
        // The three payload booleans become default bits 1, 2 and 4, so sound plus lights gives 5.
        // Bit 4 also sets flag bit 1.
        int defaults = message.getBoolean("gcm.n.default_sound") ? 1 : 0;
        if (message.getBoolean("gcm.n.default_vibrate_timings")) {
            defaults |= 2;
        }
        if (message.getBoolean("gcm.n.default_light_settings")) {
            defaults |= 4;
        }
        final Notification defaultsTarget = builder.notification;
        defaultsTarget.defaults = defaults;
        if ((defaults & 4) != 0) {
            defaultsTarget.flags |= 1;
        }
        final String tagValue = message.getString("gcm.n.tag");
        // A notification without a tag gets one built from uptime in milliseconds. Since the id is
        // always 0, this gives it its own slot instead of replacing the previous notification.
        final String tag = TextUtils.isEmpty(tagValue) ? "FCM-Notification:" + SystemClock.uptimeMillis() : tagValue;
        // Waits for the image for at most 5. On success it becomes both the large icon and the
        // big-picture image, replacing the big-text style. A failed, interrupted or late download
        // leaves the notification without it, and an interrupt is re-set on the thread.
        if (imageDownload != null) {
            try {
                final ApiResult imageTask = imageDownload.task;
                Preconditions.checkNotNull(imageTask);
                final Bitmap bitmap = (Bitmap) SafeParcelWriter.await(imageTask, 5L);
                builder.setLargeIcon(bitmap);
                final BigPictureStyle pictureStyle = new BigPictureStyle();
                IconCompat icon;
                if (bitmap == null) {
                    icon = null;
                } else {
                    icon = new IconCompat(1);
                    icon.b = bitmap;
                }
                pictureStyle.picture = icon;
                pictureStyle.bigLargeIcon = null;
                pictureStyle.bigLargeIconSet = true;
                builder.setStyle(pictureStyle);
            } catch (ExecutionException exception) {
                Log.w("FirebaseMessaging", "Failed to download image: " + exception.getCause());
            } catch (InterruptedException exception) {
                Log.w("FirebaseMessaging", "Interrupted while downloading image, showing notification without it");
                imageDownload.close();
                Thread.currentThread().interrupt();
            } catch (TimeoutException exception) {
                Log.w("FirebaseMessaging", "Failed to download image in time, showing notification without it");
                imageDownload.close();
            }
        }
        if (Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d("FirebaseMessaging", "Showing notification");
        }
        ((NotificationManager) ((FirebaseMessagingService) this.target).getSystemService("notification"))
                .notify(tag, 0, builder.build());
        return true;
    }
    /**
     * Matches the five-bit pattern 0 0 1 0 0 starting at offset. Bits past the end are not
     * checked, so a pattern cut short by the end still matches if the bits present agree. At least
     * one bit must exist at offset.
     */
    public boolean checkFinderPattern(final int offset) {
        final var bits = (BitArray) this.data;
        if (offset + 1 > bits.getSize()) {
            return false;
        }
        for (var index = 0; index < 5 && index + offset < bits.getSize(); index += 1) {
            if (index == 2) {
                if (!bits.get(offset + 2)) {
                    return false;
                }
            } else if (bits.get(offset + index)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Launches only for a key that is registered. The key is added to the registry's d set before
     * the launch and removed again if the launch throws, so a failed launch leaves no mark.
     */
    public void launch2(final h_2 input, final LaunchOptions options) {
        final var contract = (AgentApiClient) this.target;
        final var launcherRegistry = (g_2) this.source;
        final HashMap requestCodes = launcherRegistry.b;
        final var key = (String) this.data;
        final var requestCode = (Integer) requestCodes.get(key);
        if (requestCode != null) {
            launcherRegistry.d.add(key);
            try {
                launcherRegistry.b(requestCode, contract, input, options);
                return;
            } catch (Exception exception) {
                launcherRegistry.d.remove(key);
                throw exception;
            }
        }
        throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
    }
    /**
     * The reply must have exactly three keys (success, thread_id and drafts) and at most 12
     * drafts. Each draft must have exactly state and attachment. A non-audio attachment is allowed
     * only in state 'ready', while audio may also be processing, failed or removing. One bad or
     * repeated entry fails the whole list.
     */
    public List getAttachmentDrafts(final String conversationId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var response = AgentApiClient.getJson(androidx.activity.SharedHelpers.concat("/api/agent/threads/", threadId, "/attachment-drafts"), requireSession());
        if (response.length() != 3 || !Boolean.TRUE.equals(response.opt("success"))
                || !threadId.equals(response.opt("thread_id"))
                || !(response.opt("drafts") instanceof JSONArray)) {
            throw new AgentException("Agent returned incomplete saved recording metadata.");
        }
        final var array = response.optJSONArray("drafts");
        if (array.length() > 12) {
            throw new AgentException("Too many saved Agent drafts.");
        }
        final var drafts = new ArrayList<AttachmentEntry>();
        final var ids = new HashSet<String>();
        for (var index = 0; index < array.length(); index += 1) {
            final var item = array.optJSONObject(index);
            AttachmentEntry draft = null;
            if (item != null && item.length() == 2 && item.opt("state") instanceof String) {
                final var state = item.optString("state");
                final var known = "ready".equals(state) || "processing".equals(state)
                        || "failed".equals(state) || "removing".equals(state);
                final var attachment = known ? Attachment.parse(item.optJSONObject("attachment")) : null;
                draft = attachment != null && ("ready".equals(state) || "audio".equals(attachment.kind))
                        ? new AttachmentEntry(state, attachment) : null;
            }
            if (draft == null || !ids.add(draft.attachment.id)) {
                throw new AgentException("Agent returned invalid saved recording metadata.");
            }
            drafts.add(draft);
        }
        return Collections.unmodifiableList(drafts);
    }
    public List getAudioSends(final String conversationId, final String requestId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        // A request id narrows the path to that one send. Either way, parseAudioSends applies the
        // same checks.
        return parseAudioSends(threadId, AgentApiClient.getJson("/api/agent/threads/" + threadId + "/audio-sends" + (requestId == null ? "" : "/".concat(validateId(requestId, "send"))), requireSession()));
    }
    /**
     * The status is built even when fields are missing, using defaults such as mode 'chat' and
     * quality 'auto'. It is accepted only if its sessionId equals the requested task id.
     */
    public WebSocketClient getTaskStatus(final String taskId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var canonicalTaskId = validateId(taskId, "task");
        final var response = AgentApiClient.getJson("/api/agent/tasks/".concat(canonicalTaskId), requireSession());
        // checkSuccess runs before the task object is read, so a server error text wins over a
        // shape error.
        checkSuccess("Agent task status could not be loaded.", response);
        final var item = response.optJSONObject("task");
        WebSocketClient status = null;
        if (item != null) {
            final var result = item.optJSONObject("result");
            status = new WebSocketClient(
                item.optString("task_id", ""),
                item.optString("status", ""),
                item.optString("mode", "chat"),
                item.optString("requested_quality", "auto"),
                item.optString("lease_expires_at", ""),
                item.has("can_resume"),
                item.optBoolean("can_resume", false),
                item.optString("error", ""),
                result == null ? "" : result.optString("answer", ""),
                result == null ? Collections.EMPTY_LIST : parseSources(result.optJSONArray("sources"))
            );
        }
        if (status == null) throw new AgentException("Agent returned an incomplete task status.");
        if (!canonicalTaskId.equals(status.sessionId)) {
            throw new AgentException("Agent returned a mismatched task status.");
        }
        return status;
    }
    /**
     * Loads one page of at most 40 messages, starting from the cursor when one is given. Unlike
     * the thread list, any single invalid message fails the whole page, so the caller never gets a
     * partial history.
     */
    public ListResult getConversation(final String conversationId, final String cursor, boolean newestFirst) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var normalizedCursor = validateCursor(cursor);
        final var newestPath = androidx.activity.SharedHelpers.concat("/api/agent/threads/", threadId, "?limit=40");
        final var path = !normalizedCursor.isEmpty() ? newestPath + "&cursor=" + normalizedCursor : newestPath;
        final var response = AgentApiClient.getJson(path, requireSession());
        checkSuccess("Agent conversation could not be loaded.", response);
        // The thread summary must parse but is not returned. Only messages, pending attachments
        // and paging reach the result.
        if (ThreadSummary.parse(response.optJSONObject("thread")) == null) {
            throw new AgentException("Agent returned an incomplete conversation.");
        }
        final var messages = new ArrayList<ChatMessage>();
        final Object rawMessages = response.opt("messages");
        if (!(rawMessages instanceof JSONArray)) {
            throw new AgentException("Agent returned incomplete conversation history.");
        }
        final var entries = (JSONArray) rawMessages;
        // More than 100 entries fail the page even though only 40 were requested.
        if (entries.length() > 100) {
            throw new AgentException("Agent returned too many conversation messages.");
        }
        final var messageIds = new HashSet<String>();
        for (var index = 0; index < entries.length(); index += 1) {
            final var item = entries.optJSONObject(index);
            ChatMessage message = null;
            if (item != null) {
                final var role = item.optString("role", "").trim();
                final var messageId = item.optString("message_id", "").trim();
                final var createdAt = item.optString("created_at", "").trim();
                final var roleIsKnown = "user".equals(role) || "assistant".equals(role);
                // Message ids use the same pattern as validateId, the role must be user or
                // assistant, and created_at must be non-blank. Content over 20,000 chars is cut,
                // not rejected.
                if (roleIsKnown && messageId.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,127}")
                        && !createdAt.isEmpty()) {
                    final var content = truncate(20000, item.optString("content", ""));
                    final var attachments = parseAttachments(item.optJSONArray("attachments"));
                    if (attachments != null) {
                        Map transcripts = null;
                        // Absent transcripts mean an empty map. If present, they must be an array
                        // of at most 4 entries, and non-empty only on user messages. Anything else
                        // leaves the map null, which voids the message.
                        if (!item.has("audio_transcripts")) {
                            transcripts = Collections.EMPTY_MAP;
                        } else {
                            final var rawTranscripts = item.opt("audio_transcripts");
                            if (rawTranscripts instanceof JSONArray) {
                                final var transcriptArray = (JSONArray) rawTranscripts;
                                if (transcriptArray.length() <= 4
                                        && (transcriptArray.length() <= 0 || "user".equals(role))) {
                                    final var audioIds = new HashSet<String>();
                                    for (final Attachment attachment : (List<Attachment>) attachments) {
                                        if ("audio".equals(attachment.kind)) audioIds.add(attachment.id);
                                    }
                                    final var mappedTranscripts = new LinkedHashMap<String, String>();
                                    var audioTranscriptsAreValid = true;
                                    for (var transcriptIndex = 0; transcriptIndex < transcriptArray.length();
                                            transcriptIndex += 1) {
                                        final var transcriptItem = transcriptArray.optJSONObject(transcriptIndex);
                                        if (transcriptItem == null || transcriptItem.length() != 2
                                                || !(transcriptItem.opt("attachment_id") instanceof String)
                                                || !(transcriptItem.opt("text") instanceof String)) {
                                            audioTranscriptsAreValid = false;
                                            break;
                                        }
                                        final var attachmentId = (String) transcriptItem.opt("attachment_id");
                                        final var transcript = (String) transcriptItem.opt("text");
                                        // Each transcript must name an audio attachment of this
                                        // message, appear once, be non-blank, contain no NUL and
                                        // stay within 12,000 code points. The first failure stops
                                        // the scan and voids the message.
                                        if (!audioIds.contains(attachmentId)
                                                || mappedTranscripts.containsKey(attachmentId)
                                                || transcript.trim().isEmpty() || transcript.indexOf(0) >= 0
                                                || transcript.codePointCount(0, transcript.length()) > 12000) {
                                            audioTranscriptsAreValid = false;
                                            break;
                                        }
                                        mappedTranscripts.put(attachmentId, transcript);
                                    }
                                    if (audioTranscriptsAreValid) {
                                        transcripts = Collections.unmodifiableMap(mappedTranscripts);
                                    }
                                }
                            }
                        }
                        // A message needs text or at least one attachment, so whitespace-only text
                        // with no attachments is invalid.
                        message = transcripts == null || (content.trim().isEmpty() && attachments.isEmpty())
                                ? null
                                : new ChatMessage(
                                    messageId,
                                    role,
                                    content,
                                    item.optString("mode", "chat"),
                                    item.optString("task_id", ""),
                                    createdAt,
                                    parseSources(item.optJSONArray("sources")),
                                    attachments,
                                    transcripts
                                );
                        // Results are attached after construction and parsed leniently by
                        // parseResults.
                        if (message != null) message.results = parseResults(item.optJSONArray("results"));
                    }
                }
            }
            // A voided message fails the page. So does a duplicate, judged by each message's text
            // field.
            if (message == null || !messageIds.add(message.text)) {
                throw new AgentException("Agent returned incomplete conversation history.");
            }
            messages.add(message);
        }

        // Pending attachments are optional. When the key is present, ListResult's fourth argument
        // becomes true if the value cannot be used and false if it parses. When the key is absent,
        // the caller's value is kept. The third argument reports whether a valid list was read.
        List pendingAttachments = Collections.EMPTY_LIST;
        boolean pendingAttachmentsLoaded;
        if (response.has("pending_attachments")) {
            final var rawPendingAttachments = response.opt("pending_attachments");
            newestFirst = true;
            if (rawPendingAttachments instanceof JSONArray) {
                final var parsed = parseAttachments((JSONArray) rawPendingAttachments);
                if (parsed != null) {
                    pendingAttachments = parsed;
                    pendingAttachmentsLoaded = true;
                    newestFirst = false;
                } else {
                    pendingAttachmentsLoaded = false;
                }
            } else {
                pendingAttachmentsLoaded = false;
            }
        } else {
            pendingAttachmentsLoaded = false;
        }

        final var messageList = Collections.unmodifiableList(messages);
        // No page object means a limit of 40, no cursor and no more pages. When the object is
        // present, each field must have the right JSON type, and the limit must be a whole number
        // from 10 to 100, so 40.5 and 5 both fail.
        final var pageData = response.optJSONObject("page");
        final SearchOptions page;
        if (pageData == null) {
            page = new SearchOptions(40, "", false);
        } else {
            final var hasMoreValue = pageData.opt("has_more");
            final var limitValue = pageData.opt("limit");
            final var nextCursorValue = pageData.opt("next_cursor");
            if (!(hasMoreValue instanceof Boolean) || !(limitValue instanceof Number)
                    || !(nextCursorValue instanceof String)) {
                throw new AgentException("Agent returned invalid conversation paging.");
            }
            final var hasMore = ((Boolean) hasMoreValue).booleanValue();
            final var limit = ((Number) limitValue).intValue();
            if (((Number) limitValue).doubleValue() != limit || limit < 10 || limit > 100) {
                throw new AgentException("Agent returned invalid conversation paging.");
            }
            final var nextCursor = validateCursor((String) nextCursorValue);
            // has_more and the next cursor must agree: more pages need a cursor, and the last page
            // must have none.
            if (hasMore == nextCursor.isEmpty()) {
                throw new AgentException("Agent returned invalid conversation paging.");
            }
            page = new SearchOptions(limit, nextCursor, hasMore);
        }
        return new ListResult(messageList, pendingAttachments, pendingAttachmentsLoaded, newestFirst, page);
    }
    /**
     * Reads up to the first 100 threads and silently skips any that ThreadSummary.parse rejects,
     * unlike getConversation, which fails on one bad entry.
     */
    public d_2 getConversations() throws HttpErrorException, AgentException, IOException, JSONException {
        final var response = AgentApiClient.getJson("/api/agent/threads", requireSession());
        checkSuccess("Agent conversations could not be loaded.", response);
        final var summaries = new ArrayList<ThreadSummary>();
        final var array = response.optJSONArray("threads");
        if (array != null) {
            for (var index = 0; index < Math.min(array.length(), 100); index += 1) {
                final var summary = ThreadSummary.parse(array.optJSONObject(index));
                if (summary != null) summaries.add(summary);
            }
        }
        final List threads = Collections.unmodifiableList(summaries);
        final var policyJson = response.optJSONObject("policy");
        final Entitlements policy;
        // Without a policy object the account is treated as free, with an explanatory message.
        if (policyJson == null) {
            policy = Entitlements.forFree("AI Agent policy is unavailable.");
        } else {
            final var remaining = policyJson.optJSONObject("remaining");
            final var deepRoute = policyJson.optJSONObject("deep_route");
            final var router = policyJson.optJSONObject("router");
            final var availability = policyJson.optJSONObject("availability");
            final var attachments = policyJson.optJSONObject("attachments");
            // The unavailable message is the availability message. When that is blank and a router
            // object exists, the router's unavailable_reason is used instead.
            final var availabilityMessage = availability == null ? "" : availability.optString("message", "");
            final var unavailableMessage = availabilityMessage.trim().isEmpty() && router != null
                    ? router.optString("unavailable_reason", "") : availabilityMessage;
            final var enabled = policyJson.optBoolean("enabled", false);
            final var tier = policyJson.optString("tier", "free");
            final var chatTurns = remaining == null ? 0 : remaining.optInt("chat_turns_today", 0);
            final var researchTasks = remaining == null ? 0 : remaining.optInt("research_tasks_today", 0);
            if (deepRoute != null) {
                deepRoute.optBoolean("available", false);
            }
            // metadata_supported counts only when it is a real JSON boolean that is true, so a
            // string 'true' is ignored. The three top-level *_supported flags likewise need
            // literal true.
            final var metadataSupported = attachments != null
                    && attachments.opt("metadata_supported") instanceof Boolean
                    && attachments.optBoolean("metadata_supported", false);
            final var attachmentsEnabled = attachments != null && attachments.optBoolean("enabled", false);
            final var retrievalEnabled = attachments != null && attachments.optBoolean("retrieval_enabled", false);
            // Without an attachments object every attachment flag is false and audio processing is
            // 'unavailable'.
            final var audioProcessing = attachments != null ? attachments.optString("audio_processing", "unavailable") : "unavailable";
            policy = new Entitlements(enabled, tier, chatTurns, researchTasks, metadataSupported, attachmentsEnabled,
                    retrievalEnabled, audioProcessing, unavailableMessage,
                    Boolean.TRUE.equals(policyJson.opt("attachment_drafts_supported")),
                    Boolean.TRUE.equals(policyJson.opt("attachment_retry_supported")),
                    Boolean.TRUE.equals(policyJson.opt("attachment_audio_send_supported")));
        }
        final var settings = AgentSettings.fromJson(response.optJSONObject("settings"));
        // The threads, policy and settings are returned together in a kind-7 holder.
        return new d_2(threads, policy, settings);
    }
    /**
     * Posts a topic subscription change for this installation. Both tokens must be non-null and
     * the project id present. All failures, including the checked ones built here, leave through
     * sneakyThrow.
     */
    public void updateTopicSubscription(final String topicName, final String topicStoreToken, final String maybeToken, final String projectConfig) throws MalformedURLException, ProtocolException {
        try {
            final AppInstance installations = (AppInstance) this.target;
            if (topicStoreToken == null || maybeToken == null) {
                throw new IOException("FIS auth token or FIS ID is empty");
            }
            // ensureActive runs before each read of the options.
            installations.ensureActive();
            final AppOptions options = installations.options;
            final String projectId = options.projectId;
            installations.ensureActive();
            final String apiKey = options.apiKey;
            if (projectId == null) {
                throw new IOException("Project ID or API Key is missing");
            }
            // The path is
            // registrations/<maybeToken>/topicSubscriptions/<topicName>:<projectConfig> under the
            // project, so projectConfig follows the colon.
            final URL url = new URL(TextConcat.joinTo(new StringBuilder("https://fcmregistrations.googleapis.com/v1/projects/")
                    .append(projectId).append("/registrations/").append(maybeToken).append("/topicSubscriptions/"),
                    topicName, ":", projectConfig));
            if (Log.isLoggable("FirebaseMessaging", 3)) {
                Log.d("FirebaseMessaging", "Topic " + projectConfig + " for: " + topicName + " with url: " + url);
            }
            // The request has no body. The API key and the installation token go in headers.
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("x-goog-api-key", apiKey);
            connection.setRequestProperty("x-goog-firebase-installations-auth", topicStoreToken);
            connection.setDoOutput(false);
            int responseCode;
            // Only the status code is read before the connection is closed in finally. A network
            // error becomes 'SERVICE_NOT_AVAILABLE'.
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException exception) {
                throw new IOException("SERVICE_NOT_AVAILABLE", exception);
            } finally {
                connection.disconnect();
            }
            if (responseCode >= 200 && responseCode < 300) {
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Topic " + projectConfig + " for: " + topicName + " succeeded.");
                }
                return;
            }
            // Any 2xx status succeeds. 403 and 404 fail with the server's message, 500 and above
            // give 'INTERNAL_SERVER_ERROR', and any other status fails with its code.
            if (responseCode != 404 && responseCode != 403) {
                if (responseCode >= 500) {
                    throw new IOException("INTERNAL_SERVER_ERROR");
                }
                throw new IOException("Topic " + projectConfig + " failed with status: " + responseCode);
            }
            if (Log.isLoggable("FirebaseMessaging", 3)) {
                Log.d("FirebaseMessaging", "Topic " + projectConfig + " failed: " + connection.getResponseMessage());
            }
            throw new IOException("Topic " + projectConfig + " failed: " + connection.getResponseMessage());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Reads one module of the data-region grid in data. Negative coordinates are first wrapped
     * around the symbol, and each wrap also shifts the other coordinate by 4 - ((size + 4) & 7).
     * With 10 rows, x -1 becomes 9 and y moves by 4 - 6 = -2. The module is marked in target
     * before its value is returned.
     */
    public boolean isDataBitSet(int x, int y, int symbolSizeRows, int symbolSizeColumns) {
        if (x < 0) {
            x += symbolSizeRows;
            y += 4 - ((symbolSizeRows + 4) & 0x07);
        }
        if (y < 0) {
            y += symbolSizeColumns;
            x += 4 - ((symbolSizeColumns + 4) & 0x07);
        }
        if (x >= symbolSizeRows) x -= symbolSizeRows;
        ((BitMatrix) this.target).set(y, x);
        return ((BitMatrix) this.data).get(y, x);
    }
    /**
     * Gathers eight modules around (x, y) into one byte, most significant first, using rows x-2,
     * x-1 and x and columns y-2, y-1 and y in the order shown. If only the first and last modules
     * are set, the result is 128 + 1 = 129.
     */
    public int readModuleBits(final int x, final int y, final int symbolSizeRows, final int symbolSizeColumns) {
        final int nibble =
              ((isDataBitSet(x - 2, y - 2, symbolSizeRows, symbolSizeColumns) ? 1 : 0) << 1)
              | (isDataBitSet(x - 2, y - 1, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
        final int sixByte = (nibble << 1) | (isDataBitSet(x - 1, y - 2, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
        final int fourByte = (sixByte << 1) | (isDataBitSet(x - 1, y - 1, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
        final int threeByte = (fourByte << 1) | (isDataBitSet(x - 1, y, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
        final int twoByte = (threeByte << 1) | (isDataBitSet(x, y - 2, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
        final int oneByte = (twoByte << 1) | (isDataBitSet(x, y - 1, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
        return (oneByte << 1) | (isDataBitSet(x, y, symbolSizeRows, symbolSizeColumns) ? 1 : 0);
    }
    /**
     * The acknowledgement must have exactly four keys, echo the thread and attachment ids, and
     * report state 'removed' or 'removing'.
     */
    public void removeAttachmentDraft(final String conversationId, final String attachmentId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var normalizedAttachmentId = validateAttachmentId(attachmentId);
        // The DELETE carries an empty JSON body.
        final var response = AgentApiClient.deleteAgent("/api/agent/threads/" + threadId + "/attachment-drafts/" + normalizedAttachmentId, requireSession(), new JSONObject());
        if (response.length() != 4 || !Boolean.TRUE.equals(response.opt("success"))
            || !threadId.equals(response.opt("thread_id"))
            || !normalizedAttachmentId.equals(response.opt("attachment_id"))
            || (!"removed".equals(response.opt("state")) && !"removing".equals(response.opt("state")))) {
            throw new AgentException("Agent returned an invalid removal acknowledgement.");
        }
        response.getString("state");
    }
    /**
     * The title is normalised locally first, so the request carries only text that normalizeTitle
     * accepts. The request is a PATCH with a 10,000 timeout, and the returned thread must be the
     * one renamed.
     */
    public ThreadSummary renameConversation(final String conversationId, final String title) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var normalizedTitle = normalizeTitle(title);
        final var path = "/api/agent/threads/".concat(threadId);
        final var body = new JSONObject().put("title", normalizedTitle);
        final var session = requireSession();
        final var url = AgentApiClient.checkAgentPath(path);
        final var response = new JSONObject(AgentApiClient.sendRequest("PATCH", url, body == null ? new JSONObject() : body, session, 10000, true, null));
        checkSuccess("Conversation title could not be saved.", response);
        final var summary = ThreadSummary.parse(response.optJSONObject("thread"));
        if (summary == null || !threadId.equals(summary.threadId)) {
            throw new AgentException("Agent returned an incomplete conversation title.");
        }
        return summary;
    }
    /**
     * Each agent endpoint method calls this, so an empty or no-longer-matching session stops the
     * request with 'Sign in to use AI Agent.'
     */
    public String requireSession() throws AgentException {
        final var sessionId = getSignedInUserId();
        if (sessionId.isEmpty()) throw new AgentException("Sign in to use AI Agent.");
        return sessionId;
    }
    /**
     * Needs AI permission first. The server must echo exactly one send matching the id, the
     * trimmed content and the validated attachments. The content itself is sent untrimmed.
     */
    public RunSnapshot sendAudioMessage(final String conversationId, final String sendId, final String content, final ArrayList attachmentIds) throws ChatException, HttpErrorException, AgentException, IOException, JSONException {
        AiConsent.requireAiPermission();
        final var threadId = validateId(conversationId, "conversation");
        final var validSendId = validateId(sendId, "send");
        final var attachments = validateAttachmentIds(attachmentIds);
        final var body = new JSONObject().put("request_id", validSendId).put("content", content).put("attachment_ids", new JSONArray(attachments));
        // parseAudioSends validates the whole reply before the single send is matched.
        final var sends = parseAudioSends(threadId, AgentApiClient.postAgent(androidx.activity.SharedHelpers.concat("/api/agent/threads/", threadId, "/audio-sends"), body, requireSession(), 15000));
        if (sends.size() != 1
            || !((RunSnapshot) sends.get(0)).matches(validSendId, content.trim(), attachments)) {
            throw new AgentException("Agent returned a mismatched audio message.");
        }
        return (RunSnapshot) sends.get(0);
    }
    /**
     * Keeps only the low 8 bits, so each char stands for one byte: char 0x141 is stored as 0x41.
     */
    public void appendByte(char c) {
        ((StringBuilder) this.data).append((char) (c & 0xff));
    }
    /**
     * Resuming may wait up to 180,000 for the server. The result's value must equal the requested
     * task id.
     */
    public CacheInitializer resumeTask(final String taskId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var canonicalTaskId = validateId(taskId, "task");
        final var response = AgentApiClient.postAgent("/api/agent/tasks/".concat(canonicalTaskId), new JSONObject(), requireSession(), 180000);
        checkSuccess("Agent task could not be resumed.", response);
        final var result = CacheInitializer.fromJson(response);
        if (!canonicalTaskId.equals((String) result.value)) {
            throw new AgentException("Agent returned a mismatched task result.");
        }
        return result;
    }
    /**
     * Flushes first, so bytes already collected are decoded with the old charset. An unknown code
     * throws FormatException and leaves the old charset in place. The code's enum name must be a
     * charset name Java recognises.
     */
    public void setCharset(int i) throws FormatException {
        flushBuffer();
        final CharsetCode code = CharsetCode.forValue(i);
        if (code == null) {
            throw FormatException.getInstance();
        }
        this.source = Charset.forName(code.name());
    }
    /**
     * The retry request id is validated like the other ids, and the acknowledgement must echo it
     * with exactly four keys.
     */
    public void retryAttachmentDraft(final String conversationId, final String attachmentId, final String requestId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var normalizedAttachmentId = validateAttachmentId(attachmentId);
        final var normalizedRequestId = validateId(requestId, "retry");
        final var response = AgentApiClient.postAgent("/api/agent/threads/" + threadId + "/attachment-drafts/" + normalizedAttachmentId, new JSONObject().put("request_id", normalizedRequestId), requireSession(), 15000);
        if (response.length() != 4 || !Boolean.TRUE.equals(response.opt("success"))
                || !threadId.equals(response.opt("thread_id"))
                || !normalizedAttachmentId.equals(response.opt("attachment_id"))
                || !normalizedRequestId.equals(response.opt("request_id"))) {
            throw new AgentException("Agent returned an invalid retry acknowledgement.");
        }
    }
    /**
     * Archiving sends a DELETE for the thread. The reply must say archived and name the same
     * thread.
     */
    public void archiveConversation(final String conversationId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var response = AgentApiClient.deleteAgent("/api/agent/threads/".concat(threadId), requireSession(), new JSONObject());
        checkSuccess("Agent conversation could not be archived.", response);
        if (!response.optBoolean("archived", false) || !threadId.equals(response.optString("thread_id", ""))) {
            throw new AgentException("Agent returned an incomplete archive response.");
        }
    }
    /**
     * Needs AI permission and waits up to 135,000. The returned thread must be the one asked for.
     */
    public ThreadSummary generateConversationTitle(final String conversationId) throws ChatException, HttpErrorException, AgentException, IOException, JSONException {
        AiConsent.requireAiPermission();
        final var threadId = validateId(conversationId, "conversation");
        final var response = AgentApiClient.postAgent(androidx.activity.SharedHelpers.concat("/api/agent/threads/", threadId, "/title"), new JSONObject(), requireSession(), 135000);
        checkSuccess("Conversation title could not be generated.", response);
        final var summary = ThreadSummary.parse(response.optJSONObject("thread"));
        if (summary == null || !threadId.equals(summary.threadId)) {
            throw new AgentException("Agent returned an incomplete conversation title.");
        }
        return summary;
    }
    /**
     * Schedules a JobScheduler job for one transport context, or does nothing when a pending job
     * already covers this attempt.
     */
    public void scheduleUpload(final TransportContext syncRequest, final int attemptNumber, final boolean schedulePeriodicUploads) {
        final SchedulerConfig scheduleConfig = (SchedulerConfig) this.source;
        final Context context = (Context) this.data;
        final ComponentName componentName = new ComponentName(context, JobInfoSchedulerService.class);
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
        // The job id is a checksum of the package, backend, priority and extras.
        final Adler32 adler32 = new Adler32();
        adler32.update(context.getPackageName().getBytes(Charset.forName("UTF-8")));
        final String backendName = syncRequest.backendName;
        adler32.update(backendName.getBytes(Charset.forName("UTF-8")));
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        final Priority priority = syncRequest.priority;
        // The priority is added as a 4-byte big-endian int, and extras only when present. The same
        // context always gives the same id, so scheduling it again replaces the earlier job rather
        // than adding one.
        adler32.update(buffer.putInt(PriorityMapping.toValue(priority)).array());
        final byte[] extras = syncRequest.extras;
        if (extras != null) {
            adler32.update(extras);
        }
        // Adler32 gives an unsigned 32-bit value, and the cast keeps its low 32 bits, so the id
        // may be negative.
        final int jobId = (int) adler32.getValue();
        // Unless periodic uploads were requested, a pending job with this id whose stored attempt
        // number is at least the new one makes the call a no-op. A pending job with a lower stored
        // attempt is replaced.
        if (!schedulePeriodicUploads) {
            for (final JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                final int scheduledAttempt = jobInfo.getExtras().getInt("attemptNumber");
                if (jobInfo.getId() == jobId) {
                    if (scheduledAttempt >= attemptNumber) {
                        Logging.debug("JobInfoScheduler", "Upload for context %s is already scheduled. Returning...", syncRequest);
                        return;
                    }
                    break;
                }
            }
        }
        // The backend's next allowed request time comes from the event store, and a missing row
        // counts as 0. The cursor is closed even if the read fails.
        final Cursor cursor = ((SqliteEventStore) (EventStore) this.target).getDatabase()
                .rawQuery("SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?",
                new String[]{backendName, String.valueOf(PriorityMapping.toValue(priority))});
        Long nextRequest;
        try {
            if (cursor.moveToNext()) {
                nextRequest = cursor.getLong(0);
            } else {
                nextRequest = 0L;
            }
        } finally {
            cursor.close();
        }
        final long nextRequestMillis = nextRequest;
        final JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
        // The delay comes from the config for this priority, the next request time and the attempt
        // number. Network type 2 is required when the unmetered flag is set and type 1 otherwise,
        // and the charging and idle flags add their own constraints.
        builder.setMinimumLatency(scheduleConfig.getScheduleDelay(priority, nextRequestMillis, attemptNumber));
        final Set flags = ((PriorityConfig) scheduleConfig.configs.get(priority)).flags;
        if (flags.contains(SchedulingFlag.NETWORK_UNMETERED)) {
            builder.setRequiredNetworkType(2);
        } else {
            builder.setRequiredNetworkType(1);
        }
        if (flags.contains(SchedulingFlag.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true);
        }
        if (flags.contains(SchedulingFlag.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true);
        }
        // These extras let the job service rebuild the transport context: attempt number, backend
        // name, numeric priority, and the extras as Base64 when present.
        final PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putInt("attemptNumber", attemptNumber);
        persistableBundle.putString("backendName", backendName);
        persistableBundle.putInt("priority", PriorityMapping.toValue(priority));
        if (extras != null) {
            persistableBundle.putString("extras", Base64.encodeToString(extras, 0));
        }
        builder.setExtras(persistableBundle);
        final Object[] formatArgs = {syncRequest, jobId, scheduleConfig.getScheduleDelay(priority, nextRequestMillis, attemptNumber), nextRequest, attemptNumber};
        final String tag = Logging.tag("JobInfoScheduler");
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, String.format("Scheduling upload for context %s with jobId=%d in %dms(Backend next call timestamp %d). Attempt %d", formatArgs));
        }
        jobScheduler.schedule(builder.build());
    }
    /**
     * Content is trimmed and must be non-empty unless attachments are sent, at most 12,000 chars
     * and free of NUL. One error message covers all three cases. The idempotency key must pass
     * validateId. normalizeMode('chat') always returns 'chat', so the 135,000 timeout applies.
     */
    public CacheInitializer sendMessage(final String conversationId, final String content, final String idempotencyKey, final ArrayList attachmentIds) throws ChatException, HttpErrorException, AgentException, IOException, JSONException {
        AiConsent.requireAiPermission();
        final var threadId = validateId(conversationId, "conversation");
        final var normalizedContent = content.trim();
        final var attachments = validateAttachmentIds(attachmentIds);
        if ((normalizedContent.isEmpty() && attachments.isEmpty())
            || normalizedContent.length() > 12000
            || normalizedContent.indexOf(0) >= 0) {
            throw new AgentException("Enter a message of 12,000 characters or fewer.");
        }
        final String mode = normalizeMode("chat");
        final var clientId = validateId(idempotencyKey, "request");
        final var body = new JSONObject().put("content", normalizedContent).put("mode", mode).put("quality", "auto").put("idempotency_key", clientId).put("attachment_ids", new JSONArray(attachments));
        final var response = AgentApiClient.postAgent(androidx.activity.SharedHelpers.concat("/api/agent/threads/", threadId, "/messages"), body, requireSession(), "research".equals(mode) ? 180000 : 135000);
        checkSuccess("AI Agent could not complete this request.", response);
        return CacheInitializer.fromJson(response);
    }
    /**
     * Backend name (data) and priority (source) are required, while extras (target) may be null.
     * With both missing the message is 'Missing required properties: backendName priority'.
     */
    public TransportContext build2() {
        String str = ((String) this.data == null) ? " backendName" : "";
        if (((Priority) this.source) == null) {
            str = str.concat(" priority");
        }
        if (str.isEmpty()) {
            return new TransportContext((String) this.data, (byte[]) this.target, (Priority) this.source);
        }
        throw new IllegalStateException("Missing required properties:".concat(str));
    }
    /**
     * Returns the session captured at construction only while the account store still reports the
     * same trimmed id, and the empty string otherwise.
     */
    public String getSignedInUserId() {
        String string = (String) this.data;
        return string.equals(trimOrEmpty(((AccountStore) this.source).getSessionId())) ? string : "";
    }
    /**
     * The cancellation reply must have exactly three keys and echo the thread and send ids.
     */
    public void cancelAudioSend(final String conversationId, final String sendId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var validSendId = validateId(sendId, "send");
        final var response = AgentApiClient.deleteAgent("/api/agent/threads/" + threadId + "/audio-sends/" + validSendId, requireSession(), new JSONObject());
        if (response.length() != 3 || !Boolean.TRUE.equals(response.opt("success"))
                || !threadId.equals(response.opt("thread_id"))
                || !validSendId.equals(response.opt("request_id"))) {
            throw new AgentException("Audio cancellation could not be confirmed.");
        }
    }
    /**
     * Throws on null instead of storing it, so build2 reports a missing backend name only when
     * none was ever set.
     */
    public void setBackendName(String backendName) {
        if (backendName == null) {
            throw new NullPointerException("Null backendName");
        }
        this.data = backendName;
    }
    /**
     * Checks run before the upload: the sanitised name must be non-empty, a type must resolve from
     * the declared type and the name, and the size must be within the category cap. The server's
     * attachment kind must then match the category of the type sent, so an 'image/png' upload must
     * come back as 'image'.
     */
    public SenderLabel uploadAttachment(final String conversationId, final String displayName, final String selectedMimeType, final long size, final String filePath, final DelegatingWorker listener) throws ChatException, HttpErrorException, AgentException, IOException, JSONException {
        AiConsent.requireAiPermission();
        final var threadId = validateId(conversationId, "conversation");
        final var safeName = sanitizeFileName(displayName);
        final var detectedMimeType = resolveMimeType(selectedMimeType, safeName);
        if (safeName.isEmpty() || detectedMimeType.isEmpty()
                || !isWithinSizeLimit(size, detectedMimeType)) {
            throw new AgentException("This attachment is not supported.");
        }
        final var response = (JSONObject) AgentApiClient.uploadAgentAttachment(androidx.activity.SharedHelpers.concat("/api/agent/threads/", threadId, "/attachments"), safeName, detectedMimeType, size, filePath, listener, requireSession(), false).payload;
        checkSuccess("Attachment could not be uploaded.", response);
        final var attachment = Attachment.parse(response.optJSONObject("attachment"));
        if (attachment == null || !mimeCategory(detectedMimeType).equals(attachment.kind)) {
            throw new AgentException("Agent returned incomplete attachment metadata.");
        }
        return new SenderLabel(threadId, attachment);
    }
    /**
     * Without a payload this reads the workspace named by encodedWorkspace; with one it posts the
     * payload. A read of an enabled workspace must report the same id. Any enabled reply must
     * carry a positive owner id, a string workspace id and the three arrays.
     */
    public JSONObject fetchWorkspace(String encodedWorkspace, final JSONObject payload) throws HttpErrorException, AgentException, IOException, JSONException {
        final var response = payload == null ? AgentApiClient.getJson("/api/agent/collaboration?workspace=" + Uri.encode(encodedWorkspace), requireSession()) : AgentApiClient.postAgent("/api/agent/collaboration", payload, requireSession(), 15000);
        requireSession();
        checkSuccess("Workspaces could not be loaded.", response);
        if (payload == null && response.optBoolean("enabled")
            && !encodedWorkspace.equals(response.optString("workspace_id"))) {
            throw new AgentException("Workspace identity changed. Refresh before sharing.");
        }
        if (response.optBoolean("enabled")
            && (response.optLong("owner_id") <= 0
                || !(response.opt("workspace_id") instanceof String)
                || response.optJSONArray("workspaces") == null
                || response.optJSONArray("members") == null
                || response.optJSONArray("items") == null)) {
            throw new AgentException("Workspace details could not be confirmed.");
        }
        return response;
    }
    /**
     * Appends a named value to a kind-5 list. The new kind-4 entry keeps the value in target, the
     * name in data and its next link in source. The old tail's source points to it and it becomes
     * the tail, so toString prints entries in insertion order.
     */
    public void addEntry(Object value, String name) {
        d_2 entry = new d_2(4, '\0');
        ((d_2) this.source).source = entry;
        this.source = entry;
        entry.target = value;
        entry.data = name;
    }
    /**
     * The workspace and query are URL-encoded. The reply must be enabled, have a positive owner,
     * echo the workspace and carry a people array.
     */
    public JSONObject getPeople(String encodedWorkspace, String query) throws HttpErrorException, AgentException, IOException, JSONException {
        final var response = AgentApiClient.getJson("/api/agent/collaboration?view=people&workspace=" + Uri.encode(encodedWorkspace) + "&q=" + Uri.encode(query), requireSession());
        requireSession();
        checkSuccess("People could not be loaded.", response);
        if (!response.optBoolean("enabled") || response.optLong("owner_id") <= 0 || !encodedWorkspace.equals(response.optString("workspace_id")) || response.optJSONArray("people") == null) {
            throw new AgentException("People could not be confirmed.");
        }
        return response;
    }
    /**
     * Logs a timeout and any other failure to the billing connection with different codes, then
     * runs the fallback task in both cases.
     */
    public void onBillingError(Throwable error) {
        BillingConnection connection = (BillingConnection) this.source;
        if (error instanceof TimeoutException) {
            connection.logFailure(102, 28, BillingResults.overrideFailure);
            com.google.android.gms.internal.play_billing.t_2.i("BillingClientTesting", "Asynchronous call to Billing Override Service timed out.", error);
        } else {
            connection.logFailure(95, 28, BillingResults.overrideFailure);
            com.google.android.gms.internal.play_billing.t_2.i("BillingClientTesting", "An error occurred while retrieving billing override.", error);
        }
        ((FallbackTask) this.target).run();
    }
    /**
     * The session is read before and after the request, and if the signed-in account changed in
     * between the reply is discarded. The reply must also report format version 1, echo the
     * workspace and item id, and include events.
     */
    public JSONObject getRequestConversation(String encodedWorkspace, String itemId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var ownerId = requireSession();
        final var response = AgentApiClient.getJson("/api/agent/collaboration?view=request&workspace=" + Uri.encode(encodedWorkspace) + "&item_id=" + Uri.encode(itemId), ownerId);
        if (!ownerId.equals(requireSession())) {
            throw new AgentException("Your account changed. Sign in again.");
        }
        checkSuccess("The request conversation could not be loaded.", response);
        if (!response.optBoolean("enabled")
            || response.optLong("owner_id") <= 0
            || !encodedWorkspace.equals(response.optString("workspace_id"))
            || response.optInt("request_conversation_version") != 1
            || response.optJSONObject("item") == null
            || !itemId.equals(response.optJSONObject("item").optString("item_id"))
            || response.optJSONArray("events") == null) {
            throw new AgentException("The request conversation could not be confirmed.");
        }
        return response;
    }
    /**
     * The workspace choice is stored per user under a key built from 'agent_workspace' and the
     * user id. It is read or written only while the signed-in id still matches the store.
     */
    public String getSavedWorkspace() {
        final AccountStore appStore = (AccountStore) this.source;
        final String userId = getSignedInUserId();
        if (userId != null && !userId.isEmpty() && userId.equals(appStore.getSessionId())) {
            return ((SharedPreferences) appStore.second).getString(AccountStore.appendUserHash("agent_workspace", userId), "");
        }
        return "";
    }
    public void saveWorkspace(String workspaceId) {
        final AccountStore appStore = (AccountStore) this.source;
        final String userId = getSignedInUserId();
        if (userId != null && !userId.isEmpty() && userId.equals(appStore.getSessionId())) {
            ((SharedPreferences) appStore.second).edit().putString(AccountStore.appendUserHash("agent_workspace", userId), workspaceId).apply();
        }
    }
    @Override
    public String toString() {
        switch (this.kind) {
            // Kind 3 walks the CacheInitializer chain after the head. Arrays print through
            // deepToString with the outer brackets trimmed, so an int[] holding 1 and 2 shows as
            // [1, 2].
            case 3: {
                final StringBuilder builder = new StringBuilder(32);
                builder.append((String) this.data);
                builder.append('{');
                CacheInitializer node = (CacheInitializer) ((CacheInitializer) this.target).next;
                String separator = "";
                while (node != null) {
                    final Object value = node.value;
                    builder.append(separator);
                    if (value != null && value.getClass().isArray()) {
                        final String text = Arrays.deepToString(new Object[]{value});
                        builder.append(text, 1, text.length() - 1);
                    } else {
                        builder.append(value);
                    }
                    node = (CacheInitializer) node.next;
                    separator = ", ";
                }
                return builder.append('}').toString();
            }
            // Kind 5 walks the entries from the head's next link, and named values print as
            // name=value. A list keyed 'Key' holding a=1 and an unnamed 2 prints 'Key{a=1, 2}'.
            case 5: {
                final StringBuilder builder = new StringBuilder(32);
                builder.append((String) this.data);
                builder.append('{');
                d_2 node = (d_2) ((d_2) this.target).source;
                String separator = "";
                while (node != null) {
                    final Object value = node.target;
                    builder.append(separator);
                    final String name = (String) node.data;
                    if (name != null) {
                        builder.append(name);
                        builder.append('=');
                    }
                    if (value != null && value.getClass().isArray()) {
                        final String text = Arrays.deepToString(new Object[]{value});
                        builder.append(text, 1, text.length() - 1);
                    } else {
                        builder.append(value);
                    }
                    node = (d_2) node.source;
                    separator = ", ";
                }
                return builder.append('}').toString();
            }
            // Flushes pending bytes first so the text is complete. If nothing was ever appended,
            // the result is the empty string.
            case 22: {
                flushBuffer();
                final StringBuilder decoded = (StringBuilder) this.target;
                return decoded == null ? "" : decoded.toString();
            }
            default:
                return super.toString();
        }
    }
    /**
     * The mode is always 'chat', so the new thread is titled 'New Agent chat'.
     */
    public ThreadSummary createConversation() throws HttpErrorException, AgentException, IOException, JSONException {
        final String mode = normalizeMode("chat");
        final var response = AgentApiClient.postAgent("/api/agent/threads",
                new JSONObject().put("mode", mode)
                .put("title", "research".equals(mode) ? "New research task" : "New Agent chat"), requireSession(), 135000);
        checkSuccess("Agent conversation could not be created.", response);
        final var summary = ThreadSummary.parse(response.optJSONObject("thread"));
        if (summary == null) {
            throw new AgentException("Agent returned an incomplete conversation.");
        }
        return summary;
    }
    /**
     * Decodes fields one at a time, carrying a leftover digit from one field into the next, until
     * a call returns the position it started at. Each field's text goes through
     * ActionClickListener.parseFields, and only non-null results are appended.
     */
    public String decodeFields(int position, StringBuilder builder) throws FormatException, MissingError {
        String remaining = null;
        while (true) {
            final DecodedInfo info = decodeNextField(position, remaining);
            final String parsed = ActionClickListener.parseFields(info.text);
            if (parsed != null) {
                builder.append(parsed);
            }
            remaining = info.remaining ? String.valueOf(info.remainingValue) : null;
            final int next = info.newPosition;
            if (position == next) {
                return builder.toString();
            }
            position = next;
        }
    }
    // Decodes numeric, alphanumeric and ISO/IEC 646 blocks until a field ends or no more bits can be read.
    public DecodedInfo decodeNextField(int position, String remaining) throws FormatException {
        final BitArray information = (BitArray) this.data;
        final ParsingState state = (ParsingState) this.target;
        final StringBuilder buffer = (StringBuilder) this.source;
        // The scratch buffer is reused across calls, so it is cleared and seeded with the carried
        // digit. state.position restarts at the given bit, while the encoding carries over from
        // the previous call.
        buffer.setLength(0);
        if (remaining != null) {
            buffer.append(remaining);
        }
        state.position = position;
        int startPosition;
        BlockResult result;
        boolean finished;
        int endPosition;
        // Each pass decodes one block in the current encoding. The loop ends when a block reports
        // finished (a '$' or a numeric terminator) or when a pass leaves the position unchanged.
        // The first clause reduces to startPosition != endPosition.
        do {
            startPosition = state.position;
            final int encoding = state.encoding;
            if (encoding == 2) {
                while (true) {
                    final int current = state.position;
                    alphanumeric: {
                        // A character can be read when five bits give 5 to 15, or six bits give 16
                        // to 62. Otherwise the latch checks below decide.
                        if (current + 5 <= information.getSize()) {
                            final int fiveBits = extractBits(current, 5, information);
                            if (fiveBits < 5 || fiveBits >= 16) {
                                if (current + 6 > information.getSize()) {
                                    break alphanumeric;
                                }
                                final int sixBits = extractBits(current, 6, information);
                                if (sixBits < 16 || sixBits >= 63) {
                                    break alphanumeric;
                                }
                            }
                            int charPosition = state.position;
                            int value = extractBits(charPosition, 5, information);
                            DecodedCharacter decoded;
                            // Five-bit 15 is the '$' terminator. Values 5 to 14 have 43 added,
                            // giving the digit chars '0' to '9' (48 to 57).
                            if (value == 15) {
                                charPosition += 5;
                                decoded = new DecodedCharacter(charPosition, '$');
                            } else if (value >= 5 && value < 15) {
                                charPosition += 5;
                                value += 43;
                                decoded = new DecodedCharacter(charPosition, (char) value);
                            } else {
                                int sixBitValue = extractBits(charPosition, 6, information);
                                // Six-bit values 32 to 57 have 33 added, giving 'A' to 'Z' (65 to
                                // 90). Values 58 to 62 map to five punctuation chars, and any
                                // other value here raises IllegalStateException rather than
                                // FormatException.
                                if (sixBitValue >= 32 && sixBitValue < 58) {
                                    charPosition += 6;
                                    sixBitValue += 33;
                                    decoded = new DecodedCharacter(charPosition, (char) sixBitValue);
                                } else {
                                    int symbol;
                                    switch (sixBitValue) {
                                        case 58:
                                            symbol = 42;
                                            break;
                                        case 59:
                                            symbol = 44;
                                            break;
                                        case 60:
                                            symbol = 45;
                                            break;
                                        case 61:
                                            symbol = 46;
                                            break;
                                        case 62:
                                            symbol = 47;
                                            break;
                                        default:
                                            throw new IllegalStateException(androidx.activity.SharedHelpers.withPrefix(sixBitValue,
                                                    "Decoding invalid alphanumeric value: "));
                                    }
                                    charPosition += 6;
                                    decoded = new DecodedCharacter(charPosition, (char) symbol);
                                }
                            }
                            final int newPosition = state.position = decoded.newPosition;
                            final char character = decoded.value;
                            // '$' ends the field: the text so far is returned as finished, and the
                            // '$' itself is not kept.
                            if (character == '$') {
                                result = new BlockResult(new DecodedInfo(newPosition, buffer.toString()), true);
                                break;
                            }
                            buffer.append(character);
                            continue;
                        }
                    }
                    // Three zero bits latch back to numeric and are consumed. Otherwise the 0 0 1
                    // 0 0 pattern switches to the ISO encoding and consumes five bits, or the rest
                    // of the data if fewer remain. Either way the block is unfinished, and the
                    // outer loop continues if the position moved.
                    int latchPosition = state.position;
                    final int latchEnd = latchPosition + 3;
                    latchToNumeric: {
                        if (latchEnd <= information.getSize()) {
                            while (true) {
                                if (latchPosition >= latchEnd) {
                                    state.position += 3;
                                    state.encoding = 1;
                                    break latchToNumeric;
                                }
                                if (information.get(latchPosition)) {
                                    break;
                                }
                                latchPosition++;
                            }
                        }
                        if (checkFinderPattern(state.position)) {
                            final int size = information.getSize();
                            if (state.position + 5 < size) {
                                state.position += 5;
                            } else {
                                state.position = size;
                            }
                            state.encoding = 3;
                        }
                    }
                    result = new BlockResult();
                    break;
                }
                finished = result.finished;
            } else if (encoding == 3) {
                while (true) {
                    final int current = state.position;
                    isoBlock: {
                        if (current + 5 <= information.getSize()) {
                            final int fiveBits = extractBits(current, 5, information);
                            if (fiveBits < 5 || fiveBits >= 16) {
                                if (current + 7 > information.getSize()) {
                                    break isoBlock;
                                }
                                // Seven-bit 64 to 115 and eight-bit 232 to 252 are the other
                                // readable ranges. Any other leading bits go to the latch checks.
                                final int sevenBits = extractBits(current, 7, information);
                                if (sevenBits < 64 || sevenBits >= 116) {
                                    if (current + 8 > information.getSize()) {
                                        break isoBlock;
                                    }
                                    final int eightBits = extractBits(current, 8, information);
                                    if (eightBits < 232 || eightBits >= 253) {
                                        break isoBlock;
                                    }
                                }
                            }
                            int charPosition = state.position;
                            int value = extractBits(charPosition, 5, information);
                            DecodedCharacter decoded;
                            if (value == 15) {
                                charPosition += 5;
                                decoded = new DecodedCharacter(charPosition, '$');
                            } else if (value >= 5 && value < 15) {
                                charPosition += 5;
                                value += 43;
                                decoded = new DecodedCharacter(charPosition, (char) value);
                            } else {
                                int sevenBitValue = extractBits(charPosition, 7, information);
                                // Seven-bit values 64 to 89 have 1 added, giving 'A' to 'Z'.
                                // Values 90 to 115 have 7 added, giving 'a' to 'z' (97 to 122).
                                if (sevenBitValue >= 64 && sevenBitValue < 90) {
                                    charPosition += 7;
                                    sevenBitValue++;
                                    decoded = new DecodedCharacter(charPosition, (char) sevenBitValue);
                                } else if (sevenBitValue >= 90 && sevenBitValue < 116) {
                                    charPosition += 7;
                                    sevenBitValue += 7;
                                    decoded = new DecodedCharacter(charPosition, (char) sevenBitValue);
                                } else {
                                    // The 8-bit codes map one-to-one to punctuation and space. An
                                    // unlisted value means a corrupt symbol and raises
                                    // FormatException.
                                    int symbol;
                                    switch (extractBits(charPosition, 8, information)) {
                                        case 232:
                                            symbol = 33;
                                            break;
                                        case 233:
                                            symbol = 34;
                                            break;
                                        case 234:
                                            symbol = 37;
                                            break;
                                        case 235:
                                            symbol = 38;
                                            break;
                                        case 236:
                                            symbol = 39;
                                            break;
                                        case 237:
                                            symbol = 40;
                                            break;
                                        case 238:
                                            symbol = 41;
                                            break;
                                        case 239:
                                            symbol = 42;
                                            break;
                                        case 240:
                                            symbol = 43;
                                            break;
                                        case 241:
                                            symbol = 44;
                                            break;
                                        case 242:
                                            symbol = 45;
                                            break;
                                        case 243:
                                            symbol = 46;
                                            break;
                                        case 244:
                                            symbol = 47;
                                            break;
                                        case 245:
                                            symbol = 58;
                                            break;
                                        case 246:
                                            symbol = 59;
                                            break;
                                        case 247:
                                            symbol = 60;
                                            break;
                                        case 248:
                                            symbol = 61;
                                            break;
                                        case 249:
                                            symbol = 62;
                                            break;
                                        case 250:
                                            symbol = 63;
                                            break;
                                        case 251:
                                            symbol = 95;
                                            break;
                                        case 252:
                                            symbol = 32;
                                            break;
                                        default:
                                            throw FormatException.getInstance();
                                    }
                                    charPosition += 8;
                                    decoded = new DecodedCharacter(charPosition, (char) symbol);
                                }
                            }
                            final int newPosition = state.position = decoded.newPosition;
                            final char character = decoded.value;
                            if (character == '$') {
                                result = new BlockResult(new DecodedInfo(newPosition, buffer.toString()), true);
                                break;
                            }
                            buffer.append(character);
                            continue;
                        }
                    }
                    int latchPosition = state.position;
                    final int latchEnd = latchPosition + 3;
                    latchToNumeric: {
                        if (latchEnd <= information.getSize()) {
                            while (true) {
                                if (latchPosition >= latchEnd) {
                                    state.position += 3;
                                    state.encoding = 1;
                                    break latchToNumeric;
                                }
                                if (information.get(latchPosition)) {
                                    break;
                                }
                                latchPosition++;
                            }
                        }
                        // The same 0 0 1 0 0 pattern switches back to alphanumeric from here.
                        if (checkFinderPattern(state.position)) {
                            final int size = information.getSize();
                            if (state.position + 5 < size) {
                                state.position += 5;
                            } else {
                                state.position = size;
                            }
                            state.encoding = 2;
                        }
                    }
                    result = new BlockResult();
                    break;
                }
                finished = result.finished;
            } else {
                while (true) {
                    int current = state.position;
                    final int size = information.getSize();
                    boolean numeric;
                    checkNumeric: {
                        // Numeric needs 7 bits, or at least 4 near the end. With 7 available, any
                        // set bit among the first three means numeric. Three zeros mean numeric
                        // only if the fourth bit is set, so 0000 is read as a latch.
                        if (current + 7 <= size) {
                            int index = current;
                            while (true) {
                                final int limit = current + 3;
                                if (index >= limit) {
                                    numeric = information.get(limit);
                                    break checkNumeric;
                                }
                                if (information.get(index)) {
                                    break;
                                }
                                index++;
                            }
                            numeric = true;
                        } else {
                            current += 4;
                            numeric = current <= size;
                        }
                    }
                    if (numeric) {
                        final int numericPosition = state.position;
                        final int end = numericPosition + 7;
                        FilterParcel digits;
                        // With fewer than 7 bits left, a 4-bit value of 0 means two terminators.
                        // Any other value minus 1 is one digit followed by a terminator, so 4
                        // gives digit 3. The position jumps to the end of the data.
                        if (end > information.getSize()) {
                            int value = extractBits(numericPosition, 4, information);
                            if (value == 0) {
                                digits = new FilterParcel(information.getSize(), 10, 10);
                            } else {
                                value--;
                                digits = new FilterParcel(information.getSize(), value, 10);
                            }
                        } else {
                            // Seven bits minus 8 encode two digits as value / 11 and value % 11,
                            // where 10 means a terminator. Bits worth 45 give 37, which is digits
                            // 3 and 4.
                            final int value = extractBits(numericPosition, 7, information) - 8;
                            digits = new FilterParcel(end, value / 11, value % 11);
                        }
                        final int newPosition = digits.newPosition;
                        state.position = newPosition;
                        final int firstDigit = digits.firstDigit;
                        final int secondDigit = digits.secondDigit;
                        // A leading terminator ends the field. If the second value is a digit, not
                        // a terminator, it is carried out as remainingValue for the next field
                        // instead of being appended.
                        if (firstDigit == 10) {
                            final DecodedInfo info;
                            if (secondDigit == 10) {
                                info = new DecodedInfo(newPosition, buffer.toString());
                            } else {
                                info = new DecodedInfo(newPosition, secondDigit, buffer.toString());
                            }
                            result = new BlockResult(info, true);
                        } else {
                            // A digit followed by a terminator appends the digit and ends the
                            // field. Two digits are both appended and decoding goes on.
                            buffer.append(firstDigit);
                            if (secondDigit != 10) {
                                buffer.append(secondDigit);
                                continue;
                            }
                            result = new BlockResult(new DecodedInfo(state.position, buffer.toString()), true);
                        }
                    } else {
                        // Otherwise up to four zero bits (fewer at the end) latch to alphanumeric
                        // and are consumed. A set bit among them, or no bits left at all, leaves
                        // the position unchanged, so the outer loop stops.
                        final int latchPosition = state.position;
                        boolean toAlphanumeric;
                        checkLatch: {
                            if (latchPosition + 1 <= information.getSize()) {
                                int offset = 0;
                                while (true) {
                                    if (offset < 4) {
                                        final int index = offset + latchPosition;
                                        if (index < information.getSize()) {
                                            if (information.get(index)) {
                                                break;
                                            }
                                            offset++;
                                            continue;
                                        }
                                    }
                                    toAlphanumeric = true;
                                    break checkLatch;
                                }
                            }
                            toAlphanumeric = false;
                        }
                        if (toAlphanumeric) {
                            state.encoding = 2;
                            state.position += 4;
                        }
                        result = new BlockResult();
                    }
                    finished = result.finished;
                    break;
                }
            }
            endPosition = state.position;
        } while ((startPosition != endPosition || finished) && !finished);
        // A digit carried from the last block is returned with the text so that decodeFields can
        // seed the next call.
        final DecodedInfo lastInfo = (DecodedInfo) result.information;
        if (lastInfo != null && lastInfo.remaining) {
            return new DecodedInfo(endPosition, lastInfo.remainingValue, buffer.toString());
        }
        return new DecodedInfo(endPosition, buffer.toString());
    }
    /**
     * Deletes an attachment by its id alone, with no thread in the path. The reply must confirm
     * deleted.
     */
    public void deleteAttachment(final String attachmentId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var path = "/api/agent/attachments/".concat(validateAttachmentId(attachmentId));
        final var response = AgentApiClient.deleteAgent(path, requireSession(), new JSONObject());
        checkSuccess("Attachment could not be removed.", response);
        if (!response.optBoolean("deleted", false)) {
            throw new AgentException("Agent returned an incomplete attachment removal response.");
        }
    }
    /**
     * Removes only the stored content of an attachment. The reply must confirm this and echo the
     * attachment id.
     */
    public void deleteAttachmentContent(final String conversationId, final String attachmentId) throws HttpErrorException, AgentException, IOException, JSONException {
        final var threadId = validateId(conversationId, "conversation");
        final var normalizedAttachmentId = validateAttachmentId(attachmentId);
        final var path = "/api/agent/threads/" + threadId + "/attachments/" + normalizedAttachmentId + "/content";
        final var response = AgentApiClient.deleteAgent(path, requireSession(), new JSONObject());
        checkSuccess("Private attachment file could not be removed.", response);
        if (!response.optBoolean("content_deleted", false) || !normalizedAttachmentId.equals(response.optString("attachment_id", ""))) {
            throw new AgentException("Agent returned an incomplete attachment content removal response.");
        }
    }
    /**
     * Downloads one attachment's bytes and returns them with the resolved type, but only when
     * every check passes.
     */
    public CacheInitializer downloadAttachmentContent(final String conversationId, final Attachment attachment) throws HttpErrorException, AgentException, IOException {
        final var threadId = validateId(conversationId, "conversation");
        final String mimeType = attachment.mimeType;
        final long expectedSize = attachment.sizeBytes;
        final var path = "/api/agent/threads/" + threadId + "/attachments/" + validateAttachmentId(attachment.id) + "/content";
        final var session = requireSession();
        // The byte cap is the smaller of the stored size and the category limit, and it must lie
        // between 1 and 20 MiB. A zero-byte attachment therefore fails here with
        // IllegalArgumentException.
        final long limit = Math.min(expectedSize, maxSizeFor(mimeType));
        final String url = AgentApiClient.checkAgentPath(path);
        // The resolved URL must be a plain path with no query or fragment.
        if (url.indexOf('?') >= 0 || url.indexOf('#') >= 0) {
            throw new IllegalArgumentException("Agent attachment content does not accept query or fragment data.");
        }
        if (limit <= 0L || limit > 20971520L) {
            throw new IllegalArgumentException("Invalid Agent download limit.");
        }
        final HttpURLConnection connection = (HttpURLConnection) ServerConfig.hostConfig.toUrl(url).openConnection();
        connection.setConnectTimeout(8000);
        // The read timeout works out to 90,000 ms. Redirects are not followed, so a redirect
        // status is treated as an error below.
        connection.setReadTimeout(Math.max(10000, Math.min(180000, 90000)));
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "*/*");
        // A contract header with value 2 goes with every download, and the session is sent in two
        // headers when it is non-blank.
        connection.setRequestProperty("X-EchoMind-Agent-Contract", "2");
        if (!session.trim().isEmpty()) {
            connection.setRequestProperty("X-Session-Id", session);
            connection.setRequestProperty("Authorization", "Session ".concat(session));
        }
        long contentLength;
        byte[] body;
        String contentType;
        String contentEncoding;
        String cacheControl;
        String pragma;
        String contentTypeOptions;
        String resourcePolicy;
        String disposition;
        String acceptRanges;
        try {
            final int responseCode = connection.getResponseCode();
            String errorBody = "";
            // Any status other than 200 throws HttpErrorException carrying up to 65,536 bytes of
            // the error body, decoded as UTF-8.
            if (responseCode != 200) {
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    errorBody = new String(AgentApiClient.readBounded(errorStream, 65536L), StandardCharsets.UTF_8);
                }
                throw new HttpErrorException(responseCode, errorBody);
            }
            contentLength = connection.getContentLength();
            // A declared length over the cap throws 413 before any reading. The body read itself
            // is also bounded by the cap.
            if (contentLength > limit) {
                throw new HttpErrorException(413, "");
            }
            body = AgentApiClient.readBounded(connection.getInputStream(), limit);
            final String contentTypeHeader = connection.getHeaderField("Content-Type");
            final String contentEncodingHeader = connection.getHeaderField("Content-Encoding");
            final String cacheControlHeader = connection.getHeaderField("Cache-Control");
            final String pragmaHeader = connection.getHeaderField("Pragma");
            final String contentTypeOptionsHeader = connection.getHeaderField("X-Content-Type-Options");
            final String resourcePolicyHeader = connection.getHeaderField("Cross-Origin-Resource-Policy");
            final String dispositionHeader = connection.getHeaderField("Content-Disposition");
            final String acceptRangesHeader = connection.getHeaderField("Accept-Ranges");
            if (body == null) {
                body = new byte[0];
            }
            contentType = trimOrEmpty(contentTypeHeader);
            contentEncoding = trimOrEmpty(contentEncodingHeader);
            cacheControl = trimOrEmpty(cacheControlHeader);
            pragma = trimOrEmpty(pragmaHeader);
            contentTypeOptions = trimOrEmpty(contentTypeOptionsHeader);
            resourcePolicy = trimOrEmpty(resourcePolicyHeader);
            disposition = trimOrEmpty(dispositionHeader);
            acceptRanges = trimOrEmpty(acceptRangesHeader);
        } finally {
            connection.disconnect();
        }
        // The type is resolved from the response header and the stored display name with the same
        // rules as uploads, and it must equal the stored type exactly.
        final String resolvedMime = resolveMimeType(contentType, attachment.displayName);
        final String dispositionLower = disposition.toLowerCase(Locale.ROOT);
        final String dispositionType = dispositionLower.split(";", 2)[0].trim();
        // Images and audio must be served inline and everything else as an attachment. Only the
        // disposition type before the first semicolon is compared.
        final boolean inline = "image".equals(mimeCategory(mimeType)) || "audio".equals(mimeCategory(mimeType));
        // The response must match the stored metadata and carry the expected private, non-sniffable headers.
        if (!mimeType.equals(resolvedMime) || !"identity".equalsIgnoreCase(contentEncoding) || contentLength != expectedSize
                || body.length != expectedSize || body.length <= 0
                || body.length > maxSizeFor(resolvedMime) || !containsToken(cacheControl, "private")
                || !containsToken(cacheControl, "no-store") || !containsToken(cacheControl, "max-age=0")
                || !"no-cache".equalsIgnoreCase(pragma) || !"nosniff".equalsIgnoreCase(contentTypeOptions)
                || !"same-origin".equalsIgnoreCase(resourcePolicy) || !"bytes".equalsIgnoreCase(acceptRanges)
                || (inline ? !"inline".equals(dispositionType) : !"attachment".equals(dispositionType))
                || dispositionLower.indexOf('\r') >= 0 || dispositionLower.indexOf('\n') >= 0) {
            // The length must agree three ways, between the declared length, the stored size and
            // the bytes read, so a reply with no Content-Length (-1) is refused. The encoding must
            // be 'identity', and Cache-Control must list private, no-store and max-age=0.
            throw new AgentException("Attachment preview is unavailable.");
        }
        // Returns the body and the resolved type paired in a CacheInitializer.
        return new CacheInitializer(body, resolvedMime);
    }
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast does nothing at run time after erasure, so the original throwable
        // propagates unchanged. The RuntimeException return type only lets callers write 'throw
        // sneakyThrow(e)', so the compiler sees that path end.
        throw (T) thrown;
    }
}
