package symbols;

import com.google.zxing.FormatException;
import com.google.zxing.datamatrix.decoder.Version;
import java.util.ArrayList;
import java.util.List;

// Stands in for zxing's Data Matrix Version table (renamed by the app build): each ECC 200 symbol
// size with the size of its data regions (ISO/IEC 16022 and the DMRE extension), taken from
// zxing's own table, which answers by size only.
public final class SymbolVersion {

    public static final SymbolVersion[] VERSIONS;

    static {
        List<SymbolVersion> versions = new ArrayList<>();
        for (int rows = 8; rows <= 144; rows += 2) {
            for (int columns = 8; columns <= 144; columns += 2) {
                try {
                    Version version = Version.getVersionForDimensions(rows, columns);
                    versions.add(new SymbolVersion(rows, columns, version.getDataRegionSizeRows(), version.getDataRegionSizeColumns()));
                } catch (FormatException noSymbolOfThisSize) {
                    // The next size.
                }
            }
        }
        VERSIONS = versions.toArray(new SymbolVersion[0]);
    }

    public final int rows;
    public final int columns;
    public final int blockRows;
    public final int blockColumns;

    public SymbolVersion(int rows, int columns, int blockRows, int blockColumns) {
        this.rows = rows;
        this.columns = columns;
        this.blockRows = blockRows;
        this.blockColumns = blockColumns;
    }

}
