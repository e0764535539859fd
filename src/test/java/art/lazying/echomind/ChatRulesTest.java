/*
 * Drives the chat recorder's voice-activity rules from a fake amplitude source while stepping the
 * main looper's virtual clock. It reads the outcome from voiceState.state and from whether the
 * recorder field has been set to null.
 */
package art.lazying.echomind;

import static art.lazying.echomind.ChatTestSupport.newConversation;
import static art.lazying.echomind.ChatTestSupport.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.MediaRecorder;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    /** Speech needs 1200 or more for 180 ms unbroken; 700 keeps it; 900 ms below ends the turn (frames paused: they move the clock). */
    @Test
    public void voiceActivityThresholds() throws Exception {
        MainActivity activity = openChat("chatvad");
        newConversation(activity);
        ShadowChoreographer.setPaused(true);
        activity.startChatRecording();
        int[] level = {1100};
        // Swapping the recorder after startChatRecording lets the one-element array set each
        // amplitude that the polling reads.
        activity.recorder = new MediaRecorder(activity) {
            @Override
            public int getMaxAmplitude() {
                return level[0];
            }
        };
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, activity.voiceState.state);
        level[0] = 1300;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        level[0] = 0;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        level[0] = 1300;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Two 100 ms runs of 1300 split by a 0 never reach 180 ms unbroken, so the state stays 0.
        assertEquals(0, activity.voiceState.state);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The same run has now lasted 300 ms unbroken, which passes 180 ms.
        assertEquals(3, activity.voiceState.state);
        level[0] = 800;
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull(activity.recorder);
        level[0] = 600;
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        // 600 is below 700, but 800 ms of it is still short of 900 ms.
        assertNotNull(activity.recorder);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // After 1000 ms below 700 the turn ends and the recorder field becomes null.
        assertNull(activity.recorder);
    }
}
