/*
 * Static helpers send JSON, multipart and streamed-file requests over HttpURLConnection to URLs
 * built by ServerConfig.hostConfig, and instances act as small callbacks whose behaviour is picked
 * by an integer kind. The JSON helpers (getAgent, postJson, patchJson and the rest) hand a method,
 * path and body to sendRequest. sendRequest sets timeouts, session headers and optionally a cookie
 * kept in a shared RewardPresentationState, then returns the 2xx body text or throws
 * HttpErrorException with the status and error text. Agent helpers first pass the path through
 * checkAgentPath. uploadAgentAttachment checks the name, size and idempotency key before it
 * streams a body of exact length. The other statics work on bytes: hex decoding, UTF-8
 * ByteStrings, length-prefixed protocol-name lists and a binary search over newline-separated
 * rules.
 */
package app.agent.http;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import answerStreamer.MessageDefaults;
import answerStreamer.NotificationPayload;

import app.api.ApiResponse;
import app.bytes.ByteBuffer2;
import app.bytes.ByteChecks;
import app.bytes.ByteString;
import app.collections.CollectionUtils;
import components.ComponentSpec;
import app.encoding.Base64Alphabet;
import app.executor.TaskHost;
import app.executor.TaskRunner;
import app.hex.HexDigits;
import inject.Supplier;
import safeparcel.SafeParcelWriter;
import app.profile.DiagnosticsListener;
import client.HttpVersion;
import app.reward.RewardPresentationState;
import app.scheduling.PriorityConfig;
import app.scheduling.SchedulerConfig;
import app.scheduling.SchedulingFlag;
import tasks.ApiResult;
import tasks.ResultContinuation;
import tasks.ResultValidator;
import app.text.TextCharsets;
import app.time.TimeSource;
import priority.Priority;
import app.transport.ValueTransformer;
import app.ui.ActionDispatcher;
import app.ui.HttpErrorException;
import app.ui.InputSource;
import app.ui.ServerConfig;
import app.ui.UploadSpec;
import app.util.RangeChecks;

import com.google.android.gms.internal.play_billing.x3_2;
import com.google.firebase.components.ComponentRegistrar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves as a value transformer, supplier, time source, diagnostics listener, result
 * validator and continuation. Each interface method switches on kind, so the same instance type
 * acts differently depending on the number it was built with.
 */
public final class AgentApiClient implements ValueTransformer, Supplier, TimeSource, DiagnosticsListener, ResultValidator, ResultContinuation {
    public static AgentApiClient sharedInstance;
    /**
     * Preset instances. Kind 26 makes handleResult unwrap notification data. Kinds 27 and 28 match
     * no case in any switch here, so they always take the default branches.
     */
    public static final AgentApiClient NOTIFICATION_DATA = new AgentApiClient(26);
    public static final AgentApiClient RPC_RESULT = new AgentApiClient(27);
    public static final AgentApiClient DEFAULT_INSTANCE = new AgentApiClient(28);
    /**
     * Selects the branch taken in currentTime, logCompressedDiagnostic, logResultCode, get and
     * handleResult. Any value without its own case falls to the default branch.
     */
    public final int kind;

    public AgentApiClient(int kind) {
        this.kind = kind;
    }

    public AgentApiClient() {
        kind = 4;
        new ArrayList();
        new HashMap();
    }

    public AgentApiClient(TaskHost taskHost) {
        kind = 2;
        new CopyOnWriteArrayList();
    }

    /**
     * Reads the whole stream into memory but fails with status 413 once more than maxBytes have
     * arrived. A null stream gives an empty array. The stream is closed on both the success and
     * the failure path.
     */
    public static byte[] readBounded(final InputStream inputStream, final long maxBytes) throws HttpErrorException, IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        byte[] byteArray;
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[16384];
                long total = 0L;
                while (true) {
                    final int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // The running total is checked before the chunk is stored, so the buffer never
                    // holds more than maxBytes. With maxBytes 262144, reads totalling 262145 bytes
                    // throw, while exactly 262144 bytes are returned.
                    total += read;
                    if (total > maxBytes) {
                        throw new HttpErrorException(413, "");
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                byteArray = byteArrayOutputStream.toByteArray();
            }
        } catch (Throwable t) {
            // Closes the input on any failure, including the 413, then rethrows the original error
            // with a failed close attached as suppressed.
            try {
                inputStream.close();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
        inputStream.close();
        return byteArray;
    }

    /**
     * Performs one request and returns the response body for any 2xx status; every other status
     * throws HttpErrorException carrying the code and the error-stream text. For POST, PATCH and
     * DELETE, body must be non-null because it is serialised. When agentRequest is given, its
     * stored cookie is sent and may be replaced from Set-Cookie in the response.
     */
    public static String sendRequest(final String method, final String path, final JSONObject body, final String sessionId, final int timeoutMs, final boolean agent, final RewardPresentationState agentRequest) throws HttpErrorException, IOException {
        final HttpURLConnection connection = (HttpURLConnection) ServerConfig.hostConfig.toUrl(path).openConnection();
        connection.setConnectTimeout(8000);
        // The read timeout is clamped to 10–180 seconds. A timeoutMs of 5000 becomes 10000, and
        // 300000 becomes 180000.
        connection.setReadTimeout(Math.max(10000, Math.min(180000, timeoutMs)));
        // With redirects off, a 3xx response is not followed but comes back as its own status, and
        // so ends in HttpErrorException.
        if (agent || agentRequest != null) {
            connection.setInstanceFollowRedirects(false);
        }
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (agent) {
            connection.setRequestProperty("X-EchoMind-Agent-Contract", "2");
        }
        // A blank or null session id sends neither header. Otherwise the same id goes out both as
        // X-Session-Id and as an Authorization value with the "Session " scheme.
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            connection.setRequestProperty("X-Session-Id", sessionId);
            connection.setRequestProperty("Authorization", "Session ".concat(String.valueOf(sessionId)));
        }
        if (agentRequest != null) {
            // Reads and writes of the cookie fields are synchronised on the shared state object,
            // so concurrent requests see a consistent cookie. The cookie is attached only when the
            // connection passes isSameOrigin and a value is stored.
            synchronized (agentRequest) {
                if (agentRequest.isSameOrigin(connection) && !((String) agentRequest.lastDay).isEmpty()) {
                    connection.setRequestProperty("Cookie", (String) agentRequest.lastDay);
                }
            }
        }
        // The agent marker header is added only for agent requests that change state, not for GET.
        if (agent && !"GET".equals(method)) {
            connection.setRequestProperty("X-EchoMind-Agent", "1");
        }
        // Only these three methods send a body, so GET and other methods may pass a null body.
        if ("POST".equals(method) || "PATCH".equals(method) || "DELETE".equals(method)) {
            final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Content-Length is the UTF-8 byte count, not the character count. A body containing
            // "é" is one character but two bytes.
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            final OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable t) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable t2) {
                        t.addSuppressed(t2);
                    }
                }
                throw t;
            }
            outputStream.close();
        }
        // getResponseCode completes the exchange, so the response headers used for cookie capture
        // below are available only after this call.
        final int responseCode = connection.getResponseCode();
        if (agentRequest != null) {
            synchronized (agentRequest) {
                if (agentRequest.isSameOrigin(connection)) {
                    final Map<String, List<String>> headerFields = connection.getHeaderFields();
                    if (headerFields != null) {
                        // The label lets the inner do-while move on to the next header entry once
                        // a Set-Cookie list has no matching value.
                        entries:
                        for (final Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                            if (entry.getKey() != null && "Set-Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                                final Iterator<String> iterator = entry.getValue().iterator();
                                String cookie;
                                do {
                                    if (!iterator.hasNext()) {
                                        continue entries;
                                    }
                                    final String header = iterator.next();
                                    cookie = "";
                                    String trim = (header == null) ? "" : header.trim();
                                    // Attributes after the first ';' are dropped. For example,
                                    // "sid=abc; Path=/; HttpOnly" keeps "sid=abc".
                                    final int index = trim.indexOf(59);
                                    if (index >= 0) {
                                        trim = trim.substring(0, index).trim();
                                    }
                                    // Oversized values and values with line breaks are ignored
                                    if (trim.length() <= 4096 && trim.indexOf(13) < 0 && trim.indexOf(10) < 0) {
                                        cookie = trim;
                                    }
                                } while (!cookie.startsWith((String) agentRequest.highestDay + "="));
                                // The first matching value replaces the stored cookie, and the
                                // whole header scan stops. If nothing matches, lastDay keeps its
                                // old value.
                                agentRequest.lastDay = cookie;
                                break;
                            }
                        }
                    }
                }
            }
        }
        InputStream responseStream;
        // Error statuses read the error stream, which may be null; readAllText turns a null stream
        // into "".
        if (responseCode >= 200 && responseCode < 300) {
            responseStream = connection.getInputStream();
        }
        else {
            responseStream = connection.getErrorStream();
        }
        final String text = readAllText(responseStream);
        if (responseCode >= 200 && responseCode < 300) {
            return text;
        }
        throw new HttpErrorException(responseCode, text);
    }

    /**
     * Gate for every agent helper. It trims the path and rejects null, empty or any value not
     * under "/api/agent/", so agent headers are never attached to other endpoints.
     */
    public static String checkAgentPath(final String path) {
        final String trim = (path == null) ? "" : path.trim();
        if (!trim.startsWith("/api/agent/")) {
            throw new IllegalArgumentException("Agent authentication is restricted to Agent API paths.");
        }
        return trim;
    }

    /**
     * Writes the boundary line and part headers of one multipart part, ending with the blank line.
     * The caller then writes the part body and a trailing CRLF.
     */
    public static void writeMultipartPart(final OutputStream outputStream, final String boundary, final String name, final String fileName, final String contentType) throws IOException {
        outputStream.write(androidx.activity.SharedHelpers.concat("--", boundary, "\r\n").getBytes(StandardCharsets.UTF_8));
        // Backslashes are escaped before quotes, so a quote's new backslash is not doubled again:
        // a"b becomes a\"b, and a\b becomes a\\b. A null name yields name="".
        String header = androidx.activity.SharedHelpers.appendAndBuild(new StringBuilder("Content-Disposition: form-data; name=\""), (name != null) ? name.replace("\\", "\\\\").replace("\"", "\\\"") : "", "\"");
        if (fileName != null) {
            header = header + "; filename=\"" + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        outputStream.write((header + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The Content-Type line is written only for a non-blank type, and it is trimmed. Plain
        // form fields pass null and get none.
        if (contentType != null && !contentType.trim().isEmpty()) {
            outputStream.write(("Content-Type: " + contentType.trim() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    // Binary search for the dot-joined labels in a sorted, newline-separated list of rules
    public static final String createArgumentBinding(final byte[] rules, final byte[][] labels, final int labelIndex) {
        // Searches between byte offsets low and high. A match returns the matching rule text, and
        // no match returns null. Every rule line, including the last, must end with '\n', or the
        // forward scan for the line end runs past the array.
        int high = rules.length;
        int low = 0;
        while (low < high) {
            int mid = (low + high) / 2;
            // mid may land inside a line, so it walks back to the preceding newline, or to -1 at
            // the start of the data, to find where that rule begins.
            while (mid > -1 && rules[mid] != 10) {
                --mid;
            }
            final int lineStart = mid + 1;
            int lineLength = 1;
            int lineEnd;
            // Scans forward from one byte past the line start to the terminating newline. This
            // assumes no rule line is empty.
            while (true) {
                lineEnd = lineStart + lineLength;
                if (rules[lineEnd] == 10) {
                    break;
                }
                ++lineLength;
            }
            final int entryLength = lineEnd - lineStart;
            int currentLabel = labelIndex;
            boolean expectDot = false;
            int byteIndex = 0;
            int matched = 0;
            int compareResult;
            while (true) {
                int labelByte;
                // The labels are compared as if joined by '.': after a label is used up, a single
                // dot byte is fed before the next label's first byte.
                if (expectDot) {
                    labelByte = 46;
                    expectDot = false;
                }
                else {
                    labelByte = labels[currentLabel][byteIndex] & 0xFF;
                    final byte[] alphabet = Base64Alphabet.bytes;
                }
                final byte[] alphabet = Base64Alphabet.bytes;
                // A negative result means the searched name sorts before this rule, and a positive
                // result means it sorts after.
                compareResult = labelByte - (rules[lineStart + matched] & 0xFF);
                if (compareResult != 0) {
                    break;
                }
                ++matched;
                ++byteIndex;
                // Stops when the whole rule is consumed, when a byte differs, or when the last
                // label runs out.
                if (matched == entryLength) {
                    break;
                }
                if (labels[currentLabel].length != byteIndex) {
                    continue;
                }
                if (currentLabel == labels.length - 1) {
                    break;
                }
                ++currentLabel;
                // byteIndex is set to -1 because the dot step still increments it. The next real
                // label byte is then read at index 0.
                byteIndex = -1;
                expectDot = true;
            }
            // When all compared bytes are equal, the order is decided by which side has bytes
            // left.
            if (compareResult >= 0) {
                if (compareResult > 0) {
                    low = lineEnd + 1;
                    continue;
                }
                // Counts what is left of the rule and of the labels. With labels ["co","uk"] and
                // rule "co.uk", all 5 bytes match, both counts are 0, and "co.uk" is returned.
                final int remainingEntry = entryLength - matched;
                int remainingLabels = labels[currentLabel].length - byteIndex;
                for (int j = currentLabel + 1; j < labels.length; ++j) {
                    remainingLabels += labels[j].length;
                }
                // Leftover label bytes mean the name is longer than the rule and sorts after it,
                // so the search moves right. Leftover rule bytes fall to high = mid and the search
                // moves left.
                if (remainingLabels >= remainingEntry) {
                    if (remainingLabels <= remainingEntry) {
                        return new String(rules, lineStart, entryLength, StandardCharsets.UTF_8);
                    }
                    low = lineEnd + 1;
                    continue;
                }
            }
            high = mid;
        }
        return null;
    }

    /**
     * Returns the protocol names of the given HttpVersion list in order, leaving out HTTP_1_0.
     */
    public static ArrayList alpnProtocolNames(final List protocols) {
        final ArrayList list = new ArrayList();
        final Iterator iterator = protocols.iterator();
        while (iterator.hasNext()) {
            final Object protocol = iterator.next();
            if ((HttpVersion) protocol != HttpVersion.HTTP_1_0) {
                list.add(protocol);
            }
        }
        final ArrayList names = new ArrayList(CollectionUtils.sizeOrDefault(list));
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            names.add(((HttpVersion) list.get(i)).protocolName);
        }
        return names;
    }

    // Each protocol name is written with a one-byte length prefix
    public static byte[] concatLengthPrefixed(final List protocols) throws EOFException {
        // Each name is written as one length byte followed by its UTF-8 bytes. For "h2" that is
        // the byte 2 and then 'h' and '2'. The length counts chars, which equals the byte count
        // only for ASCII names.
        final ByteBuffer2 buffer = new ByteBuffer2();
        final ArrayList names = alpnProtocolNames(protocols);
        final int size = names.size();
        for (int i = 0; i < size; i++) {
            final String name = (String) names.get(i);
            buffer.writeByte(name.length());
            buffer.writeUtf8(name);
        }
        return buffer.readByteArray(buffer.size);
    }

    /**
     * Converts a hex string of even length into bytes. An odd length throws before any work, so
     * "abc" fails while "" gives an empty ByteString.
     */
    public static ByteString decodeHex(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Unexpected hex string: ".concat(hex));
        }
        final int byteCount = hex.length() / 2;
        final byte[] result = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            final int charIndex = i * 2;
            // The first digit of each pair supplies the high four bits and the second the low four
            // bits, then the sum is narrowed to a signed byte.
            final int high = HexDigits.digitValue(hex.charAt(charIndex)) << 4;
            result[i] = (byte) (HexDigits.digitValue(hex.charAt(charIndex + 1)) + high);
        }
        return new ByteString(result);
    }

    /**
     * Sends an agent DELETE with a 10-second read timeout and parses the reply as JSON. The body
     * is passed unchanged, so it must be non-null.
     */
    public static JSONObject deleteAgent(final String path, final String sessionId, final JSONObject body) throws HttpErrorException, IOException, JSONException {
        final String agentPath = checkAgentPath(path);
        return new JSONObject(sendRequest("DELETE", agentPath, body, sessionId, 10000, true, null));
    }

    /**
     * The source string is stored on the result, so later reads of the text need not decode the
     * bytes again.
     */
    public static ByteString encodeUtf8(final String text) {
        final byte[] bytes = text.getBytes(TextCharsets.UTF_8);
        final ByteString byteString = new ByteString(bytes);
        byteString.utf8 = text;
        return byteString;
    }

    /**
     * Agent GET with no body and a 10-second read timeout. A non-JSON reply raises JSONException.
     */
    public static JSONObject getAgent(final String path, final String sessionId) throws HttpErrorException, IOException, JSONException {
        final String agentPath = checkAgentPath(path);
        return new JSONObject(sendRequest("GET", agentPath, null, sessionId, 10000, true, null));
    }

    /**
     * Same request as a non-agent GET. Checked exceptions are rethrown unchecked through
     * sneakyThrow, so callers see them without a throws clause.
     */
    public static JSONObject getJson(final String url, final String sessionId) {
        try {
            return new JSONObject(sendRequest("GET", url, null, sessionId, 10000, false, null));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Compares the VM name property with "Dalvik"; if the property is absent, equals gets null and
     * the result is false.
     */
    public static boolean isDalvik() {
        return "Dalvik".equals(System.getProperty("java.vm.name"));
    }

    /**
     * Copies the whole array, so later changes to data do not reach the returned ByteString.
     */
    public static ByteString byteStringOf(final byte[] data) {
        final ByteString empty = ByteString.EMPTY;
        final int length = data.length;
        ByteChecks.checkOffsetAndCount(data.length, 0, length);
        RangeChecks.checkRange(length, data.length);
        final byte[] copy = Arrays.copyOfRange(data, 0, length);
        return new ByteString(copy);
    }

    private final void noop() {}

    private final void noopWithValue(int code, Object value) {}

    /**
     * A null JSON argument is sent as "{}" rather than failing during serialisation.
     */
    public static JSONObject patchJson(final String url, final String sessionId, final JSONObject jsonObject) throws HttpErrorException, IOException, JSONException {
        return new JSONObject(sendRequest("PATCH", url, (jsonObject == null) ? new JSONObject() : jsonObject, sessionId, 10000, false, null));
    }

    public static JSONObject postJson(final String url, final String sessionId, final JSONObject jsonObject) throws HttpErrorException, IOException, JSONException {
        return new JSONObject(sendRequest("POST", url, (jsonObject == null) ? new JSONObject() : jsonObject, sessionId, 10000, false, null));
    }

    /**
     * Same as postJson but with a caller-chosen read timeout, which sendRequest clamps to 10–180
     * seconds.
     */
    public static JSONObject postWithTimeout(final String url, final JSONObject jsonObject, final String sessionId, final int timeoutMs) throws HttpErrorException, IOException, JSONException {
        return new JSONObject(sendRequest("POST", url, (jsonObject == null) ? new JSONObject() : jsonObject, sessionId, timeoutMs, false, null));
    }

    /**
     * Streams one file to an agent path as a raw body of exact length, rather than as multipart.
     * Any failed check falls through to IllegalArgumentException, and all errors, checked or not,
     * leave through sneakyThrow. fileName, contentType and sessionId must be non-null because each
     * is trimmed.
     */
    public static ApiResponse uploadAgentAttachment(final String path, final String fileName, final String contentType, final long contentLength, final String idempotencyKey, final InputSource inputSource, final String sessionId, final boolean respondAsync) throws HttpErrorException, IOException, JSONException {
        try {
            final String agentPath = checkAgentPath(path);
            // The NFC form is what gets measured and encoded, so composed and decomposed spellings
            // of the same name give the same header.
            final String normalize = Normalizer.normalize(fileName.trim(), Normalizer.Form.NFC);
            final byte[] bytes = normalize.getBytes(StandardCharsets.UTF_8);
            // The name is checked and encoded after a second trim and normalisation, while the
            // 512-byte limit below uses the bytes of the first form.
            final String trim = Normalizer.normalize(normalize.trim(), Normalizer.Form.NFC);
            String encodedName = "";
            boolean validName = true;
            int i = 0;
            // Walks by code point, so a surrogate pair is classified as one character.
            while (i < trim.length()) {
                final int codepoint = trim.codePointAt(i);
                i += Character.charCount(codepoint);
                final int type = Character.getType(codepoint);
                // Control (15) and format (16) characters and path separators are rejected
                if (type == 15 || type == 16 || codepoint == 47 || codepoint == 92) {
                    validName = false;
                    break;
                }
            }
            if (validName) {
                final byte[] nameBytes = trim.getBytes(StandardCharsets.UTF_8);
                // Only a non-empty name of at most 512 UTF-8 bytes is encoded. Otherwise
                // encodedName stays empty and the upload is refused further down.
                if (nameBytes.length != 0 && nameBytes.length <= 512) {
                    // URL-safe Base64 without padding
                    final char[] charArray = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
                    // Sized for unpadded output: a 5-byte name needs (5*4+2)/3 = 7 characters, 4
                    // for the first three bytes and 3 for the last two.
                    final StringBuilder sb = new StringBuilder((nameBytes.length * 4 + 2) / 3);
                    int j = 0;
                    while (j < nameBytes.length) {
                        final int first = nameBytes[j] & 0xFF;
                        final int second = (j + 1 < nameBytes.length) ? nameBytes[j + 1] & 0xFF : 0;
                        final int third = (j + 2 < nameBytes.length) ? nameBytes[j + 2] & 0xFF : 0;
                        // Each 3-byte group yields up to four 6-bit indexes. A group of 1 byte
                        // writes 2 characters and a group of 2 bytes writes 3, with no '='
                        // padding.
                        sb.append(charArray[first >>> 2]);
                        sb.append(charArray[(first & 0x3) << 4 | second >>> 4]);
                        if (j + 1 < nameBytes.length) {
                            sb.append(charArray[(second & 0xF) << 2 | third >>> 6]);
                        }
                        if (j + 2 < nameBytes.length) {
                            sb.append(charArray[third & 0x3F]);
                        }
                        j += 3;
                    }
                    encodedName = sb.toString();
                }
            }
            // The path may not contain '?' or '#', so the request goes to the plain path only.
            if (agentPath.indexOf(63) < 0) {
                if (agentPath.indexOf(35) < 0) {
                    if (!normalize.isEmpty()) {
                        if (bytes.length <= 512) {
                            if (!encodedName.isEmpty()) {
                                // Needs a non-blank content type, a length from 1 byte to 20 MiB
                                // (20971520), and a key of "upload_" plus exactly 32 lowercase hex
                                // digits.
                                if (!contentType.trim().isEmpty() && contentLength > 0L && contentLength <= 20971520L && idempotencyKey != null && idempotencyKey.matches("upload_[0-9a-f]{32}")) {
                                    final HttpURLConnection connection = (HttpURLConnection) ServerConfig.hostConfig.toUrl(agentPath).openConnection();
                                    connection.setConnectTimeout(8000);
                                    // The clamp gets 180000 as both bound and input, so the read
                                    // timeout is always 180 seconds.
                                    connection.setReadTimeout(Math.max(10000, Math.min(180000, 180000)));
                                    connection.setInstanceFollowRedirects(false);
                                    connection.setRequestMethod("POST");
                                    connection.setDoOutput(true);
                                    // Fixed-length mode sends Content-Length up front and streams
                                    // without buffering, so exactly contentLength bytes must be
                                    // written.
                                    connection.setFixedLengthStreamingMode(contentLength);
                                    connection.setRequestProperty("Accept", "application/json");
                                    connection.setRequestProperty("Content-Type", contentType.trim());
                                    connection.setRequestProperty("X-EchoMind-Attachment-Name-B64", encodedName);
                                    connection.setRequestProperty("X-EchoMind-Agent-Contract", "2");
                                    connection.setRequestProperty("X-EchoMind-Agent", "1");
                                    connection.setRequestProperty("Idempotency-Key", idempotencyKey);
                                    if (respondAsync) {
                                        connection.setRequestProperty("Prefer", "respond-async");
                                    }
                                    // An empty session id sends no session headers, but null here
                                    // throws because it is trimmed.
                                    if (!sessionId.trim().isEmpty()) {
                                        connection.setRequestProperty("X-Session-Id", sessionId);
                                        connection.setRequestProperty("Authorization", "Session ".concat(String.valueOf(sessionId)));
                                    }
                                    try {
                                        final InputStream inputStream = inputSource.open();
                                        try {
                                            final OutputStream outputStream = connection.getOutputStream();
                                            try {
                                                if (inputStream == null) {
                                                    throw new IllegalStateException("Selected file could not be opened.");
                                                }
                                                final byte[] buffer = new byte[16384];
                                                long written = 0L;
                                                while (true) {
                                                    final int read = inputStream.read(buffer);
                                                    if (read == -1) {
                                                        break;
                                                    }
                                                    written += read;
                                                    // Fails as soon as the source gives more bytes than
                                                    // were declared, before the extra bytes are written.
                                                    if (written > contentLength) {
                                                        throw new IllegalStateException("Selected file changed before upload.");
                                                    }
                                                    outputStream.write(buffer, 0, read);
                                                }
                                                // A shorter source is also refused, because the
                                                // declared length was already promised to the
                                                // server.
                                                if (written != contentLength) {
                                                    throw new IllegalStateException("Selected file changed before upload.");
                                                }
                                                outputStream.flush();
                                            }
                                            catch (Throwable writeError) {
                                                if (outputStream != null) {
                                                    try {
                                                        outputStream.close();
                                                    }
                                                    catch (Throwable t2) {
                                                        writeError.addSuppressed(t2);
                                                    }
                                                }
                                                throw writeError;
                                            }
                                            outputStream.close();
                                        }
                                        catch (Throwable uploadError) {
                                            if (inputStream != null) {
                                                try {
                                                    inputStream.close();
                                                }
                                                catch (Throwable t3) {
                                                    uploadError.addSuppressed(t3);
                                                }
                                            }
                                            throw uploadError;
                                        }
                                        inputStream.close();
                                        final int responseCode = connection.getResponseCode();
                                        InputStream responseStream;
                                        if (responseCode >= 200 && responseCode < 300) {
                                            responseStream = connection.getInputStream();
                                        } else {
                                            responseStream = connection.getErrorStream();
                                        }
                                        String text = "";
                                        if (responseStream != null) {
                                            // The reply is capped at 256 KiB (262144 bytes); a
                                            // larger body makes readBounded throw with status 413.
                                            text = new String(readBounded(responseStream, 262144L), StandardCharsets.UTF_8);
                                        }
                                        // Only 201 counts as success, or also 202 when async
                                        // handling was requested. Any other status, including 200,
                                        // throws HttpErrorException with the reply text.
                                        if (responseCode != 201 && (!respondAsync || responseCode != 202)) {
                                            throw new HttpErrorException(responseCode, text);
                                        }
                                        return new ApiResponse(responseCode, 1, new JSONObject(text));
                                    }
                                    finally {
                                        // Runs on success and on every failure after the
                                        // connection is opened, releasing it.
                                        connection.disconnect();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when any validation above fails, without saying which one.
            throw new IllegalArgumentException("Invalid Agent attachment upload.");
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Agent POST. A null body becomes "{}", and the read timeout is taken from the caller and
     * clamped by sendRequest.
     */
    public static JSONObject postAgent(final String path, final JSONObject jsonObject, final String sessionId, final int timeoutMs) throws HttpErrorException, IOException, JSONException {
        final String agentPath = checkAgentPath(path);
        return new JSONObject(sendRequest("POST", agentPath, (jsonObject == null) ? new JSONObject() : jsonObject, sessionId, timeoutMs, true, null));
    }

    /**
     * Sends form fields and then file parts as multipart/form-data, and parses a 2xx reply as
     * JSON. Unlike the agent calls, redirects keep the connection default and file sizes are not
     * limited.
     */
    public static JSONObject postFormData(final String url, final Map fields, final List uploads, final String sessionId, final int timeoutMs) throws HttpErrorException, IOException, JSONException {
        // The boundary comes from the current time in milliseconds, so two forms built in the same
        // millisecond share one.
        final String boundary = "EchoMindNative" + System.currentTimeMillis();
        final HttpURLConnection connection = (HttpURLConnection) ServerConfig.hostConfig.toUrl(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(Math.max(10000, Math.min(180000, timeoutMs)));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            connection.setRequestProperty("X-Session-Id", sessionId);
            connection.setRequestProperty("Authorization", "Session ".concat(String.valueOf(sessionId)));
        }
        final OutputStream outputStream = connection.getOutputStream();
        try {
            // A null field map or upload list is treated as empty. A null field value is sent as
            // an empty string.
            if (fields != null) {
                for (final Map.Entry entry : (Set<Map.Entry>) fields.entrySet()) {
                    writeMultipartPart(outputStream, boundary, (String) entry.getKey(), null, null);
                    outputStream.write(((entry.getValue() == null) ? "" : ((String) entry.getValue())).getBytes(StandardCharsets.UTF_8));
                    outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            if (uploads != null) {
                // Null entries in the list are skipped and produce no part.
                for (final UploadSpec uploadSpec : (List<UploadSpec>) uploads) {
                    if (uploadSpec == null) {
                        continue;
                    }
                    // Each file part gets its own headers from the spec. A null mimeType omits the
                    // Content-Type line.
                    writeMultipartPart(outputStream, boundary, uploadSpec.name, uploadSpec.fileName, uploadSpec.mimeType);
                    final InputStream inputStream = uploadSpec.source.open();
                    try {
                        if (inputStream == null) {
                            throw new IllegalStateException("Selected file could not be opened.");
                        }
                        final byte[] buffer = new byte[16384];
                        while (true) {
                            final int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    }
                    catch (Throwable copyError) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (Throwable t2) {
                                copyError.addSuppressed(t2);
                            }
                        }
                        throw copyError;
                    }
                    inputStream.close();
                    outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter has "--" after the boundary, which ends the multipart body.
            outputStream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (Throwable writeError) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Throwable t2) {
                    writeError.addSuppressed(t2);
                }
            }
            throw writeError;
        }
        outputStream.close();
        final int responseCode = connection.getResponseCode();
        // The reply is read the same way as in sendRequest: line breaks are dropped, and a null
        // error stream gives "".
        final InputStream responseStream = (responseCode >= 200 && responseCode < 300) ? connection.getInputStream() : connection.getErrorStream();
        final String text = readAllText(responseStream);
        if (responseCode >= 200 && responseCode < 300) {
            return new JSONObject(text);
        }
        throw new HttpErrorException(responseCode, text);
    }

    /**
     * Wraps one upload in a single-element list. A null spec is therefore skipped and only the
     * fields are sent.
     */
    public static JSONObject postSingleFile(final String url, final Map fields, final UploadSpec uploadSpec, final String sessionId, final int timeoutMs) throws HttpErrorException, IOException, JSONException {
        return postFormData(url, fields, Collections.singletonList(uploadSpec), sessionId, timeoutMs);
    }

    // Reads all lines and joins them without line separators
    public static String readAllText(final InputStream inputStream) throws IOException {
        // A null stream yields "", which lets callers pass a missing error stream without
        // checking.
        if (inputStream == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * Kind 18 returns milliseconds since boot, which wall-clock changes do not affect. Every other
     * kind returns wall-clock epoch milliseconds.
     */
    @Override
    public long currentTime() {
        switch (kind) {
            default:
                return System.currentTimeMillis();
            case 18:
                return SystemClock.elapsedRealtime();
        }
    }

    @Override
    public Object apply(Object object) {
        return ((x3_2) object).b();
    }

    /**
     * Bundles holding the "google.messenger" key complete with a null result. Any other bundle, or
     * null, is passed through as the result.
     */
    @Override
    public ApiResult toTaskResult(Object object) {
        BaseBundle bundle = (Bundle) object;
        int flags = MessageDefaults.flags;
        if (bundle != null && bundle.containsKey("google.messenger")) {
            return SafeParcelWriter.forValue(null);
        }
        return SafeParcelWriter.forValue(bundle);
    }

    @Override
    public void logCompressedDiagnostic() {
        switch (kind) {
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                return;
            case 22:
                return;
        }
    }

    /**
     * Maps install result codes to names for logging. Codes 6, 7 and 8 are logged as errors with
     * the exception attached; all others are logged at debug level, with an empty message for
     * codes not listed, such as 9. Kind 22 logs nothing.
     */
    @Override
    public void logResultCode(int resultCode, Object exception) {
        switch (kind) {
            default:
                String errorCode = "";
                switch (resultCode) {
                    case 1:
                        errorCode = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        errorCode = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        errorCode = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        errorCode = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        errorCode = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        errorCode = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        errorCode = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        errorCode = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        errorCode = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        errorCode = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                }
                // Only these three failures carry an exception worth logging; the rest are plain
                // status.
                if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
                    Log.e("ProfileInstaller", errorCode, (Throwable) exception);
                }
                else {
                    Log.d("ProfileInstaller", errorCode);
                }
                return;
            case 22:
                return;
        }
    }

    /**
     * Kind 15 supplies a single-threaded executor wrapped in SafeLoggingExecutor. Every other kind
     * builds a SchedulerConfig that maps each Priority to a PriorityConfig.
     */
    @Override
    public Object get() {
        switch (kind) {
            case 15:
                return new app.executor.SafeLoggingExecutor(1, Executors.newSingleThreadExecutor());
            default:
                final AgentApiClient subscriber = new AgentApiClient(19);
                final HashMap impl = new HashMap();
                final Set emptySet = Collections.emptySet();
                if (emptySet == null) {
                    throw new NullPointerException("Null flags");
                }
                // 86400000 ms is one day. DEFAULT gets 30000 ms as its first value, and HIGHEST
                // below gets 1000 ms.
                final PriorityConfig defaultConfig = new PriorityConfig(30000L, 86400000L, emptySet);
                impl.put(Priority.DEFAULT, defaultConfig);
                if (emptySet == null) {
                    throw new NullPointerException("Null flags");
                }
                final PriorityConfig highestConfig = new PriorityConfig(1000L, 86400000L, emptySet);
                impl.put(Priority.HIGHEST, highestConfig);
                if (emptySet == null) {
                    throw new NullPointerException("Null flags");
                }
                final SchedulingFlag[] array = new SchedulingFlag[1];
                array[0] = SchedulingFlag.DEVICE_IDLE;
                // VERY_LOW uses one day for both values and is the only entry carrying a flag,
                // DEVICE_IDLE.
                final Set set = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(array)));
                if (set == null) {
                    throw new NullPointerException("Null flags");
                }
                final PriorityConfig veryLowConfig = new PriorityConfig(86400000L, 86400000L, set);
                impl.put(Priority.VERY_LOW, veryLowConfig);
                // All three entries must cover every Priority constant; if Priority gains a value
                // without a config here, this throws.
                if (impl.keySet().size() < Priority.values().length) {
                    throw new IllegalStateException("Not all priorities have been configured");
                }
                new HashMap();
                return new SchedulerConfig(subscriber, impl);
        }
    }

    /**
     * Kind 26 pulls the "notification_data" Intent out of the result bundle and returns null when
     * it is absent. Other kinds return the bundle on success, and on failure throw
     * IOException("SERVICE_NOT_AVAILABLE") with the task's exception as the cause.
     */
    @Override
    public Object handleResult(ApiResult result) throws IOException {
        switch (kind) {
            case 26:
                Intent intent = (Intent) ((Bundle) result.getResult()).getParcelable("notification_data");
                return intent != null ? new NotificationPayload(intent) : null;
            default:
                if (result.isSuccessful()) {
                    return (Bundle) result.getResult();
                }
                // Level 3 is Log.DEBUG, so the failure is logged only when debug logging is
                // enabled for the "Rpc" tag.
                if (Log.isLoggable("Rpc", 3)) {
                    Log.d("Rpc", "Error making request: ".concat(String.valueOf(result.getException())));
                }
                throw new IOException("SERVICE_NOT_AVAILABLE", result.getException());
        }
    }

    /**
     * Returns the registrar's components in the same order. Each named component is rebuilt with
     * all fields kept except the sixth argument, which becomes an ActionDispatcher made from the
     * name and the original component. Unnamed components are added unchanged.
     */
    public List wrapComponents(ComponentRegistrar componentRegistrar) {
        final ArrayList list = new ArrayList();
        for (ComponentSpec component : (List<ComponentSpec>) componentRegistrar.getComponents()) {
            final String name = component.name;
            if (name != null) {
                final ActionDispatcher actionDispatcher = new ActionDispatcher(name, 18, component);
                component = new ComponentSpec(name, component.interfaces, component.dependencies, component.instantiation, component.type, actionDispatcher, component.publishedEvents);
            }
            list.add(component);
        }
        return list;
    }

    /**
     * The cast to T is erased at run time, so any Throwable, including a checked one, is thrown
     * unchanged. The return type lets callers write "throw sneakyThrow(t)", so the compiler sees
     * the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
