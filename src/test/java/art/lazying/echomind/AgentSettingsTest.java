/*
 * Opens the Agent settings dialog from the menu, with one thread created beforehand, and turns
 * auto session naming off. The test then checks that both the screen's agentSettings and the
 * server's settings route show it off.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;
import art.lazying.echomind.agent.AgentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentSettingsTest {

    @Test
    public void autoSessionNamingIsSaved() throws Exception {
        String sessionId = TestAccounts.signedIn("agset");
        AgentTestSupport.thread(sessionId, "Settings");
        AgentActivity agent = AgentTestSupport.open(sessionId);
        agent.menuButton.performClick();
        // The first menu item opens settings; dialog() then returns that newer dialog.
        shadowOf(dialog()).clickOnItem(0);
        View settings = dialog().getWindow().getDecorView();
        Switch naming = (Switch) find(settings, "Auto-name new sessions");
        // The setting starts on, so one click turns it off.
        assertTrue(naming.isChecked());
        naming.performClick();
        // The "Setting saved." text marks the finished save before either value is checked.
        waitFor(() -> find(settings, "Setting saved.") != null);
        assertFalse(agent.agentSettings.autoSessionNaming);
        assertFalse(TestAccounts.call("GET", "/api/agent/settings", sessionId, null).getJSONObject("settings").getBoolean("auto_session_naming"));
    }
}
