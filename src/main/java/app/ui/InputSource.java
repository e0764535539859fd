/*
 * Anything that can open an InputStream, where opening may fail with an IOException.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public interface InputSource {
    InputStream open() throws IOException;
}
