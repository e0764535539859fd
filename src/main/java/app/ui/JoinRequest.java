package app.ui;

/**
 * A pending request to join a group, as listed for the group's admins. Null strings become "".
 */
public final class JoinRequest {
    public final int id;
    public final String username;
    public final int userId;
    public final String status;

    public JoinRequest(int id, String username, int userId, String status) {
        this.id = id;
        this.username = username == null ? "" : username;
        this.userId = userId;
        this.status = status == null ? "" : status;
    }
}
