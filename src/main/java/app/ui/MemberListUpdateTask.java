/*
 * Updates a group's member list through one PATCH request. The stored ids are filtered into a
 * JSONArray and sent to the group's URL, together with the session id from the activity's
 * groupStore. EchoMindRepository.parseGroupUpdate turns the response into a PendingResult. The two
 * branches differ only in the action name and in the key that holds the ids, and both read the id
 * list without changing it.
 */
package app.ui;

import app.agent.http.AgentApiClient;
import art.lazying.echomind.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mode 0 sends set_admins with admin_ids; any other mode sends add_members with member_ids. Both
 * PATCH the group URL and parse the reply into a PendingResult.
 */
public final class MemberListUpdateTask implements ResultLoader {
    public final MainActivity activity;
    public final ArrayList memberIds;
    public final GroupSummary request;
    public final int mode;

    public MemberListUpdateTask(MainActivity activity, GroupSummary group, ArrayList memberIds, final int i) {
        this.mode = i;
        this.activity = activity;
        this.request = group;
        this.memberIds = memberIds;
    }

    @Override
    public final PendingResult run() throws HttpErrorException, IOException, JSONException {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                GroupSummary groupSummary = this.request;
                ArrayList idList = this.memberIds;
                EchoMindRepository echoMindRepository = mainActivity.groupStore;
                String groupId = groupSummary.id;
                JSONArray idArray = new JSONArray();
                int size = idList.size();
                int i = 0;
                // Keeps only non-null positive ids, in list order, so [5, null, 0, 9] becomes [5,
                // 9]. An empty or all-invalid list still sends an empty array. Each element is
                // cast to Integer, so the list must hold only Integers or nulls.
                while (i < size) {
                    Integer num = (Integer) idList.get(i);
                    i++;
                    Integer num2 = num;
                    if (num2 != null && num2 > 0) {
                        idArray.put(num2);
                    }
                }
                // Request and parse errors reach the caller as IOException, JSONException or
                // HttpErrorException.
                return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(groupId), echoMindRepository.store.getSessionId(), new JSONObject().put("action", "set_admins").put("admin_ids", idArray)));
            default:
                MainActivity mainActivity2 = this.activity;
                GroupSummary groupSummary2 = this.request;
                ArrayList idList2 = this.memberIds;
                EchoMindRepository echoMindRepository2 = mainActivity2.groupStore;
                String groupId2 = groupSummary2.id;
                JSONArray idArray2 = new JSONArray();
                int size2 = idList2.size();
                int i2 = 0;
                // This is the same filter as in the admin branch, and duplicates are not removed,
                // so [4, 4] sends both values.
                while (i2 < size2) {
                    Integer num3 = (Integer) idList2.get(i2);
                    i2++;
                    Integer num4 = num3;
                    if (num4 != null && num4 > 0) {
                        idArray2.put(num4);
                    }
                }
                // The add_members request reaches the caller with the same failure types as the
                // set_admins branch.
                return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(groupId2), echoMindRepository2.store.getSessionId(), new JSONObject().put("action", "add_members").put("member_ids", idArray2)));
        }
    }
}
