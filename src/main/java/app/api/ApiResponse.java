package app.api;

/**
 * A small result holder: id is the status or record id the call returned, kind says which call
 * made it (1 an Agent upload, 2 a comment edit), payload the parsed body.
 */
public final class ApiResponse {
    public final int id;
    public final int kind;
    public final Object payload;

    public ApiResponse(int id, int kind, Object payload) {
        this.id = id;
        this.kind = kind;
        this.payload = payload;
    }
}
