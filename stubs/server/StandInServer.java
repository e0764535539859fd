/*
 * Stand-in for EchoMind's own server, which is not rebuilt here (like a game's server): a small
 * Javalin program that keeps its state in memory and answers the calls the app makes, from what
 * the app sends. Tests and the start command run it in a process of its own on localhost; the app
 * finds it through the system property "echomind.origin". Each part of the app registers its
 * routes and socket messages from a class of its own in this folder.
 */
package server;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** A socket message handler: the connection it came on and the parsed frame. */
    public interface SocketHandler {
        void handle(Connection connection, JSONObject message) throws Exception;
    }

    /** A signed-up user. */
    public static final class User {
        public final long id;
        public String username;
        public String password;
        public String email = "";
        public String firstName = "";
        public String lastName = "";
        public String avatarUrl = "";
        public boolean emailConfirmed;
        public JSONObject settings = new JSONObject();

        User(long id, String username, String password) {
            this.id = id;
            this.username = username;
            this.password = password;
        }
    }

    /** One open socket, with the user its session belongs to. */
    public static final class Connection {
        public final WsContext socket;
        public final User user;
        public final String sessionId;

        Connection(WsContext socket, User user, String sessionId) {
            this.socket = socket;
            this.user = user;
            this.sessionId = sessionId;
        }

        public void send(JSONObject message) {
            socket.send(message.toString());
        }
    }

    public final Javalin app;
    public final AtomicLong ids = new AtomicLong(1000);
    public final Map<String, User> usersByName = new ConcurrentHashMap<>();
    public final Map<Long, User> usersById = new ConcurrentHashMap<>();
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();
    public final Map<String, SocketHandler> socketHandlers = new ConcurrentHashMap<>();
    public final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** Files the app uploaded and voices the stand-in made, served at /stand-in/media/{name}. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();

    public StandInServer() {
        app = Javalin.create();
        app.exception(Exception.class, (e, ctx) -> error(ctx, 500, String.valueOf(e.getMessage())));
        app.ws("/ws/friends", ws -> {
            ws.onConnect(ctx -> {
                String sid = ctx.queryParam("sid");
                User user = sid == null ? null : userFor(sid);
                if (user == null) {
                    ctx.closeSession(4401, "unauthorized");
                    return;
                }
                connections.add(new Connection(ctx, user, sid));
            });
            ws.onMessage(ctx -> {
                Connection connection = connectionOf(ctx);
                if (connection == null) {
                    return;
                }
                JSONObject message = new JSONObject(ctx.message());
                String type = message.optString("type");
                SocketHandler handler = socketHandlers.get(type);
                if (handler == null) {
                    connection.send(new JSONObject().put("type", "error").put("message", "Unknown message type: " + type));
                    return;
                }
                handler.handle(connection, message);
            });
            ws.onClose(ctx -> connections.removeIf(c -> c.socket.sessionId().equals(ctx.sessionId())));
        });
        app.get("/stand-in/media/{name}", ctx -> {
            byte[] bytes = media.get(ctx.pathParam("name"));
            if (bytes == null) error(ctx, 404, "Not found.");
            else ctx.result(bytes);
        });
        StartRoutes.register(this);
        GroupsRoutes.register(this);
        ChatRoutes.register(this);
        FriendsRoutes.register(this);
        AccountRoutes.register(this);
        AgentRoutes.register(this);
        PapersRoutes.register(this);
        GamesRoutes.register(this);
        InvitesRoutes.register(this);
        FeedRoutes.register(this);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = new StandInServer();
        server.app.start("localhost", port);
        System.out.println("listening on " + server.app.port());
        System.out.flush();
    }

    /** The session id a request carries: header, Authorization, cookie or query. */
    public static String sessionId(Context ctx) {
        String sid = ctx.header("X-Session-Id");
        String auth = ctx.header("Authorization");
        if ((sid == null || sid.isEmpty()) && auth != null) {
            sid = auth.replaceFirst("^(Session|Bearer)\\s+", "");
        }
        if (sid == null || sid.isEmpty()) {
            sid = ctx.cookie("session_id");
        }
        if (sid == null || sid.isEmpty()) {
            sid = ctx.queryParam("sid");
        }
        return sid == null ? "" : sid.trim();
    }

    public User userFor(String sessionId) {
        Long id = sessions.get(sessionId);
        return id == null ? null : usersById.get(id);
    }

    /** The signed-in user of a request, or null after answering 401. */
    public User requireUser(Context ctx) {
        User user = userFor(sessionId(ctx));
        if (user == null) {
            error(ctx, 401, "Not signed in.");
        }
        return user;
    }

    public User createUser(String username, String password) {
        User user = new User(ids.incrementAndGet(), username, password);
        usersByName.put(username.toLowerCase(), user);
        usersById.put(user.id, user);
        return user;
    }

    public String startSession(User user) {
        String sid = "s" + Long.toHexString(Double.doubleToLongBits(Math.random())) + ids.incrementAndGet();
        sessions.put(sid, user.id);
        return sid;
    }

    /** The JSON body of a request; an empty object when there is none. */
    public static JSONObject body(Context ctx) {
        String text = ctx.body();
        try {
            return text == null || text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void json(Context ctx, JSONObject body) {
        ctx.contentType("application/json; charset=utf-8").result(body.toString());
    }

    public static void ok(Context ctx, JSONObject body) {
        try {
            json(ctx, body.put("success", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void error(Context ctx, int status, String message) {
        try {
            ctx.status(status);
            json(ctx, new JSONObject().put("success", false).put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Connection connectionOf(WsContext ctx) {
        for (Connection c : connections) {
            if (c.socket.sessionId().equals(ctx.sessionId())) {
                return c;
            }
        }
        return null;
    }

    /** Keeps a file under a name and gives the address it is served at. */
    public String keep(String name, byte[] bytes) {
        media.put(name, bytes);
        return "/stand-in/media/" + name;
    }

    /** Whether a user has a socket open. */
    public boolean online(long userId) {
        for (Connection c : connections) {
            if (c.user.id == userId) {
                return true;
            }
        }
        return false;
    }

    /** Writes a delta sync event (GET /api/native/sync/delta) for the users in audience. */
    public void syncEvent(Set<Long> audience, String scope, String entityType, String entityId, String op, JSONObject payload) throws JSONException {
        JSONObject event = new JSONObject().put("seq", FeedRoutes.seq.incrementAndGet()).put("scope", scope).put("entity_type", entityType)
                .put("entity_id", entityId).put("op", op).put("payload", payload).put("payload_hash", Integer.toHexString(payload.toString().hashCode()));
        FeedRoutes.current.events.add(new FeedRoutes.Event(event, audience));
    }

    /** Sends a frame to every open socket of a user. */
    public void sendTo(long userId, JSONObject message) {
        for (Connection c : new ArrayList<>(connections)) {
            if (c.user.id == userId) {
                c.send(message);
            }
        }
    }
}
