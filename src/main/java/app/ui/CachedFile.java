/*
 * Immutable holder that pairs a File with a display name and a MIME type, all set once in the
 * constructor.
 */
package app.ui;

import java.io.File;

public final class CachedFile {
        public final File file;
        public final String name;
        public final String mimeType;

        public CachedFile(File file, String name, String mimeType) {
            this.file = file;
            this.name = name;
            this.mimeType = mimeType;
        }
    }
