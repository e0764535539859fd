package art.lazying.echomind;

import android.os.Bundle;

import androidx.activity.m_2;
import androidx.activity.result.d_2;

import app.agent.http.AgentApiClient;
import app.agent.ui.RequestsPanel;
import app.ui.AccountStore;
import app.ui.ActionDispatcher;
import app.ui.ThemePalette;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The organizations screen: a RequestsPanel without composer fills it, to switch between Personal
 * and organizations, create, rename and delete them and manage members and invitations.
 */
public class AgentWorkspacesActivity extends m_2 {
    public static final int INITIAL_STATE = 0;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public RequestsPanel panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountStore account = new AccountStore(this);
        d_2 client = new d_2(new AgentApiClient(), account);
        if (client.getSignedInUserId().isEmpty()) {
            finish();
            return;
        }
        panel = new RequestsPanel(this, client, executor, null, null, new ActionDispatcher(this, INITIAL_STATE, ThemePalette.forTheme(account.getAppTheme())), null);
    }

    @Override
    protected void onDestroy() {
        if (panel != null) panel.destroy();
        executor.shutdownNow();
        super.onDestroy();
    }
}
