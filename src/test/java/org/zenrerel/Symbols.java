/*
 * Test helper that builds square ECC200 symbols with ZXing's DataMatrixWriter, forced square, and
 * copies the BitMatrix into [row][col] booleans. page draws such a symbol with antialiasing onto a
 * light grey canvas, centred and turned, and returns the grey raster as shorts in row-major order,
 * the layout that Ecc200Decoder.setParams takes.
 */
package org.zenrerel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/** Test helper: square ECC200 symbols made by a served encoder, and grey pages with one on them. */
public final class Symbols {
    private Symbols() {}

    /** The symbol's modules, [row][col], true for dark, row 0 at the top. */
    public static boolean[][] modules(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        // A requested size of 0 x 0 leaves the matrix at one cell per module, which the tests rely
        // on when they compare its length with symbol sizes.
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
        boolean[][] dark = new boolean[m.getHeight()][m.getWidth()];
        for (int r = 0; r < dark.length; r++)
            for (int c = 0; c < dark[r].length; c++)
                dark[r][c] = m.get(c, r);
        return dark;
    }

    /** A light grey page with the symbol of text (none for null) at its centre, turned by degrees. */
    public static short[] page(String text, int width, int height, int modulePixels, double degrees) {
        // Null text gives n = 0, so no module is drawn and the page is plain grey.
        boolean[][] dark = text == null ? new boolean[0][0] : modules(text);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(230, 230, 230));
        g.fillRect(0, 0, width, height);
        int n = dark.length;
        // Points go through these steps last to first. Module (c, r) is shifted by -n/2 to put the
        // symbol centre at the origin, scaled to modulePixels and rotated by degrees, clockwise on
        // screen since y grows downward. It is then moved to the page centre. For example, 16
        // modules at 8 pixels make a 128-pixel square.
        AffineTransform t = new AffineTransform();
        t.translate(width / 2.0, height / 2.0);
        t.rotate(Math.toRadians(degrees));
        t.scale(modulePixels, modulePixels);
        t.translate(-n / 2.0, -n / 2.0);
        g.setTransform(t);
        g.setColor(new Color(30, 30, 30));
        for (int r = 0; r < n; r++)
            for (int c = 0; c < n; c++)
                if (dark[r][c])
                    g.fill(new java.awt.geom.Rectangle2D.Double(c, r, 1.02, 1.02));
        g.dispose();
        short[] pixels = new short[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = (short) (img.getRaster().getSample(x, y, 0));
        return pixels;
    }
}
