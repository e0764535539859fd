/*
 * Covers joining a group by link. Two accounts open the group link and request to join. The
 * owner's info dialog shares the link, shows it with a QR code that must decode to the same text,
 * and lists the requests so the first can be approved and the second rejected. The outcome is read
 * back per account through the group profile status.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsLinkTest {

    /**
     * Opens /group/id as a view intent, waits for the join dialog's "Request to Join", taps it,
     * and waits for "Request Pending".
     */
    static void askToJoin(String sessionId, String groupId) throws Exception {
        MainActivity activity = open(sessionId);
        activity.openIntentLink(new Intent(Intent.ACTION_VIEW, Uri.parse("/group/" + groupId)));
        waitFor(() -> activity.dialog != null && activity.dialog.isShowing() && find(activity.dialog.getWindow().getDecorView(), "Request to Join") != null);
        click(activity.dialog.getWindow().getDecorView(), "Request to Join");
        waitFor(() -> find(activity.dialog.getWindow().getDecorView(), "Request Pending") != null);
    }

    static String status(String sessionId, String groupId) throws Exception {
        // Reads this account's membership status in the group from the profile endpoint.
        return TestAccounts.call("GET", "/api/groups/" + groupId + "/profile", sessionId, null).getJSONObject("user").getString("status");
    }

    @Test
    public void sharesALinkThatOthersOpenToAskToJoinAndAdminsReview() throws Exception {
        String sessionId = TestAccounts.signedIn("glink");
        String groupId = createGroup(sessionId, "Open house");
        String first = TestAccounts.signedIn("gjoin1");
        String second = TestAccounts.signedIn("gjoin2");
        askToJoin(first, groupId);
        askToJoin(second, groupId);
        assertEquals("pending", status(first, groupId));

        MainActivity owner = GroupsInfoTest.openInfo(sessionId, "Open house");
        click(owner.groupInfoDialog.getWindow().getDecorView(), "Share");
        // Share starts a chooser, and its wrapped intent carries text ending in the group path.
        Intent share = shadowOf(owner).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/group/" + groupId));
        click(owner.groupInfoDialog.getWindow().getDecorView(), "Invite / QR");
        // The dialog's view containing "http" is the shown invite link.
        assertTrue(find(dialog().getWindow().getDecorView(), "http") .getText().toString().endsWith("/group/" + groupId));
        ArrayList<View> qr = new ArrayList<>();
        // The QR image is found by its content description, not by text.
        dialog().getWindow().getDecorView().findViewsWithText(qr, "Group QR code", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.get(0)).getDrawable()).getBitmap();
        // The bitmap's pixels are copied out so ZXing can binarize and decode them.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The decoded QR text must equal the link shown in the dialog.
        assertEquals(find(dialog().getWindow().getDecorView(), "http").getText().toString(), decoded);

        // The button label counts the two pending requests.
        click(owner.groupInfoDialog.getWindow().getDecorView(), "Requests (2)");
        waitFor(() -> find(dialog().getWindow().getDecorView(), "Approve") != null);
        // The first Approve acts on the first request, which the statuses below show is the first
        // account.
        click(dialog().getWindow().getDecorView(), "Approve");
        // A Reject must still be present after approval, leaving one request for the next tap.
        waitFor(() -> "Request approved.".equals(ShadowToast.getTextOfLatestToast()) && find(dialog().getWindow().getDecorView(), "Reject") != null);
        click(dialog().getWindow().getDecorView(), "Reject");
        waitFor(() -> "Request rejected.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("member", status(first, groupId));
        assertEquals("rejected", status(second, groupId));
    }
}
