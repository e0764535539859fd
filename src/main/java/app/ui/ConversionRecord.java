/*
 * Immutable view of one PDF conversion whose values are normalized as it is built. fromJson reads
 * a flat record with snake_case keys. fromConversion reads a nested response with paper and
 * conversion objects plus top-level text fields. Both feed the single constructor, which cleans
 * the strings, defaults and lowercases status, lowercases provider, limits sourceKind to md or
 * mmd, and resolves a root-relative assets path through ServerConfig.hostConfig.
 */
package app.ui;

import java.util.Locale;

import org.json.JSONObject;

public final class ConversionRecord {
    public final String paperId;
    public final String conversionId;
    public final String title;
    public final String filename;
    public final String pdfUrl;
    public final String status;
    public final String pageRanges;
    public final String provider;
    public final String providerJobId;
    public final String sourceKind;
    public final String sourceText;
    public final String assetsBaseUrl;
    public final boolean mdReady;
    public final boolean mmdFileReady;
    public final String warning;

    /**
     * Parameters map in order to the fields below. sourceText is the only string not passed
     * through clean, so the document text keeps its whitespace; a null text becomes empty.
     */
    public ConversionRecord(String _paperId, String _conversionId, String _title, String fn, String pdf, String st, String pr, String prov, String job, String kind, String text, String assets, boolean md, boolean mm, String warn) {
        this.paperId = OnlyIdeasRepository.clean(_paperId);
        this.conversionId = OnlyIdeasRepository.clean(_conversionId);
        this.title = OnlyIdeasRepository.clean(_title);
        this.filename = OnlyIdeasRepository.clean(fn);
        this.pdfUrl = OnlyIdeasRepository.clean(pdf);
        // An empty cleaned status becomes processing; any other value is lowercased, so READY and
        // ready compare equal.
        this.status = OnlyIdeasRepository.clean(st).isEmpty() ? "processing" : OnlyIdeasRepository.clean(st).toLowerCase(Locale.ROOT);
        this.pageRanges = OnlyIdeasRepository.clean(pr);
        this.provider = OnlyIdeasRepository.clean(prov).toLowerCase(Locale.ROOT);
        this.providerJobId = OnlyIdeasRepository.clean(job);
        // Only md, in any letter case, is kept; every other value, including empty, becomes mmd.
        this.sourceKind = "md".equalsIgnoreCase(OnlyIdeasRepository.clean(kind)) ? "md" : "mmd";
        this.sourceText = text == null ? "" : text;
        String assetBase = OnlyIdeasRepository.clean(assets);
        // A path starting with / is turned into a full URL by the host config; absolute URLs and
        // empty values are kept as they are.
        this.assetsBaseUrl = assetBase.startsWith("/") ? ServerConfig.hostConfig.resolveUrl(assetBase) : assetBase;
        this.mdReady = md;
        this.mmdFileReady = mm;
        this.warning = OnlyIdeasRepository.clean(warn);
    }

    public static ConversionRecord fromJson(JSONObject j) {
        return new ConversionRecord(j.optString("paper_id", ""), j.optString("conversion_id", ""), j.optString("title", ""), j.optString("filename", ""), j.optString("pdf_url", ""), j.optString("status", "processing"), j.optString("page_ranges", ""), j.optString("provider", ""), j.optString("provider_job_id", ""), j.optString("source_kind", "mmd"), j.optString("source_text", ""), j.optString("assets_base_url", ""), j.optBoolean("md_ready", false), j.optBoolean("mmd_file_ready", false), j.optString("warning", ""));
    }

    public static ConversionRecord fromConversion(String pid, String cid, JSONObject j) {
        JSONObject p = j.optJSONObject("paper");
        JSONObject c = j.optJSONObject("conversion");
        String md = j.optString("md_text", "");
        String mmdFile = j.optString("mmd_file_text", "");
        String mmdText = c == null ? "" : c.optString("mmd_text", "");
        // kind is md only when md_text is non-blank, so text taken from either MMD source is
        // labelled mmd; whitespace-only strings count as missing in every check.
        String kind = md.trim().isEmpty() ? "mmd" : "md";
        // Prefer Markdown, then the MMD file, then the inline MMD text.
        String text = md.trim().isEmpty() ? (mmdFile.trim().isEmpty() ? mmdText : mmdFile) : md;
        // The IDs fall back to the pid and cid arguments when the paper or conversion object is
        // absent or lacks the key. Status then defaults to processing, and warning is always empty
        // on this path.
        return new ConversionRecord(p == null ? pid : p.optString("paper_id", pid), c == null ? cid : c.optString("conversion_id", cid), j.optString("title", ""), p == null ? "" : p.optString("filename", ""), p == null ? "" : p.optString("pdf_url", ""), c == null ? "processing" : c.optString("status", "processing"), c == null ? "" : c.optString("page_ranges", ""), c == null ? "" : c.optString("provider", ""), c == null ? "" : c.optString("provider_job_id", ""), kind, text, j.optString("assets_base_url", ""), j.optBoolean("md_ready", false), j.optBoolean("mmd_file_ready", false), "");
    }
}
