package installations;

// Stands in for Firebase Installations' FirebaseInstallationsApi.
public interface InstallationsApi {
}
