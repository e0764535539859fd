package art.lazying.echomind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.ui.AccountStore;
import app.ui.AiConsent;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/** Steps the papers tests share: a signed-in user, a PDF in its library, waiting and finding views. */
final class PapersTestSupport {
    static final String TITLE = "Sparse Event Vision";

    private PapersTestSupport() {
    }

    /** A fresh signed-in user who has accepted AI processing; returns the session id. */
    static String signedIn() throws Exception {
        String sessionId = TestAccounts.signedIn("papers");
        AccountStore.currentSessionId = sessionId;
        AiConsent.permissionGranted.set(true);
        return sessionId;
    }

    /** Runs posted and delayed UI work, 100 ms of clock at a time, while the executors work. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static View find(View root, String text) {
        return StartFrameTest.findByText(root, text);
    }

    /** A two-page PDF whose pages show their text with plain Tj operators. */
    static byte[] pdf() {
        String[] pages = {"Event cameras see motion. The key problem is latency in dark scenes.",
            "We propose a sparse hyperspectral method. Results show a 40% gain over frame cameras."};
        StringBuilder out = new StringBuilder("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>\nendobj\n");
        for (int i = 0; i < pages.length; i++) {
            String stream = "BT /F1 12 Tf 72 720 Td (" + pages[i] + ") Tj ET";
            out.append(3 + 2 * i).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /Contents ").append(4 + 2 * i).append(" 0 R >>\nendobj\n")
                    .append(4 + 2 * i).append(" 0 obj\n<< /Length ").append(stream.length()).append(" >>\nstream\n").append(stream)
                    .append("\nendstream\nendobj\n");
        }
        return out.append("7 0 obj\n<< /Title (" + TITLE + ") /Author (A. Reader) >>\nendobj\ntrailer\n<< /Root 1 0 R /Info 7 0 R >>\n%%EOF\n")
                .toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Uploads the PDF the way the app does and returns the paper id. */
    static String upload(String sessionId, byte[] pdf) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("echomind.origin") + "/api/onlyideas/upload_pdf").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Session-Id", sessionId);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=papers");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--papers\r\nContent-Disposition: form-data; name=\"pdf\"; filename=\"sparse.pdf\"\r\n"
                    + "Content-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(pdf);
            out.write("\r\n--papers--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("paper_id");
    }

    /** Converts the paper's two pages and follows the conversion to its end; returns the conversion id. */
    static String convert(String sessionId, String paperId) throws Exception {
        String id = TestAccounts.call("POST", "/api/onlyideas/mathpix/start", sessionId,
                new JSONObject().put("paper_id", paperId).put("page_count", 2)).getJSONObject("conversion").getString("conversion_id");
        while (!"completed".equals(TestAccounts.call("GET", "/api/onlyideas/mathpix/status?conversion_id=" + id, sessionId, null)
                .getJSONObject("conversion").getString("status"))) {
            Thread.sleep(10);
        }
        return id;
    }
}
