/*
 * Decodes Text-mode codeword pairs, each packing three values from 0 to 39. Values 0 to 2 are
 * shift prefixes that choose tables 1 to 3 for the following value, and 3 to 39 index the basic
 * table. A shift that ends a pair is kept in pendingShift and put before the next pair's values,
 * so pairs must be decoded in order. Codeword 254, or a lone final cell, reports a latch to scheme
 * 0 so that MsgStream.decode switches back to ASCII.
 */
package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

final class TextEncodation extends Encodation {
    int pendingShift;
    private final int[] shift0Chars = {
        32, 48, 49, 50, 51, 52, 53, 54, 55, 56,
        57, 97, 98, 99, 100, 101, 102, 103, 104, 105,
        106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
        116, 117, 118, 119, 120, 121, 122
    };
    private final int[] shift1Chars = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
        30, 31
    };
    private final int[] shift2Chars = {
        33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
        43, 44, 45, 46, 47, 58, 59, 60, 61, 62,
        63, 64, 91, 92, 93, 94, 95, 29, 0, 0,
        128
    };
    private final int[] shift3Chars = {
        96, 65, 66, 67, 68, 69, 70, 71, 72, 73,
        74, 75, 76, 77, 78, 79, 80, 81, 82, 83,
        84, 85, 86, 87, 88, 89, 90, 123, 124, 125,
        126, 127
    };

    TextEncodation() {
        pendingShift = 0;
    }

    /**
     * Value is only checked against each table's upper bound. Shift 0 indexes at value - 3 because
     * decodeCodeword passes it only values of 3 or more, and a value past a table's end throws.
     */
    final int lookup(int shift,int value) {
        int l = 0;
        switch(shift) {
        case 0:
            if(value <= 39)
                l = shift0Chars[value - 3];
            else {
                throw new RuntimeException("Invalid value in the TextEncodation: " + value);
            }
            break;
        case 1:
            if(value <= 31)
                l = shift1Chars[value];
            else {
                throw new RuntimeException("Invalid value in the TextEncodation: " + value);
            }
            break;
        case 2:
            // Entry 30 yields 128, which MsgStream.decode takes as an Upper Shift marker.
            if(value <= 30)
                l = shift2Chars[value];
            else {
                throw new RuntimeException("Invalid value in the TextEncodation: " + value);
            }
            break;
        case 3:
            if(value <= 31)
                l = shift3Chars[value];
            else {
                throw new RuntimeException("Invalid value in the TextEncodation: " + value);
            }
            break;
        default:
            throw new RuntimeException("Invalid shift in TextEncodation: " + value);
        }
        return l;
    }

    final boolean decodeCodeword(SemaBuffer buffer, int i) {
        if(i >= buffer.length())
            throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i);
        int j;
        if((j = buffer.getChar(i)) == 254) {
            flags = 8;
            value = 0;
            cursor = i + 1;
            return false;
        }
        // A single trailing cell is not consumed: cursor stays at i, so the ASCII decoder chosen
        // after this latch reads that cell.
        if(i + 1 >= buffer.length()) {
            flags = 8;
            value = 0;
            cursor = i;
            return false;
        }
        int k = buffer.getChar(i + 1);
        //Two codewords pack three values as first * 1600 + second * 40 + third + 1
        int combined = j * 256 + k - 1;
        // For example, cells 89 and 233 give 23017 - 1 = 23016, which splits into 14, 15 and 16
        // and decodes to "abc".
        int first = combined / 1600;
        combined -= first * 1600;
        int second = combined / 40;
        int third = combined - second * 40;
        SemaBuffer values;
        if(pendingShift == 0) {
            values = new SemaBuffer(3);
            values.setChar(0, first);
            values.setChar(1, second);
            values.setChar(2, third);
        } else {
            values = new SemaBuffer(4);
            values.setChar(0, pendingShift);
            values.setChar(1, first);
            values.setChar(2, second);
            values.setChar(3, third);
        }
        pendingShift = 0;
        int pos = 0;
        int count = 0;
        SemaBuffer decoded = new SemaBuffer(4);
        // A shift value consumes itself and the value after it, so up to four values produce at
        // most three characters, and four slots are enough.
        while(pos < values.length()) {
            if(values.getChar(pos) < 3) {
                // A shift in the last slot cannot be resolved yet, so it is carried into the next
                // pair.
                if(pos == values.length() - 1)
                    pendingShift = values.getChar(pos);
                else {
                    int ch = lookup(values.getChar(pos) + 1, values.getChar(pos + 1));
                    decoded.setChar(count++, ch);
                }
                pos += 2;
            } else {
                int ch = lookup(0, values.getChar(pos));
                decoded.setChar(count++, ch);
                pos++;
            }
        }

        data = new SemaBuffer(count);
        for(pos = 0; pos < count; pos++)
            data.setChar(pos, decoded.getChar(pos));

        // Both cells of the pair are consumed, and the result is reported as ordinary codeword
        // data.
        cursor = i + 2;
        flags = 1;
        return true;
    }
}
