/*
 * Builds and drives an Android UI for personal and organization workspaces and the requests
 * exchanged in them. It shows either as its own Dialog at 90% of the screen height or inside a
 * LayoutHost, and it can be paired with a host composer EditText. State sits in mutable fields:
 * the loaded overview JSON, the chosen workspace and item, per-item drafts and unconfirmed
 * actions. User actions end in load or loadConversation, which set loading, disable the lists and
 * hand a task to the executor with the workspace and signed-in id captured at that moment.
 * renderWorkspaces and renderRequestDialog rebuild their containers from the current overview on
 * each call.
 */
package app.agent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.tasks.HandlerHost;
import app.text.TextCallbacks;
import app.ui.AudioEncodeTask;
import app.ui.ClickRouter;
import app.ui.UiTask5;
import app.ui.DismissListener;
import app.ui.HttpErrorException;
import app.ui.ClickAction2;
import app.ui.PasswordDialogListener;
import app.ui.TaskWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is public and mutable, and the helper task classes constructed with this read and
 * write them directly, so renaming or retyping a field reaches past this class.
 */
public final class RequestsPanel {
    public final Activity activity;
    /**
     * Read for the saved workspace id and the signed-in user id; an empty user id makes hasSession
     * false, which closes the panel on the next load.
     */
    public final androidx.activity.result.d_2 accountSource;
    public final ExecutorService executor;
    /**
     * When non-null, the request detail view adds a "Use in my private assistant" button for the
     * open item.
     */
    public final AgentLayoutHost callbackHost;
    /**
     * Decides the panel's mode: null gives the standalone header, workspace spinner and
     * organization management, while non-null gives the compact request controls and enables the
     * text watcher and the delayed retention task.
     */
    public final EditText composer;
    /**
     * Created only when no LayoutHost is given; it is then also part of isAlive, which requires it
     * to be showing.
     */
    public final Dialog dialog;
    public final LinearLayout workspaceList;
    public final LinearLayout footerView;
    public final TextView statusView;
    /**
     * Registered only in composer mode and unregistered in destroy.
     */
    public PostingTextWatcher textWatcher;
    /**
     * Latest server snapshot that every render reads; it is null before the first load and after
     * resetState, and renderWorkspaces dereferences it without a check.
     */
    public JSONObject overview;
    /**
     * An empty string stands for Personal, which is why the id lists built for the spinners start
     * with "" at index 0.
     */
    public String workspaceId = "";
    public String organizationName = "";
    public String inviteUsername = "";
    public String sessionId = requestId();
    /**
     * generation is incremented on workspace change, clearSelection, resetState and each
     * loadConversation; closeCount grows by one per effective destroy.
     */
    public int generation, closeCount;
    public final LinkedHashSet pendingKeys = new LinkedHashSet<>();
    /**
     * Free-text answers and completion notes keyed by item_id, kept across renders so rebuilt
     * fields are refilled.
     */
    public final HashMap answers = new HashMap<>();
    public AlertDialog activeDialog;
    public androidx.activity.o_2 sheetDialog;
    public androidx.fragment.app.d_2 backCallback;
    public LinearLayout itemList;
    public LinearLayout personalList;
    public TextView detailTitle, detailError;
    /**
     * An empty selectedItemId puts renderRequestDialog in list mode; parentItemId, when set, is
     * attached to the next ask as parent_item_id, but only if conversations are supported.
     */
    public String selectedItemId = "", parentItemId = "";
    /**
     * Loaded events for the selected item; when its "item" has the same id, renderRequestDialog
     * shows that copy instead of the overview's.
     */
    public JSONObject conversation;
    /**
     * Tab state for the request list; showUpdates takes priority over showHandled when both are
     * set.
     */
    public boolean showHandled, showUpdates;
    public RequestsListener listener;

    /**
     * Both handlers run on the main looper; destroy clears all their callbacks, and the
     * constructor's delayed retention task is posted on delayHandler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Values are JSON objects read for username, user_id and name; prepareAsk turns those
     * mentioned in the composer text into mention ids and Ask buttons.
     */
    public final LinkedHashMap mentionCandidates = new LinkedHashMap<>();
    /**
     * A drafted ask waiting for confirmation; while non-null the composer view shows the confirm
     * footer instead of the Ask buttons.
     */
    public JSONObject requestPayload;
    public JSONArray contextUsers = new JSONArray();
    public String askLabel = "";
    public String offerDraft = "";
    /**
     * loading keeps to one background request at a time, since load and loadConversation both
     * return early while it is set; closed is set once, by destroy.
     */
    public boolean loading, closed;

    /**
     * Per-item conversation state keyed by item_id: message text drafts, chosen message kind,
     * decline explanation and decline reason code.
     */
    public final HashMap messageDrafts = new HashMap<>();
    public final HashMap messageTypes = new HashMap<>();
    public final HashMap declineExplanations = new HashMap<>();
    public final HashMap declineReasons = new HashMap<>();

    // Unconfirmed conversation actions, kept so they can be retried unchanged
    public final HashMap pendingActions = new HashMap<>();
    /**
     * composerDraft is what saveDraft puts back into the composer after moving a reply text into
     * messageDrafts.
     */
    public String requestDraft = "", taskDraft = "", composerDraft = "";
    /**
     * Preselects the response spinner in reply mode; when the value is not among the item's
     * available actions, indexOf gives -1 and the spinner falls back to index 0.
     */
    public String defaultAnswerType = "answer";
    /**
     * The item a composer reply targets; while non-null the composer view shows reply controls,
     * and saveDraft clears it together with editKey and editValue.
     */
    public JSONObject selectedItem;
    public String editKey, editValue;
    // The "@query" at the composer cursor that the last people lookup was started for.
    public String mentionToken;

    /**
     * layoutHost and hostComposer decide the layout: without a layoutHost the panel builds and
     * shows its own Dialog, and without a composer it adds the header with the close button.
     */
    public RequestsPanel(Activity hostActivity, androidx.activity.result.d_2 source, ExecutorService backgroundExecutor, AgentLayoutHost errorHandler, androidx.activity.result.d_2 attachmentSource, LayoutHost layoutHost, EditText hostComposer) {
        // Built first but posted only at the end, ten seconds later, and only in composer mode;
        // destroy removes it if it has not run yet.
        HandlerHost retentionFlush = new HandlerHost(8, this);
        activity = hostActivity;
        accountSource = source;
        executor = backgroundExecutor;
        callbackHost = errorHandler;
        composer = hostComposer;
        // Starting workspace comes from the account source, so the panel opens on the last saved
        // space.
        workspaceId = source.getSavedWorkspace();
        if (attachmentSource != null) TextUtils.join(" | ", (ArrayList) attachmentSource.source);
        // The dismiss listener is set only on the panel's own dialog; in LayoutHost mode the host
        // owns dismissal.
        dialog = layoutHost == null ? new Dialog(activity) : null;
        if (dialog != null) dialog.setOnDismissListener(new DismissListener(2, this));
        LinearLayout root = newColumn();
        root.setPadding(dp(16), dp(12), dp(16), dp(16));
        root.setBackgroundColor(themeColor(android.R.attr.colorBackground, 0xFFF8FAFC));
        LinearLayout header = new LinearLayout(activity);
        TextView title = createText("Workspaces"); title.setTextSize(20);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The label follows the mode: "Done" for the panel's own dialog and "Back" when hosted.
        Button close = new Button(activity); close.setText(layoutHost == null ? "Done" : "Back"); close.setAllCaps(false); close.setMinHeight(dp(48));
        close.setOnClickListener(new ClickAction2(4, this));
        header.addView(close);
        if (hostComposer == null) root.addView(header);
        statusView = createText(""); statusView.setVisibility(View.GONE); root.addView(statusView);
        ScrollView scroll = new AttachmentStripView(this, activity, 1); workspaceList = newColumn(); scroll.addView(workspaceList);
        // Standalone, the scroll area takes all remaining height with weight 1; beside a composer
        // it only wraps its content so the composer stays visible.
        root.addView(scroll, hostComposer == null ? new LinearLayout.LayoutParams(-1, 0, 1) : new LinearLayout.LayoutParams(-1, -2));
        footerView = newColumn(); footerView.setVisibility(View.GONE); root.addView(footerView);
        // Own-dialog height is 90% of the display height, for example 2000 px gives 1800;
        // ADJUST_RESIZE keeps text fields above the keyboard.
        if (layoutHost != null) layoutHost.attach(root); else { dialog.setContentView(root); dialog.show(); if (dialog.getWindow() != null) { dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9)); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } }
        if (hostComposer != null) { textWatcher = new PostingTextWatcher(this, hostComposer); hostComposer.addTextChangedListener(textWatcher); }
        // The static home is drawn before the first load(null) returns data, so the panel is never
        // blank while loading.
        renderPersonalHome(); load(null);
        if (hostComposer != null) delayHandler.postDelayed(retentionFlush, 10000L);
    }

    /**
     * Reads values as key, value pairs: jsonOf("action", "ask", "item_id", "7") gives
     * {"action":"ask","item_id":"7"}. A later duplicate key replaces the earlier one.
     */
    public static JSONObject jsonOf(Object... values) {
        JSONObject object = new JSONObject();
        try {
            // An odd count overruns the array on the last key and a non-String key fails the cast;
            // both, like a JSONException from put, come out as IllegalArgumentException.
            for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
            return object;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Lists the action codes the given user may take on an item, in display order; an item that is
     * null, not open or in_progress, or not involving the user gets an empty list.
     */
    public static ArrayList availableActions(JSONObject item, long userId) {
        ArrayList actions = new ArrayList<>();
        // The user must be the creator or the recipient; a third party gets no actions even when
        // the item is visible.
        if (item == null || !Arrays.asList("open", "in_progress").contains(item.optString("state")) || (item.optLong("creator_id") != userId && item.optLong("recipient_id") != userId)) return actions;
        boolean recipient = item.optLong("recipient_id") == userId, task = "task".equals(item.optJSONObject("content").optString("kind"));
        // Example: the recipient of an open question that waits for them gets answer, reply,
        // update, clarification and decline_request; the creator of that same item gets update,
        // clarification and cancel.
        if (recipient && !task && "open".equals(item.optString("state"))) actions.add("answer");
        if (item.optLong("waiting_for_id") == userId) actions.add("reply");
        // update and clarification are offered to every participant of an open or in-progress
        // item.
        actions.add("update"); actions.add("clarification");
        if (recipient && task && "open".equals(item.optString("state"))) actions.add("start");
        // complete stays available to a task's recipient in both open and in_progress, while start
        // is only added for open.
        if (recipient && task) actions.add("complete");
        if (recipient) actions.add("decline_request");
        if (item.optLong("creator_id") == userId) actions.add("cancel");
        return actions;
    }

    // Compares two action payloads, ignoring the per-attempt request id and revision
    public static boolean isSamePayload(JSONObject first, JSONObject second) {
        // Both key sets are gathered first so that a key present on one side only makes the
        // payloads differ.
        HashSet firstKeys = new HashSet<>(), secondKeys = new HashSet<>();
        Iterator keys;
        for (keys = first.keys(); keys.hasNext(); ) firstKeys.add(keys.next());
        for (keys = second.keys(); keys.hasNext(); ) secondKeys.add(keys.next());
        firstKeys.removeAll(Arrays.asList("request_id", "expected_revision"));
        secondKeys.removeAll(Arrays.asList("request_id", "expected_revision"));
        if (!firstKeys.equals(secondKeys)) return false;
        for (Object key : firstKeys) {
            Object firstValue = first.opt((String) key), secondValue = second.opt((String) key);
            // Values must be non-null scalars that compare equal; any nested object or array, or a
            // JSON null, makes the result false even when both sides hold the same structure.
            if (firstValue == null || secondValue == null || firstValue == JSONObject.NULL || secondValue == JSONObject.NULL || firstValue instanceof JSONObject || firstValue instanceof JSONArray || secondValue instanceof JSONObject || secondValue instanceof JSONArray || !firstValue.equals(secondValue)) return false;
        }
        return true;
    }

    /**
     * Non-HTTP failures such as network errors give 0, so status checks like isForbiddenOrMissing
     * are false for them.
     */
    public static int httpStatus(Exception error) {
        if (error instanceof HttpErrorException) return ((HttpErrorException) error).code;
        return 0;
    }

    /**
     * True only for an HTTP error whose body parses as JSON with a string "code" that equals
     * collaboration_disabled after trimming; an unparsable body or missing code gives false.
     */
    public static boolean isCollaborationDisabled(Exception error) {
        if (error instanceof HttpErrorException) {
            HttpErrorException httpError = (HttpErrorException) error;
            String code;
            try {
                Object value = new JSONObject(httpError.body).opt("code");
                if (value instanceof String && !((String) value).trim().isEmpty()) code = ((String) value).trim();
                else code = "";
            } catch (Exception parseError) {
                code = "";
            }
            if ("collaboration_disabled".equals(code)) return true;
        }
        return false;
    }

    // With mustMatch the typed name has to equal the current one, otherwise it has to differ
    public static boolean checkOrganizationName(String current, String typed, boolean mustMatch) {
        if (current != null && typed != null) {
            String name = typed.trim();
            if (!name.isEmpty() && name.length() <= 80) {
                boolean same = current.equals(name);
                if (mustMatch ? same : !same) return true;
            }
        }
        return false;
    }

    /**
     * withCount(3, "Updates") gives "Updates · 3"; zero or negative counts leave the label bare.
     */
    public static String withCount(int count, String label) {
        if (count > 0) return label + " · " + count;
        return label;
    }

    public static boolean isForbiddenOrMissing(Exception error) {
        return httpStatus(error) == 403 || httpStatus(error) == 404;
    }

    public static boolean mentionsUser(String text, String username) {
        // Pattern.quote keeps characters in the username from acting as regex syntax.
        return Pattern.compile("(?:^|\\s)@" + Pattern.quote(username)
                + "(?=$|[\\s.,!?;:\uff0c\u3002\uff01\uff1f\uff1b\uff1a])").matcher(text).find();
    }

    /**
     * Walks the view tree depth first, so every nested button and field is switched, not just the
     * container.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) setEnabledRecursive(group.getChildAt(index), enabled);
        }
    }

    public static String errorMessage(Exception error) {
        // Server errors use the exception's own message with underscores shown as spaces, or the
        // given default text; other errors show their message or a generic load failure.
        if (error instanceof HttpErrorException) return ((HttpErrorException) error).errorMessage("Workspace request could not be completed.").replace('_', ' ');
        if (error.getMessage() == null) return "Workspaces could not be loaded.";
        return error.getMessage();
    }

    /**
     * A fresh random UUID per call gives each attempt a distinct request_id.
     */
    public static String requestId() { return UUID.randomUUID().toString(); }

    // Returns the partial username after an @ that ends at the cursor, or null
    public static String mentionQuery(int cursor, String text) {
        if (text != null && cursor >= 0 && cursor <= text.length()) {
            // Only text before the cursor is matched, and the query may hold 0 to 64 characters
            // without spaces or @. Example: "hey @al" with cursor 7 gives "al", a bare "@" gives
            // an empty string, and cursor 3 gives null.
            Matcher matcher = Pattern.compile("(?:^|\\s)@([^\\s@]{0,64})$").matcher(text.substring(0, cursor));
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }

    public final void showRequestsDialog() {
        // Does nothing before the first overview, during a load, or while the sheet is already
        // showing, so repeated taps open at most one sheet.
        if (overview == null || loading || sheetDialog != null && sheetDialog.isShowing()) return;
        // Each opening starts in list mode on the Pending tab with no loaded conversation.
        selectedItemId = ""; showHandled = false; showUpdates = false; conversation = null;
        sheetDialog = new androidx.activity.o_2(activity); backCallback = new androidx.fragment.app.d_2(3, this);
        // The back callback is registered on the new sheet, and renderRequestDialog refreshes its
        // state on every render.
        sheetDialog.c.a(sheetDialog, backCallback);
        LinearLayout root = newColumn(); root.setPadding(dp(16), dp(12), dp(16), dp(16)); root.setBackgroundColor(themeColor(android.R.attr.colorBackground, 0xFFF8FAFC));
        LinearLayout header = new LinearLayout(activity); header.addView(createButton("Back", new UiAction(this, 11)));
        detailTitle = createText("Requests"); detailTitle.setTextSize(19); header.addView(detailTitle, new LinearLayout.LayoutParams(0, -2, 1));
        Button refresh = createButton("↻", new UiAction(this, 12)); refresh.setContentDescription("Refresh requests"); header.addView(refresh); root.addView(header);
        // detailError must exist before setStatus so that the current status text is copied into
        // the sheet as well.
        detailError = createText(""); root.addView(detailError); setStatus(statusView.getText().toString());
        ScrollView scroll = new ScrollView(activity); itemList = newColumn(); scroll.addView(itemList);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); sheetDialog.setContentView(root); sheetDialog.show();
        // The sheet fills the screen with the theme background and resizes for the keyboard.
        if (sheetDialog.getWindow() != null) { sheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeColor(android.R.attr.colorBackground, 0xFFF8FAFC))); sheetDialog.getWindow().setLayout(-1, -1); sheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
        // The sheet is drawn from the cached overview first, then load(null) refreshes it.
        renderRequestDialog(); load(null);
    }

    public final void showOrganizationDialog(JSONObject organization, boolean delete) {
        // Account id and workspace are captured before the dialog opens, so the show listener
        // works with the values from when it was opened.
        String accountId = accountSource.getSignedInUserId(), savedWorkspace = workspaceId;
        String name = organization.optString("name");
        // Delete mode starts empty so the user has to type the name; rename mode is prefilled with
        // the current name.
        EditText input = createTextField(delete ? "Type the organization name" : "Organization name", delete ? "" : name, false, new TextCallbacks(8));
        // setFilters replaces the 800-character filter that createTextField installed, so the cap
        // here is 80, the same limit checkOrganizationName enforces.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        LinearLayout content = newColumn(); content.setPadding(dp(24), 0, dp(24), 0); content.addView(input);
        AlertDialog organizationDialog = new AlertDialog.Builder(activity).setTitle(delete ? "Delete organization?" : "Rename organization")
                .setMessage(delete ? "Permanently delete this organization's tasks, questions, memberships and invitations. Personal chats, files and other organizations stay unchanged.\n\nType " + name + " to confirm." : "Change the organization name for all its members.")
                .setView(content).setNegativeButton("Cancel", null).setPositiveButton(delete ? "Delete organization" : "Save name", null).create();
        // Kept in activeDialog so destroy can dismiss it.
        activeDialog = organizationDialog;
        organizationDialog.setOnShowListener(new EditDialogShowListener(organizationDialog, input, this, accountId, savedWorkspace, name, delete));
        organizationDialog.show();
    }

    public final Spinner createSpinner(String description, List items, int selected, IndexCallback callback) {
        Spinner spinner = new Spinner(activity); spinner.setContentDescription(description); spinner.setMinimumHeight(dp(48));
        // The starting index is passed to SelectionListener together with the callback.
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(selected); spinner.setOnItemSelectedListener(new SelectionListener(this, selected, callback)); return spinner;
    }

    /**
     * A null participant drafts a private task addressed to the overview's owner_id; otherwise it
     * drafts a question to that participant with share_with_friend true. Either way the draft is
     * only stored and shown for confirmation.
     */
    public final void prepareAsk(JSONObject participant) {
        if (overview == null || loading) return;
        String question = composer.getText().toString();
        offerDraft = "";
        JSONArray mentionedUsers = new JSONArray();
        // Mentioned users are gathered from the known candidates only; an @name with no candidate
        // entry does not become a mention id.
        for (JSONObject candidate : (Collection<JSONObject>) mentionCandidates.values()) {
            if (mentionsUser(question, candidate.optString("username"))) mentionedUsers.put(candidate.optLong("user_id"));
        }
        requestPayload = jsonOf(
                "action", "ask", "workspace_id", workspaceId, "request_id", requestId(),
                "recipient_id", participant == null ? overview.optLong("owner_id") : participant.optLong("user_id"),
                "share_with_friend", participant != null,
                "content", jsonOf("kind", participant == null ? "task" : "question", "question", question,
                        "options", new JSONArray(), "mentions", mentionedUsers));
        // The linked parent is attached only when conversations are supported and parentItemId is
        // set; if that fails the whole draft is dropped so nothing unlinked gets confirmed.
        if (supportsConversation() && !parentItemId.isEmpty()) {
            try { requestPayload.put("parent_item_id", parentItemId); } catch (Exception error) {
                setStatus("The linked request could not be prepared.");
                requestPayload = null; return;
            }
        }
        // Shown above the draft; the rebuild that follows swaps the Ask buttons for the confirm
        // footer.
        askLabel = participant == null ? "Keep a private task" : "Ask " + participant.optString("name");
        renderWorkspaces();
    }

    public final void refreshIfWorkspaceChanged() {
        // Nothing happens during a load or once the panel is closed or its dialog is hidden.
        if (loading || !isAlive()) return;
        String currentWorkspace = accountSource.getSavedWorkspace();
        // On a workspace switch, a reply in progress is moved into messageDrafts and every draft,
        // mention and selection tied to the old space is dropped before reloading.
        if (!currentWorkspace.equals(workspaceId)) { saveDraft(); resetComposer(); mentionCandidates.clear(); contextUsers = new JSONArray(); requestPayload = null; conversation = null; generation++; selectedItemId = ""; }
        workspaceId = currentWorkspace;
        // The overview is reloaded even when the workspace did not change.
        load(null);
    }

    public final void renderWorkspaces() {
        workspaceList.removeAllViews();
        footerView.removeAllViews();
        footerView.setVisibility(View.GONE);
        // The overview's owner_id is used as the current user's id for action and ownership checks
        // below.
        long userId = overview.optLong("owner_id");
        if (composer != null) {
            // Example: an attention count of 2 gives "Action required · 2"; 0 gives plain
            // "Requests".
            String actionLabel = attentionCount() > 0 ? "Action required" : "Requests";
            Button open = createButton(withCount(attentionCount(), actionLabel), new UiAction(this, 2));
            open.setContentDescription(withCount(attentionCount(), "Requests")); workspaceList.addView(open);
            if (selectedItem != null) {
                workspaceList.addView(createText("To " + selectedItem.optString("composer_person", "this request")));
                TextView question = createText(selectedItem.optJSONObject("content").optString("question")); question.setMaxLines(2); workspaceList.addView(question);
                ArrayList actions = availableActions(selectedItem, userId), labels = new ArrayList<>();
                for (Object value : actions) { String action = (String) value; labels.add("answer".equals(action) ? "Answer" : "reply".equals(action) ? "Reply" : "update".equals(action) ? "Progress update" : "clarification".equals(action) ? "Ask a question" : "start".equals(action) ? "Accept task" : "complete".equals(action) ? "Complete task" : "cancel".equals(action) ? "Cancel request" : "Decline"); }
                // Spinner entries follow the order from availableActions, and its labels above are
                // matched one to one.
                workspaceList.addView(createSpinner("Request response", labels, Math.max(0, actions.indexOf(defaultAnswerType)), new IndexSelectHandler(this, actions, 0)));
                LinearLayout actionsRow = new LinearLayout(activity); actionsRow.addView(createButton("Review request", new UiAction(this, 4))); actionsRow.addView(createButton("Cancel reply", new UiAction(this, 5))); workspaceList.addView(actionsRow);
                workspaceList.addView(createText("Send to this request. Your assistant draft is kept."));
            } else {
                workspaceList.addView(personalList = newColumn());
                for (int index = 0; index < contextUsers.length(); index++) { JSONObject participant = contextUsers.optJSONObject(index); if (participant != null) personalList.addView(createButton(participant.optString("name") + " · @" + participant.optString("username"), new ActionTask(this, participant, 3))); }
                if (contextUsers.length() > 0) personalList.addView(createText("@ is context only. Use Ask to send a request."));
                // Ask buttons appear only for non-blank composer text with no draft pending, with
                // one "Ask" button per candidate whose @username appears in the text.
                String text = composer.getText().toString(); if (!text.trim().isEmpty() && requestPayload == null) { LinearLayout actions = new LinearLayout(activity); HorizontalScrollView horizontal = new HorizontalScrollView(activity); horizontal.addView(actions); workspaceList.addView(horizontal); actions.addView(createButton("Keep as task", new UiAction(this, 6))); for (JSONObject participant : (Collection<JSONObject>) mentionCandidates.values()) { if (mentionsUser(text, participant.optString("username"))) actions.addView(createButton("Ask " + participant.optString("name"), new ActionTask(this, participant, 4))); } }
                if (requestPayload != null) {
                    workspaceList.addView(createText(askLabel));
                    // Kind can only be switched for requests to someone else; a private task
                    // always stays a task.
                    if (requestPayload.optLong("recipient_id") != userId) {
                        JSONObject requestContent = requestPayload.optJSONObject("content");
                        // Index 1 is the task entry and 0 the question entry, matching the order
                        // of the two labels.
                        workspaceList.addView(createSpinner("Request type", Arrays.asList("Question · ask for an answer", "Task · ask them to do something"), "task".equals(requestContent.optString("kind")) ? 1 : 0, new TaskWrapper(this, requestContent, requestPayload, 5)));
                    }
                    workspaceList.addView(createText(requestPayload.optJSONObject("content").optString("question")));
                    // The offer field is shown only when reward_offers_version is 1 and the draft
                    // is a task.
                    if (overview.optInt("reward_offers_version") == 1 && "task".equals(requestPayload.optJSONObject("content").optString("kind"))) { workspaceList.addView(createTextField("Optional LAC offer", offerDraft, false, new TextResultSink(this, 2))); workspaceList.addView(createText("Proposed credits only. This does not reserve, transfer or grant LAC.")); }
                    TextView privacyNotice = createText("Only this text is shared. History and files stay private. Answers do not authorize purchases."); privacyNotice.setTextSize(12); footerView.addView(privacyNotice);
                    // The submit label depends on the recipient: "Save task" when it is the
                    // current user, "Send request" otherwise.
                    LinearLayout confirmRow = new LinearLayout(activity); Button submit = createButton(requestPayload.optLong("recipient_id") == userId ? "Save task" : "Send request", new ActionTask(this, requestPayload, 5)); Button cancel = createButton("Cancel", new UiAction(this, 3));
                    confirmRow.addView(submit, new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1); cancelParams.leftMargin = dp(8); confirmRow.addView(cancel, cancelParams);
                    footerView.addView(confirmRow); footerView.setVisibility(View.VISIBLE);
                }
            }
            // Keeps an open requests sheet in step with the composer controls after each rebuild.
            if (sheetDialog != null && sheetDialog.isShowing()) renderRequestDialog();
            return;
        }
        // Standalone mode reads the full workspace and member lists.
        JSONArray workspaces = overview.optJSONArray("workspaces");
        JSONArray members = overview.optJSONArray("members");
        // names and ids are parallel lists with Personal at index 0. Example: workspaces [active A
        // "a", invited B, active C "c"] give names [Personal, A, C] and ids ["", "a", "c"];
        // workspaceId "c" selects index 2, and an unknown id gives -1, which becomes 0.
        ArrayList names = new ArrayList<>(Collections.singletonList(withCount(overview.optInt("personal_pending_count"), "Personal")));
        ArrayList ids = new ArrayList<>(Collections.singletonList(""));
        JSONObject activeWorkspace = null;
        for (int index = 0; index < workspaces.length(); index++) {
            JSONObject item = workspaces.optJSONObject(index);
            // Only active workspaces enter the spinner, and the active entry's object is kept for
            // the management section below.
            if ("active".equals(item.optString("state"))) { names.add(withCount(item.optInt("pending_count"), item.optString("name"))); ids.add(item.optString("workspace_id")); if (workspaceId.equals(item.optString("workspace_id"))) activeWorkspace = item; }
        }
        workspaceList.addView(createSpinner("Personal or organization", names, Math.max(0, ids.indexOf(workspaceId)), new IndexSelectHandler(this, ids, 2)));
        workspaceList.addView(createText("The same assistant, tasks and questions in every space. Personal stays yours. Only explicitly sent requests are shared."));
        // Each invited workspace gets its own join and decline buttons.
        for (int index = 0; index < workspaces.length(); index++) { JSONObject invitation = workspaces.optJSONObject(index); if ("invited".equals(invitation.optString("state"))) { workspaceList.addView(createText("Invitation · " + invitation.optString("name"))); Button join = createButton("Join organization", new ActionTask(this, invitation, 0)); workspaceList.addView(join); Button decline = createButton("Decline invitation", new ActionTask(this, invitation, 1)); workspaceList.addView(decline); } }
        // The create form starts hidden and is toggled open by its button.
        LinearLayout createForm = newColumn(); createForm.setVisibility(View.GONE); Button createButton = createButton("Create an organization", new VisibilityToggle(createForm, 0)); workspaceList.addView(createButton); createForm.addView(createTextField("Organization name", organizationName, false, new TextResultSink(this, 0))); Button create = createButton("Create organization", new UiAction(this, 0)); createForm.addView(create); workspaceList.addView(createForm);
        if (activeWorkspace != null) {
            LinearLayout manageForm = newColumn(); manageForm.setVisibility(View.GONE); Button manageButton = createButton("Organization & members", new VisibilityToggle(manageForm, 1)); workspaceList.addView(manageButton); workspaceList.addView(manageForm);
            manageForm.addView(createText(activeWorkspace.optString("name"))); manageForm.addView(createText(activeWorkspace.optString("workspace_id")));
            // Ownership compares the workspace's owner_id with the current user;
            // management_version of at least 1 gates rename, the invitation list and delete.
            boolean owner = activeWorkspace.optLong("owner_id") == userId, managementAvailable = overview.optInt("management_version", 0) >= 1;
            if (owner && managementAvailable) manageForm.addView(createButton("Rename organization", new ActionTask(this, activeWorkspace, 2)));
            // An owner sees a remove button for every member except themselves.
            for (int index = 0; index < members.length(); index++) { JSONObject member = members.optJSONObject(index); manageForm.addView(createText("@" + member.optString("username") + " · " + member.optString("role"))); if (owner && member.optLong("user_id") != userId) manageForm.addView(createButton("Remove @" + member.optString("username"), new MemberActionTask(this, member, activeWorkspace, 0))); }
            // Invites need only ownership, but the pending list, renew, revoke and delete need
            // management support too; expired invitations get a renew button in addition to
            // revoke.
            if (owner) { manageForm.addView(createTextField("Invite exact username", inviteUsername, false, new TextResultSink(this, 1))); manageForm.addView(createButton("Send invitation", new UiAction(this, 13))); JSONArray invitations = overview.optJSONArray("invitations"); if (managementAvailable && invitations != null && invitations.length() > 0) { manageForm.addView(createText("Pending invitations")); for (int index = 0; index < invitations.length(); index++) { JSONObject invitation = invitations.optJSONObject(index); manageForm.addView(createText("@" + invitation.optString("username") + (invitation.optBoolean("expired") ? " · invitation expired" : " · awaiting acceptance"))); if (invitation.optBoolean("expired")) manageForm.addView(createButton("Renew invitation to @" + invitation.optString("username"), new ActionTask(this, invitation, 12))); manageForm.addView(createButton("Revoke invitation to @" + invitation.optString("username"), new MemberActionTask(this, invitation, activeWorkspace, 1))); } } if (managementAvailable) manageForm.addView(createButton("Delete organization", new ActionTask(this, activeWorkspace, 13))); }
            else manageForm.addView(createButton("Leave organization", new ActionTask(this, activeWorkspace, 14)));
        }
        // Closing note shown in standalone mode after the workspace controls.
        workspaceList.addView(createText("Questions and tasks are in Agent chat. Personal can ask friends without creating an organization."));
    }

    /**
     * In composer mode both containers are left empty; standalone it shows only static Personal
     * text and a refresh button.
     */
    public final void renderPersonalHome() {
        workspaceList.removeAllViews(); footerView.removeAllViews(); footerView.setVisibility(View.GONE);
        if (composer != null) return;
        workspaceList.addView(createText("Personal"));
        workspaceList.addView(createText("Your assistant, conversations and files remain private. Organizations share only requests you explicitly send."));
        workspaceList.addView(createButton("Refresh workspaces", new UiAction(this, 1)));
    }

    /**
     * Returns until both an overview and the sheet's list exist, so it is safe to call before
     * showRequestsDialog.
     */
    public final void renderRequestDialog() {
        if (overview == null || itemList == null) return;
        if (backCallback != null) { backCallback.a = !selectedItemId.isEmpty(); f4.g_2 cancellable = backCallback.c; if (cancellable != null) ((e4.a_2) cancellable).a(); }
        // Title and body follow selectedItemId: empty shows the filtered list, otherwise the
        // detail of that one item.
        itemList.removeAllViews(); long userId = overview.optLong("owner_id"); detailTitle.setText(selectedItemId.isEmpty() ? "Requests" : "Request details");
        if (selectedItemId.isEmpty()) {
            JSONArray choices = overview.optJSONArray("workspaces"); ArrayList names = new ArrayList<>(Collections.singletonList("Personal")), ids = new ArrayList<>(Collections.singletonList(""));
            // A single invitations button is added when any workspace is invited.
            boolean invitationShown = false;
            // Active workspaces fill the parallel names and ids lists, and the first invited
            // workspace adds one invitations button.
            for (int index = 0; choices != null && index < choices.length(); index++) { JSONObject item = choices.optJSONObject(index); if ("active".equals(item.optString("state"))) { names.add(item.optString("name")); ids.add(item.optString("workspace_id")); } if (!invitationShown && "invited".equals(item.optString("state"))) { invitationShown = true; itemList.addView(createButton("Organization invitations", new UiAction(this, 7))); } }
            itemList.addView(createSpinner("Request workspace", names, Math.max(0, ids.indexOf(workspaceId)), new IndexSelectHandler(this, ids, 1)));
            // Conversation updates for the current space only
            int updateCount = 0;
            // Counts come from the current space's entry, with negative values read as 0. Example:
            // sender_update_count 2 and recipient_update_count -1 give 2, shown as "Updates · 2".
            if (!workspaceId.isEmpty()) {
                JSONArray spaces = overview.optJSONArray("workspaces");
                for (int index = 0; spaces != null && index < spaces.length(); index++) {
                    JSONObject space = spaces.optJSONObject(index);
                    if (space != null && workspaceId.equals(space.optString("workspace_id"))) { updateCount = Math.max(0, space.optInt("sender_update_count")) + Math.max(0, space.optInt("recipient_update_count")); break; }
                }
            } else updateCount = Math.max(0, overview.optInt("personal_sender_update_count")) + Math.max(0, overview.optInt("personal_recipient_update_count"));
            LinearLayout tabs = new LinearLayout(activity); Button pending = createButton("Pending", new UiAction(this, 8)), handled = createButton("Handled", new UiAction(this, 9)), latest = createButton(withCount(updateCount, "Updates"), new UiAction(this, 10));
            // The Updates tab is added only with conversation support; the selected tab is
            // highlighted with the accent colour.
            pending.setSelected(!showHandled && !showUpdates); handled.setSelected(showHandled && !showUpdates); latest.setSelected(showUpdates); Button selected = showUpdates ? latest : showHandled ? handled : pending; selected.setTextColor(themeColor(android.R.attr.colorBackground, Color.WHITE)); GradientDrawable selectedTab = new GradientDrawable(); selectedTab.setColor(themeColor(android.R.attr.colorAccent, 0xFF4F46E5)); selectedTab.setCornerRadius(dp(12)); selected.setBackground(selectedTab); tabs.addView(pending, new LinearLayout.LayoutParams(0, -2, 1)); tabs.addView(handled, new LinearLayout.LayoutParams(0, -2, 1)); if (supportsConversation()) tabs.addView(latest, new LinearLayout.LayoutParams(0, -2, 1)); itemList.addView(tabs);
            if (supportsConversation()) {
                if (showUpdates) itemList.addView(createText("New conversation updates in this space. Open to mark the current revision read."));
                JSONObject preferences = overview.optJSONObject("request_preferences");
                // A pause or resume toggle is shown, plus one allow button per blocked user id.
                if (preferences != null) { itemList.addView(createButton(preferences.optBoolean("paused") ? "Resume new agent requests" : "Pause new agent requests", new ActionTask(this, preferences, 7))); itemList.addView(createText("Request controls do not change friendships or ordinary messages.")); JSONArray blocked = preferences.optJSONArray("blocked_user_ids"); for (int index = 0; blocked != null && index < blocked.length(); index++) { long blockedUserId = blocked.optLong(index); itemList.addView(createButton("Allow requests from user " + blockedUserId, new BlockRequestsTask(this, blockedUserId))); } }
            }
            itemList.addView(createText(showHandled ? "Accepted tasks, replies and resolved requests. Open a task to continue or complete it." : "Requests awaiting a decision. Sent requests stay here until their recipient responds."));
            // The Updates tab shows items the user takes part in that have unread_update. Pending
            // shows items whose state is "open" and Handled shows all others, so in_progress items
            // appear under Handled.
            int visible = 0; JSONArray items = overview.optJSONArray("items"); for (int index = 0; items != null && index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (showUpdates ? (item.optLong("creator_id") == userId || item.optLong("recipient_id") == userId) && item.optBoolean("unread_update") : "open".equals(item.optString("state")) != showHandled) { visible++; String content = item.optJSONObject("content").optString("question"); String descriptor = item.optLong("creator_id") == item.optLong("recipient_id") ? "Private" : item.optLong("creator_id") == userId ? "To @" + item.optString("recipient_username") : "From @" + item.optString("creator_username"); String state = item.optString("state").replace('_', ' '); Button requestButton = createButton(content + "\n" + descriptor + " · " + state + (item.optBoolean("unread_update") ? " · New response" : ""), new ActionTask(this, item, 6)); requestButton.setContentDescription("Open request: " + content); requestButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); itemList.addView(requestButton); } }
            // The empty text depends on the tab; Updates shares the Pending text.
            if (visible == 0) itemList.addView(createText(showHandled ? "No handled requests yet." : "You’re all caught up."));
            return;
        }
        JSONArray items = overview.optJSONArray("items");
        // Detail mode scans for the item whose id equals selectedItemId; with no match nothing is
        // added.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (!selectedItemId.equals(item.optString("item_id"))) continue;
            // The conversation's copy of the item is used when it has the same id, since it comes
            // from the later fetch.
            if (conversation != null && selectedItemId.equals(conversation.optJSONObject("item").optString("item_id"))) item = conversation.optJSONObject("item");
            // Ids are checked again after the swap in case the copied item carries a different id.
            JSONObject content = item.optJSONObject("content"); String itemId = item.optString("item_id"), state = item.optString("state"); if (!itemId.equals(selectedItemId)) continue;
            itemList.addView(createText(state.replace('_', ' ') + " · " + content.optString("question")));
            // The direction line is omitted for private items and falls back to the numeric id
            // when the username is missing.
            if (item.optLong("creator_id") != item.optLong("recipient_id")) itemList.addView(createText(item.optLong("creator_id") == userId ? "You → @" + item.optString("recipient_username", String.valueOf(item.optLong("recipient_id"))) : "@" + item.optString("creator_username", String.valueOf(item.optLong("creator_id"))) + " → You"));
            if (!item.optString("answer").isEmpty()) itemList.addView(createText(item.optString("answer")));
            // Every unconfirmed action for this item gets a retry button that resends the stored
            // payload, not the current editor text.
            for (Object pending : pendingActions.values()) if (itemId.equals(((JSONObject) pending).optString("item_id"))) { itemList.addView(createText("Previous action is unconfirmed. Retrying uses its original content, not changes in the editor.")); if (!((JSONObject) pending).optString("text").isEmpty()) itemList.addView(createText(((JSONObject) pending).optString("text"))); itemList.addView(createButton("Retry exact action", new ActionTask(this, (JSONObject) pending, 8))); }
            JSONObject offer = content.optJSONObject("reward_offer"); if (offer != null) { itemList.addView(createText(offer.optString("amount") + " " + offer.optString("asset") + " · proposed offer")); itemList.addView(createText("Funding and settlement are separate. This request does not transfer credits.")); }
            if (!item.optString("response_reason").isEmpty()) itemList.addView(createText(item.optString("response_reason")));
            boolean open = Arrays.asList("open", "in_progress").contains(state);
            // Conversation features need version 1 support and a numeric revision of at least 0; a
            // revision sent as the string "3" is not a Number and disables them.
            boolean conversational = supportsConversation() && item.opt("revision") instanceof Number && item.optInt("revision", -1) >= 0;
            if (conversational && conversation != null) {
                itemList.addView(createText("Conversation"));
                JSONArray events = conversation.optJSONArray("events");
                for (int eventIndex = 0; events != null && eventIndex < events.length(); eventIndex++) {
                    JSONObject event = events.optJSONObject(eventIndex);
                    if (event == null) continue;
                    LinearLayout row = newColumn(); row.setPadding(dp(10), dp(8), dp(10), dp(8));
                    GradientDrawable surface = new GradientDrawable(); surface.setColor(themeColor(android.R.attr.colorBackground, 0xFFF8FAFC)); surface.setCornerRadius(dp(12)); surface.setStroke(dp(1), themeColor(android.R.attr.textColorSecondary, 0xFF64748B));
                    row.setBackground(surface);
                    TextView meta = createText((event.optLong("actor_id") == userId ? "You" : "Participant") + " · " + event.optString("kind").replace('_', ' ')); meta.setTextSize(12); row.addView(meta);
                    if (!event.optString("text").isEmpty()) { TextView body = createText(event.optString("text")); body.setTextIsSelectable(true); row.addView(body); }
                    if (!event.optString("reason_code").isEmpty()) row.addView(createText(event.optString("reason_code").replace('_', ' ')));
                    TextView time = createText(event.optString("created_at")); time.setTextSize(11); row.addView(time); itemList.addView(row);
                }
                // has_more marks that only the latest events were returned.
                if (conversation.optBoolean("has_more")) itemList.addView(createText("The most recent conversation entries are shown."));
            }
            // The composer shortcut is offered only in composer mode and only when the user has at
            // least one available action.
            if (conversational && composer != null && open && !availableActions(item, userId).isEmpty()) itemList.addView(createButton("Respond in Agent chat", new ComposeTask(this, item, userId)));
            if (conversational && item.optLong("waiting_for_id") > 0L) itemList.addView(createText(item.optLong("waiting_for_id") == userId ? "Your response is requested." : "Waiting for the other participant."));
            if (conversational && open) {
                // The default message kind is clarification for the recipient and update for the
                // creator, unless the user already chose another kind for this item.
                String itemKey = item.optString("item_id"); String defaultKind = item.optLong("recipient_id") == userId ? "clarification" : "update"; List kinds = Arrays.asList("clarification", "reply", "update");
                itemList.addView(createSpinner("Message type", Arrays.asList("Ask for clarification", "Reply", "Progress update"), Math.max(0, kinds.indexOf(messageTypes.getOrDefault(itemKey, defaultKind))), new SelectionStoreTask(this, itemKey, kinds, 1)));
                itemList.addView(createTextField("Write a message", (String) messageDrafts.getOrDefault(itemKey, ""), true, new StringStoreTask(this, itemKey, 3)));
                itemList.addView(createButton("Send message", new RequestTask(this, itemKey, defaultKind, item)));
                itemList.addView(createText("Only this request conversation is shared. Each participant keeps their private assistant context."));
            }
            // Only the recipient of an open item gets answer, task and decline controls.
            if (open && item.optLong("recipient_id") == userId) {
                boolean task = "task".equals(content.optString("kind"));
                if (task) {
                    // Accept is offered only while the task is still open; completion stays
                    // available for in_progress.
                    if ("open".equals(state)) itemList.addView(createButton("Accept task", new ActionTask(this, item, 9)));
                    if (conversational) itemList.addView(createTextField("Completion note or evidence", (String) answers.getOrDefault(itemId, ""), true, new StringStoreTask(this, itemId, 0)));
                    itemList.addView(createButton("Mark completed", new AnswerTask(this, item, itemId, 1)));
                } else {
                    JSONArray options = content.optJSONArray("options");
                    // Each predefined option becomes a one-tap answer button.
                    for (int optionIndex = 0; optionIndex < options.length(); optionIndex++) { String option = options.optString(optionIndex); itemList.addView(createButton(option, new AnswerTask(this, item, option, 2))); }
                    itemList.addView(createTextField("Your answer", answers.containsKey(itemId) ? (String) answers.get(itemId) : "", true, new StringStoreTask(this, itemId, 1)));
                    itemList.addView(createButton("Send answer", new AnswerTask(this, itemId, item, 3)));
                }
                if (conversational) {
                    // Reason codes are listed in the same order as the spinner labels, with
                    // declined as the default.
                    String itemKey = item.optString("item_id"); List kinds = Arrays.asList("declined", "wrong_person", "unavailable");
                    itemList.addView(createSpinner("Decline reason", Arrays.asList("Decline", "Wrong person", "Unavailable"), Math.max(0, kinds.indexOf(declineReasons.getOrDefault(itemKey, "declined"))), new SelectionStoreTask(this, itemKey, kinds, 0)));
                    itemList.addView(createTextField("Optional explanation", (String) declineExplanations.getOrDefault(itemKey, ""), true, new StringStoreTask(this, itemKey, 2)));
                    itemList.addView(createButton("Decline request", new AnswerTask(this, itemKey, item, 4)));
                } else itemList.addView(createButton("Decline", new ActionTask(this, item, 10)));
            }
            // The creator can cancel while the item is open or in progress.
            if (open && item.optLong("creator_id") == userId) itemList.addView(createButton("Cancel request", new ActionTask(this, item, 11)));
            if (conversational) {
                // The participant is the other side of the item; for a private item this is the
                // user, so no block button is shown.
                long participant = item.optLong("creator_id") == userId ? item.optLong("recipient_id") : item.optLong("creator_id");
                if (participant != userId) {
                    JSONObject preferences = overview.optJSONObject("request_preferences"); JSONArray blocked = preferences == null ? null : preferences.optJSONArray("blocked_user_ids"); boolean isBlocked = false;
                    // Blocked state is read from the overview's preferences, which decides whether
                    // the button offers allow or block.
                    for (int blockedIndex = 0; blocked != null && blockedIndex < blocked.length(); blockedIndex++) if (blocked.optLong(blockedIndex) == participant) isBlocked = true;
                    itemList.addView(createButton(isBlocked ? "Allow requests from this person" : "Block agent requests from this person", new ConfirmBlockTask(this, isBlocked, participant)));
                }
                // Only the creator in composer mode can start a linked request to someone else.
                if (item.optLong("creator_id") == userId && composer != null) { itemList.addView(createButton("Ask someone else…", new AnswerTask(this, itemId, content, 0))); itemList.addView(createText("Select a recipient with @ and review before sending. The new request is linked; nothing is broadcast.")); }
            }
            if (callbackHost != null) itemList.addView(createButton("Use in my private assistant", new UiTask5(this, content, state, item, itemId, 20)));
            itemList.addView(createText("The result is shared with this request’s sender and recipient. Other chats, files and purchases remain private."));
        }
        // If no item matched selectedItemId the list is still empty and gets an unavailable
        // message.
        if (itemList.getChildCount() == 0) itemList.addView(createText("This request is no longer available in this space."));
    }

    /**
     * Null or empty hides the status; the text is mirrored into the sheet's error line once the
     * sheet exists.
     */
    public final void setStatus(String message) {
        boolean visible = message != null && !message.isEmpty();
        statusView.setText(message); statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (detailError != null) { detailError.setText(message); detailError.setVisibility(visible ? View.VISIBLE : View.GONE); }
    }

    /**
     * Only version 1 counts; any other or missing value turns conversation features off.
     */
    public final boolean supportsConversation() { return overview != null && overview.optInt("request_conversation_version") == 1; }

    /**
     * The current workspace is added only when the values do not carry workspace_id; malformed
     * values throw from jsonOf before load is reached.
     */
    public final void sendAction(Object... values) { JSONObject action = jsonOf(values); try { if (!action.has("workspace_id")) action.put("workspace_id", workspaceId); } catch (Exception error) { return; } load(action); }

    /**
     * Sums clamped sender updates, the personal attention count (or the personal pending count
     * when it is missing) and each active workspace's attention or pending count. Example: sender
     * 1, personal pending 2, one workspace attention 3 gives 6.
     */
    public final int attentionCount() {
        int count = Math.max(0, overview.optInt("sender_update_count")) + overview.optInt("personal_attention_count", overview.optInt("personal_pending_count"));
        JSONArray workspaces = overview.optJSONArray("workspaces");
        for (int index = 0; workspaces != null && index < workspaces.length(); index++) { JSONObject workspace = workspaces.optJSONObject(index); if ("active".equals(workspace.optString("state"))) count += workspace.optInt("attention_count", workspace.optInt("pending_count")); }
        return count;
    }

    public final Button createButton(String label, Runnable action) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(44)); button.setTextSize(14);
        int accent = themeColor(android.R.attr.colorAccent, 0xFF4F46E5); button.setTextColor(accent); button.setElevation(0); button.setStateListAnimator(null);
        // Fill and stroke reuse the accent colour's RGB with fixed alphas 0x18 and 0x40, giving a
        // tinted button in any theme.
        GradientDrawable background = new GradientDrawable(); background.setColor(0x18000000 | (accent & 0xFFFFFF)); background.setCornerRadius(dp(12)); background.setStroke(dp(1), 0x40000000 | (accent & 0xFFFFFF)); button.setBackground(background); button.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Clicks go through ClickRouter, which receives the given action.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.setMargins(0, dp(3), dp(5), dp(3)); button.setLayoutParams(params); button.setOnClickListener(new ClickRouter(this, 17, action)); return button;
    }

    public final void saveDraft() {
        // No-op without a selected reply target; otherwise it needs a composer.
        if (selectedItem == null) return;
        String itemId = selectedItem.optString("item_id");
        String value = composer.getText().toString();
        // The reply text is stored under the item id so reopening that item refills it.
        messageDrafts.put(itemId, value);
        // The text typed before reply mode is put back into the composer.
        composer.setText(composerDraft);
        selectedItem = null; editKey = null; editValue = null;
    }

    public final void resetComposer() {
        // Clears the pending ask: its keys, draft payload, parent link and offer text.
        pendingKeys.clear(); requestId();
        requestPayload = null; parentItemId = "";
        offerDraft = "";
    }

    public final void resetState() {
        // Drafts are saved before selection and the per-item maps are cleared, and generation is
        // bumped.
        saveDraft(); selectedItemId = ""; generation++; conversation = null;
        messageDrafts.clear(); messageTypes.clear(); declineExplanations.clear(); declineReasons.clear(); pendingActions.clear(); parentItemId = "";
        if (sheetDialog != null) sheetDialog.dismiss();
        // With overview null, the request renders wait for the next load; a new sessionId is
        // drawn.
        overview = null; workspaceId = ""; inviteUsername = ""; organizationName = ""; sessionId = requestId();
        answers.clear();
        mentionCandidates.clear(); contextUsers = new JSONArray(); resetComposer();
    }

    public final void destroy() {
        // closed makes this run only once, and isAlive is false from here on, so later load calls
        // return.
        if (closed) return;
        // Pending handler callbacks are removed before the dialogs close and state resets, so none
        // runs against torn-down views.
        closed = true; closeCount++; mainHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        if (composer != null && textWatcher != null) composer.removeTextChangedListener(textWatcher);
        if (activeDialog != null) activeDialog.dismiss();
        if (sheetDialog != null) sheetDialog.dismiss(); resetState(); workspaceList.removeAllViews(); footerView.removeAllViews();
        setStatus(""); if (dialog != null) dialog.dismiss();
    }

    public final int themeColor(int attribute, int fallback) {
        TypedArray attributes = activity.obtainStyledAttributes(new int[] { attribute });
        // The TypedArray is recycled in finally even when reading the colour throws.
        try { return attributes.getColor(0, fallback); } finally { attributes.recycle(); }
    }

    public final LinearLayout newColumn() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    public final void confirm(String title, String message, Object... action) {
        // The account id and workspace are captured at open time and passed to the confirm
        // listener with the payload.
        String accountId = accountSource.getSignedInUserId(), savedWorkspace = workspaceId;
        JSONObject payload = jsonOf(action);
        // workspace_id is always set to the captured workspace, replacing any value in the action.
        try { payload.put("workspace_id", savedWorkspace); } catch (Exception error) { return; }
        activeDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("Cancel", null)
                .setPositiveButton("Confirm", new PasswordDialogListener(this, accountId, savedWorkspace, payload, 1)).create();
        activeDialog.show();
    }

    /**
     * The activity is finished only in hosted mode without a composer, where the panel is the
     * whole screen.
     */
    public final void finishOrDismiss() { destroy(); if (dialog == null && composer == null) activity.finish(); }

    /**
     * Example: at density 2.75, dp(16) is 44.0, which rounds to 44 pixels.
     */
    public final int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    public final EditText createTextField(String hint, String value, boolean prompt, StringCallback callback) {
        // A prompt field is multi-line, at least 72 dp tall and holds 4000 characters; otherwise
        // it is single-line, 48 dp tall and holds 800.
        EditText field = new EditText(activity); field.setHint(hint); field.setContentDescription(hint); field.setText(value); field.setSingleLine(!prompt); field.setMinHeight(dp(prompt ? 72 : 48));
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(prompt ? 4_000 : 800) });
        // Each edit is forwarded to the callback, which is how the draft maps stay current.
        field.addTextChangedListener(new CallbackTextWatcher(0, callback)); return field;
    }

    /**
     * False after destroy or when the account source reports an empty user id.
     */
    public final boolean hasSession() { return !closed && !accountSource.getSignedInUserId().isEmpty(); }

    /**
     * With its own dialog, the panel also counts as dead once that dialog is hidden.
     */
    public final boolean isAlive() { return !closed && !activity.isFinishing() && !activity.isDestroyed() && (dialog == null || dialog.isShowing()); }

    /**
     * section gives extra key, value pairs; action, item_id and workspace_id are then set over
     * them.
     */
    public final void sendItemAction(JSONObject item, String value, Object... section) {
        boolean conversationalAction;
        JSONObject payload = jsonOf(section);
        String itemId = item.optString("item_id");
        try {
            payload.put("action", value); payload.put("item_id", itemId);
            payload.put("workspace_id", workspaceId);
            conversationalAction = supportsConversation();
            // The duplicate guard and revision stamping apply only to conversational items with a
            // numeric revision of at least 0.
            if (conversationalAction && item.opt("revision") instanceof Number && item.optInt("revision", -1) >= 0) {
                // Example key: a reply with message_kind reply on item 42 gives "reply:42:reply".
                String pendingKey = value + ":" + itemId + ":" + payload.optString("message_kind");
                boolean explicitRead = "read_request".equals(value);
                if (!explicitRead) {
                    // Any unconfirmed non-read action on the same item blocks new ones. If the new
                    // payload matches it apart from request_id and revision, the stored payload is
                    // resent as is, with its original request_id and revision.
                    for (Object pending : pendingActions.values()) if (itemId.equals(((JSONObject) pending).optString("item_id")) && !"read_request".equals(((JSONObject) pending).optString("action"))) {
                        if (!isSamePayload((JSONObject) pending, payload)) setStatus("The previous action is unconfirmed. Your edited text is kept. Retry the exact original action to confirm its result; Refresh shows the latest state.");
                        else load((JSONObject) pending);
                        return;
                    }
                }
                // A fresh request_id and the item's current revision are added only after the
                // guard passes.
                payload.put("request_id", requestId()); payload.put("expected_revision", item.optInt("revision"));
                // Read markers are sent without being kept as pending.
                if (!explicitRead) pendingActions.put(pendingKey, payload);
            }
        } catch (Exception error) { setStatus("The request could not be prepared."); return; }
        load(payload);
    }

    public final TextView createText(String value) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(14); view.setTextColor(themeColor(android.R.attr.textColorPrimary, 0xFF0F172A)); view.setPadding(0, dp(6), 0, dp(6)); return view; }

    public final void load(JSONObject action) {
        // A second call while a load runs, or after close, is dropped rather than queued.
        if (loading || !isAlive()) return;
        // Without a value from accountSource.getSignedInUserId() the panel closes instead of loading.
        if (!hasSession()) { finishOrDismiss(); return; }
        // Lists are disabled until the task finishes, so buttons cannot start conflicting actions.
        loading = true; setStatus("Loading…");
        setEnabledRecursive(workspaceList, false); setEnabledRecursive(footerView, false); if (itemList != null) setEnabledRecursive(itemList, false);
        // The workspace and the accountSource.getSignedInUserId() value are captured now so the background result
        // can be checked against them with isCurrentSession.
        String requestWorkspace = workspaceId, requestSession = accountSource.getSignedInUserId();
        // The action may be null, which asks only for a refresh.
        executor.execute(new RequestTask(this, requestWorkspace, action, requestSession));
    }

    public final void loadConversation() {
        // Needs conversation support, an open item, a live panel and no load in flight.
        if (!supportsConversation() || selectedItemId.isEmpty() || !isAlive() || loading) return;
        String itemId = selectedItemId, requestWorkspace = workspaceId, requestSession = accountSource.getSignedInUserId();
        long userId = overview.optLong("owner_id");
        // The incremented generation is passed to the task along with workspace, item, session and
        // user id.
        int requestGeneration = ++generation; loading = true; setStatus("Loading conversation…");
        setEnabledRecursive(itemList, false);
        executor.execute(new AudioEncodeTask(this, requestWorkspace, itemId, requestGeneration, requestSession, userId));
    }

    /**
     * False while loading is still true, after close, or when either the signed-in id or the
     * workspace has changed since the captured values; an empty captured session never matches.
     */
    public final boolean isCurrentSession(String session, String workspace) {
        if (!loading && isAlive()) {
            String currentSession = accountSource.getSignedInUserId();
            String currentWorkspace = workspaceId;
            if (session != null && !session.isEmpty() && session.equals(currentSession) && workspace != null && workspace.equals(currentWorkspace)) return true;
        }
        return false;
    }

    /**
     * Mention suggestions apply only while the request controls show above a composer.
     */
    public final boolean isComposerVisible() { return composer != null && selectedItem == null; }

    /**
     * Leaves detail mode after saving any reply draft; generation is bumped and the conversation
     * dropped.
     */
    public final void clearSelection() { saveDraft(); selectedItemId = ""; conversation = null; generation++; }

    /**
     * Clears everything and shows the static home without starting a load.
     */
    public final void reloadAll() { resetState(); renderPersonalHome(); }
}
