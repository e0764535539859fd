/*
 * Click handler for actions on one AI message in a given language, selected by mode. Refetch and
 * voice pass straight to the activity. Delete removes the enhancement locally, re-renders the
 * thread if it is on screen, then asks the socket to delete it on the server.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class MessageActionListener implements View.OnClickListener {
    /** Selects the action: 0 refetches the language, 1 requests a voice, otherwise deletes an enhancement. */
    private final int mode;
    private final MainActivity activity;
    private final AiMessageRef message;
    private final String text;

    public MessageActionListener(MainActivity a, AiMessageRef m, String language, int mode) {
                this.mode = mode;this.activity=a; this.message=m; this.text=language;       }
    @Override public void onClick(View v){switch(mode){case 0:refetchClick(v);break;case 1:voiceClick(v);break;default:deleteClick(v);}}
    private void refetchClick(View v) {
        MainActivity a = activity;
        // Passes true as the third argument for every click made through this handler.
        a.refetchMessageLanguage(message, text, true);
    }

    private void voiceClick(View v) {
        MainActivity a = activity;
        a.requestVoiceGeneration(message, text);
    }

    private void deleteClick(View v) {
        MainActivity a = activity;
        AiMessageRef ref = message;
        // A server id of zero or below means the message has not synced, so nothing is deleted.
        if (ref.serverId <= 0) { Toast.makeText(a, "Message must sync before delete.", Toast.LENGTH_SHORT).show(); return; }
            String language = EchoMindRepository.normalizeLanguage(text);
            String conversationId = a.conversationStore.store.getActiveChatConversationId();
            // The local removal happens first and stays even if the socket request is not sent.
            a.conversationStore.removeEnhancement(ref.serverId, conversationId, language);
            // Only re-renders when the chat screen (mode 3) shows the thread view.
            if (a.screenMode == 3 && "thread".equals(a.chatView)) {
                a.renderMessages(conversationId);
            }
            boolean sent=a.sendSocketRequest("delete_enhancement_for_message", new EnhancementPayloadWriter(ref, language, 1));
            // The toast reports the socket result: a named-language success, or a local-only
            // removal.
            Toast.makeText(a, sent ? "Deleted " + MainActivity.nativeLanguageName(language) + " enhancement." : "Removed locally; Chat socket is offline.", Toast.LENGTH_SHORT).show();
        }
    }
