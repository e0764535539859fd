/*
 * Supplies an InputStream on demand and may throw FileNotFoundException when it cannot be opened.
 */
package app.ui;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface StreamSource {
    InputStream open() throws FileNotFoundException;
}
