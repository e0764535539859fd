/*
 * Drives the paper upload screen from start to finish under Robolectric. The test signs in a user,
 * opens OnlyIdeasActivity and answers its document-picker request twice through the shadow content
 * resolver: first with a text file, then with the two-page PDF from PapersTestSupport. It then
 * clicks upload and convert. Both steps go to the server named by echomind.origin, so waitFor
 * steps the main looper until the screen shows each result. The convert click comes only after
 * waitFor has seen convertButton enabled, and the paper list is checked only after the conversion
 * reports Completed.
 */
package art.lazying.echomind;

import static art.lazying.echomind.PapersTestSupport.find;
import static art.lazying.echomind.PapersTestSupport.text;
import static art.lazying.echomind.PapersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PapersUploadTest {

    /** What the document picker's provider tells about a picked file. */
    static BaseCursor document(String name, long size) {
        // Answers only the two columns a picked file is read through: DISPLAY_NAME maps to index
        // 0, SIZE to index 1 and any other column to -1. getString and getLong ignore the index,
        // so they return the name or size passed in, and isNull is false for every column.
        return new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : OpenableColumns.SIZE.equals(column) ? 1 : -1; }
            @Override public String getString(int column) { return name; }
            @Override public long getLong(int column) { return size; }
            @Override public boolean isNull(int column) { return false; }
            @Override public void close() { }
        };
    }

    /**
     * Registers a cursor and a byte stream for a content URI built from the name, then delivers
     * that URI as a RESULT_OK answer to the given picker request. The activity therefore reads the
     * file as if a provider had served it, with the size equal to bytes.length.
     */
    static void pick(OnlyIdeasActivity ideas, ShadowActivity.IntentForResult request, String name, byte[] bytes) {
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(ideas.getContentResolver()).setCursor(uri, document(name, bytes.length));
        shadowOf(ideas.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(ideas).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aPickedPdfIsUploadedAndConvertedToTheEnd() throws Exception {
        PapersTestSupport.signedIn();
        OnlyIdeasActivity ideas = Robolectric.buildActivity(OnlyIdeasActivity.class).setup().get();
        find(ideas.getWindow().getDecorView(), "Choose PDF").performClick();
        ShadowActivity.IntentForResult request = shadowOf(ideas).getNextStartedActivityForResult();
        // The picker request is recognised by its request code and asks only for the PDF MIME
        // type.
        assertEquals(5301, request.requestCode);
        assertEquals("application/pdf", request.intent.getType());

        // A text file is rejected: the status line asks for a PDF and the upload button stays
        // disabled.
        pick(ideas, request, "notes.txt", "plain notes".getBytes());
        assertEquals("Choose a PDF document.", text(ideas.uploadStatusView));
        assertFalse(ideas.uploadButton.isEnabled());

        pick(ideas, request, "sparse.pdf", PapersTestSupport.pdf());
        // The name line starts with the file name and a separator, and the activity appends more
        // text after it.
        assertTrue(text(ideas.fileNameView).startsWith("sparse.pdf · "));
        ideas.uploadButton.performClick();
        waitFor(() -> ideas.convertButton.isEnabled());
        assertEquals("Uploaded to your paper library.", text(ideas.uploadStatusView));

        ideas.convertButton.performClick();
        waitFor(() -> text(ideas.convertStatusView).startsWith("Completed"));
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Readable Paper Source", shadowOf(source).getTitle().toString());
        TextView readable = (TextView) ((android.view.ViewGroup) shadowOf(source).getView()).getChildAt(0);
        // The readable dialog holds a sentence from the first page but not the second page's
        // Results show sentence, so it shows less than the whole paper.
        assertTrue(text(readable).contains("The key problem is latency in dark scenes."));
        assertFalse(text(readable).contains("Results show"));
        // The paper list fills in asynchronously, so the test waits for a Reader entry before
        // checking for Discuss.
        waitFor(() -> find(ideas.paperListContainer, "Reader") != null);
        assertNotNull(find(ideas.paperListContainer, "Discuss"));
    }
}
