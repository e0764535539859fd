package installations;

// Stands in for Firebase Installations' InstallationTokenResult: the auth token.
public final class InstallationToken {

    public final String value;

    public InstallationToken(String value) {
        this.value = value;
    }

}
