/*
 * Exercises several utility classes: the Platform flags, SemaBuffer's byte range and bounds, the
 * long and double array sorts, and Test's printed report, which is captured by swapping System.out
 * for an in-memory stream.
 */
package org.zenrerel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;


public class UtilTest {
    @org.junit.Test
    public void platformFlagsFollowTheProperties() {
        assertTrue(Platform.isCLDC);
        assertTrue(Platform.isMIDP);
    }

    @org.junit.Test
    public void semaBufferKeepsUnsignedBytesAndRefusesTheRest() {
        SemaBuffer buffer = new SemaBuffer(2);
        // 200 lies above the signed byte range yet is stored and read back unchanged, while 256,
        // one past 255, is refused.
        buffer.setChar(1, 200);
        assertEquals(200, buffer.getChar(1));
        try {
            buffer.setChar(0, 256);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Index 2 is one past the end of a two-slot buffer.
            buffer.getChar(2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @org.junit.Test
    public void sortsLeaveArraysAscending() {
        // The duplicate 9 and the negative values let the expected array check both the order and
        // that repeated values are kept.
        long[] longs = {5, -3, 9, 0, 9, 2, -7};
        SemaSort.sort(longs);
        assertArrayEquals(new long[] {-7, -3, 0, 2, 5, 9, 9}, longs);
        double[] doubles = {0.5, -3, 9.25, 0, 9.25, 2, -7};
        SemaSortDouble.sort(doubles);
        // A delta of 0 demands exact equality, which holds here because every value is exactly
        // representable as a double.
        assertArrayEquals(new double[] {-7, -3, 0, 0.5, 2, 9.25, 9.25}, doubles, 0);
    }

    @org.junit.Test
    public void testPrinterReportsPassesAndFailures() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Test.TestStart("sample");
            Test.Test(true, "one", "unused");
            Test.Test(false, "two", "went wrong");
            Test.TestEnd();
        } finally {
            // Restoring the stream in finally keeps System.out intact even if a Test call throws.
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("(one) ok"));
        assertTrue(text, text.contains("(two) FAILED - went wrong"));
        assertTrue(text, text.contains("sample: FAILED - 1 failures"));
    }
}
