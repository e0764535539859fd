/*
 * Immutable invite record read from and written to JSON. fromJson maps snake_case keys to the
 * constructor, which passes every string through EchoMindRepository.cleanField, floors the max and
 * used counts at 0, and falls back to "english" for an empty language. toJson writes the same key
 * names, with a negative remaining stored as JSON null.
 */
package app.ui;

import org.json.JSONObject;

public final class InviteCode {
	public final String code;
	public final String landingLink;
	public final String registerLink;
	public final String link;
	public final int maxUses;
	public final int usedCount;
	/**
	 * -1 stands for an absent value; negative values are kept here, not floored like the counts.
	 */
	public final int remaining;
	public final String language;
	public final boolean autoFriend;
	public final boolean autoGroup;
	public final String autoGroupName;
	public final String autoGroupId;
	public final boolean active;
	public final String createdAt;
	public final String updatedAt;

	public InviteCode(String code, String link, String registerLink, String landingLink, int maxUses, int usedCount,
			int remaining, String language, boolean autoFriend, boolean autoGroup, String autoGroupName,
			String autoGroupId, boolean active, String createdAt, String updatedAt) {
		this.code = EchoMindRepository.cleanField(code);
		this.link = EchoMindRepository.cleanField(link);
		this.registerLink = EchoMindRepository.cleanField(registerLink);
		this.landingLink = EchoMindRepository.cleanField(landingLink);
		this.maxUses = Math.max(0, maxUses);
		this.usedCount = Math.max(0, usedCount);
		this.remaining = remaining;
		this.language = EchoMindRepository.cleanField(language).isEmpty() ? "english"
				: EchoMindRepository.cleanField(language);
		this.autoFriend = autoFriend;
		this.autoGroup = autoGroup;
		this.autoGroupName = EchoMindRepository.cleanField(autoGroupName);
		this.autoGroupId = EchoMindRepository.cleanField(autoGroupId);
		this.active = active;
		this.createdAt = EchoMindRepository.cleanField(createdAt);
		this.updatedAt = EchoMindRepository.cleanField(updatedAt);
	}

	public static InviteCode fromJson(JSONObject item) {
		// Returns null for a null object or for one whose code is empty after cleaning.
		if (item == null || EchoMindRepository.cleanField(item.optString("code", "")).isEmpty()) {
			return null;
		}
		final int maxUses = item.optInt("max_uses", 0);
		final int usedCount = item.optInt("used_count", 0);
		// isNull is true for a missing key too, so an absent or null remaining gives -1. A numeric
		// remaining is used as sent. Only a non-numeric one falls back to the value derived from
		// the counts: max_uses 10 and used_count 3 give 7, and max_uses 0 gives -1.
		final int remaining = item.isNull("remaining") ? -1
				: (maxUses == 0 ? -1 : Math.max(0, maxUses - usedCount)) < 0 ? item.optInt("remaining", -1)
						: item.optInt("remaining",
								maxUses == 0 ? -1 : Math.max(0, maxUses - usedCount));
		// A missing auto_friend or is_active defaults to true, and a missing auto_group defaults
		// to false.
		return new InviteCode(item.optString("code", ""), item.optString("link", ""),
				item.optString("register_link", ""), item.optString("landing_link", ""), maxUses, usedCount, remaining,
				item.optString("language", "english"), item.optBoolean("auto_friend", true),
				item.optBoolean("auto_group", false), item.optString("auto_group_name", ""),
				item.optString("auto_group_id", ""), item.optBoolean("is_active", true),
				item.optString("created_at", ""), item.optString("updated_at", ""));
	}

	public JSONObject toJson() {
		final JSONObject object = new JSONObject();
		try {
			object.put("code", code).put("link", link).put("register_link", registerLink)
					.put("landing_link", landingLink).put("max_uses", maxUses).put("used_count", usedCount)
					.put("remaining", remaining < 0 ? JSONObject.NULL : remaining)
					.put("language", language).put("auto_friend", autoFriend).put("auto_group", autoGroup)
					.put("auto_group_name", autoGroupName).put("auto_group_id", autoGroupId)
					.put("is_active", active).put("created_at", createdAt).put("updated_at", updatedAt);
		} catch (Exception ignored) {
		}
		// Any exception from put is swallowed, and the object keeps whatever fields were written
		// up to that point.
		return object;
	}
}
