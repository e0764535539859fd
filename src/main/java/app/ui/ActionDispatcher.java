/*
 * Bundles many small callbacks into one class: each instance carries an owner, a payload and a
 * kind, and every interface method casts owner and payload to the types that callback needs.
 * Methods that serve more than one callback switch on kind to pick a branch. The other methods
 * assume one fixed meaning for owner and payload. An instance therefore has to be built with the
 * pairing the called method expects, or the casts fail with ClassCastException at call time. The
 * callbacks cover several jobs: loading stored events with their metadata, deleting events or
 * counting dropped ones, and filling request JSON. They also chain a messaging token request
 * through installation and RPC steps, collect device values, and post work to UI threads.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.agent.http.AgentApiClient;
import app.agent.ui.LayoutHost;
import app.reward.IntentHandler;
import app.reward.MessagingBridge;
import app.reward.SenderIds;

import art.lazying.echomind.AgentWorkspacesActivity;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasActivity;

import collections.StringMap;
import common.MultiAction;
import components.ComponentFactory;
import components.ComponentSpec;
import core.AppInstance;
import core.AppOptions;
import delivery.DeliveryFeatures;
import delivery.TokenRequest;
import events.EventRecordBuilder;
import eventstore.DatabaseFunction;
import eventstore.DropRecorder;
import eventstore.MetadataEntry;
import eventstore.SqliteEventStore;
import eventstore.StoreConfig;
import eventstore.StoredEvent;
import features.Feature;
import installations.InstallationToken;
import installations.InstallationsService;
import logging.DropReason;
import priority.Priority;
import push.MessagingClient;
import rpc.RpcClient;
import app.billing.AnalyticsLogger;
import services.CallAction;
import services.CallBuilder;
import support.NamedThreadFactory;
import sync.SyncBlock;
import taskutil.TaskResults;
import tasks.ApiResult;
import tasks.CompletionListener;
import tasks.ResultValidator;
import transport.TransportContext;
import versions.LibraryVersion;

import com.google.firebase.FirebaseCommonRegistrar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object satisfies all of these interfaces. Passing it where any of them is expected always
 * compiles, even when owner and payload do not fit that interface, so a mismatch only shows up as
 * a runtime cast failure.
 */
public final class ActionDispatcher implements LayoutHost, JsonConsumer, FailureCallback, ApiCall, StringCallback, CacheClearer, InputSource, CompletionListener, SyncBlock, ResultValidator, DatabaseFunction, ComponentFactory {
    /**
     * Branch selector for the methods that switch on it. The values tested here are 1, 9, 10, 13,
     * 14 and 17, and every other value falls to that method's default branch.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    /**
     * A single thread shared by every instance, so the installation-token continuations started by
     * kind 13 run one at a time in submission order.
     */
    private static final ExecutorService NETWORK_IO_EXECUTOR = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io"));

    /**
     * Arguments come in the order owner, kind, payload, which is not the field order. Kind 13
     * builds its follow-up as (appStore, 14, string).
     */
    public ActionDispatcher(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    @Override
    public InputStream open() throws FileNotFoundException {
        Context onlyIdeasActivity = (OnlyIdeasActivity) this.owner;
        Uri uri = (Uri) this.payload;
        int backgroundColor = OnlyIdeasActivity.backgroundColor;
        return onlyIdeasActivity.getContentResolver().openInputStream(uri);
    }

    @Override
    public Object apply(Object obj) {
        SqliteEventStore store = (SqliteEventStore) this.owner;
        TransportContext transportContext = (TransportContext) this.payload;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        StoreConfig config = store.config;
        // The first load is capped at batchSize, so this list can already be full before the loop
        // runs.
        ArrayList eventList = store.loadEvents(database, transportContext, config.batchSize);
        Priority[] priorities = Priority.values();
        int length = priorities.length;
        int i = 0;
        // Walks the priorities in declared order, skipping the context's own priority because it
        // was loaded above. It stops once no room is left. Example: batchSize 100 with 70 loaded
        // gives size 30 for the next priority; if that load returns 30 more, the next pass
        // computes 0 and breaks.
        while (true) {
            if (i >= length) {
                break;
            }
            Priority priority = priorities[i];
            if (priority != transportContext.priority) {
                int size = config.batchSize - eventList.size();
                if (size <= 0) {
                    break;
                }
                // Builds a context with the same backend name and extras as the original but the
                // priority of this pass, so only the priority differs between loads.
                androidx.activity.result.d_2 builder = TransportContext.builder();
                builder.setBackendName(transportContext.backendName);
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                builder.source = priority;
                builder.target = transportContext.extras;
                eventList.addAll(store.loadEvents(database, builder.build2(), size));
            }
            i++;
        }
        // Groups metadata rows by event id so each event can be rebuilt once with all of its
        // entries.
        HashMap map = new HashMap();
        // Produces a clause such as event_id IN (4,7,9). With no events loaded it becomes event_id
        // IN (), which SQLite accepts and which matches no rows.
        StringBuilder sb = new StringBuilder("event_id IN (");
        for (int i2 = 0; i2 < eventList.size(); i2++) {
            sb.append(((StoredEvent) eventList.get(i2)).id);
            // Writes a comma after every id except the last.
            if (i2 < eventList.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null, null, null);
        // The cursor is closed in finally, so it is released even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                long j = cursor.getLong(0);
                Set entries = (Set) map.get(j);
                if (entries == null) {
                    entries = new HashSet();
                    map.put(j, entries);
                }
                entries.add(new MetadataEntry(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        // Replaces each event that has metadata with a copy that carries it, in place through the
        // list iterator, so the batch keeps its order. Events without metadata rows stay exactly
        // as loaded.
        ListIterator iterator = eventList.listIterator();
        while (iterator.hasNext()) {
            StoredEvent storedEvent = (StoredEvent) iterator.next();
            long j2 = storedEvent.id;
            if (map.containsKey(j2)) {
                EventRecordBuilder eventBuilder = storedEvent.event.toBuilder();
                Iterator it = ((Set) map.get(j2)).iterator();
                while (it.hasNext()) {
                    MetadataEntry entry = (MetadataEntry) it.next();
                    eventBuilder.addMetadata(entry.name, entry.value);
                }
                TransportContext eventContext = storedEvent.context;
                // The rebuilt event keeps the stored id and context; only the event body gains the
                // metadata.
                iterator.set(new StoredEvent(j2, eventContext, eventBuilder.build()));
            }
        }
        return eventList;
    }

    @Override
    public void clear() {
        MainActivity mainActivity = (MainActivity) this.owner;
        StampedText request = (StampedText) this.payload;
        int inkColor = MainActivity.INK_COLOR;
        // The cleanup is posted to the UI thread because clear can be called from another
        // thread.
        mainActivity.runOnUiThread(new AccountCleanupRunnable(mainActivity, request, 3));
    }

    @Override
    public void handleTokenResult(ApiResult result) {
        switch (this.kind) {
            case 9:
                final ChatSettingsProvider provider = (ChatSettingsProvider) this.owner;
                final Context activity = (MainActivity) this.payload;
                // A failed task, a null token and a blank or whitespace-only token all take the
                // failure branch.
                if (result.isSuccessful() && result.getResult() != null && !((String) result.getResult()).trim().isEmpty()) {
                    // Both flags live in the echomind_native_push preferences. Each apply writes
                    // in the background, so this method does not wait for the disk.
                    activity.getSharedPreferences("echomind_native_push", Context.MODE_PRIVATE).edit().putBoolean("opted_in", true).apply();
                    activity.getSharedPreferences("echomind_native_push", Context.MODE_PRIVATE).edit().putBoolean("explicitly_disabled", false).apply();
                    final String bindingView = (String) result.getResult();
                    // The background task gets the application context rather than the activity,
                    // together with the provider and the token string.
                    final Context applicationContext = activity.getApplicationContext();
                    PushNotifications.executor.execute(new CommentUpdateTask(applicationContext, provider, bindingView, 14));
                } else {
                    // The failure text falls back in steps: the exception's message if there is
                    // one, a fixed "no token" text when there is no exception, and the generic
                    // text when the exception carries a null message.
                    String message = result.getException() == null ? "Firebase did not return a device token." : result.getException().getMessage();
                    if (message == null) {
                        message = "Could not enable push notifications.";
                    }
                    PushNotifications.postToMain(provider, false, message);
                }
                break;
            default:
                ((IntentHandler) this.owner).handle((Intent) this.payload);
                break;
        }
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        int i = this.kind;
        Object bindingView = this.payload;
        Object obj = this.owner;
        switch(i) {
            case 1: {
                MainActivity mainActivity = (MainActivity) obj;
                TextTriple translation = (TextTriple) bindingView;
                int inkColor = MainActivity.INK_COLOR;
                json.put("conversation_id", translation.first);
                json.put("client_message_id", translation.third);
                json.put("text", translation.second);
                json.put("source_language", mainActivity.settingsStore.getMotherTongueType());
                return;
            }
            default: {
                ChatRef bindingView2 = (ChatRef) obj;
                String str = (String) bindingView;
                int inkColor = MainActivity.INK_COLOR;
                json.put("conversation_id", bindingView2.id);
                json.put("title", str);
                return;
            }
        }
    }

    @Override
    public Object applyChanges() {
        switch(this.kind) {
            case 10: {
                VersionParcel uploader = (VersionParcel) this.owner;
                Iterable iterable = (Iterable) this.payload;
                SqliteEventStore store = (SqliteEventStore) uploader.eventStore;
                // Empty input is skipped, so no DELETE runs when there are no ids.
                if (iterable.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in " + SqliteEventStore.toIdList(iterable);
                    store.getDatabase().compileStatement(sql).execute();
                }
                return null;
            }
            default: {
                VersionParcel uploader = (VersionParcel) this.owner;
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.payload).entrySet()) {
                    DropRecorder recorder = (DropRecorder) uploader.dropRecorder;
                    // The map values must be Integer; each one is widened to long for recordDrop,
                    // and any other value type fails the cast.
                    long count = ((Integer) entry.getValue()).intValue();
                    String key = (String) entry.getKey();
                    ((SqliteEventStore) recorder).recordDrop(count, DropReason.INVALID_PAYLOD, key);
                }
                return null;
            }
        }
    }

    @Override
    public Object collectDeviceInfo(AccountStore store) {
        switch(this.kind) {
            case 17:
                String key = (String) this.owner;
                MultiAction check = (MultiAction) this.payload;
                Context context = (Context) store.a(Context.class);
                // Starts empty, so a null ApplicationInfo, an unmatched form factor or a null
                // installer all yield an empty value instead of null.
                String value = "";
                // Sub-kind 18 reads targetSdkVersion, 19 reads minSdkVersion, 20 reads the device
                // form factor, and any other sub-kind reads the installer package.
                switch(check.kind) {
                    case 18:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo != null) {
                            value = String.valueOf(applicationInfo.targetSdkVersion);
                            break;
                        }
                        break;
                    case 19:
                        ApplicationInfo minSdkInfo = context.getApplicationInfo();
                        if (minSdkInfo != null) {
                            value = String.valueOf(minSdkInfo.minSdkVersion);
                            break;
                        }
                        break;
                    case 20:
                        // Form factors are tested in the order tv, watch, auto, embedded, and the
                        // first match wins. A device reporting both the television and watch
                        // features gets tv. The embedded feature is only queried from API 26 up,
                        // and a device with none of these features keeps the empty value.
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            value = "tv";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            value = "watch";
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            value = "auto";
                        } else if (sdkInt >= 26 && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            value = "embedded";
                        }
                        break;
                    default:
                        // A null installer name leaves the value empty; only a non-null name is
                        // passed on.
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            value = FirebaseCommonRegistrar.a(installerPackageName);
                            break;
                        }
                        break;
                }
                return new LibraryVersion(key, value);
            default:
                String str = (String) this.owner;
                ComponentSpec component = (ComponentSpec) this.payload;
                // endSection sits in finally so every beginSection is paired even when the factory
                // throws. Both calls run on the same thread, as android.os.Trace requires.
                try {
                    Trace.beginSection(str);
                    return component.factory.collectDeviceInfo(store);
                } finally {
                    Trace.endSection();
                }
        }
    }

    @Override
    public void accept(String str) {
        MainActivity mainActivity = (MainActivity) this.owner;
        String str2 = (String) this.payload;
        mainActivity.languageCode = str;
        mainActivity.sendLiveInvite("accept", str2);
        mainActivity.openThread(str2);
    }

    @Override
    public Object handleResult(ApiResult result) {
        switch(this.kind) {
            case 13: {
                AccountStore appStore = (AccountStore) this.owner;
                ExecutorService executorService = (ExecutorService) this.payload;
                ApiResult next;
                if (!result.isSuccessful()) {
                    // A failed task with no exception still produces a failure, wrapped in an
                    // ExecutionException, so the next stage always receives a non-null cause.
                    next = TaskResults.failed(result.getException() != null ? result.getException() : new ExecutionException(new RuntimeException("Unexpected Error")));
                } else {
                    String str = (String) result.getResult();
                    // The token lookup continues only on success. The RPC stage's outcome then
                    // continues on the caller-supplied executor through an AttachmentTask holding
                    // the same string.
                    next = ((InstallationsService) appStore.fifth).getToken().continueOnSuccess(NETWORK_IO_EXECUTOR, new ActionDispatcher(appStore, 14, str)).continueWith(executorService, new AttachmentTask(3, str));
                }
                return next;
            }
            case 14: {
                AccountStore appStore = (AccountStore) this.owner;
                String token = (String) this.payload;
                AppInstance appInstance = (AppInstance) appStore.second;
                ApiResult next;
                if (!result.isSuccessful()) {
                    next = TaskResults.failed(result.getException() != null ? result.getException() : new ExecutionException(new RuntimeException("Unexpected Error")));
                } else {
                    // The installation token value becomes the last TokenRequest field, after the
                    // resolved sender id, the project id, the app id and the string carried over
                    // from kind 13.
                    String installationToken = ((InstallationToken) result.getResult()).value;
                    appInstance.ensureActive();
                    AppOptions options = appInstance.options;
                    String appId = options.appId;
                    appInstance.ensureActive();
                    String projectId = options.projectId;
                    String senderId = SenderIds.resolve(appInstance);
                    TokenRequest request = new TokenRequest(senderId, projectId, appId, token, installationToken);
                    RpcClient client = (MessagingClient) appStore.first;
                    // The call is marked autoResolve, declares the TOKEN delivery feature, wraps
                    // the client and request in a CallAction, and uses a fixed method key.
                    CallBuilder callBuilder = new CallBuilder();
                    callBuilder.autoResolve = true;
                    callBuilder.features = new Feature[]{DeliveryFeatures.TOKEN};
                    callBuilder.action = new CallAction(client, request, 19, false);
                    callBuilder.methodKey = 39001;
                    next = client.execute(0, callBuilder.build());
                }
                return next;
            }
            default: {
                MessagingBridge bridge = (MessagingBridge) this.owner;
                String str5 = (String) this.payload;
                // The removal holds the bridge's monitor, so it is serialized with any other code
                // that locks the same bridge object.
                synchronized (bridge) {
                    ((StringMap) bridge.pendingRequests).remove(str5);
                }
                return result;
            }
        }
    }

    @Override
    public void onFailure(int rounds, String game, String difficulty) {
        MainActivity mainActivity = (MainActivity) this.owner;
        SenderInfo friend = (SenderInfo) this.payload;
        int inkColor = MainActivity.INK_COLOR;
        // Connecting is attempted first. The send below still reports the socket as offline when
        // socketClient is null or send returns false.
        mainActivity.connectFriendsSocket();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "game_invite");
            object.put("dm_id", mainActivity.dmId);
            // group_id goes out as an empty string because this invite is addressed by dm_id and
            // friend_id.
            object.put("group_id", "");
            object.put("friend_id", friend.id);
            object.put("game", EchoMindRepository.normalizeGame(game));
            object.put("difficulty", EchoMindRepository.normalizeDifficulty(difficulty));
            // Clamps rounds to 1..20: 0 becomes 1, 35 becomes 20, and 7 stays 7.
            object.put("rounds", Math.max(1, Math.min(20, rounds)));
            // A fresh random nonce for each invite, so every send carries a distinct value.
            object.put("client_nonce", UUID.randomUUID().toString());
            WebSocketClient webSocketClient = mainActivity.socketClient;
            if (webSocketClient == null || !webSocketClient.send(object)) {
                Toast.makeText(mainActivity, "Friend socket is offline.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mainActivity, "Game challenge sent to " + mainActivity.getFriendDisplayName(friend) + ".", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(mainActivity, "Game invite failed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void attach(LinearLayout linearLayout) {
        AgentWorkspacesActivity agentWorkspacesActivity = (AgentWorkspacesActivity) this.owner;
        ThemePalette themePalette = (ThemePalette) this.payload;
        int initialState = AgentWorkspacesActivity.INITIAL_STATE;
        int backgroundColor = themePalette.background;
        linearLayout.setBackgroundColor(backgroundColor);
        AppUtils.setupEdgeToEdge(agentWorkspacesActivity, linearLayout, backgroundColor, backgroundColor);
    }

    /**
     * Does no work itself. It posts a DispatchTask carrying the result, list and logger to the
     * purchase flow's mainHandler, so the handling runs on that handler's thread.
     */
    public void postResult(g0.g_2 result, List list) {
        PurchaseFlow purchaseManager = (PurchaseFlow) this.owner;
        AnalyticsLogger analyticsLogger = (AnalyticsLogger) this.payload;
        purchaseManager.mainHandler.post(new DispatchTask(purchaseManager, result, list, analyticsLogger, 5));
    }

    @Override
    public InviteCode run() throws HttpErrorException, IOException, JSONException {
        MainActivity mainActivity = (MainActivity) this.owner;
        AutoAcceptSettings autoAcceptSettings = (AutoAcceptSettings) this.payload;
        EchoMindRepository repo = mainActivity.socialRepository;
        String userId = repo.requireSignedInUser();
        InviteCode inviteCode = EchoMindRepository.parseInvitationResponse("Invitation code was not generated.", AgentApiClient.postJson("/api/invite/generate", userId, autoAcceptSettings.toJson()));
        // Runs after the request and before both saves, using the user id captured before the
        // request. The code is then stored both as the latest invitation and in the saved
        // invitations.
        repo.ensureAccountUnchanged(userId);
        repo.saveLatestInvitation(userId, inviteCode);
        repo.saveInvitation(userId, inviteCode);
        return inviteCode;
    }
}
