package app.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AtomicFile;

import app.agent.http.AgentApiClient;
import app.reward.ModelAnswer;
import app.search.OperationResult;
import answerStreamer.PaperSelection;
import app.text.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state beyond the client and the AccountStore passed in. Every cache write passes the
 * value from currentUserId into its key or file name.
 */
public final class OnlyIdeasRepository {

    /**
     * Allowed search model ids, in the same order as modelLabels, so index i of one matches index
     * i of the other. searchPapers and savePreferredLanguage fall back to the first entry,
     * codex-5.3-spark, when a model is not listed.
     */
    public static final List<String> modelIds = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
            "codex-5.3-spark", "gpt-5.6-low", "gpt-5.6-medium"
    )));
    public static final List<String> modelLabels = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
            "Codex 5.3 Spark", "GPT-5.6 \u00b7 Low", "GPT-5.6 \u00b7 Medium"
    )));

    public final AgentApiClient api;
    /**
     * Shared account store. The code casts its second slot to SharedPreferences, its third to the
     * reader cache directory and its fourth to the discussion cache directory, each at the point
     * of use.
     */
    public final AccountStore cache;

    public OnlyIdeasRepository(AgentApiClient api, AccountStore cache) {
        this.api = api;
        this.cache = cache;
    }

    // Blocking network/disk operations — run off-main-thread.

    public ArrayList<SanitizedFields> fetchSearchHistory() {
        // Throws IllegalStateException before any request when no session is stored. The response
        // is checked and parsed before the raw JSON and the current time are saved, so an
        // unsuccessful response never overwrites the cached copy.
        String sessionId = requireSignedInUser();
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/search/history")
                        .buildUpon()
                        .appendQueryParameter("limit", "50")
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Search history could not be loaded.", response);
        ArrayList<SanitizedFields> items = parseHistory(response);
        String userId = currentUserId();
        String json = response.toString();
        // The shortHash suffix stores the history JSON and its saved-at timestamp side by side for
        // each account.
        String accountKey = AccountStore.shortHash(userId);
        ((SharedPreferences) cache.second).edit()
                .putString(Strings.concat("onlyideas_history_json_", accountKey), json == null ? "" : json)
                .putLong(Strings.concat("onlyideas_history_saved_at_", accountKey), System.currentTimeMillis())
                .apply();
        return items;
    }

    public ArrayList<ResearchPaper> fetchRecentPapers() {
        // Follows the same flow as fetchSearchHistory, with a limit of 30. The saved JSON and
        // saved-at time are what loadCachedRecentPapers later reads under the matching keys.
        String sessionId = requireSignedInUser();
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/recent")
                        .buildUpon()
                        .appendQueryParameter("limit", "30")
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Paper library could not be loaded.", response);
        ArrayList<ResearchPaper> papers = parsePapers(response);
        String userId = currentUserId();
        String json = response.toString();
        String accountKey = AccountStore.shortHash(userId);
        ((SharedPreferences) cache.second).edit()
                .putString(Strings.concat("onlyideas_recent_json_", accountKey), json == null ? "" : json)
                .putLong(Strings.concat("onlyideas_recent_saved_at_", accountKey), System.currentTimeMillis())
                .apply();
        return papers;
    }

    public OperationResult fetchSearchHistoryEntry(String searchId) {
        // The id is cleaned first, so null, blank or the text null are rejected before the sign-in
        // check and before any request.
        String safeId = clean(searchId);
        if (safeId.isEmpty()) {
            throw new IllegalArgumentException("Search history id is required.");
        }
        String sessionId = requireSignedInUser();
        // appendPath encodes the id as a single path segment; for example, the id a/b becomes
        // a%2Fb rather than two segments.
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/search/history")
                        .buildUpon()
                        .appendPath(safeId)
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Search history entry could not be loaded.", response);
        OperationResult result = parseSearchResult(response);
        String userId = currentUserId();
        String json = response.toString();
        // Detail entries are keyed by the account hash plus a sanitized form of the id, so each
        // history entry gets its own cached JSON. Unlike the list methods, no saved-at time is
        // stored.
        String entryKey = AccountStore.shortHash(userId) + "_" + AccountStore.sanitizeKeyPart(safeId);
        ((SharedPreferences) cache.second).edit()
                .putString(Strings.concat("onlyideas_history_detail_json_", entryKey), json == null ? "" : json)
                .apply();
        return result;
    }

    public SearchOptions uploadPdf(EchoMindRepository2 attachment)
            throws ChatException, HttpErrorException, IOException, JSONException {
        // Consent is checked before the attachment is inspected, so a missing permission fails
        // even when no PDF was chosen.
        AiConsent.requireAiPermission();
        // A null attachment and an attachment without an input source both fall through to the
        // IllegalArgumentException at the end.
        if (attachment != null) {
            InputSource source = (InputSource) attachment.dependency;
            if (source != null) {
                String fileName = (String) attachment.owner;
                UploadSpec part = new UploadSpec("pdf", fileName, "application/pdf", source);
                // The file is sent as one multipart part named pdf, with no extra form fields and
                // 150000 as the timeout argument.
                JSONObject response = AgentApiClient.postSingleFile(
                        "/api/onlyideas/upload_pdf",
                        Collections.EMPTY_MAP,
                        part,
                        requireSignedInUser(),
                        150000
                );
                requireSuccess("PDF upload failed.", response);
                String paperId = response.optString("paper_id", "");
                boolean alreadyExists = response.optBoolean("already_exists", false);
                SearchOptions result = new SearchOptions();
                // The result reuses SearchOptions fields. label carries the cleaned paper id, and
                // enabled is true only when the response reports already_exists.
                result.label = clean(paperId);
                result.enabled = alreadyExists;
                return result;
            }
        }
        throw new IllegalArgumentException("Choose a PDF first.");
    }

    public LinkPreview startMathpixConversion(int pageCount, String paperId)
            throws ChatException, HttpErrorException, IOException, JSONException {
        AiConsent.requireAiPermission();
        String sessionId = requireSignedInUser();
        JSONObject body = new JSONObject();
        body.put("paper_id", clean(paperId));
        // The page count is clamped to 1..10 before sending; for example, 0 becomes 1 and 25
        // becomes 10.
        body.put("page_count", Math.max(1, Math.min(10, pageCount)));
        JSONObject response = AgentApiClient.postWithTimeout(
                "/api/onlyideas/mathpix/start",
                body,
                sessionId,
                150000
        );
        requireSuccess("Mathpix conversion could not start.", response);
        // A successful response without a conversion object is treated as an error rather than
        // parsed into an empty preview.
        JSONObject conversion = response.optJSONObject("conversion");
        if (conversion == null) {
            throw new IllegalStateException("Conversion response was incomplete.");
        }
        return LinkPreview.fromConversionJson(conversion);
    }

    public LinkPreview fetchConversionStatus(String conversionId) {
        String sessionId = requireSignedInUser();
        // A null id is sent as an empty conversion_id parameter, because nothing is validated
        // locally.
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/mathpix/status")
                        .buildUpon()
                        .appendQueryParameter("conversion_id", conversionId == null ? "" : conversionId.trim())
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Mathpix status could not be loaded.", response);
        JSONObject conversion = response.optJSONObject("conversion");
        if (conversion == null) {
            throw new IllegalStateException("Conversion status response was incomplete.");
        }
        return LinkPreview.fromConversionJson(conversion);
    }

    public ConversionRecord fetchTranscription(String paperId, String conversionId) {
        String safePaper = clean(paperId);
        String safeConversion = clean(conversionId);
        // At least one id is needed. The query uses conversion_id when it is present and otherwise
        // paper_id, so both are never sent together.
        if (safePaper.isEmpty() && safeConversion.isEmpty()) {
            throw new IllegalArgumentException("Paper or conversion id is required.");
        }
        String sessionId = requireSignedInUser();
        Uri.Builder builder = Uri.parse("/api/onlyideas/conversion").buildUpon();
        if (!safeConversion.isEmpty()) {
            builder.appendQueryParameter("conversion_id", safeConversion);
        } else {
            builder.appendQueryParameter("paper_id", safePaper);
        }
        // The request path is kept so the same query can be repeated after asset preparation.
        String requestPath = builder.build().toString();
        JSONObject response = AgentApiClient.getJson(requestPath, sessionId);
        requireSuccess("Paper transcription could not be loaded.", response);
        ConversionRecord record = ConversionRecord.fromConversion(safePaper, safeConversion, response);

        // Mathpix conversions may need their md/mmd assets prepared before they can be shown.
        Exception prepareFailure = null;
        // Preparation runs only for mathpix records that have both a provider job id and a
        // conversion id. Any other record is cached and returned as fetched.
        if ("mathpix".equals(record.provider)
                && !record.providerJobId.isEmpty()
                && !record.conversionId.isEmpty()) {
            // First pass: request md assets unless md is both ready and the current source kind,
            // then refetch so the record reflects the new state. For example, mdReady true with
            // sourceKind mmd still triggers this pass.
            if (!record.mdReady || !"md".equals(record.sourceKind)) {
                try {
                    prepareMathpixAssets(record.conversionId, "md", sessionId);
                    response = AgentApiClient.getJson(requestPath, sessionId);
                    requireSuccess("Paper transcription could not be refreshed.", response);
                    record = ConversionRecord.fromConversion(safePaper, safeConversion, response);
                } catch (Exception ex) {
                    // The failure is remembered rather than thrown, so the mmd pass and the
                    // fallback below still run.
                    prepareFailure = ex;
                }
            }
            // Second pass, judged on the possibly refreshed record: it runs only when the source
            // is still not md and the mmd file is not ready.
            if (!"md".equals(record.sourceKind) && !record.mmdFileReady) {
                try {
                    prepareMathpixAssets(record.conversionId, "mmd", sessionId);
                    response = AgentApiClient.getJson(requestPath, sessionId);
                    requireSuccess("Paper transcription could not be refreshed.", response);
                    record = ConversionRecord.fromConversion(safePaper, safeConversion, response);
                } catch (Exception ex) {
                    // Only the first failure is kept, so when both passes fail the md error is the
                    // one reported.
                    if (prepareFailure == null) {
                        prepareFailure = ex;
                    }
                }
            }
        }
        // A failure matters only when neither format is usable. A format is usable when the source
        // kind matches it and its ready flag is set.
        if (prepareFailure != null) {
            boolean mdAvailable = "md".equals(record.sourceKind) && record.mdReady;
            boolean mmdAvailable = "mmd".equals(record.sourceKind) && record.mmdFileReady;
            if (!mdAvailable && !mmdAvailable) {
                // With no text at all, the first preparation error is rethrown unchanged. With
                // some text, the record is rebuilt identically except for the warning, so it is
                // still returned.
                if (record.sourceText.trim().isEmpty()) {
                    throw sneakyThrow(prepareFailure);
                }
                record = new ConversionRecord(
                        record.paperId,
                        record.conversionId,
                        record.title,
                        record.filename,
                        record.pdfUrl,
                        record.status,
                        record.pageRanges,
                        record.provider,
                        record.providerJobId,
                        record.sourceKind,
                        record.sourceText,
                        record.assetsBaseUrl,
                        record.mdReady,
                        record.mmdFileReady,
                        "Figures could not be refreshed; the available transcription is shown."
                );
            }
        }
        // The final record, including any warning, is serialized for the reader cache rather than
        // the raw response.
        String userId = currentUserId();
        JSONObject object = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, neither of which
        // occurs here, and the empty catch keeps the cache step from failing the load.
        try {
            object.put("paper_id", record.paperId);
            object.put("conversion_id", record.conversionId);
            object.put("title", record.title);
            object.put("filename", record.filename);
            object.put("pdf_url", record.pdfUrl);
            object.put("status", record.status);
            object.put("page_ranges", record.pageRanges);
            object.put("provider", record.provider);
            object.put("provider_job_id", record.providerJobId);
            object.put("source_kind", record.sourceKind);
            object.put("source_text", record.sourceText);
            object.put("assets_base_url", record.assetsBaseUrl);
            object.put("md_ready", record.mdReady);
            object.put("mmd_file_ready", record.mmdFileReady);
            object.put("warning", record.warning);
        } catch (Exception ignored) {
        }
        String json = object.toString();
        File cacheDir = (File) cache.third;
        // The cache directory is created on demand. If it cannot be created, the record is
        // returned without caching.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            // The file name is built from the cleaned ids the caller passed, not from the ids
            // inside the record.
            AtomicFile file = new AtomicFile(cache.readerCacheFile(userId, safePaper, safeConversion));
            FileOutputStream stream = null;
            try {
                // AtomicFile writes a new file and replaces the old one only on finishWrite, so an
                // interrupted write leaves the previous cached transcript in place.
                stream = file.startWrite();
                String content = json != null ? json : "";
                stream.write(content.getBytes(StandardCharsets.UTF_8));
                file.finishWrite(stream);
                // Prune the cache to at most 24 files and 64 MiB.
                File[] files = cacheDir.listFiles(new BinFileFilter(1));
                // Files are walked in the order set by FileAgeComparator(1) while a running byte
                // total is kept. A file is deleted once its index reaches 24 or the total passes
                // 64 MiB, and because the total only grows, every later file is deleted too. For
                // example, seven 10 MiB files reach 70 MiB at the seventh, so only the first six
                // remain.
                if (files != null && files.length != 0) {
                    Arrays.sort(files, new FileAgeComparator(1));
                    long totalBytes = 0L;
                    for (int i = 0; i < files.length; i++) {
                        File cached = files[i];
                        // The size is added before the limit check, so the file that crosses the
                        // limit is itself removed.
                        totalBytes += Math.max(0L, cached.length());
                        if (i >= 24 || totalBytes > 67108864L) {
                            cached.delete();
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any exception from writing or pruning is swallowed and the record is still
                // returned. failWrite is called only if startWrite produced a stream.
                if (stream != null) {
                    file.failWrite(stream);
                }
            }
        }
        return record;
    }

    /**
     * Asks the server to prepare assets in the given format (fetchTranscription passes md or mmd)
     * using the caller's session value, without checking sign-in itself.
     */
    public void prepareMathpixAssets(String conversionId, String format, String sessionId) {
        try {
            JSONObject body = new JSONObject();
            body.put("conversion_id", clean(conversionId));
            body.put("format", format);
            JSONObject response = AgentApiClient.postWithTimeout(
                    "/api/onlyideas/mathpix/assets",
                    body,
                    sessionId,
                    150000
            );
            requireSuccess("Mathpix assets could not be prepared.", response);
        } catch (Exception ex) {
            // Checked JSON, HTTP and I/O exceptions are rethrown unchanged through sneakyThrow.
            // The method therefore needs no throws clause, and the catch blocks in
            // fetchTranscription receive the original exception.
            throw sneakyThrow(ex);
        }
    }

    public OperationResult searchPapers(String query, String model, String clientRequestId)
            throws HttpErrorException, IOException, JSONException {
        // The query is validated before sign-in and before any request.
        String safeQuery = clean(query);
        if (safeQuery.isEmpty()) {
            throw new IllegalArgumentException("Enter keywords, a DOI, URL, or paper title.");
        }
        // A model outside modelIds is replaced; for example, gpt-4 or null becomes
        // codex-5.3-spark. clean makes surrounding spaces harmless.
        String safeModel = modelIds.contains(clean(model)) ? clean(model) : "codex-5.3-spark";
        // min(20, 8) is 8 and max(1, 8) is 8, so the limit sent is always 8.
        int safeLimit = Math.max(1, Math.min(20, 8));
        // A blank client request id is replaced by a random UUID, so every request carries one.
        String requestId = clean(clientRequestId);
        if (requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString();
        }
        JSONObject body = new JSONObject();
        body.put("query", safeQuery);
        body.put("model", safeModel);
        body.put("limit", safeLimit);
        body.put("client_request_id", requestId);
        // This call passes 210000 as its timeout argument, larger than the other requests in this
        // class.
        JSONObject response = AgentApiClient.postWithTimeout(
                "/api/onlyideas/search",
                body,
                requireSignedInUser(),
                210000
        );
        requireSuccess("Paper search failed.", response);
        // The submitted query overwrites whatever query the server echoed, so parseSearch reports
        // the cleaned text that was sent.
        response.put("query", safeQuery);
        OperationResult result = parseSearch(safeQuery, response);
        // An unfinished search saves the full response as the active research JSON for the
        // account. A completed one leaves that entry untouched.
        if (!result.isComplete()) {
            cache.setActiveResearchJson(currentUserId(), response.toString());
        }
        // The query is saved as the search draft only after a successful response. A failure
        // thrown above leaves the draft as it was.
        cache.setSearchDraft(currentUserId(), safeQuery);
        return result;
    }

    public OperationResult fetchResearchJob(String jobId, String query, String fallbackModel)
            throws JSONException {
        String sessionId = requireSignedInUser();
        // A null job id yields an empty path segment, because the id is not validated locally.
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/research/jobs")
                        .buildUpon()
                        .appendPath(jobId == null ? "" : jobId.trim())
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Research status could not be loaded.", response);
        JSONObject job = response.optJSONObject("job");
        if (job == null) {
            throw new IllegalStateException("Research status was incomplete.");
        }
        // The job is reshaped into the flat layout parseSearch expects. job_id fills both
        // search_id and job_id, a missing status defaults to running, and papers come from
        // job.result.papers or an empty array.
        JSONObject result = job.optJSONObject("result");
        JSONObject normalized = new JSONObject();
        normalized.put("query", clean(query));
        normalized.put("search_id", job.optString("job_id", jobId));
        normalized.put("job_id", job.optString("job_id", jobId));
        normalized.put("model", job.optString("model", fallbackModel));
        normalized.put("status", job.optString("status", "running"));
        normalized.put("error", job.optString("error", ""));
        normalized.put("papers", result != null && result.optJSONArray("papers") != null
                ? result.optJSONArray("papers")
                : new JSONArray());
        OperationResult parsed = parseSearch(query, normalized);
        // Only a result that is not complete and carries an empty error is stored as active
        // research. A finished or failed job is returned but not saved.
        if (!parsed.isComplete() && ((String) parsed.error).isEmpty()) {
            cache.setActiveResearchJson(currentUserId(), normalized.toString());
        }
        return parsed;
    }

    public BriefParser startBrief(String paperId, String conversionId, String language)
            throws ChatException, HttpErrorException, IOException, JSONException {
        // Consent and sign-in are checked before the body is built. All three values are cleaned,
        // so null becomes an empty string in the request.
        AiConsent.requireAiPermission();
        String sessionId = requireSignedInUser();
        JSONObject body = new JSONObject();
        body.put("paper_id", clean(paperId));
        body.put("conversion_id", clean(conversionId));
        body.put("language", clean(language));
        JSONObject response = AgentApiClient.postWithTimeout(
                "/api/onlyideas/brief/start",
                body,
                sessionId,
                180000
        );
        requireSuccess("Paper analysis could not start.", response);
        // BriefParser.fromJson reads the whole response, and the same parser handles the status
        // poll below.
        return BriefParser.fromJson(response);
    }

    public BriefParser fetchBriefStatus(String briefId) {
        String sessionId = requireSignedInUser();
        // As with the other status calls, a null id becomes an empty brief_id parameter.
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/brief/status")
                        .buildUpon()
                        .appendQueryParameter("brief_id", briefId == null ? "" : briefId.trim())
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Paper analysis status could not be loaded.", response);
        return BriefParser.fromJson(response);
    }

    public ResearchPaperPayload fetchDiscussion(
            String paperId,
            String conversionId,
            String title,
            String assetsBaseUrl,
            String briefMarkdown
    ) {
        String safePaper = clean(paperId);
        String safeFallback = clean(conversionId);
        // Only the paper id is required. The conversion id may be empty and is still sent as a
        // parameter.
        if (safePaper.isEmpty()) {
            throw new IllegalArgumentException("Paper id is required.");
        }
        String sessionId = requireSignedInUser();
        JSONObject response = AgentApiClient.getJson(
                Uri.parse("/api/onlyideas/chat/thread")
                        .buildUpon()
                        .appendQueryParameter("paper_id", safePaper)
                        .appendQueryParameter("conversion_id", safeFallback)
                        .build()
                        .toString(),
                sessionId
        );
        requireSuccess("Paper discussion could not be loaded.", response);
        JSONObject thread = response.optJSONObject("thread");
        // The thread's conversion id takes precedence over the caller's. With no thread, or no
        // conversion_id key in it, the caller's cleaned value is used, while a present but empty
        // value stays empty.
        String safeConversion = thread == null
                ? safeFallback
                : clean(thread.optString("conversion_id", safeFallback));
        // The preferred language comes from the top level first, and from the thread only when the
        // top level gives none.
        String responseLanguage = clean(response.optString("preferred_language", ""));
        if (responseLanguage.isEmpty() && thread != null) {
            responseLanguage = clean(thread.optString("preferred_language", ""));
        }
        ArrayList<ChatMessage2> messages = new ArrayList<>();
        JSONArray answer = response.optJSONArray("messages");
        // Non-object entries and messages with empty content are skipped, so the list can be
        // shorter than the server array.
        if (answer != null) {
            for (int i = 0; i < answer.length(); i++) {
                JSONObject item = answer.optJSONObject(i);
                if (item != null) {
                    ChatMessage2 message = ChatMessage2.fromJson(item);
                    if (!message.content.isEmpty()) {
                        messages.add(message);
                    }
                }
            }
        }
        // Title, assets base URL and brief markdown pass through from the caller unchanged. The
        // thread id is empty when no thread came back.
        ResearchPaperPayload payload = new ResearchPaperPayload(
                safePaper,
                safeConversion,
                title,
                thread == null ? "" : thread.optString("thread_id", ""),
                responseLanguage,
                briefMarkdown,
                assetsBaseUrl,
                messages
        );
        // The payload is written to the discussion file cache before returning. cacheDiscussion
        // catches the errors of its file write, so caching does not fail the load.
        cacheDiscussion(payload);
        return payload;
    }

    public ModelAnswer sendChatMessage(
            String paperId,
            String conversionId,
            String threadId,
            String language,
            String content
    )
            throws ChatException, HttpErrorException, IOException, JSONException {
        AiConsent.requireAiPermission();
        // The message is trimmed and must not be blank. Consent has already been checked at this
        // point.
        String safeContent = content == null ? "" : content.trim();
        if (safeContent.isEmpty()) {
            throw new IllegalArgumentException("Enter a question about this paper.");
        }
        // Longer messages are cut rather than rejected; for example, a 4500-character question is
        // sent as its first 4000 characters.
        if (safeContent.length() > 4000) {
            safeContent = safeContent.substring(0, 4000);
        }
        JSONObject body = new JSONObject();
        body.put("paper_id", clean(paperId));
        body.put("conversion_id", clean(conversionId));
        body.put("thread_id", clean(threadId));
        body.put("language", clean(language));
        body.put("message", safeContent);
        JSONObject response = AgentApiClient.postWithTimeout(
                "/api/onlyideas/chat/send",
                body,
                requireSignedInUser(),
                180000
        );
        requireSuccess("Message could not be sent.", response);
        ChatMessage2 user = ChatMessage2.fromJson(response.optJSONObject("user_message"));
        ChatMessage2 assistant = ChatMessage2.fromJson(response.optJSONObject("assistant_message"));
        // Only the assistant reply is checked for content, so an empty user message does not fail
        // the call.
        if (assistant.content.isEmpty()) {
            throw new IllegalStateException("The assistant returned an empty response.");
        }
        // The thread id and language fall back to the values sent when the response omits them. A
        // language that is empty after cleaning becomes english.
        String responseThreadId = response.optString("thread_id", threadId);
        String responseLanguage = response.optString("language", language);
        ModelAnswer modelAnswer = new ModelAnswer();
        modelAnswer.threadId = clean(responseThreadId);
        modelAnswer.language = clean(responseLanguage).isEmpty() ? "english" : clean(responseLanguage);
        modelAnswer.userMessage = user;
        modelAnswer.assistantMessage = assistant;
        return modelAnswer;
    }

    public void saveDiscussionDraft(String paperId, String conversionId, String content) {
        // The draft key combines the account with the paper and conversion ids through
        // buildCacheKey. Null content is saved as an empty string rather than removing the key.
        String userId = currentUserId();
        ((SharedPreferences) cache.second).edit()
                .putString("onlyideas_discussion_draft_" + AccountStore.buildCacheKey(userId, paperId, conversionId),
                        content == null ? "" : content)
                .apply();
    }

    public void savePreferredLanguage(String language)
            throws HttpErrorException, IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("preferred_language", clean(language));
        // Only the language is sent. The other cached settings come from the response, or from the
        // currently cached settings when the response omits them.
        JSONObject response = AgentApiClient.postJson("/api/onlyideas/settings", requireSignedInUser(), body);
        requireSuccess("Preferred language could not be saved.", response);
        PaperSelection current = loadCachedSettings();
        String responseLanguage = response.optString("preferred_language", (String) current.language);
        String responseModel = response.optString("preferred_search_model", (String) current.searchModel);
        // optInt falls back to the cached page count when the key is missing or not a number.
        int responsePageCount = response.optInt("default_page_count", current.pageCount);
        // This list holds every known model id. A model in the response that is not among them
        // is replaced by the first one.
        List<String> allowedModels = modelIds;
        String safeLanguage = clean(responseLanguage).isEmpty() ? "english" : clean(responseLanguage);
        ArrayList<String> models = new ArrayList<>();
        for (String candidate : allowedModels) {
            String model = clean(candidate);
            // Each cleaned id is added once, and only if it is in modelIds, so the list keeps the
            // order of modelIds without duplicates.
            if (modelIds.contains(model) && !models.contains(model)) {
                models.add(model);
            }
        }
        if (models.isEmpty()) {
            models.add("codex-5.3-spark");
        }
        // A response model outside the list is replaced by the first id, so gpt-4 becomes
        // codex-5.3-spark. The page count is then clamped to 1..10, so 0 becomes 1.
        String safeModel = models.contains(clean(responseModel)) ? clean(responseModel) : models.get(0);
        int safePageCount = Math.max(1, Math.min(10, responsePageCount));
        JSONObject cacheJson = new JSONObject();
        cacheJson.put("preferred_language", safeLanguage);
        cacheJson.put("preferred_search_model", safeModel);
        cacheJson.put("default_page_count", safePageCount);
        // These sanitized values are cached, whereas saveSettings caches the raw response.
        cache.setSettingsJson(currentUserId(), cacheJson.toString());
    }

    public PaperSelection loadCachedSettings() {
        String userId = currentUserId();
        // Reads the settings JSON under the account's shortHash key. A missing, blank or
        // unparsable value all yield the default selection built from 1, english and
        // codex-5.3-spark.
        String raw = ((SharedPreferences) cache.second)
                .getString("onlyideas_settings_json_" + AccountStore.shortHash(userId), "");
        if (raw != null && !raw.trim().isEmpty()) {
            try {
                return PaperSelection.fromJson(new JSONObject(raw));
            } catch (Exception ignored) {
                // Treat invalid cached settings as defaults.
                return new PaperSelection(1, "english", "codex-5.3-spark");
            }
        }
        return new PaperSelection(1, "english", "codex-5.3-spark");
    }

    public PaperSelection saveSettings(PaperSelection settings)
            throws HttpErrorException, IOException, JSONException {
        JSONObject body = new JSONObject();
        // The settings are sent as given, without the clamping or model check that
        // savePreferredLanguage applies.
        body.put("preferred_language", (String) settings.language);
        body.put("preferred_search_model", (String) settings.searchModel);
        body.put("default_page_count", settings.pageCount);
        JSONObject response = AgentApiClient.postJson("/api/onlyideas/settings", requireSignedInUser(), body);
        requireSuccess("OnlyIdeas settings could not be saved.", response);
        // The raw server response is cached, not the settings sent. loadCachedSettings later reads
        // that response back through PaperSelection.fromJson.
        cache.setSettingsJson(currentUserId(), response.toString());
        // The return value is parsed from the response, so it reflects the response rather than
        // the argument.
        return PaperSelection.fromJson(response);
    }

    public void cacheDiscussion(ResearchPaperPayload payload) {
        // A null payload is ignored and nothing is written.
        if (payload == null) {
            return;
        }
        String conversionId = payload.conversionId;
        String paperId = payload.paperId;
        String userId = currentUserId();
        JSONObject object = new JSONObject();
        JSONArray messages = new JSONArray();
        ArrayList items = payload.messages;
        int size = items.size();
        // All messages are serialized in list order, including pending and failed ones.
        for (int index = 0; index < size; index++) {
            ChatMessage2 message = (ChatMessage2) items.get(index);
            JSONObject item = new JSONObject();
            try {
                item.put("message_id", message.messageId);
                item.put("role", message.role);
                item.put("content", message.content);
                item.put("created_at", message.createdAt);
                item.put("pending", message.pending);
                // The failed flag is stored under the key error.
                item.put("error", message.failed);
            } catch (Exception ignored) {
            }
            messages.put(item);
        }
        // The top-level fields mirror the payload, so the file holds everything fetchDiscussion
        // built, including the caller-supplied brief markdown.
        try {
            object.put("paper_id", paperId);
            object.put("conversion_id", conversionId);
            object.put("title", payload.title);
            object.put("thread_id", payload.threadId);
            object.put("preferred_language", payload.language);
            object.put("brief_markdown", payload.briefMarkdown);
            object.put("assets_base_url", payload.assetsBaseUrl);
            object.put("messages", messages);
        } catch (Exception ignored) {
        }
        String json = object.toString();
        // Discussions use the fourth directory of the account store and their own file name from
        // discussionCacheFile.
        File cacheDir = (File) cache.fourth;
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            AtomicFile file = new AtomicFile(cache.discussionCacheFile(userId, paperId, conversionId));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                String content = json == null ? "" : json;
                stream.write(content.getBytes(StandardCharsets.UTF_8));
                file.finishWrite(stream);
                // Prune the cache to at most 24 files and 32 MiB.
                File[] files = cacheDir.listFiles(new BinFileFilter(2));
                // Uses the same pruning walk as the transcript cache, ordered by
                // FileAgeComparator(2) and limited to 32 MiB. For example, five 8 MiB files reach
                // 40 MiB at the fifth, leaving four.
                if (files != null && files.length != 0) {
                    Arrays.sort(files, new FileAgeComparator(2));
                    long totalBytes = 0L;
                    for (int i = 0; i < files.length; i++) {
                        File cached = files[i];
                        totalBytes += Math.max(0L, cached.length());
                        if (i >= 24 || totalBytes > 33554432L) {
                            cached.delete();
                        }
                    }
                }
            } catch (Exception ignored) {
                // Write and prune errors are swallowed. failWrite runs only when startWrite
                // returned a stream.
                if (stream != null) {
                    file.failWrite(stream);
                }
            }
        }
    }

    public void savePendingRequest(LinkPreview request) {
        // The LinkPreview fields carry other data here: url holds the client request id, title the
        // job id, description the query and image the model. The resulting JSON replaces the
        // account's active research entry.
        String userId = currentUserId();
        JSONObject object = new JSONObject();
        try {
            object.put("client_request_id", request.url);
            object.put("job_id", request.title);
            object.put("query", request.description);
            object.put("model", request.image);
        } catch (Exception ignored) {
        }
        cache.setActiveResearchJson(userId, object.toString());
    }

    public String requireSignedInUser() {
        String sessionId = currentUserId();
        // The cleaned session value also serves as the user id for cache keys. An empty value
        // means signed out.
        if (sessionId.isEmpty()) {
            throw new IllegalStateException("Sign in to use OnlyIdeas.");
        }
        return sessionId;
    }

    public String currentUserId() {
        // clean turns a null or literal null session into the empty string, which
        // requireSignedInUser treats as signed out.
        return clean(cache.getSessionId());
    }

    public PagedList loadCachedRecentPapers() {
        String userId = currentUserId();
        SharedPreferences preferences = (SharedPreferences) cache.second;
        // Reads what fetchRecentPapers stored under the same account key.
        String raw = preferences.getString("onlyideas_recent_json_" + AccountStore.shortHash(userId), "");
        if (raw != null && !raw.trim().isEmpty()) {
            try {
                ArrayList<ResearchPaper> papers = parsePapers(new JSONObject(raw));
                // The saved-at time defaults to 0 when missing. A parse failure yields an empty
                // list with time 0, the same result as no cache.
                long savedAt = preferences.getLong(
                        "onlyideas_recent_saved_at_" + AccountStore.shortHash(userId), 0L);
                return new PagedList(1, savedAt, papers);
            } catch (Exception ignored) {
                return new PagedList(1, 0L, new ArrayList<ResearchPaper>());
            }
        }
        return new PagedList(1, 0L, new ArrayList<ResearchPaper>());
    }

    // Trims the value and treats null or the literal "null" as empty.
    public static String clean(String value) {
        String trimmed = value == null ? "" : value.trim();
        // The check ignores case, so NULL or a padded Null also become empty. This matters because
        // org.json optString returns the text null for a JSON null value.
        if ("null".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    /**
     * Reads a flat layout. Non-object entries are skipped and papers without a title are dropped,
     * while missing top-level fields default to the fallback query, empty ids, codex-5.3-spark and
     * completed.
     */
    public static OperationResult parseSearch(String fallbackQuery, JSONObject response) {
        ArrayList<SearchResult> papers = new ArrayList<>();
        JSONArray array = response.optJSONArray("papers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                SearchResult paper = new SearchResult(
                        item.optString("title", ""),
                        item.optString("doi", ""),
                        item.optString("url", ""),
                        item.optString("pdf_url", ""),
                        item.optString("summary", ""),
                        item.optString("year", ""),
                        item.optString("journal", ""),
                        item.optString("impact_factor", ""),
                        item.optString("keywords", "")
                );
                if (!paper.title.isEmpty()) {
                    papers.add(paper);
                }
            }
        }
        // Every header field is cleaned, so a JSON null becomes empty rather than the text null.
        return new OperationResult(
                clean(response.optString("query", fallbackQuery)),
                clean(response.optString("search_id", "")),
                clean(response.optString("job_id", "")),
                clean(response.optString("model", "codex-5.3-spark")),
                clean(response.optString("status", "completed")),
                clean(response.optString("error", "")),
                papers
        );
    }

    /**
     * Reshapes a history-entry response, which nests query, search id and model in a search object
     * and keeps papers at the top level, into the flat layout parseSearch reads. Status and job id
     * are not copied, so they take the parseSearch defaults of completed and empty.
     */
    public static OperationResult parseSearchResult(JSONObject response) {
        JSONObject search = response.optJSONObject("search");
        JSONObject normalized = new JSONObject();
        try {
            normalized.put("query", search == null ? "" : search.optString("query", ""));
            normalized.put("search_id", search == null ? "" : search.optString("search_id", ""));
            normalized.put("model", search == null ? "codex-5.3-spark" : search.optString("model", "codex-5.3-spark"));
            // If papers is absent, put with a null value leaves the key out, and parseSearch
            // returns an empty paper list.
            normalized.put("papers", response.optJSONArray("papers"));
        } catch (Exception ignored) {
        }
        return parseSearch("", normalized);
    }

    /**
     * Any response without success set to true throws. For example, {"success":false} gives the
     * fallback text and {"success":false,"error":"quota"} gives quota.
     */
    public static void requireSuccess(String fallback, JSONObject response) {
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(clean(response.optString("error", fallback)));
        }
    }

    public static ArrayList<SanitizedFields> parseHistory(JSONObject response) {
        ArrayList<SanitizedFields> items = new ArrayList<>();
        JSONArray array = response.optJSONArray("history");
        // A missing history array gives an empty list rather than an error.
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            SanitizedFields entry = new SanitizedFields(
                    item.optString("search_id", ""),
                    item.optString("query", ""),
                    item.optString("model", ""),
                    item.optString("status", ""),
                    item.optString("error", ""),
                    item.optString("created_at", "")
            );
            // Skip entries without a search id.
            if (!entry.title.isEmpty()) {
                items.add(entry);
            }
        }
        return items;
    }

    public static ArrayList<ResearchPaper> parsePapers(JSONObject response) {
        ArrayList<ResearchPaper> papers = new ArrayList<>();
        JSONArray array = response.optJSONArray("papers");
        if (array == null) {
            return papers;
        }
        // Each object entry becomes a ResearchPaper, with size defaulting to 0 and the nested
        // conversion parsed only when present. Entries whose key is empty are dropped.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ResearchPaper paper = new ResearchPaper(
                    item.optString("paper_id", ""),
                    item.optString("title", ""),
                    item.optString("filename", ""),
                    item.optLong("size_bytes", 0L),
                    item.optString("pdf_url", ""),
                    item.optJSONObject("conversion") == null
                            ? null
                            : LinkPreview.fromConversionJson(item.optJSONObject("conversion"))
            );
            if (!paper.key.isEmpty()) {
                papers.add(paper);
            }
        }
        return papers;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable propagates as
        // is, checked or not. The RuntimeException return type lets callers write throw
        // sneakyThrow(e) to satisfy the compiler.
        throw (T) thrown;
    }
}
