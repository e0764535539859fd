/*
 * Sends a PATCH for one group and parses the reply into a PendingResult. Mode 0 renames the group
 * and any other mode sets an alias. Both branches target AppUtils.groupUrl(target.id) and use the
 * session id from groupStore's store.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.agent.http.AgentApiClient;

public final class AliasUpdateTask implements ResultLoader {
   public final int mode;
   public final MainActivity activity;
   public final GroupSummary target;
   public final String alias;

   public AliasUpdateTask(MainActivity activity, GroupSummary target, String alias, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
      this.target = target;
      this.alias = alias;
   }

   @Override
   public final PendingResult run() throws HttpErrorException, IOException, JSONException {
      switch (mode) {
      // This branch calls trim on alias directly, so it needs a non-null name.
      case 0: {
         EchoMindRepository groupStore = activity.groupStore;
         String groupId = target.id;
         JSONObject body = new JSONObject()
            .put("action", "rename")
            .put("name", this.alias.trim());
         return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(groupId), groupStore.store.getSessionId(), body));
      }
      default: {
         EchoMindRepository groupStore = activity.groupStore;
         String groupId = target.id;
         JSONObject body = new JSONObject()
            .put("action", "set_alias");
         String alias = this.alias;
         // A null alias is sent as an empty string, so this branch accepts null.
         JSONObject aliasBody = body.put("alias", alias == null ? "" : alias.trim());
         return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(groupId), groupStore.store.getSessionId(), aliasBody));
      }
      }
   }
}
