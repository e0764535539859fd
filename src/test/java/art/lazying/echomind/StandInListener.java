package art.lazying.echomind;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (stubs/server) in a process of its own before any test runs, and
 * points the app at it through the "echomind.origin" system property, which the app's host
 * configuration reads when it loads.
 */
public class StandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized String start() throws Exception {
        String origin = System.getProperty("echomind.origin");
        if (origin != null) {
            return origin;
        }
        allowPatch();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "server.StandInServer", "0");
        builder.redirectErrorStream(true);
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("listening on ")) {
            System.out.println("[stand-in] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("The stand-in server did not start.");
        }
        origin = "http://localhost:" + line.substring("listening on ".length()).trim();
        System.setProperty("echomind.origin", origin);
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // The server's output is only drained.
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return origin;
    }

    /**
     * Android's HttpURLConnection sends PATCH, which the app uses; the JVM's, which Robolectric
     * runs on, refuses it. TRACE, which the app never sends, gives up its place in the JVM's list.
     */
    private static void allowPatch() throws Exception {
        java.lang.reflect.Field field = java.net.HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals("TRACE")) {
                methods[i] = "PATCH";
            }
        }
    }
}
