/*
 * Checks that an invitation can be tied to an existing group. The account panel's group picker
 * lists the groups, and the chosen group's id is stored as the tag of the group name field. The
 * code generated afterwards must carry that id as autoGroupId.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.press;
import static art.lazying.echomind.AccountTestSupport.waitFor;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitesGroupTest {

    @Test
    public void anInvitationAddsTheNewMemberToAnExistingGroup() throws Exception {
        MainActivity activity = AccountProfileTest.accountPanel("invgrp");
        String group = GroupsTestSupport.createGroup(activity.settingsStore.getSessionId(), "Crew");
        View panel = activity.contentLayout;
        press(panel, "Add the new member to a group");
        press(panel, "Choose existing group");
        // The picker must list two items; item 1 is chosen, and it must map to the id of the group
        // created above.
        waitFor(() -> dialog() != null && dialog().getListView() != null && shadowOf(dialog()).getItems().length == 2);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(group, activity.profileViews.groupNameInput.getTag());

        press(panel, "Generate code");
        waitFor(() -> activity.draftText.equals("Invitation code generated and cached."));
        assertEquals(group, activity.latestInviteCode.autoGroupId);
    }
}
