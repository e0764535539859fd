/*
 * Fetches the bell summary for the current session, stores its JSON in settingsStore, then posts a
 * new task of this same class to the UI thread to redraw the badge. showToast is passed along
 * through each step. On the agent screen the same flag instead decides whether the footer and
 * requests panel are shown.
 */
package app.ui;

// Mode 0 fetches the bell summary in the background, modes 1 and 2 apply its success or failure
// on the UI thread; any other mode updates the agent screen's requests panel.
public final class BellRefreshTask implements Runnable {
  public final int mode;
  public final androidx.activity.m_2 host;
  public final boolean showToast;

  public BellRefreshTask(androidx.activity.m_2 host, boolean showToast, int mode) {
    this.mode = mode;
    this.host = host;
    this.showToast = showToast;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        boolean announce = showToast;
        int ID = art.lazying.echomind.MainActivity.INK_COLOR;
        try {
          // Runs off the UI thread. The JSON is stored before mode 1 is posted, so it is already
          // saved when mode 1 runs.
          org.json.JSONObject summary = app.agent.http.AgentApiClient.getJson("/api/bell/summary", owner.settingsStore.getSessionId());
          owner.settingsStore.setBellSummaryJson(summary.toString());
          owner.runOnUiThread(new BellRefreshTask(owner, announce, 1));
        } catch (Exception error) {
          android.util.Log.w("EchoMindNative", "Native bell summary refresh failed", error);
          owner.runOnUiThread(new BellRefreshTask(owner, announce, 2));
        }
        break;
      }
      case 1: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        boolean announce = showToast;
        // Success and failure both clear away, redraw the badge and refresh the status label. They
        // differ only in the optional message, which localize receives in English, Chinese and
        // Japanese.
        owner.away = false;
        owner.updateBellBadge();
        if (announce) {
          owner.showStatus(owner.localize("Notification badges refreshed.", "通知角标已刷新。", "通知バッジを更新しました。"));
        }
        owner.refreshStatusLabel();
        break;
      }
      case 2: {
        art.lazying.echomind.MainActivity owner = (art.lazying.echomind.MainActivity) host;
        boolean announce = showToast;
        owner.away = false;
        owner.updateBellBadge();
        if (announce) {
          owner.showStatus(owner.localize("Could not refresh notification badges.", "无法刷新通知角标。", "通知バッジを更新できませんでした。"));
        }
        owner.refreshStatusLabel();
        break;
      }
      default: {
        art.lazying.echomind.agent.AgentActivity owner = (art.lazying.echomind.agent.AgentActivity) host;
        boolean refresh = showToast;
        // showToast acts as a show-or-hide flag here. Nothing happens while busy or when there is
        // no signed-in user id.
        if (owner.busy || owner.apiClient.getSignedInUserId().isEmpty()) return;
        owner.footerView.setVisibility(refresh ? android.view.View.VISIBLE : android.view.View.GONE);
        // The panel is built once, on the first show, and kept for later calls. Hiding the footer
        // leaves the panel in place.
        if (refresh && owner.requestsPanel == null) owner.requestsPanel = new app.agent.ui.RequestsPanel(owner, owner.apiClient, owner.executor, new app.agent.ui.AgentLayoutHost(owner), null, new app.agent.ui.AgentLayoutHost(owner), owner.inputField);
        break;
      }
    }
  }
}
