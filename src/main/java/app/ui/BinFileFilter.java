package app.ui;

import java.io.File;
import java.io.FileFilter;

// File filters selected by kind: kinds 0-4 accept regular files, any other kind accepts regular files ending in ".bin".
public final class BinFileFilter implements FileFilter {

    public final int kind;

    public BinFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        // Kinds 0 to 4 behave the same and return false for null. The default calls file methods
        // directly, so it needs a non-null file.
        switch (kind) {
            case 0:
                return file != null && file.isFile();
            case 1:
                return file != null && file.isFile();
            case 2:
                return file != null && file.isFile();
            case 3:
                return file != null && file.isFile();
            case 4:
                return file != null && file.isFile();
            default:
                // The suffix match is case-sensitive, so "a.BIN" is rejected.
                return file.isFile() && file.getName().endsWith(".bin");
        }
    }
}
