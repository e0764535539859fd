package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.click;
import static art.lazying.echomind.GroupsTestSupport.waitFor;

import android.view.View;
import android.view.ViewGroup;
import app.ui.AiConsent;
import app.ui.AiMessageRef;
import org.robolectric.Robolectric;

/** Steps the chat tests share: a signed-in app on the chat tab, a new conversation, icon buttons. */
final class ChatTestSupport {

    private ChatTestSupport() {
    }

    /** A new user's app, AI processing allowed, on the chat tab with its socket open and its first sync pass done. */
    static MainActivity openChat(String prefix) throws Exception {
        TestAccounts.signedIn(prefix);
        AiConsent.permissionGranted.set(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.authState == 3);
        click(activity.tabBar, "Chat");
        waitFor(() -> activity.chatSocketConnected && activity.conversationsLoaded && !activity.isFirstRun);
        return activity;
    }

    /** Creates a conversation with the "New chat" button; returns its id once it is open. */
    static String newConversation(MainActivity activity) throws Exception {
        click(activity.contentLayout, "New chat");
        waitFor(() -> "thread".equals(activity.chatView) && activity.conversationStore.getActiveConversation() != null);
        return activity.conversationStore.getActiveConversation().id;
    }

    /** Sends text from the composer and waits for EchoMind's reply. */
    static AiMessageRef send(MainActivity activity, String text) throws Exception {
        activity.chatInput.setText(text);
        click(activity.contentLayout, "Send");
        String id = activity.conversationStore.getActiveConversation().id;
        waitFor(() -> reply(activity, id) != null);
        return reply(activity, id);
    }

    static AiMessageRef reply(MainActivity activity, String conversationId) {
        AiMessageRef last = null;
        for (AiMessageRef message : activity.conversationStore.loadMessages(conversationId)) {
            if (!message.mine && message.serverId > 0) last = message;
        }
        return last;
    }

    /** The view whose content description starts with the text. */
    static View described(View root, String description) {
        CharSequence own = root.getContentDescription();
        if (own != null && own.toString().startsWith(description)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = described(((ViewGroup) root).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }
}
