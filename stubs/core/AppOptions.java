package core;

// Stands in for FirebaseOptions: the ids a Firebase app was set up with.
public final class AppOptions {

    public final String appId;
    public final String projectId;
    public final String gcmSenderId;
    public final String apiKey;

    public AppOptions(String appId, String projectId, String gcmSenderId, String apiKey) {
        this.appId = appId;
        this.projectId = projectId;
        this.gcmSenderId = gcmSenderId;
        this.apiKey = apiKey;
    }

}
