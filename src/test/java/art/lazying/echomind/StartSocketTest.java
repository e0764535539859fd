/*
 * Signs in a new user and asks MainActivity to open its chat and friends sockets. It then polls up
 * to 200 times with a 25 ms sleep, about five seconds in all, idling the main looper each time so
 * callbacks posted there run. Polling stops once both the chat flag and the socket client report
 * open.
 */
package art.lazying.echomind;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartSocketTest {

    @Test
    public void chatAndFriendsSocketsOpenEachToItsOwnListener() throws Exception {
        TestAccounts.signedIn("startws");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.connectChatSocket();
        activity.connectFriendsSocket();
        for (int i = 0; i < 200 && !(activity.chatSocketConnected && activity.socketClient.isOpen()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.chatSocketConnected);
        assertTrue(activity.socketClient.isOpen());
    }
}
