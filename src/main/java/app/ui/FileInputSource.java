/*
 * Opens a new FileInputStream over the same file on each call to open, serving both the
 * InputSource and StreamSource roles. Every kind value, including any outside 0 to 4, opens the
 * file the same way. Each returned stream belongs to the caller, who closes it.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class FileInputSource implements InputSource, StreamSource {
    public final int kind;
    public final File file;

    public FileInputSource(File file, int kind) {
        this.kind = kind;
        this.file = file;
    }

    @Override
    public InputStream open() throws FileNotFoundException {
        // A missing or unreadable file shows up as FileNotFoundException from open, not from the
        // constructor.
        switch (kind) {
            case 0:
                return new FileInputStream(file);
            case 1:
                return new FileInputStream(file);
            case 2:
                return new FileInputStream(file);
            case 3:
                return new FileInputStream(file);
            case 4:
                return new FileInputStream(file);
            default:
                return new FileInputStream(file);
        }
    }
}
