/*
 * Runs an explanation dialog for a card. showExplanation dismisses any earlier dialog, shows a
 * themed scrolling dialog with a spinner row, and submits the load to a one-thread executor under
 * a new requestId. isCurrent lets late work touch the dialog only while that id, the dialog
 * instance and the activity are still live. close invalidates the id, cancels the task, dismisses
 * the dialog and stops the executor. The card and text helpers depend on palette and
 * themedContext, which showExplanation sets.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;
import app.reward.RewardPresentationState;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class ChatController implements AutoCloseable {
    public final MainActivity activity;
    public final AccountStore appStore;
    public final SocialApi api;
    public final EchoMindRepository2 repository;
    /**
     * One worker thread, so loads run one at a time in submission order; close shuts it down for
     * good.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public AlertDialog dialog;
    /**
     * Rebuilt on each showExplanation, and the view helpers below read them, so those helpers
     * expect that call to have run first.
     */
    public ColorPalette palette;
    public ContextThemeWrapper themedContext;
    public Future pendingTask;
    /**
     * Raised by every showExplanation and by close; isCurrent ignores a task that holds an older
     * id.
     */
    public volatile int requestId;
    public volatile boolean cancelled;

    public ChatController(MainActivity activity, RewardPresentationState agentClient, AccountStore appStore, SocialApi api) {
        if (appStore == null) throw new IllegalArgumentException("Enhancement actions require an active app session.");
        this.activity = activity;
        this.appStore = appStore;
        this.api = api;
        this.repository = new EchoMindRepository2(agentClient);
    }
    @Override
    public final void close() {
        // Setting the flag and bumping the id before cancelling means a task that still finishes
        // fails isCurrent and leaves the UI alone.
        cancelled = true;
        requestId++;
        cancelPending();
        Dialog current = dialog;
        dialog = null;
        if (current != null && current.isShowing()) current.dismiss();
        // Later submit calls throw RejectedExecutionException, which showExplanation catches.
        executor.shutdownNow();
    }

    public final void showExplanation(final ShareLinks card) {
        // After close, or for a card with an empty title, only a localized toast is shown.
        if (cancelled || card.title.isEmpty()) { Toast.makeText(activity, localize("Explanation is temporarily unavailable. Please try again.", "解释暂时不可用，请稍后重试。", "現在、説明を利用できません。もう一度お試しください。"), Toast.LENGTH_SHORT).show(); return; }
        // The new id is taken before the old dialog is torn down, so that dialog's task and
        // dismiss listener already carry a stale id.
        final int id = ++requestId;
        cancelPending();
        Dialog old = dialog; dialog = null; if (old != null && old.isShowing()) old.dismiss();
        palette = new ColorPalette(ThemePalette.forTheme(appStore.getAppTheme()).dark);
        themedContext = new ContextThemeWrapper(activity, palette.dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
        final LinearLayout root = new LinearLayout(themedContext); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), dp(12), dp(20), dp(16)); root.setBackgroundColor(palette.surface);
        // Until the load finishes, the root holds only this row: a 36dp spinner in state colour 3
        // and a label that fills the rest of the width.
        final LinearLayout loading = new LinearLayout(themedContext); loading.setOrientation(LinearLayout.HORIZONTAL); loading.setGravity(Gravity.CENTER_VERTICAL); final android.widget.ProgressBar spinner = new android.widget.ProgressBar(themedContext); spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(palette.colorForState(3))); loading.addView(spinner, new LinearLayout.LayoutParams(dp(36), dp(36))); TextView loadingText = createTextView(localize("Preparing explanation…", "正在准备解释…", "説明を準備しています…")); final LinearLayout.LayoutParams loadingTextParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f); loadingTextParams.setMargins(dp(12),0,0,0); loading.addView(loadingText, loadingTextParams); root.addView(loading);
        final ScrollView scroll = new ScrollView(themedContext); scroll.setFillViewport(true); scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        final AlertDialog shown = new AlertDialog.Builder(themedContext).setTitle(localize("Explanation", "详细解释", "詳しい説明")).setView(scroll).setNegativeButton(localize("Close", "关闭", "閉じる"), null).create();
        // getButton runs after show because AlertDialog creates its buttons only then.
        shown.setOnDismissListener(new DialogDismissListener2(this, shown, id)); dialog = shown; shown.show(); final Button close = shown.getButton(AlertDialog.BUTTON_NEGATIVE); close.setTextColor(palette.colorForState(3));
        final SocialApi view = new SocialApi(shown, root, scroll);
        final String sessionId=appStore.getSessionId();
        // If the executor refuses the work, the retry view replaces the spinner, but only while
        // this dialog is still current.
        try { pendingTask = executor.submit(new MainActivityTask3(this, card, sessionId, id, view)); }
        catch (RejectedExecutionException error) { if (isCurrent(id, (AlertDialog) view.value)) showUnavailable(view, card); }
    }
    /**
     * Clears the content column held in view.config and puts the unavailable message and a
     * full-width retry button, at least 48dp tall, in its place; the retry sends the same card
     * through ClickRouter mode 0.
     */
    public final void showUnavailable(SocialApi view, final ShareLinks card) { final LinearLayout branchContainer=(LinearLayout) view.config; branchContainer.removeAllViews(); branchContainer.addView(createTextView(localize("Explanation is temporarily unavailable. Please try again.", "解释暂时不可用，请稍后重试。", "現在、説明を利用できません。もう一度お試しください。"))); Button retry=new Button(themedContext); retry.setBackgroundTintList(android.content.res.ColorStateList.valueOf(palette.colorForState(3))); retry.setTextColor(palette.surface); retry.setAllCaps(false); retry.setText(localize("Try again", "重试", "再試行")); retry.setContentDescription(retry.getText()); retry.setMinHeight(dp(48)); retry.setMinimumHeight(dp(48)); retry.setOnClickListener(new ClickRouter(this, 0, card)); LinearLayout.LayoutParams retryParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); retryParams.setMargins(0,dp(16),0,0); branchContainer.addView(retry, retryParams); }
    public final LinearLayout addCard(LinearLayout parent, String title, int state) {
        // The fill and border mix the background with the state colour at 0.08 and 0.22, which
        // gives a faint tint and a stronger outline; the card is returned so callers can fill it.
        LinearLayout card=new LinearLayout(themedContext); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14),dp(12),dp(14),dp(12)); GradientDrawable shape=new GradientDrawable(); shape.setColor(ColorPalette.blend(palette.background,palette.colorForState(state),.08)); shape.setCornerRadius(dp(12)); shape.setStroke(dp(1),ColorPalette.blend(palette.background,palette.colorForState(state),.22)); card.setBackground(shape);
        TextView heading=createTextView(title); heading.setTextSize(16); heading.setTextColor(palette.colorForState(state)); heading.setTypeface(heading.getTypeface(),android.graphics.Typeface.BOLD); card.addView(heading); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0,0,0,dp(12)); parent.addView(card,params); return card;
    }
    public final LinearLayout.LayoutParams bulletParams(){ LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0,dp(6),0,0); return params; }
    public final void addBulletLine(LinearLayout parent,String text){ if(TextUtils.isEmpty(text)) return; TextView line=createTextView("• "+text); line.setPadding(dp(4),0,0,0); parent.addView(line,bulletParams()); }
    /**
     * A null or empty list adds no card; elements are read as strings, and addBulletLine drops the
     * empty ones.
     */
    public final void addBulletSection(LinearLayout parent, String title, int state, List values){ if(values==null||values.isEmpty()) return; LinearLayout card=addCard(parent,title,state); for(String value:(List<String>) values) addBulletLine(card,value); }
    public final void addTextLine(LinearLayout parent, String title, int state, String text){ if(TextUtils.isEmpty(text)) return; addCard(parent,title,state).addView(createTextView(text),bulletParams()); }
    /**
     * Adds nothing unless the content shows real text and the language normalizes to a non-empty
     * value. The 32dp button uses the theme's borderless ripple when that resolves, and a
     * transparent background otherwise; the tooltip needs API 26. ActivityTask is posted so it
     * runs after the button is attached.
     */
    public final void addMoreButton(LinearLayout parent,TextView contentView,String language,String contentType,String contentId,int colorRes){ if(readText(contentView).isEmpty()||EchoMindRepository2.normalizeLanguage(language).isEmpty()) return; parent.setGravity(Gravity.CENTER_VERTICAL); IconButton button=new IconButton(activity); button.setText(""); button.setAllCaps(false); button.setGravity(Gravity.CENTER); button.setPadding(0,0,0,0); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setStateListAnimator(null); button.setIcon(13,colorRes,dp(20),false); TypedValue typed=new TypedValue(); if(activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,typed,true)&&typed.resourceId!=0) button.setBackgroundResource(typed.resourceId); else button.setBackgroundColor(Color.TRANSPARENT); String label=localize("More actions","更多操作","その他の操作"); button.setContentDescription(label); if(Build.VERSION.SDK_INT>=26) button.setTooltipText(label); button.setOnClickListener(new DialogClickListener4(this,button,contentView,language,contentType,contentId,0)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dp(32),dp(32)); params.setMargins(dp(8),0,0,0); parent.addView(button,params); parent.post(new ActivityTask(this,button,parent,0)); }
    /**
     * Rounds to the nearest pixel: at density 2.625, dp(12) is 31.5 plus 0.5, truncated to 32.
     */
    public final int dp(int value){return (int)(value*activity.getResources().getDisplayMetrics().density+.5f);}
    /**
     * Without an api this always returns the English text.
     */
    public final String localize(String english,String chinese,String japanese){return api==null?english:api.translate(english,chinese,japanese,appStore.getAppLanguageCode());}
    public final TextView createTextView(String text){final TextView value=new TextView(themedContext);value.setTextColor(palette.accent);value.setText(text==null?"":text);value.setTextSize(15f);value.setLineSpacing(dp(2),1.03f);value.setTextIsSelectable(true);value.setTextDirection(View.TEXT_DIRECTION_LOCALE);return value;}
    /**
     * The placeholder "Enhancement ready." counts as empty, the same as blank or whitespace-only
     * text.
     */
    public static String readText(TextView value){CharSequence text=value.getText();String result=text==null?"":text.toString().trim();return result.isEmpty()||"Enhancement ready.".equals(result)?"":result;}
    /**
     * The field is cleared before cancelling; cancel(true) interrupts a running task, and finished
     * tasks are left alone.
     */
    public final void cancelPending(){Future task=pendingTask;pendingTask=null;if(task!=null&&!task.isDone())task.cancel(true);}
    /**
     * Requires that the controller is open, that no newer request has started, that the dialog is
     * this same showing instance, and that the activity is neither finishing nor destroyed.
     */
    public final boolean isCurrent(int id,AlertDialog candidate){return !cancelled&&id==requestId&&candidate==dialog&&candidate.isShowing()&&!activity.isFinishing()&&!activity.isDestroyed();}
    // Grows one axis of the rect to at least size around its center, kept within 0..limit.
    public static void centerWithin(Rect rect,boolean horizontal,int size,int limit){int start=horizontal?rect.left:rect.top;int end=horizontal?rect.right:rect.bottom;int before=size-(end-start);if(before<0)before=0;int shift=before/2;start-=shift;end+=before-shift;if(start<0){end-=start;start=0;}if(end>limit){start-=end-limit;if(start<0)start=0;end=limit;}if(horizontal){rect.left=start;rect.right=end;}else{rect.top=start;rect.bottom=end;}}
}
