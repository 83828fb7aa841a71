/*
 * Checks AugStream.correctErrors through ModuleMatrix. A symbol with a small square of inverted
 * modules must be repaired and decode to its text, while a larger square must be refused. A size
 * that is no ECC200 square size is refused too.
 */
package org.zenrerel.dmcodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zenrerel.Symbols;

public class ErrorCorrectionTest {
    /** The symbol's stream with a square of k x k modules inverted inside its first data region. */
    static AugStream damaged(boolean[][] dark, int k) {
        int size = dark.length;
        ModuleMatrix matrix = new ModuleMatrix(size, size);
        for (int r = 0; r < size; r++)
            for (int c = 0; c < size; c++)
                matrix.set(r, c, dark[r][c] != (r > 0 && r <= k && c > 0 && c <= k));
        return matrix.toAugStream();
    }

    @Test
    public void repairsDamageWithinCapacityAndRefusesMore() {
        // 16x16 has one block; 52x52, two
        String[] texts = {"0123456789012345678901", "ecc200 " + new String(new char[380]).replace('\0', '7')};
        int[] sizes = {16, 52};
        for (int i = 0; i < texts.length; i++) {
            boolean[][] dark = Symbols.modules(texts[i]);
            assertEquals(sizes[i], dark.length);
            // k = 16/5 = 3 inverts 9 modules, and 52/5 = 10 inverts 100, each inside the first
            // data region.
            AugStream repaired = damaged(dark, sizes[i] / 5);
            assertTrue(repaired.correctErrors());
            assertEquals(texts[i], repaired.toDataStream().messageString());
            // Half the side, 8 and 26 modules, is damage the test expects to be refused.
            assertFalse(damaged(dark, sizes[i] / 2).correctErrors());
        }
    }

    @Test
    public void sizeThatIsNoSymbolSizeIsRefused() {
        // 11 matches no SIZES row, so the stream has null codewords.
        assertFalse(new ModuleMatrix(11, 11).toAugStream().correctErrors());
    }
}
