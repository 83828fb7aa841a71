/*
 * Drives Ecc200Decoder from start to end on pages made by Symbols. The tests read symbols at
 * several page sizes and turns, and check the demo image colours and callback. They also check the
 * in-place block binarization, null on pages without a symbol, and that a reused decoder drops its
 * earlier result. read keeps the needed order: setParams, then decode.
 */
package org.zenrerel.imagerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.zenrerel.Symbols;

public class Ecc200DecoderTest {
    static final String TEXT = "hello world 2026";

    static String read(Ecc200Decoder decoder, short[] pixels, int width, int height) {
        // setParams rewrites pixels in place to 0 or 1, as the banding test shows.
        decoder.setParams(pixels, width, height, false);
        return decoder.decode();
    }

    @Test
    public void readsSymbolOnPage() {
        Ecc200Decoder decoder = new Ecc200Decoder();
        // The page is 640 x 480 with 8-pixel modules, turned 10 degrees, and getResult must repeat
        // what decode returned.
        assertEquals(TEXT, read(decoder, Symbols.page(TEXT, 640, 480, 8, 10), 640, 480));
        assertEquals(TEXT, decoder.getResult());
    }

    @Test
    public void readsSymbolOnLargePage() {
        // 1024 and more: the double-precision line fits and spreads
        assertEquals(TEXT, read(new Ecc200Decoder(), Symbols.page(TEXT, 1280, 960, 14, 60), 1280, 960));
    }

    @Test
    public void demoImageShowsTheSearch() {
        for (int i = 0; i < 2; i++) {
            Ecc200Decoder decoder = new Ecc200Decoder();
            // Both values of setParams' last argument are run, and each must still produce a demo
            // image.
            decoder.setParams(Symbols.page(TEXT, 640, 480, 8, 10), 640, 480, i == 1);
            // A one-element array lets the anonymous Runnable count into a final local.
            final int[] runs = {0};
            decoder.setDemoCallback(new Runnable() {
                public void run() {
                    runs[0]++;
                }
            });
            assertEquals(TEXT, decoder.decode());
            assertTrue(runs[0] > 0);
            Set<Integer> colours = new HashSet<Integer>();
            for (int c : decoder.getDemoImage())
                colours.add(c);
            // binarized picture, boundary, segments, quad, light and dark module dots
            int[] expected = {0x000000, 0xFFFFFF, 0x00C0FF, 0xFF0000, 0x00FF00, 0xFFFF00, 0xFF00FF};
            // The hex string names the missing colour when an assertion fails.
            for (int c : expected)
                assertTrue(Integer.toHexString(c), colours.contains(c));
        }
    }

    @Test
    public void readsSymbolsTurnedIntoEachQuarter() {
        // The angles fall in all four quarters, with 185, 225 and 270 near quarter boundaries.
        for (int degrees : new int[] {40, 100, 185, 200, 225, 270, 330}) {
            Ecc200Decoder decoder = new Ecc200Decoder();
            assertEquals("turned " + degrees, TEXT, read(decoder, Symbols.page(TEXT, 640, 480, 8, degrees), 640, 480));
        }
    }

    @Test
    public void binarizesEachBandOfBlocksWithItsOwnThresholds() {
        // fine stripes, dim (0/100) down to row 209 and bright (150/250) below, 15-pixel blocks
        short[] pixels = new short[640 * 480];
        // Rows 0 to 209 alternate 0 and 100, and rows 210 on alternate 150 and 250. One threshold
        // for the whole image could not split both, since the dim light value 100 lies below the
        // bright dark value 150.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (short) ((i / 640 < 210 ? 0 : 150) + (i % 2) * 100);
        new Ecc200Decoder().setParams(pixels, 640, 480, false);
        for (int x = 0; x < 640; x++) {
            // 0 is dark and 1 light, so odd columns, the lighter pixels, must come out 1.
            assertEquals(x % 2, pixels[239 * 640 + x]);
            // With 15-pixel blocks, rows 210 to 224 are the first band lying wholly in the bright
            // part, and row 224 is its last row.
            assertEquals("row 224, x " + x, x % 2, pixels[224 * 640 + x]);
        }
    }

    @Test
    public void pageWithoutSymbolGivesNullAlsoWhenWide() {
        // The page is wider than twice its height and has no symbol.
        assertNull(read(new Ecc200Decoder(), Symbols.page(null, 640, 240, 8, 0), 640, 240));
    }

    @Test
    public void decoderUsedForTwoImagesForgetsTheFirst() {
        Ecc200Decoder decoder = new Ecc200Decoder();
        assertEquals(TEXT, read(decoder, Symbols.page(TEXT, 320, 240, 6, 0), 320, 240));
        // The same decoder gets an empty page next, and both decode and getResult must give null
        // rather than the first text.
        assertNull(read(decoder, Symbols.page(null, 320, 240, 6, 0), 320, 240));
        assertNull(decoder.getResult());
    }
}
