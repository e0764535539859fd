/*
 * The account part's calls on the stand-in: sign-in and sign-out, registration, the session check,
 * password reset, email confirmation, provider sign-in with its transfer ticket, account deletion,
 * the avatar, and the chat socket's settings and password messages. Mails the server would send
 * are kept in an outbox that GET /stand-in/mail?to=<email> shows (tests read links from it). The
 * provider's own page is not run: GET /api/auth/oauth/{provider}/callback?state=..&email=.. stands
 * for its return and redirects to the app link with the transfer ticket.
 */
package server;

import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.json.JSONObject;

/**
 * Keeps its reset and confirmation tokens, provider states, transfer tickets, outbox and avatars
 * in concurrent maps that every request shares. The users, sessions and socket handlers belong to
 * the server s that it registers on.
 */
final class AccountRoutes {

    /** Invitation codes are required only when the server is started with echomind.invitationRequired=true. */
    static final boolean INVITATION_REQUIRED = Boolean.getBoolean("echomind.invitationRequired");
    /** Whether a given invitation code may be used; the invitations part sets its own check. */
    static Predicate<String> invitationCheck = code -> true;

    final StandInServer s;
    /**
     * Each reset or confirmation token is a random UUID that maps to a user id. A reset token is
     * removed only after a successful reset, so a failed attempt can be retried with the same
     * link.
     */
    final Map<String, Long> resetTokens = new ConcurrentHashMap<>();
    final Map<String, Long> confirmTokens = new ConcurrentHashMap<>();
    /**
     * Each pending provider sign-in is keyed by its state UUID and holds the whole start request
     * body with provider added. The callback removes the entry, so each state works once.
     */
    final Map<String, JSONObject> oauthStates = new ConcurrentHashMap<>();
    /**
     * Each transfer ticket holds user_id and remember_me. Exchange removes the ticket, so each one
     * starts at most one session.
     */
    final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    /**
     * Mail is keyed by lowercase address and holds one mail per address, because send overwrites
     * the previous one. A test therefore always reads the newest link.
     */
    final Map<String, JSONObject> mail = new ConcurrentHashMap<>();
    /**
     * Avatar bytes are keyed by the generated file name that storeAvatar puts into the user's
     * avatar URL.
     */
    final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    private AccountRoutes(StandInServer s) {
        this.s = s;
    }

    /**
     * Builds one instance, so every HTTP route and socket handler shares the same token, ticket,
     * outbox and avatar maps. The socket handlers go into the server's table under their message
     * type names.
     */
    static void register(StandInServer s) {
        AccountRoutes r = new AccountRoutes(s);
        s.app.post("/login", r::login);
        s.app.post("/logout", r::logout);
        s.app.post("/register", r::register);
        s.app.get("/api/whoami", r::whoami);
        s.app.get("/api/auth/providers", r::providers);
        s.app.get("/api/auth/username_available", r::usernameAvailable);
        s.app.post("/forgot_password", r::forgotPassword);
        s.app.post("/reset", r::reset);
        s.app.get("/confirm_email", r::confirmEmail);
        s.app.post("/api/auth/email/resend", r::resend);
        s.app.post("/api/auth/oauth/{provider}/start", r::oauthStart);
        s.app.get("/api/auth/oauth/{provider}/callback", r::oauthCallback);
        s.app.post("/api/auth/transfer/exchange", r::exchange);
        s.app.post("/api/account/delete", r::delete);
        s.app.post("/api/user/avatar", r::avatar);
        // Any stored avatar is served as image/png whatever bytes were uploaded. An unknown file
        // name gives 404.
        s.app.get("/uploads/avatars/{file}", ctx -> {
            byte[] bytes = r.avatars.get(ctx.pathParam("file"));
            if (bytes == null) {
                StandInServer.error(ctx, 404, "Not found.");
            } else {
                ctx.contentType("image/png").result(bytes);
            }
        });
        // queryParam gives null when to is missing, and String.valueOf turns that into the text
        // null. That key normally finds no mail, so an empty object is returned. The address is
        // lowercased to match the keys that send writes.
        s.app.get("/stand-in/mail", ctx -> StandInServer.json(ctx, r.mail.getOrDefault(String.valueOf(ctx.queryParam("to")).toLowerCase(), new JSONObject())));
        s.socketHandlers.put("load_settings", (c, m) -> c.send(new JSONObject().put("type", "settings_loaded").put("settings", c.user.settings)));
        s.socketHandlers.put("save_settings", r::saveSettings);
        s.socketHandlers.put("reset_settings", (c, m) -> {
            // The settings are replaced by an empty object, and that empty object is published to
            // the user's own sync stream before the socket gets its reply.
            c.user.settings = new JSONObject();
            r.s.syncEvent(Set.of(c.user.id), "settings", "user_settings", String.valueOf(c.user.id), "upsert", new JSONObject().put("settings", new JSONObject()));
            c.send(new JSONObject().put("type", "settings_reset").put("success", true).put("settings", c.user.settings).put("message", "Settings reset to defaults."));
        });
        s.socketHandlers.put("change_password", r::changePassword);
    }

    /**
     * Needs at least eight characters, and the lookaheads require one uppercase letter, one
     * lowercase letter, one digit and one character that is none of these. (?s) lets newlines
     * count too. For example, Passw0rd! passes, while Password1 fails because it has no symbol.
     */
    static boolean strong(String password) {
        return password.length() >= 8 && password.matches("(?s)(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[^A-Za-z0-9]).*");
    }

    static String origin(Context ctx) {
        // The links in mail are built from the scheme and host of the incoming request, so they
        // point back at the address the client used.
        return ctx.scheme() + "://" + ctx.host();
    }

    /**
     * The identity is trimmed and lowercased, then tried first as a username key and then against
     * each user's email, ignoring case. A username match is never replaced, and among email
     * matches the first one found is kept. The result is null when nothing matches.
     */
    StandInServer.User byIdentity(String identity) {
        String key = identity.trim().toLowerCase();
        StandInServer.User user = s.usersByName.get(key);
        for (StandInServer.User u : s.usersById.values()) {
            if (user == null && u.email.equalsIgnoreCase(key)) {
                user = u;
            }
        }
        return user;
    }

    /** Puts a mail with its link in the outbox of the address. */
    void send(StandInServer.User user, String subject, String link) throws Exception {
        mail.put(user.email.toLowerCase(), new JSONObject().put("to", user.email).put("subject", subject).put("link", link));
    }

    void sendConfirmation(Context ctx, StandInServer.User user) throws Exception {
        // Each call adds a fresh token and leaves older ones in place, so earlier confirmation
        // links stay usable until they are used.
        String token = UUID.randomUUID().toString();
        confirmTokens.put(token, user.id);
        send(user, "Confirm your EchoMind email", origin(ctx) + "/confirm_email?token=" + token);
    }

    JSONObject userJson(StandInServer.User u) throws Exception {
        // role is always user, and needs_email_confirmation is always the opposite of
        // email_confirmed.
        return new JSONObject().put("id", u.id).put("role", "user").put("username", u.username).put("email", u.email)
                .put("first_name", u.firstName).put("last_name", u.lastName).put("avatar_url", u.avatarUrl)
                .put("email_confirmed", u.emailConfirmed).put("needs_email_confirmation", !u.emailConfirmed);
    }

    void login(Context ctx) throws Exception {
        JSONObject body = StandInServer.body(ctx);
        // The username field may hold either a username or an email, which byIdentity resolves.
        // The password must match exactly.
        StandInServer.User user = byIdentity(body.optString("username"));
        // An unknown user and a wrong password get the same 401 message.
        if (user == null || !user.password.equals(body.optString("password"))) {
            StandInServer.error(ctx, 401, "Invalid username or password.");
            return;
        }
        // remember_me defaults to true when the body leaves it out.
        StandInServer.ok(ctx, new JSONObject().put("session_id", s.startSession(user)).put("remember_me", body.optBoolean("remember_me", true)));
    }

    void logout(Context ctx) throws Exception {
        s.sessions.remove(StandInServer.sessionId(ctx));
        StandInServer.ok(ctx, new JSONObject().put("message", "Signed out."));
    }

    void register(Context ctx) throws Exception {
        JSONObject b = StandInServer.body(ctx);
        String username = b.optString("username").trim();
        String email = b.optString("email").trim();
        String password = b.optString("password");
        String code = b.optString("invite_code").trim();
        // The checks run in this order and the first failure is reported. The username must be a
        // letter followed by 2 to 31 letters, digits or underscores, so 3 to 32 characters in all.
        // After that come email shape, password strength, both consent flags, the invitation
        // rules, and finally username and email uniqueness. A blank code passes unless invitations
        // are required, and a non-blank code must pass invitationCheck even when they are not.
        String error = !username.matches("[A-Za-z][A-Za-z0-9_]{2,31}") ? "Invalid username format."
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please provide a valid email address."
                : !strong(password) ? "Password must be 8+ chars with upper, lower, digit, and special."
                : !b.optBoolean("accept_terms") || !b.optBoolean("confirm_age") ? "You must accept the terms and confirm your age."
                : code.isEmpty() && INVITATION_REQUIRED ? "Invitation code required."
                : !code.isEmpty() && !invitationCheck.test(code) ? "This invitation cannot be used."
                : s.usersByName.containsKey(username.toLowerCase()) ? "Username is already taken."
                : byIdentity(email) != null ? "An account with this email already exists." : null;
        if (error != null) {
            StandInServer.error(ctx, 400, error);
            return;
        }
        StandInServer.User user = s.createUser(username, password);
        user.email = email;
        user.firstName = b.optString("first_name").trim();
        user.lastName = b.optString("last_name").trim();
        // Called once the user exists, with the trimmed code as given, which may be empty.
        InvitesRoutes.redeem(code, user);
        String avatar = b.optString("avatar_data");
        // Only a data URL for an image is used, and everything after its first comma is
        // Base64-decoded. Text that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        if (avatar.startsWith("data:image") && avatar.contains(",")) {
            storeAvatar(user, java.util.Base64.getDecoder().decode(avatar.substring(avatar.indexOf(',') + 1)));
        }
        // Every new account starts unconfirmed and is sent a confirmation mail.
        sendConfirmation(ctx, user);
        StandInServer.ok(ctx, new JSONObject().put("message", "Account created. Please check your email to confirm your address.")
                .put("email_confirmation_required", true).put("confirmation_email_sent", true).put("email_confirmed", false));
    }

    void storeAvatar(StandInServer.User user, byte[] bytes) {
        // The file name joins the user id with a random UUID, so every upload gets a new name and
        // URL. For example, user 7 gets a name like 7-<uuid>.png.
        String file = user.id + "-" + UUID.randomUUID() + ".png";
        avatars.put(file, bytes);
        user.avatarUrl = "/uploads/avatars/" + file;
    }

    void whoami(Context ctx) throws Exception {
        StandInServer.User user = s.userFor(StandInServer.sessionId(ctx));
        // A missing or unknown session is not treated as an error. The handler answers through ok
        // with authenticated set to false.
        if (user == null) {
            StandInServer.ok(ctx, new JSONObject().put("authenticated", false));
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("authenticated", true).put("user", userJson(user)).put("settings", user.settings));
    }

    void providers(Context ctx) throws Exception {
        JSONObject enabled = new JSONObject().put("enabled", true);
        // Both providers are always reported as enabled. invitation_required follows the system
        // property, and invitation_visible is always true.
        StandInServer.ok(ctx, new JSONObject().put("providers", new JSONObject().put("google", enabled).put("apple", enabled))
                .put("registration", new JSONObject().put("invitation_required", INVITATION_REQUIRED).put("invitation_visible", true)));
    }

    void usernameAvailable(Context ctx) throws Exception {
        // A missing username parameter becomes the text null, which fits the pattern and is
        // checked like any other name.
        String name = String.valueOf(ctx.queryParam("username")).trim();
        if (!name.matches("[A-Za-z][A-Za-z0-9_]{2,31}")) {
            StandInServer.error(ctx, 400, "Invalid username format");
            return;
        }
        // Names are looked up in lowercase, so availability ignores case: Alice counts as taken
        // when alice exists.
        StandInServer.ok(ctx, new JSONObject().put("available", !s.usersByName.containsKey(name.toLowerCase())));
    }

    void forgotPassword(Context ctx) throws Exception {
        StandInServer.User user = byIdentity(StandInServer.body(ctx).optString("identity"));
        // The reply is the same whether or not a mail was sent, and an account with an empty email
        // gets no mail.
        if (user != null && !user.email.isEmpty()) {
            String token = UUID.randomUUID().toString();
            resetTokens.put(token, user.id);
            send(user, "Reset your EchoMind password", origin(ctx) + "/reset?token=" + token);
        }
        StandInServer.ok(ctx, new JSONObject().put("message", "If an account exists, you will receive reset instructions."));
    }

    void reset(Context ctx) throws Exception {
        JSONObject b = StandInServer.body(ctx);
        Long userId = resetTokens.get(b.optString("token"));
        String password = b.optString("new_password");
        // The token must still be in the table and its user must still exist, so a token for a
        // deleted account is rejected.
        String error = userId == null || !s.usersById.containsKey(userId) ? "This reset link is invalid or expired."
                : !password.equals(b.optString("confirm_password")) ? "Passwords do not match."
                : !strong(password) ? "Password must be 8+ chars with upper, lower, digit, and special." : null;
        if (error != null) {
            StandInServer.error(ctx, 400, error);
            return;
        }
        // The token is removed only after every check has passed, which makes it single-use only
        // on success.
        resetTokens.remove(b.optString("token"));
        s.usersById.get(userId).password = password;
        StandInServer.ok(ctx, new JSONObject().put("message", "Password reset successful."));
    }

    void confirmEmail(Context ctx) throws Exception {
        // The token is removed before the user is looked up, so a link works at most once, even
        // when its user no longer exists.
        Long userId = confirmTokens.remove(String.valueOf(ctx.queryParam("token")));
        StandInServer.User user = userId == null ? null : s.usersById.get(userId);
        if (user == null) {
            StandInServer.error(ctx, 400, "This confirmation link is invalid or has already been used.");
            return;
        }
        user.emailConfirmed = true;
        StandInServer.ok(ctx, new JSONObject().put("message", "Email confirmed."));
    }

    void resend(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        // When requireUser gives null, this handler returns without writing a reply itself. The
        // same holds for delete and avatar.
        if (user == null) {
            return;
        }
        String email = StandInServer.body(ctx).optString("email").trim();
        // A blank email, or the current one in any case, counts as no change. A new address must
        // look like an email and must not already belong to an account. Once accepted, it becomes
        // unconfirmed.
        boolean changed = !email.isEmpty() && !email.equalsIgnoreCase(user.email);
        if (changed && (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || byIdentity(email) != null)) {
            StandInServer.error(ctx, 400, "This email address cannot be used.");
            return;
        }
        if (changed) {
            user.email = email;
            user.emailConfirmed = false;
        }
        // A mail is sent only while the address is unconfirmed. A confirmed user who changes
        // nothing gets confirmation_email_sent false.
        if (!user.emailConfirmed) {
            sendConfirmation(ctx, user);
        }
        StandInServer.ok(ctx, new JSONObject().put("email", user.email).put("email_changed", changed)
                .put("confirmation_email_sent", !user.emailConfirmed).put("email_confirmed", user.emailConfirmed));
    }

    void oauthStart(Context ctx) throws Exception {
        String provider = ctx.pathParam("provider");
        JSONObject b = StandInServer.body(ctx);
        // An unknown provider gives 404 before any state is stored.
        if (!"google".equals(provider) && !"apple".equals(provider)) {
            StandInServer.error(ctx, 404, "Unknown provider.");
            return;
        }
        String state = UUID.randomUUID().toString();
        // The start body is stored as it arrived, with provider added, so the callback can read
        // mode, username, the names and remember_me from it.
        oauthStates.put(state, b.put("provider", provider));
        String callback = origin(ctx) + "/api/auth/oauth/" + provider + "/callback";
        String base = "google".equals(provider) ? "https://accounts.google.com/o/oauth2/v2/auth" : "https://appleid.apple.com/auth/authorize";
        // The callback URL is encoded so that its colon and slashes travel as one redirect_uri
        // value. The state UUID needs no encoding.
        StandInServer.ok(ctx, new JSONObject().put("authorization_url", base + "?client_id=echomind-stand-in&response_type=code&redirect_uri="
                + java.net.URLEncoder.encode(callback, "UTF-8") + "&state=" + state));
    }

    /** The provider's return with the account's email: signs up or finds the user, then hands back a ticket. */
    void oauthCallback(Context ctx) throws Exception {
        // The state is removed before it is validated, so a callback with the wrong provider still
        // uses it up. The provider in the path must match the one saved at start.
        JSONObject start = oauthStates.remove(String.valueOf(ctx.queryParam("state")));
        String email = String.valueOf(ctx.queryParam("email")).trim();
        if (start == null || !start.optString("provider").equals(ctx.pathParam("provider"))) {
            StandInServer.error(ctx, 400, "Provider sign-in expired. Please try again.");
            return;
        }
        StandInServer.User user = byIdentity(email);
        // A user is created only for a signup start whose email belongs to no account. That user
        // gets a random password that passes strong (a UUID followed by Aa1!, 40 characters), a
        // confirmed email, and the names from the start body. A signup for an email that already
        // has an account signs in to that account instead.
        if ("signup".equals(start.optString("mode")) && user == null) {
            String username = start.optString("username");
            if (!username.matches("[A-Za-z][A-Za-z0-9_]{2,31}") || s.usersByName.containsKey(username.toLowerCase())) {
                StandInServer.error(ctx, 400, "Username is not available.");
                return;
            }
            user = s.createUser(username, UUID.randomUUID() + "Aa1!");
            user.email = email;
            user.emailConfirmed = true;
            user.firstName = start.optString("first_name");
            user.lastName = start.optString("last_name");
        }
        // A sign-in for an email that no account uses ends with 404.
        if (user == null) {
            StandInServer.error(ctx, 404, "No EchoMind account uses this provider account.");
            return;
        }
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, new JSONObject().put("user_id", user.id).put("remember_me", start.optBoolean("remember_me", true)));
        // The app receives a ticket rather than a session id and must exchange it through the
        // exchange route.
        ctx.redirect("echomind://auth/transfer?ticket=" + ticket);
    }

    void exchange(Context ctx) throws Exception {
        // The ticket is removed first, so it is single-use even when its user was deleted in the
        // meantime. remember_me comes from the ticket, which the callback always fills from the
        // start body with true as its default.
        JSONObject ticket = tickets.remove(StandInServer.body(ctx).optString("ticket"));
        StandInServer.User user = ticket == null ? null : s.usersById.get(ticket.getLong("user_id"));
        if (user == null) {
            StandInServer.error(ctx, 400, "This sign-in handoff is invalid, expired, or already used.");
            return;
        }
        StandInServer.ok(ctx, new JSONObject().put("session_id", s.startSession(user)).put("remember_me", ticket.optBoolean("remember_me")));
    }

    void delete(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        // The confirmation must equal the username exactly, including case, after trimming.
        if (!user.username.equals(StandInServer.body(ctx).optString("confirmation").trim())) {
            StandInServer.error(ctx, 400, "Type your exact username to confirm account deletion.");
            return;
        }
        // The user is removed from both user maps, and every session that maps to its id is
        // dropped, which signs the user out everywhere.
        s.usersByName.remove(user.username.toLowerCase());
        s.usersById.remove(user.id);
        s.sessions.values().removeIf(id -> id == user.id);
        StandInServer.ok(ctx, new JSONObject().put("deleted", true));
    }

    void avatar(Context ctx) throws Exception {
        StandInServer.User user = s.requireUser(ctx);
        if (user == null) {
            return;
        }
        // Reads the multipart field avatar. A missing or empty file gives 400.
        UploadedFile file = ctx.uploadedFile("avatar");
        if (file == null || file.size() == 0) {
            StandInServer.error(ctx, 400, "Choose an image to upload.");
            return;
        }
        storeAvatar(user, file.content().readAllBytes());
        StandInServer.ok(ctx, new JSONObject().put("avatar_url", user.avatarUrl));
    }

    /** Stores the settings (names go to the profile), writes them for the delta sync and confirms them with the request id. */
    void saveSettings(StandInServer.Connection c, JSONObject m) throws Exception {
        // A missing or non-object settings value counts as empty. The profile key is not stored as
        // a setting; its names update the user, and each name keeps its old value when absent.
        JSONObject settings = m.optJSONObject("settings") == null ? new JSONObject() : m.getJSONObject("settings");
        JSONObject profile = settings.optJSONObject("profile");
        if (profile != null) {
            c.user.firstName = profile.optString("first_name", c.user.firstName);
            c.user.lastName = profile.optString("last_name", c.user.lastName);
        }
        // The other keys are merged over the stored ones, so keys that are not sent keep their
        // values.
        for (String key : settings.keySet()) {
            if (!"profile".equals(key)) {
                c.user.settings.put(key, settings.get(key));
            }
        }
        // Copying through toString gives a separate object, so adding profile to the reply leaves
        // the stored settings without it.
        JSONObject saved = new JSONObject(c.user.settings.toString());
        if (profile != null) {
            saved.put("profile", new JSONObject().put("first_name", c.user.firstName).put("last_name", c.user.lastName));
        }
        // The merged settings are published to the user's own sync stream before this socket is
        // answered. request_id is echoed back, and it is empty when the message has none.
        s.syncEvent(Set.of(c.user.id), "settings", "user_settings", String.valueOf(c.user.id), "upsert", new JSONObject().put("settings", saved));
        c.send(new JSONObject().put("type", "settings_saved").put("success", true).put("request_id", m.optString("request_id"))
                .put("settings", saved).put("message", "Settings saved."));
    }

    void changePassword(StandInServer.Connection c, JSONObject m) throws Exception {
        JSONObject data = m.optJSONObject("data") == null ? new JSONObject() : m.getJSONObject("data");
        String password = data.optString("new_password");
        // The checks run in order: current password, then confirmation match, then strength. The
        // first failure is the message sent, and the password changes only when all three pass.
        String error = !c.user.password.equals(data.optString("current_password")) ? "Current password is incorrect."
                : !password.equals(data.optString("confirm_password")) ? "New password and confirmation do not match."
                : !strong(password) ? "Password must be 8+ chars with upper, lower, digit, and special." : null;
        if (error == null) {
            c.user.password = password;
        }
        // The reply always has type password_changed, with success false and the reason when a
        // check fails.
        c.send(new JSONObject().put("type", "password_changed").put("success", error == null).put("message", error == null ? "Password updated." : error));
    }
}
