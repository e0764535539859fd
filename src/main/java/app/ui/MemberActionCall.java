/*
 * Performs a member action on a group as a PATCH to the group's URL with the current session id,
 * then parses the response with EchoMindRepository.parseGroupUpdate. Mode 0 removes the member;
 * any other mode, such as 1, transfers ownership to that member. HTTP, I/O and JSON errors
 * propagate to the caller.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.io.IOException;

import app.agent.http.AgentApiClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class MemberActionCall implements ResultLoader {
	public final int mode;
	public final MainActivity activity;
	public final GroupSummary group;
	public final MemberProfile member;

	public MemberActionCall(MainActivity activity, GroupSummary group, MemberProfile member, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.group = group;
		this.member = member;
	}

	@Override
	public PendingResult run() throws HttpErrorException, IOException, JSONException {
		switch (this.mode) {
		case 0: {
			final EchoMindRepository repository = activity.groupStore;
			// The member's userId goes under member_id here but under new_owner_id for a transfer.
			final JSONObject body = new JSONObject().put("action", "remove_member").put("member_id", member.userId);
			return EchoMindRepository.parseGroupUpdate(
					AgentApiClient.patchJson(AppUtils.groupUrl(group.id), repository.store.getSessionId(), body));
		}
		default: {
			final EchoMindRepository repository = activity.groupStore;
			final JSONObject body = new JSONObject().put("action", "transfer_owner").put("new_owner_id", member.userId);
			return EchoMindRepository.parseGroupUpdate(
					AgentApiClient.patchJson(AppUtils.groupUrl(group.id), repository.store.getSessionId(), body));
		}
		}
	}
}
