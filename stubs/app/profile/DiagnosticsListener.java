package app.profile;

// Stands in for androidx ProfileInstaller's DiagnosticsCallback.
public interface DiagnosticsListener {

    void logCompressedDiagnostic();

    void logResultCode(int resultCode, Object exception);

}
