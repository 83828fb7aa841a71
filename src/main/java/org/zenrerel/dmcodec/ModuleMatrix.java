package org.zenrerel.dmcodec;

/**
 * The modules of a whole ECC200 square symbol, finder and timing patterns included: row 0 is the
 * dotted timing row at the top, column 0 the solid left column, and true a dark module.
 */
public class ModuleMatrix {
    /**
     * Per square size: symbol size, data regions per side, data region size, data codewords,
     * error codewords, interleaved blocks.
     */
    static final int[][] SIZES = {
        {10, 1, 8, 3, 5, 1}, {12, 1, 10, 5, 7, 1}, {14, 1, 12, 8, 10, 1},
        {16, 1, 14, 12, 12, 1}, {18, 1, 16, 18, 14, 1}, {20, 1, 18, 22, 18, 1},
        {22, 1, 20, 30, 20, 1}, {24, 1, 22, 36, 24, 1}, {26, 1, 24, 44, 28, 1},
        {32, 2, 14, 62, 36, 1}, {36, 2, 16, 86, 42, 1}, {40, 2, 18, 114, 48, 1},
        {44, 2, 20, 144, 56, 1}, {48, 2, 22, 174, 68, 1}, {52, 2, 24, 204, 84, 2},
        {64, 4, 14, 280, 112, 2}, {72, 4, 16, 368, 144, 4}, {80, 4, 18, 456, 192, 4},
        {88, 4, 20, 576, 224, 4}, {96, 4, 22, 696, 272, 4}, {104, 4, 24, 816, 336, 6},
        {120, 6, 18, 1050, 408, 6}, {132, 6, 20, 1304, 496, 8}, {144, 6, 22, 1558, 620, 10}
    };

    int width;
    int height;
    boolean modules[][];
    /**
     * The mapping matrix (the symbol without its finder and timing borders) and its size, used
     * while reading.
     */
    boolean mapping[][];
    int nrow;
    int ncol;
    int codewords[];
    /**
     * The mapping modules already read.
     */
    boolean visited[][];

    public ModuleMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        modules = new boolean[height][width];
    }

    public void set(int row, int col, boolean dark) {
        modules[row][col] = dark;
    }

    /**
     * Reads all data and error codewords in symbol order. A size that is not an ECC200 square
     * size gives a stream whose correctErrors() answers false.
     */
    public AugStream toAugStream() {
        int size[] = null;
        for(int i = 0; i < SIZES.length; i++)
            if(SIZES[i][0] == width && width == height)
                size = SIZES[i];
        // Any size not in SIZES, and any non-square one, gets null codewords and dataCount 0.
        if(size == null)
            return new AugStream(null, 0, 1);
        int region = size[2];
        // 32x32: 2 regions of 14 make a 28x28 mapping matrix.
        nrow = ncol = size[1] * region;
        mapping = new boolean[nrow][ncol];
        // Each data region has a one-module border: the solid finder on its left and bottom, the
        // timing pattern on its top and right.
        for(int r = 0; r < nrow; r++)
            for(int c = 0; c < ncol; c++)
                mapping[r][c] = modules[(r / region) * (region + 2) + 1 + r % region][(c / region) * (region + 2) + 1 + c % region];
        // 32x32 reads 62 + 36 = 98 codewords.
        codewords = new int[size[3] + size[4]];
        place();
        return new AugStream(codewords, size[3], size[5]);
    }

    /**
     * The ECC200 placement: the 8-module shape walked diagonally up and down, with its four
     * corner cases.
     */
    final void place() {
        visited = new boolean[nrow][ncol];
        int chr = 0;
        // Placement starts at row 4, column 0; the corner cases fire only at the exact positions
        // tested below.
        int row = 4;
        int col = 0;
        do {
            if(row == nrow && col == 0)
                readCodeword(chr++, new int[] {nrow - 1, 0, nrow - 1, 1, nrow - 1, 2, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
            if(row == nrow - 2 && col == 0 && ncol % 4 != 0)
                readCodeword(chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 4, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1});
            if(row == nrow - 2 && col == 0 && ncol % 8 == 4)
                readCodeword(chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
            if(row == nrow + 4 && col == 2 && ncol % 8 == 0)
                readCodeword(chr++, new int[] {nrow - 1, 0, nrow - 1, ncol - 1, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 3, 1, ncol - 2, 1, ncol - 1});
            // sweep up and to the right
            do {
                // Start points off the matrix, or already taken by a corner case, are skipped but
                // still advance the sweep.
                if(row < nrow && col >= 0 && !visited[row][col])
                    utah(row, col, chr++);
                row -= 2;
                col += 2;
            } while(row >= 0 && col < ncol);
            row += 1;
            col += 3;
            // sweep down and to the left
            do {
                if(row >= 0 && col < ncol && !visited[row][col])
                    utah(row, col, chr++);
                row += 2;
                col -= 2;
            } while(row < nrow && col >= 0);
            row += 3;
            col += 1;
        } while(row < nrow || col < ncol);
    }

    /**
     * The standard shape with its last (least significant) bit at row, col.
     */
    final void utah(int row, int col, int chr) {
        // Listed most significant first: bit 1 at (row-2, col-2), bit 8 at (row, col).
        readCodeword(chr, new int[] {row - 2, col - 2, row - 2, col - 1, row - 1, col - 2, row - 1, col - 1,
                               row - 1, col, row, col - 2, row, col - 1, row, col});
    }

    /**
     * Reads codeword chr from the eight (row, col) pairs given, most significant bit first.
     * Positions off the top or left wrap around to the other side.
     */
    final void readCodeword(int chr, int pos[]) {
        int value = 0;
        for(int bit = 0; bit < 8; bit++) {
            int row = pos[2 * bit];
            int col = pos[2 * bit + 1];
            // With nrow 10, row -1 becomes 9 and col moves by 4 - 14 % 8 = -2; with nrow 8, col
            // does not move.
            if(row < 0) {
                row += nrow;
                col += 4 - (nrow + 4) % 8;
            }
            if(col < 0) {
                col += ncol;
                row += 4 - (ncol + 4) % 8;
            }
            // The mark lets the sweeps skip modules a corner case has already read.
            visited[row][col] = true;
            // One left shift per bit, so eight bits give 0 to 255.
            value = value << 1 | (mapping[row][col] ? 1 : 0);
        }
        codewords[chr] = value;
    }
}
