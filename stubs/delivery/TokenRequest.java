package delivery;

// Stands in for Firebase Messaging's token request (renamed by the app build).
public final class TokenRequest {

    public final String senderId;
    public final String projectId;
    public final String appId;
    public final String token;
    public final String installationToken;

    public TokenRequest(String senderId, String projectId, String appId, String token, String installationToken) {
        this.senderId = senderId;
        this.projectId = projectId;
        this.appId = appId;
        this.token = token;
        this.installationToken = installationToken;
    }

}
