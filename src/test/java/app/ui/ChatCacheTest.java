/*
 * Checks the local chat cache that EchoMindRepository keeps through AccountStore: how many
 * messages it keeps, how local-only conversations and the active conversation id are handled on
 * reload, and how a batch of sync events that ends in a delete is applied.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatCacheTest {

    /** Live messages keep the last 200; blank ones are dropped; local conversations are pruned. */
    @Test
    public void localChatCacheCaps() throws Exception {
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        EchoMindRepository repository = new EchoMindRepository(store);
        // Ids 1 to 205 are stored; keeping the last 200 leaves ids 6 to 205 (205 - 200 + 1 = 6).
        for (int id = 1; id <= 205; id++) {
            repository.applyServerMessage("conv-1", new JSONObject().put("id", id).put("type", "ai").put("content", "Reply " + id));
        }
        // Whitespace-only content is not stored, so the count stays at 200.
        repository.applyServerMessage("conv-1", new JSONObject().put("id", 206).put("type", "ai").put("content", " "));
        List<AiMessageRef> messages = repository.loadMessages("conv-1");
        assertEquals(200, messages.size());
        assertEquals(6, messages.get(0).serverId);
        assertEquals(205, messages.get(199).serverId);

        ArrayList<ChatRef> conversations = new ArrayList<>();
        // The "local-" conversation is dropped, while "conv-1" is kept.
        conversations.add(new ChatRef(1, "local-7", "Draft", ""));
        conversations.add(new ChatRef(200, "conv-1", "Kept", ""));
        repository.saveConversations(conversations);
        // The active id points at the conversation that is pruned, and after the reload it is
        // expected to be cleared to "".
        store.setActiveChatConversationId("local-7");
        // A fresh repository reads from the store, so the pruning is visible in what was saved,
        // not only in the first instance's memory.
        List<ChatRef> kept = new EchoMindRepository(store).loadConversations();
        assertEquals(1, kept.size());
        assertEquals("conv-1", kept.get(0).id);
        assertEquals("", store.getActiveChatConversationId());
    }

    /** A conversation deleted later in the same sync batch keeps none of the messages before it. */
    @Test
    public void deleteInSyncBatchDropsEarlierMessages() throws Exception {
        EchoMindRepository repository = new EchoMindRepository(new AccountStore(RuntimeEnvironment.getApplication()));
        ArrayList<CacheEntry> events = new ArrayList<>();
        // Event 1 upserts a message into conv-9 and event 2 deletes conv-9, so applying the batch
        // in order leaves no messages for it.
        events.add(new CacheEntry(1, "chat_message", "upsert", new JSONObject().put("conversation_id", "conv-9")
                .put("message_id", 1).put("message", new JSONObject().put("id", 1).put("type", "ai").put("content", "Hi"))));
        events.add(new CacheEntry(2, "conversation", "delete", new JSONObject().put("conversation_id", "conv-9")));
        repository.applyChatEvents(events);
        assertEquals(0, repository.loadMessages("conv-9").size());
    }
}
