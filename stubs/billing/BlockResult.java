package billing;

import decoders.DecodedInfo;

// Stands in for zxing's RSS expanded BlockParsedResult (renamed by the app build).
public final class BlockResult {

    public final DecodedInfo information;
    public final boolean finished;

    public BlockResult() {
        this(null, false);
    }

    public BlockResult(DecodedInfo information, boolean finished) {
        this.information = information;
        this.finished = finished;
    }

}
