/*
 * Tests live talk between two friends inside a DM. Peer serves as the friend's own friends socket:
 * it sends invite and caption frames, and Peer.next waits for the app's replies. The first test
 * grants recording and registers a speech recognition service so ShadowSpeechRecognizer can
 * deliver results. It then runs a sequence of invites, a held talk button, the end of the session
 * with its transcript, and a second invite answered by the app. The second test checks that peer
 * captions are broadcast to an installed glasses companion only while its preference is on.
 */
package art.lazying.echomind;

import static art.lazying.echomind.FriendsTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.dialog;
import static art.lazying.echomind.GroupsTestSupport.find;
import static art.lazying.echomind.GroupsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import app.ui.AiConsent;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class FriendsLiveTalkTest {

    static void touch(MainActivity activity, int action) {
        // A touch at (1,1) is dispatched straight to talkButton; ACTION_DOWN and ACTION_UP act as
        // press and release.
        activity.talkButton.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0));
    }

    @Test
    public void echoTalkIsDeclinedThenHeardInALanguageTalkedAndEndedWithATranscriptThenAccepted() throws Exception {
        // Grants RECORD_AUDIO and registers a service for the RecognitionService intent, so a
        // speech recognizer can be created under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech.test";
        service.serviceInfo.name = "speech.test.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        Account me = account("flive");
        Account bob = account("flivebob");
        befriend(bob, me);
        MainActivity activity = open(me);
        AiConsent.permissionGranted.set(true);
        openThread(activity, bob);
        String dm = activity.dmId;
        Peer peer = new Peer(bob);

        // A peer invite must set incomingInviteId to this thread and show Decline; declining sends
        // a decline frame back to the peer.
        peer.send(new JSONObject().put("type", "dm_live_invite").put("action", "invite").put("dm_id", dm).put("language", "en"));
        waitFor(() -> dm.equals(activity.incomingInviteId) && find(activity.contentLayout, "Decline") != null);
        click(activity.contentLayout, "Decline");
        peer.next("dm_live_invite", "decline");

        click(activity.contentLayout, "EchoTalk");
        click(dialog().getWindow().getDecorView(), "\u65E5\u672C\u8A9E");
        // The language picked in the dialog is sent as "ja" in the app's own invite, while the
        // peer's accept says "en".
        assertEquals("ja", peer.next("dm_live_invite", "invite").getString("language"));
        peer.send(new JSONObject().put("type", "dm_live_invite").put("action", "accept").put("dm_id", dm).put("language", "en"));
        // The peer's accept turns the thread live (liveDmId) and puts up talkButton.
        waitFor(() -> dm.equals(activity.liveDmId) && activity.talkButton != null);

        touch(activity, MotionEvent.ACTION_DOWN);
        // Pressing must send a floor frame naming this user as holder_id.
        assertEquals(me.id, peer.next("dm_live_floor", null).getInt("holder_id"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("hello bob.")));
        // A partial result shows in liveCaptionView. The final result after release goes to the
        // peer as a dm_message marked live.
        shadowOf(recognizer).triggerOnPartialResults(heard);
        assertEquals("hello bob.", activity.liveCaptionView.getText().toString());
        touch(activity, MotionEvent.ACTION_UP);
        shadowOf(recognizer).triggerOnResults(heard);
        JSONObject said = peer.next("dm_message", null);
        assertEquals("hello bob.", said.getJSONObject("message").getString("content"));
        assertTrue(said.getBoolean("live"));

        click(activity.contentLayout, "End");
        // Ending clears liveDmId and offers a Transcript button. Its started intent is used to
        // build EchoTalkTranscriptActivity, which must show "username: text".
        waitFor(() -> activity.liveDmId.isEmpty() && find(activity.contentLayout, "Transcript") != null);
        click(activity.contentLayout, "Transcript");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        EchoTalkTranscriptActivity transcript = Robolectric.buildActivity(EchoTalkTranscriptActivity.class, opened).setup().get();
        waitFor(() -> transcript.loaded);
        assertNotNull(find(transcript.body, me.name + ": hello bob."));

        peer.send(new JSONObject().put("type", "dm_live_invite").put("action", "invite").put("dm_id", dm).put("language", "en"));
        waitFor(() -> find(activity.contentLayout, "Accept") != null);
        // Accepting also asks for a language, and the app answers the peer with an accept frame.
        click(activity.contentLayout, "Accept");
        click(dialog().getWindow().getDecorView(), "\u65E5\u672C\u8A9E");
        peer.next("dm_live_invite", "accept");
        // After the reload, a peer partial must appear in peerCaptionView while liveDmId still
        // names the thread.
        waitFor(() -> !activity.dmLoading);
        peer.send(new JSONObject().put("type", "dm_live_partial").put("dm_id", dm).put("text", "welcome back"));
        waitFor(() -> activity.peerCaptionView != null && "welcome back".equals(activity.peerCaptionView.getText().toString()));
        assertEquals(dm, activity.liveDmId);
    }

    @Test
    public void liveTranslationGoesToTheGlassesOnlyWhileTheSwitchIsOn() throws Exception {
        PackageInfo glasses = new PackageInfo();
        glasses.packageName = "art.lightmind.mobile";
        // Installing the companion package makes each peer caption go out as a broadcast, with the
        // caption text under lm_body.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(glasses);
        Account me = account("fglass");
        Account bob = account("fglassbob");
        befriend(bob, me);
        MainActivity activity = open(me);
        AiConsent.permissionGranted.set(true);
        openThread(activity, bob);
        Peer peer = new Peer(bob);
        click(activity.contentLayout, "EchoTalk");
        click(dialog().getWindow().getDecorView(), "\u65E5\u672C\u8A9E");
        peer.next("dm_live_invite", "invite");
        peer.send(new JSONObject().put("type", "dm_live_invite").put("action", "accept").put("dm_id", activity.dmId).put("language", "en"));
        waitFor(() -> activity.peerCaptionView != null);

        peer.send(new JSONObject().put("type", "dm_live_partial").put("dm_id", activity.dmId).put("text", "bonjour"));
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        Intent hud = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("art.lightmind.mobile.action.COMPANION_HUD", hud.getAction());
        assertEquals("bonjour", hud.getStringExtra("lm_body"));

        // With glass_companion_enabled turned off, the next caption still shows on screen, but the
        // broadcast count stays at 1.
        activity.getSharedPreferences("echomind_native", 0).edit().putBoolean("glass_companion_enabled", false).commit();
        peer.send(new JSONObject().put("type", "dm_live_partial").put("dm_id", activity.dmId).put("text", "salut"));
        waitFor(() -> "salut".equals(activity.peerCaptionView.getText().toString()));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
