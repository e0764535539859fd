/*
 * Holds a grid position whose field layout depends on the scope argument. Scope 2 stores the
 * arguments in order and sets index to -1. Any other scope permutes the arguments and derives
 * index from them. The five-int constructor clamps every value at zero and sets kind to 0.
 * matchesSlot and recomputeIndex read slot and depth, and toString prints index and depth only for
 * kind 2.
 */
package app.ui;

@SuppressWarnings("this-escape")
public final class GridCell {
        public final int kind;
        public final int row;
        public final int col;
        public final int slot;
        public final int depth;
        public int index;

        public GridCell(int row, int col, int slot, int depth, int scope, byte unused) {
            this.kind = scope;
            // Example with scope 0 and arguments row 1, col 2, slot 3, depth 4: the fields become
            // row 1, col 4, slot 2, depth 3 and index 5.
            switch (scope) {
            default:
                this.row = row;
                this.col = depth;
                this.slot = col;
                this.depth = slot;
                this.index = col + slot;
                break;
            case 2:
                this.index = -1;
                this.row = row;
                this.col = col;
                this.slot = slot;
                this.depth = depth;
                break;
            }
        }

        public GridCell(int khatti, int purryaId, int devgripaId, int pu, int devcoId) {
            this.kind = 0;
            this.row = Math.max(0, khatti);
            this.col = Math.max(0, purryaId);
            this.slot = Math.max(0, devgripaId);
            this.depth = Math.max(0, pu);
            this.index = Math.max(0, devcoId);
        }

        public boolean matchesSlot(int sampooranSlot) {
            if (sampooranSlot == -1) {
                return false;
            }
            // The % binds before the *, so 5 gives 5 % 3 * 3 = 6. Non-negative input yields 0, 3
            // or 6, and negative input other than -1 yields zero or a negative value.
            int expectedSlot = sampooranSlot % 3 * 3;
            return this.slot == expectedSlot;
        }
        
        public void recomputeIndex() {
            // Integer division: depth 65 and slot 7 give (65 / 30) * 3 + 7 / 3 = 6 + 2 = 8.
            int row = (this.depth / 30) * 3;
            int col = this.slot / 3;
            this.index = row + col;
        }

        @Override
        public String toString() {
            switch (this.kind) {
            case 2:
                return this.index + "|" + this.depth;
            default:
                return super.toString();
            }
        }
    }
