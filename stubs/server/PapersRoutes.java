/*
 * The papers part's calls on the stand-in, under /api/onlyideas: the PDF library with its
 * readable-paper conversions, paper search with research jobs and history, settings, and the
 * paper discussion (brief and questions). All kept in memory. A paper's text is read from the
 * uploaded PDF's own text operators; searches, briefs and answers are made from the query, the
 * paper's text and the question.
 */
package server;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import org.json.JSONArray;
import org.json.JSONObject;

final class PapersRoutes {

    static final List<String> MODELS = Arrays.asList("codex-5.3-spark", "gpt-5.6-low", "gpt-5.6-medium");
    static final List<String> LANGUAGES = Arrays.asList("english", "japanese", "chinese_simplified", "chinese_traditional",
            "cantonese", "korean", "vietnamese", "french", "spanish", "german", "russian", "arabic");
    /** Status polls a conversion, research job or brief takes before it is done. */
    static final int POLLS = 2;

    /** A user's paper or search; ids grow with time, so the newest has the highest number. */
    abstract static class Owned {
        final String id;
        final long ownerId;

        Owned(String id, long ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    static final class Paper extends Owned {
        final String filename, sha, title, author;
        final byte[] pdf;
        final List<String> pages;
        Conversion conversion;

        Paper(String id, long ownerId, String filename, byte[] pdf, String sha) {
            super(id, ownerId);
            this.filename = filename;
            this.pdf = pdf;
            this.sha = sha;
            String text = new String(pdf, StandardCharsets.ISO_8859_1);
            String name = filename.replaceFirst("(?i)\\.pdf$", "");
            this.title = info(text, "Title", name);
            this.author = info(text, "Author", "");
            this.pages = pageTexts(pdf);
        }
    }

    static final class Conversion {
        final String id, jobId;
        final Paper paper;
        final int pages;
        String status = "processing";
        int polls;
        boolean mdReady, mmdReady;

        Conversion(String id, Paper paper, int pages) {
            this.id = id;
            this.jobId = "mpx_" + id;
            this.paper = paper;
            this.pages = pages;
        }

        String text() {
            StringBuilder out = new StringBuilder("# ").append(paper.title).append("\n\n");
            for (String page : paper.pages.subList(0, Math.min(pages, paper.pages.size()))) {
                out.append(page.trim()).append("\n\n");
            }
            return out.toString().trim();
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("conversion_id", id).put("provider_job_id", jobId).put("provider", "mathpix")
                    .put("status", status).put("page_ranges", pages == 1 ? "1" : "1-" + pages)
                    .put("mmd_text", "completed".equals(status) ? text() : "");
        }
    }

    static final class Search extends Owned {
        final String clientId, query, model, createdAt = Instant.now().toString();
        final JSONArray papers;
        int polls;

        Search(String id, long ownerId, String clientId, String query, String model, JSONArray papers) {
            super(id, ownerId);
            this.clientId = clientId;
            this.query = query;
            this.model = model;
            this.papers = papers;
        }

        String status() {
            return polls >= POLLS || "codex-5.3-spark".equals(model) ? "completed" : "running";
        }
    }

    final StandInServer s;
    final Map<String, Paper> papers = new ConcurrentHashMap<>();
    final Map<String, Conversion> conversions = new ConcurrentHashMap<>();
    final Map<String, Search> searches = new ConcurrentHashMap<>();
    final Map<String, Object[]> briefs = new ConcurrentHashMap<>();
    final Map<String, JSONObject> threads = new ConcurrentHashMap<>();
    final Map<Long, JSONObject> settings = new ConcurrentHashMap<>();

    private PapersRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        PapersRoutes r = new PapersRoutes(s);
        s.app.get("/api/onlyideas/recent", r::recent);
        s.app.post("/api/onlyideas/upload_pdf", r::upload);
        s.app.get("/api/onlyideas/pdf/{id}", r::pdf);
        s.app.post("/api/onlyideas/mathpix/start", r::startConversion);
        s.app.get("/api/onlyideas/mathpix/status", r::conversionStatus);
        s.app.post("/api/onlyideas/mathpix/assets", r::assets);
        s.app.get("/api/onlyideas/conversion", r::conversion);
        s.app.post("/api/onlyideas/search", r::search);
        s.app.get("/api/onlyideas/research/jobs/{id}", r::job);
        s.app.get("/api/onlyideas/search/history", r::history);
        s.app.get("/api/onlyideas/search/history/{id}", r::historyEntry);
        s.app.get("/api/onlyideas/settings", r::settings);
        s.app.post("/api/onlyideas/settings", r::saveSettings);
        s.app.post("/api/onlyideas/brief/start", r::startBrief);
        s.app.get("/api/onlyideas/brief/status", r::briefStatus);
        s.app.get("/api/onlyideas/chat/thread", r::thread);
        s.app.post("/api/onlyideas/chat/send", r::send);
    }

    void recent(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (Paper p : newest(papers.values(), user, 30)) {
            list.put(new JSONObject().put("paper_id", p.id).put("title", p.title).put("filename", p.filename)
                    .put("size_bytes", p.pdf.length).put("pdf_url", "/api/onlyideas/pdf/" + p.id)
                    .put("conversion", p.conversion == null ? JSONObject.NULL : p.conversion.json()));
        }
        StandInServer.ok(ctx, new JSONObject().put("papers", list));
    }

    void upload(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        UploadedFile file = ctx.uploadedFile("pdf");
        byte[] bytes = file == null ? new byte[0] : file.content().readAllBytes();
        if (bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            StandInServer.error(ctx, 400, "Upload a PDF document.");
            return;
        }
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha.append(String.format("%02x", b));
        }
        for (Paper p : papers.values()) {
            if (p.ownerId == user.id && p.sha.equals(sha.toString())) {
                StandInServer.ok(ctx, new JSONObject().put("paper_id", p.id).put("already_exists", true));
                return;
            }
        }
        Paper paper = new Paper("p" + s.ids.incrementAndGet(), user.id, file.filename(), bytes, sha.toString());
        papers.put(paper.id, paper);
        StandInServer.ok(ctx, new JSONObject().put("paper_id", paper.id).put("already_exists", false));
    }

    void pdf(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Paper paper = user == null ? null : paper(ctx, user, ctx.pathParam("id"));
        if (paper != null) {
            ctx.contentType("application/pdf").result(paper.pdf);
        }
    }

    void startConversion(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        Paper paper = user == null ? null : paper(ctx, user, body.optString("paper_id"));
        if (paper == null) {
            return;
        }
        int pages = body.optInt("page_count", 0);
        if (pages < 1 || pages > 10) {
            StandInServer.error(ctx, 400, "Choose between 1 and 10 pages.");
            return;
        }
        Conversion conversion = new Conversion("c" + s.ids.incrementAndGet(), paper, pages);
        conversions.put(conversion.id, conversion);
        paper.conversion = conversion;
        StandInServer.ok(ctx, new JSONObject().put("conversion", conversion.json()));
    }

    void conversionStatus(Context ctx) throws Exception {
        Conversion conversion = conversion(ctx, String.valueOf(ctx.queryParam("conversion_id")));
        if (conversion != null) {
            // A conversion here counts as completed on its second status poll, whatever its page
            // count. The real Mathpix service reports completion only once it has finished
            // processing the pages.
            if (++conversion.polls >= POLLS) {
                conversion.status = "completed";
            }
            StandInServer.ok(ctx, new JSONObject().put("conversion", conversion.json()));
        }
    }

    /** Prepares the Markdown (md) or Mathpix Markdown file (mmd) of a finished conversion. */
    void assets(Context ctx) throws Exception {
        JSONObject body = StandInServer.body(ctx);
        Conversion conversion = conversion(ctx, body.optString("conversion_id"));
        if (conversion == null) {
            return;
        }
        if (!"completed".equals(conversion.status)) {
            StandInServer.error(ctx, 409, "The conversion is still processing.");
            return;
        }
        if ("md".equals(body.optString("format"))) {
            conversion.mdReady = true;
        } else {
            conversion.mmdReady = true;
        }
        StandInServer.ok(ctx, new JSONObject());
    }

    void conversion(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        String id = ctx.queryParam("conversion_id");
        Paper paper = id == null ? paper(ctx, user, ctx.queryParam("paper_id")) : null;
        Conversion conversion = id != null ? conversion(ctx, id) : paper == null ? null : paper.conversion;
        if (conversion == null) {
            if (paper != null) {
                StandInServer.error(ctx, 404, "This paper has no readable version yet.");
            }
            return;
        }
        Paper p = conversion.paper;
        String text = conversion.text();
        StandInServer.ok(ctx, new JSONObject().put("title", p.title).put("assets_base_url", "/api/onlyideas/assets/" + conversion.id + "/")
                .put("md_ready", conversion.mdReady).put("mmd_file_ready", conversion.mmdReady)
                .put("md_text", conversion.mdReady ? text : "").put("mmd_file_text", conversion.mmdReady ? text : "")
                .put("paper", new JSONObject().put("paper_id", p.id).put("filename", p.filename).put("pdf_url", "/api/onlyideas/pdf/" + p.id))
                .put("conversion", conversion.json()));
    }

    void search(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONObject body = StandInServer.body(ctx);
        String query = body.optString("query").trim();
        String model = body.optString("model");
        if (query.isEmpty() || !MODELS.contains(model)) {
            StandInServer.error(ctx, 400, query.isEmpty() ? "Enter a search query." : "Unknown search model.");
            return;
        }
        Search search = new Search("s" + s.ids.incrementAndGet(), user.id, body.optString("client_request_id"), query, model,
                found(query, Math.max(1, Math.min(8, body.optInt("limit", 8)))));
        searches.put(search.id, search);
        StandInServer.ok(ctx, searchJson(search).put("search_id", search.id).put("job_id", search.id));
    }

    /** A research job, found by its job id or by the app's client request id. */
    void job(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        String id = ctx.pathParam("id");
        for (Search search : searches.values()) {
            if (search.ownerId == user.id && (search.id.equals(id) || search.clientId.equals(id))) {
                search.polls++;
                JSONObject job = new JSONObject().put("job_id", search.id).put("model", search.model).put("status", search.status()).put("error", "");
                if ("completed".equals(search.status())) {
                    job.put("result", new JSONObject().put("papers", search.papers));
                }
                StandInServer.ok(ctx, new JSONObject().put("job", job));
                return;
            }
        }
        StandInServer.error(ctx, 404, "Research job not found.");
    }

    void history(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (Search x : newest(searches.values(), user, 50)) {
            list.put(new JSONObject().put("search_id", x.id).put("query", x.query).put("model", x.model)
                    .put("status", x.status()).put("error", "").put("created_at", x.createdAt));
        }
        StandInServer.ok(ctx, new JSONObject().put("history", list));
    }

    void historyEntry(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Search search = searches.get(ctx.pathParam("id"));
        if (user == null) {
            return;
        }
        if (search == null || search.ownerId != user.id) {
            StandInServer.error(ctx, 404, "Search not found.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("search", new JSONObject().put("query", search.query).put("search_id", search.id)
                .put("model", search.model)).put("papers", search.papers));
    }

    void settings(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user != null) {
            StandInServer.ok(ctx, new JSONObject(settingsOf(user).toString()));
        }
    }

    /** Saves the fields sent; each is checked against the languages, models and 1 to 10 pages. */
    void saveSettings(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        JSONObject body = StandInServer.body(ctx);
        String language = body.optString("preferred_language", null);
        String model = body.optString("preferred_search_model", null);
        int pages = body.optInt("default_page_count", 1);
        if (language != null && !LANGUAGES.contains(language) || model != null && !MODELS.contains(model) || pages < 1 || pages > 10) {
            StandInServer.error(ctx, 400, "These settings are not supported.");
            return;
        }
        JSONObject current = settingsOf(user);
        if (language != null) {
            current.put("preferred_language", language);
        }
        if (model != null) {
            current.put("preferred_search_model", model);
        }
        if (body.has("default_page_count")) {
            current.put("default_page_count", pages);
        }
        StandInServer.ok(ctx, new JSONObject(current.toString()));
    }

    void startBrief(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        Paper paper = user == null ? null : paper(ctx, user, body.optString("paper_id"));
        if (paper == null) {
            return;
        }
        if (paper.conversion == null || !"completed".equals(paper.conversion.status)) {
            StandInServer.error(ctx, 409, "Convert this paper before asking for a brief.");
            return;
        }
        String language = LANGUAGES.contains(body.optString("language")) ? body.optString("language") : "english";
        String id = "b" + s.ids.incrementAndGet();
        briefs.put(id, new Object[] {paper, language, new int[1]});
        StandInServer.ok(ctx, new JSONObject().put("brief_id", id).put("status", "pending"));
    }

    /** The brief: sentences of the paper picked by what each section is about, in the asked language. */
    void briefStatus(Context ctx) throws Exception {
        Object[] brief = briefs.get(String.valueOf(ctx.queryParam("brief_id")));
        if (s.requireUser(ctx) == null) {
            return;
        }
        if (brief == null) {
            StandInServer.error(ctx, 404, "Brief not found.");
            return;
        }
        Paper paper = (Paper) brief[0];
        String language = (String) brief[1];
        JSONObject reply = new JSONObject().put("brief_id", ctx.queryParam("brief_id")).put("cached", false).put("error", "");
        if (++((int[]) brief[2])[0] < POLLS) {
            StandInServer.ok(ctx, reply.put("status", "pending"));
            return;
        }
        List<String> sentences = sentences(paper.conversion.text().replaceFirst("^# .*\n", ""));
        String first = sentences.isEmpty() ? paper.title : sentences.get(0);
        StandInServer.ok(ctx, reply.put("status", "completed").put("language", language).put("brief", new JSONObject()
                .put("title", paper.title).put("authors", paper.author)
                .put("summary", "[" + language + "] " + String.join(" ", sentences.subList(0, Math.min(2, sentences.size()))))
                .put("intuition", pick(sentences, first, "because", "idea", "intuition"))
                .put("insight", pick(sentences, first, "key", "insight", "find"))
                .put("problem", pick(sentences, first, "problem", "challenge", "difficult"))
                .put("solution", pick(sentences, first, "we propose", "method", "approach"))
                .put("results", pick(sentences, first, "result", "show", "%"))));
    }

    void thread(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        Paper paper = user == null ? null : paper(ctx, user, ctx.queryParam("paper_id"));
        if (paper == null) {
            return;
        }
        JSONObject thread = threadOf(user, paper);
        String language = settingsOf(user).getString("preferred_language");
        StandInServer.ok(ctx, new JSONObject().put("preferred_language", language).put("messages", thread.getJSONArray("messages"))
                .put("thread", new JSONObject().put("thread_id", thread.getString("thread_id"))
                        .put("conversion_id", paper.conversion == null ? "" : paper.conversion.id).put("preferred_language", language)));
    }

    /** Answers from the passages of the paper that share the most words with the question. */
    void send(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        JSONObject body = StandInServer.body(ctx);
        Paper paper = user == null ? null : paper(ctx, user, body.optString("paper_id"));
        if (paper == null) {
            return;
        }
        String question = body.optString("message").trim();
        if (question.isEmpty() || question.length() > 4000) {
            StandInServer.error(ctx, 400, question.isEmpty() ? "Enter a question about this paper." : "Questions are limited to 4000 characters.");
            return;
        }
        Set<String> asked = words(question);
        String best = "";
        int score = 0;
        for (String sentence : sentences(paper.conversion == null ? "" : paper.conversion.text())) {
            Set<String> shared = words(sentence);
            shared.retainAll(asked);
            if (shared.size() > score) {
                score = shared.size();
                best = sentence;
            }
        }
        String language = LANGUAGES.contains(body.optString("language")) ? body.optString("language") : "english";
        String answer = "[" + language + "] You asked: “" + question + "”. "
                + (best.isEmpty() ? "“" + paper.title + "” does not discuss this in its converted pages."
                        : "The closest passage of “" + paper.title + "” says: " + best);
        JSONObject thread = threadOf(user, paper);
        String now = Instant.now().toString();
        JSONObject mine = new JSONObject().put("message_id", "m" + s.ids.incrementAndGet()).put("role", "user").put("content", question).put("created_at", now);
        JSONObject reply = new JSONObject().put("message_id", "m" + s.ids.incrementAndGet()).put("role", "assistant").put("content", answer).put("created_at", now);
        thread.getJSONArray("messages").put(mine).put(reply);
        StandInServer.ok(ctx, new JSONObject().put("thread_id", thread.getString("thread_id")).put("language", language)
                .put("user_message", mine).put("assistant_message", reply));
    }

    Paper paper(Context ctx, StandInServer.User user, String id) {
        Paper paper = id == null ? null : papers.get(id);
        if (paper == null || paper.ownerId != user.id) {
            StandInServer.error(ctx, 404, "Paper not found.");
            return null;
        }
        return paper;
    }

    Conversion conversion(Context ctx, String id) {
        StandInServer.User user = s.requireUser(ctx);
        Conversion conversion = conversions.get(id);
        if (user != null && (conversion == null || conversion.paper.ownerId != user.id)) {
            StandInServer.error(ctx, 404, "Conversion not found.");
            return null;
        }
        return user == null ? null : conversion;
    }

    JSONObject settingsOf(StandInServer.User user) throws Exception {
        JSONObject current = settings.get(user.id);
        if (current == null) {
            current = new JSONObject().put("preferred_language", "english").put("preferred_search_model", "codex-5.3-spark")
                    .put("default_page_count", 1).put("models", new JSONArray(MODELS));
            settings.put(user.id, current);
        }
        return current;
    }

    JSONObject threadOf(StandInServer.User user, Paper paper) throws Exception {
        JSONObject thread = threads.get(user.id + ":" + paper.id);
        if (thread == null) {
            thread = new JSONObject().put("thread_id", "t" + s.ids.incrementAndGet()).put("messages", new JSONArray());
            threads.put(user.id + ":" + paper.id, thread);
        }
        return thread;
    }

    static JSONObject searchJson(Search search) throws Exception {
        return new JSONObject().put("query", search.query).put("model", search.model).put("status", search.status()).put("error", "")
                .put("papers", "completed".equals(search.status()) ? search.papers : new JSONArray());
    }

    /** Papers made from the query: its words give the titles, DOIs, links and keywords. */
    static JSONArray found(String query, int limit) throws Exception {
        String slug = query.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String[] titles = {"%s: a survey", "Advances in %s", "Revisiting %s with open data"};
        String keywords = String.join(", ", words(query));
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(limit, titles.length); i++) {
            String id = (slug.isEmpty() ? "paper" : slug) + "-" + (i + 1);
            list.put(new JSONObject().put("title", String.format(titles[i], query)).put("doi", "10.5555/" + id)
                    .put("url", "https://papers.example/" + id).put("pdf_url", "https://papers.example/" + id + ".pdf")
                    .put("summary", "A study of " + query + ".").put("year", String.valueOf(2024 - i))
                    .put("journal", "Journal of " + query).put("impact_factor", String.format(Locale.US, "%.1f", 3.0 + i))
                    .put("keywords", keywords));
        }
        return list;
    }

    static String info(String pdf, String key, String fallback) {
        Matcher m = Pattern.compile("/" + key + "\\s*\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(pdf);
        return m.find() && !unescape(m.group(1)).isBlank() ? unescape(m.group(1)).trim() : fallback;
    }

    /** The text of each page stream, in file order: the strings shown by Tj, TJ, ' and ". */
    static List<String> pageTexts(byte[] pdf) {
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        List<String> pages = new ArrayList<>();
        Matcher stream = Pattern.compile("<<(.*?)>>\\s*stream\\r?\\n").matcher(raw);
        while (stream.find()) {
            int end = raw.indexOf("endstream", stream.end());
            if (end < 0) {
                break;
            }
            byte[] data = raw.substring(stream.end(), end).getBytes(StandardCharsets.ISO_8859_1);
            String content = new String(stream.group(1).contains("/FlateDecode") ? inflate(data) : data, StandardCharsets.ISO_8859_1);
            StringBuilder text = new StringBuilder();
            Matcher op = Pattern.compile("\\[((?:\\\\.|[^\\]])*)\\]\\s*TJ|\\(((?:\\\\.|[^\\\\)])*)\\)\\s*(Tj|'|\")|T\\*|T[dD]\\b").matcher(content);
            while (op.find()) {
                if (op.group(1) != null) {
                    Matcher part = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(op.group(1));
                    while (part.find()) {
                        text.append(unescape(part.group(1)));
                    }
                } else if (op.group(2) != null) {
                    text.append(op.group(3).equals("Tj") ? "" : "\n").append(unescape(op.group(2)));
                } else {
                    text.append('\n');
                }
            }
            if (!text.toString().isBlank()) {
                pages.add(text.toString().replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{2,}", "\n").trim());
            }
            stream.region(end, raw.length());
        }
        return pages;
    }

    static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // A damaged stream gives the text read so far.
        }
        return out.toByteArray();
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static List<String> sentences(String text) {
        List<String> list = new ArrayList<>();
        for (String part : text.replaceAll("(?m)^#+ .*$", "").replaceAll("\\s+", " ").split("(?<=[.!?])\\s+")) {
            if (!part.isBlank()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    static String pick(List<String> sentences, String fallback, String... cues) {
        for (String sentence : sentences) {
            for (String cue : cues) {
                if (sentence.toLowerCase(Locale.ROOT).contains(cue)) {
                    return sentence;
                }
            }
        }
        return fallback;
    }

    static Set<String> words(String text) {
        Set<String> set = new LinkedHashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 3) {
                set.add(w);
            }
        }
        return set;
    }

    static <T extends Owned> List<T> newest(Collection<T> all, StandInServer.User user, int limit) {
        List<T> mine = new ArrayList<>();
        for (T item : all) {
            if (item.ownerId == user.id) {
                mine.add(item);
            }
        }
        mine.sort((a, b) -> Long.compare(Long.parseLong(b.id.substring(1)), Long.parseLong(a.id.substring(1))));
        return mine.subList(0, Math.min(limit, mine.size()));
    }
}
