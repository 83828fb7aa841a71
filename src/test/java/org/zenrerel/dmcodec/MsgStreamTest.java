package org.zenrerel.dmcodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.zenrerel.util.SemaBuffer;

public class MsgStreamTest {
    static String text(int... codewords) {
        SemaBuffer buffer = new SemaBuffer(codewords.length);
        for (int i = 0; i < codewords.length; i++)
            buffer.setChar(i, codewords[i]);
        return new MsgStream(buffer).messageString();
    }

    @Test
    public void codewordsToText() {
        // 'a', digits 12, FNC1, ECI 3, Text latch "abc" unlatch, 'x', pad, junk
        assertEquals("a12\u001dabcx", text(98, 142, 232, 241, 4, 239, 89, 233, 254, 121, 129, 10, 250));
    }

    @Test
    public void textToCodewordsAndBack() {
        SemaBuffer buffer = new MsgStream("Hi 7!").messageBuffer();
        // ASCII codewords are the character plus 1: 'H' 72 gives 73 and '7' 55 gives 56.
        int[] expected = {73, 106, 33, 56, 34};
        assertEquals(expected.length, buffer.length());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], buffer.getChar(i));
        assertEquals("Hi 7!", new MsgStream(buffer).messageString());
        // a character outside the BMP is one '?', as the other non-ASCII characters
        buffer = new MsgStream("a\uD83D\uDE00b").messageBuffer();
        // The surrogate pair counts as one character, which gives three codewords.
        assertEquals(3, buffer.length());
        assertEquals("a?b", new MsgStream(buffer).messageString());
    }

    @Test
    public void textZAndUpperShiftReadAsLatin1() {
        // The pair 250, 0 is 64000 - 1 = 63999 = 1600*39 + 40*39 + 39: three Text values of 39,
        // each 'z'.
        assertEquals("zzz", text(239, 250, 0, 254));
        // 235 is Upper Shift: 106 gives 'i' (105) + 128 = 233, e acute.
        assertEquals("caf\u00e9", text(100, 98, 103, 235, 106));
        // Text: 'a' and Upper Shift end the first pair, 'i' + 128, 'c', 'd' fill the second
        assertEquals("a\u00e9cd", text(239, 87, 199, 140, 18, 254));
    }

    @Test
    public void refusesRemovedSchemesStructuredAppendAndShortEci() {
        int[][] refused = {{98, 230, 10, 20}, {233, 18, 1, 2, 98}, {98, 241}};
        for (int[] codewords : refused) {
            try {
                // fail() throws AssertionError, which is not a RuntimeException, so the catch does
                // not swallow it.
                text(codewords);
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }
}
