/*
 * Exercises MainActivity's chat features. It covers socket reconnects, conversation list paging
 * and menu actions, a rename made from another session and picked up by delta sync, text sends
 * with offline queueing, voice turns with recording and playback, enhancements with audio and an
 * explanation retry, memory items and compaction, saved controls with reporting, and dictation.
 * Each test opens the chat through openChat with its own username prefix, and most start a fresh
 * conversation. Timed behaviour is driven by idling the main looper for set durations.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AccountTestSupport.hinted;
import static art.lazying.echomind.ChatTestSupport.described;
import static art.lazying.echomind.ChatTestSupport.newConversation;
import static art.lazying.echomind.ChatTestSupport.openChat;
import static art.lazying.echomind.ChatTestSupport.reply;
import static art.lazying.echomind.ChatTestSupport.send;
import static art.lazying.echomind.FriendsTestSupport.secondSession;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.clickInDialog;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GroupsTestSupport.firstInput;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import app.ui.AiMessageRef;
import app.ui.ChatRef;
import art.lazying.echomind.FriendsTestSupport.Peer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void chatSocketConnectsOnStartAndReconnectsAfterAClose() throws Exception {
        MainActivity activity = openChat("chatws");
        ((okhttp3.WebSocket) activity.chatSocket.socket).close(1000, "gone");
        // The client closes with the normal code 1000; the activity then reports the close in
        // draftText.
        waitFor(() -> activity.draftText.startsWith("Chat socket closed"));
        assertFalse(activity.chatSocketConnected);
        // Idling 3 seconds lets a delayed reconnect run, after which the socket reports connected
        // again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(() -> activity.chatSocketConnected);
    }

    @Test
    public void conversationsPageOpenRenameTitlePinClearAndDelete() throws Exception {
        MainActivity activity = openChat("chatconv");
        // 21 conversations is one more than the 20 that the refreshed first page holds.
        for (int i = 0; i < 21; i++) {
            activity.startConversation("Topic " + i);
        }
        waitFor(() -> activity.conversationStore.loadConversations().size() == 21 && !activity.conversationLoad.failed);
        // Back then Refresh reloads from the server: 20 conversations and conversationsHasMore
        // set.
        click(activity.contentLayout, "Back");
        click(activity.contentLayout, "Refresh chat");
        waitFor(() -> activity.conversationStore.loadConversations().size() == 20 && activity.conversationsHasMore);
        // "More conversations" loads the 21st and clears the flag.
        click(activity.contentLayout, "More conversations");
        waitFor(() -> activity.conversationStore.loadConversations().size() == 21 && !activity.conversationsHasMore);
        ((View) find(activity.contentLayout, "Topic 3").getParent()).performClick();
        // The opened conversation's id is kept for the later menu checks and the delete check.
        String id = activity.conversationStore.getActiveConversation().id;
        waitFor(() -> "thread".equals(activity.chatView) && !activity.conversationLoad.failed);

        described(activity.contentLayout, "Conversation menu").performClick();
        // Menu item 2 opens a rename prompt; the positive button applies "Trip plans".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        firstInput(dialog().getWindow().getDecorView()).setText("Trip plans");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Trip plans", activity.conversationStore.getActiveConversation().title);
        described(activity.contentLayout, "Conversation menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Right after item 3 the title starts with "Conversation ", and the wait then sees it
        // return to "Trip plans".
        assertTrue(activity.conversationStore.getActiveConversation().title.startsWith("Conversation "));
        waitFor(() -> "Trip plans".equals(activity.conversationStore.getActiveConversation().title));
        described(activity.contentLayout, "Conversation menu").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // After item 1, isFriendIdPresent reports the conversation's id.
        assertTrue(activity.isFriendIdPresent(id));

        click(activity.contentLayout, "Older");
        // With no older history, "Older" only sets "No more messages.".
        assertEquals("No more messages.", activity.draftText);
        click(activity.contentLayout, "Controls");
        // The neutral button in Controls clears the chat on this device only.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Chat cleared locally.", activity.draftText);

        described(activity.contentLayout, "Conversation menu").performClick();
        // Item 4 and confirmation delete the conversation: the list view no longer shows it and
        // the store has no entry with its id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "list".equals(activity.chatView) && find(activity.contentLayout, "Trip plans") == null);
        for (ChatRef chat : activity.conversationStore.loadConversations()) {
            assertFalse(id.equals(chat.id));
        }
    }

    @Test
    public void conversationRenamedFromASecondSessionIsRetitledByTheDeltaPass() throws Exception {
        MainActivity activity = openChat("chatdelta");
        String id = newConversation(activity);
        waitFor(() -> !activity.conversationLoad.done);
        click(activity.contentLayout, "Back");
        ((okhttp3.WebSocket) activity.chatSocket.socket).close(1000, "gone");
        // With this activity's socket closed, the rename cannot reach it live, so only the delta
        // pass can bring it in.
        waitFor(() -> !activity.chatSocketConnected);
        Peer other = new Peer(secondSession(activity));
        other.send(new JSONObject().put("type", "rename_conversation").put("conversation_id", id).put("title", "Renamed elsewhere"));
        // Waiting for conversations_list puts the rename behind a full server round trip before
        // the sync starts.
        other.send(new JSONObject().put("type", "get_conversations"));
        other.next("conversations_list", null);
        activity.startDeltaSync(true, false);
        waitFor(() -> find(activity.contentLayout, "Renamed elsewhere") != null);
        // Index 0 is the only conversation here.
        assertEquals("Renamed elsewhere", activity.conversationStore.loadConversations().get(0).title);
    }

    @Test
    public void textGetsAnAiReplyAndOfflineTextWaitsForTheReconnect() throws Exception {
        MainActivity activity = openChat("chattext");
        String id = newConversation(activity);
        // send returns the reply, whose content holds the quoted word "apples".
        assertTrue(send(activity, "I like green apples").content.contains("\"apples\""));

        ((okhttp3.WebSocket) activity.chatSocket.socket).close(1000, "offline");
        // With the socket closed, a send is stored locally instead of going out.
        waitFor(() -> !activity.chatSocketConnected);
        activity.chatInput.setText("Bananas are yellow");
        click(activity.contentLayout, "Send");
        assertTrue(activity.draftText.startsWith("Saved locally"));
        // Index 2 is the third message: the first sent text and its reply fill 0 and 1.
        AiMessageRef queued = activity.conversationStore.loadMessages(id).get(2);
        assertTrue(queued.mine && queued.queued);
        // After the 3-second reconnect the queued text is sent and answered, and no message stays
        // queued.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(() -> reply(activity, id).content.contains("\"bananas\""));
        for (AiMessageRef message : activity.conversationStore.loadMessages(id)) {
            assertFalse(message.queued);
        }
    }

    @Test
    public void voiceTurnIsRecordedTranscribedAnsweredAndPlayed() throws Exception {
        MainActivity activity = openChat("chatvoice");
        String id = newConversation(activity);
        // RECORD_AUDIO is granted before the tap so recording can start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Any played source reports a 300 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        waitFor(() -> activity.chatOnline && activity.connecting);
        described(activity.contentLayout, "Voice turn").performClick();
        assertNotNull(activity.recorder);
        // 2048 bytes are written to the recording file so it is not empty when the turn is
        // processed.
        Files.write(activity.recordingFile.toPath(), new byte[2048]);
        int[] level = {3000};
        // The recorder is swapped for one whose amplitude comes from level, so the test controls
        // loud and quiet input.
        activity.recorder = new MediaRecorder(activity) {
            @Override
            public int getMaxAmplitude() {
                return level[0];
            }
        };
        // After 400 ms of level 3000, state is 3.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(3, activity.voiceState.state);
        // Amplitude 0 for 1200 ms ends the recording; the wait expects state 5 and a created
        // player.
        level[0] = 0;
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        waitFor(() -> activity.voiceState.state == 5 && activity.mediaPlayer != null);
        assertTrue(activity.conversationStore.loadMessages(id).get(0).content.startsWith("Voice message of"));
        assertTrue(reply(activity, id).content.startsWith("You said"));
        // One second outlasts the 300 ms clip, so playback ends, the player is cleared and the
        // voice turn ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> !activity.voiceState.active && activity.mediaPlayer == null);

        // A new voice turn is started so that onDestroy has a live recorder to release, which its
        // shadow state confirms.
        described(activity.contentLayout, "Play audio").performClick();
        described(activity.contentLayout, "Voice turn").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.voiceState.active && activity.recorder != null);
        MediaRecorder held = activity.recorder;
        activity.onDestroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(held)).getState());
    }

    @Test
    public void enhancementItsVoiceAndTheExplanationWithRetry() throws Exception {
        MainActivity activity = openChat("chatenh");
        String id = newConversation(activity);
        ((SharedPreferences) activity.settingsStore.second).edit()
                .putString(activity.settingsStore.sessionScopedKey("dm_enhancement_languages_json"), "[\"french\"]").commit();
        // With French stored as the session's enhancement language, the reply offers "+ Fran",
        // which adds a "[french]" version.
        send(activity, "The cat sleeps");
        click(activity.contentLayout, "+ Fran");
        waitFor(() -> find(activity.contentLayout, "[french] You said") != null);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        described(activity.contentLayout, "Play enhancement voice").performClick();
        // Waits for a player and for a non-empty audio URL built from the reply's French
        // enhancement data.
        waitFor(() -> activity.mediaPlayer != null && !MainActivity.buildAudioUrl(MainActivity.findEnhancementData(reply(activity, id), "french")).isEmpty());

        // With French as mother tongue the explanation fails and offers "Try again"; a retry opens
        // a new dialog that offers it again.
        activity.settingsStore.setMotherTongueType("french");
        explain(activity);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> find(failed.getWindow().getDecorView(), "Try again") != null);
        click(failed.getWindow().getDecorView(), "Try again");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed
                && find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Try again") != null);
        // With English as mother tongue the explanation shows a "Vocabulary" section.
        activity.settingsStore.setMotherTongueType("english");
        explain(activity);
        AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> find(explained.getWindow().getDecorView(), "Vocabulary") != null);
    }

    private static void explain(MainActivity activity) {
        described(activity.contentLayout, "More actions").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item whose id is 1, skipping the popup's own
        // click handling.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
    }

    @Test
    public void memoryItemsAreAddedLoadedAndCompacted() throws Exception {
        MainActivity activity = openChat("chatmem");
        newConversation(activity);
        ((SharedPreferences) activity.settingsStore.second).edit().putInt("chat_user_compact_threshold", 1).commit();
        // The compact threshold of 1 is set before the items are added; each addition waits for
        // the count to grow by one before the next.
        for (String item : new String[] {"Likes tea", "Lives in Oslo"}) {
            int before = activity.userMemoryCount;
            click(activity.contentLayout, "Memory");
            clickInDialog("Add user memory");
            firstInput(dialog().getWindow().getDecorView()).setText(item);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> activity.userMemoryCount == before + 1);
        }
        click(activity.contentLayout, "Memory");
        clickInDialog("Add conversation memory");
        firstInput(dialog().getWindow().getDecorView()).setText("Trip in May");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.conversationMemoryCount == 1);
        click(activity.contentLayout, "Memory");
        clickInDialog("Compact user memory");
        // Compaction folds both items into one summary item that lists them in order.
        waitFor(() -> activity.memorySummary.contains("Summary: Likes tea; Lives in Oslo") && activity.userMemoryCount == 1);

        ((SharedPreferences) activity.settingsStore.second).edit().putInt("chat_conv_compact_threshold", 1).commit();
        // The conversation threshold is also set to 1 before using the Settings tab's memory
        // section.
        click(activity.tabBar, "Settings");
        find(activity.contentLayout, "Refresh memory").performClick();
        assertEquals("Loading memory items...", activity.draftText);
        // For each field, the button after it is pressed once while empty, leaving draftText
        // unchanged, then again with text, which adds an item.
        for (String hint : new String[] {"User memory item", "Conversation memory item"}) {
            EditText input = hinted(activity.contentLayout, hint);
            ViewGroup section = (ViewGroup) input.getParent();
            String before = activity.draftText;
            section.getChildAt(section.indexOfChild(input) + 1).performClick();
            assertEquals(before, activity.draftText);
            input.setText("Flight at nine");
            section.getChildAt(section.indexOfChild(input) + 1).performClick();
        }
        // Each list now holds two items, so both compactions below have work to do.
        waitFor(() -> activity.userMemoryCount == 2 && activity.conversationMemoryCount == 2);
        click(activity.contentLayout, "Compact user memory");
        click(activity.contentLayout, "Compact conversation memory");
        // The user summary then also names the conversation items "Trip in May" and "Flight at
        // nine".
        waitFor(() -> activity.userMemoryCount == 1 && activity.memorySummary.contains("Summary: Trip in May; Flight at nine"));
    }

    @Test
    public void controlsAreSavedAndAnAiResponseCanBeReported() throws Exception {
        MainActivity activity = openChat("chatctl");
        newConversation(activity);
        send(activity, "Hello there");
        click(activity.contentLayout, "Controls");
        AlertDialog controls = dialog();
        ((Switch) find(controls.getWindow().getDecorView(), "Continuous conversation mode")).setChecked(true);
        // The first field in Controls takes the idle seconds, here 7.
        firstInput(controls.getWindow().getDecorView()).setText("7");
        controls.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.settingsStore.isChatContinuousMode());
        assertEquals(7, activity.settingsStore.getChatIdleSeconds());
        // Saving also turns on continuous mode in voiceState, not just in settingsStore.
        assertTrue(activity.voiceState.continuousMode);

        described(activity.contentLayout, "AI message actions").performClick();
        AlertDialog actions = dialog();
        // The first action opens a further dialog for reporting the reply.
        shadowOf(actions).clickOnItem(0);
        assertNotSame(actions, dialog());
    }

    @Test
    public void dictationWritesIntoTheComposerAndItsLanguageIsPicked() throws Exception {
        MainActivity activity = openChat("chatdict");
        newConversation(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A registered RecognitionService lets the recognizer be created under Robolectric.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        activity.chatInput.setText("Note:");
        View mic = described(activity.contentLayout, "Dictate");
        mic.performClick();
        assertTrue(activity.dictation.listening);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("buy milk")));
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(results);
        // Results are appended after the existing text with a space: "Note:" becomes "Note: buy
        // milk".
        ShadowLooper.idleMainLooper();
        assertEquals("Note: buy milk", activity.chatInput.getText().toString());
        assertFalse(activity.dictation.listening);

        // A long press asks which languages are supported; picking the first offered, fr-FR,
        // stores it as the dictation locale.
        mic.performLongClick();
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerSupportResult(
                new RecognitionSupport.Builder().setInstalledOnDeviceLanguages(List.of("fr-FR", "en-US")).build());
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("fr-FR", activity.getSharedPreferences("echomind_native_dictation", 0).getString("locale", ""));
    }
}
