/*
 * Task that produces a PendingResult and may fail with HTTP, I/O or JSON errors.
 */
package app.ui;

import java.io.IOException;

import org.json.JSONException;

public interface ResultLoader {
    PendingResult run() throws HttpErrorException, IOException, JSONException;
}
