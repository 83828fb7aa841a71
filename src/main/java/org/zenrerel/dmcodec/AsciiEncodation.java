/*
 * Decodes one ASCII-mode Data Matrix codeword at a given cell into the shared Encodation fields.
 * Plain characters and digit pairs go to data with flag 1. Latch codewords put a scheme number in
 * value with flag 8. ECI and Structured Append headers are unpacked into value with flags 2 and
 * 16. cursor is left on the first unread cell, so MsgStream.decode can resume there and swap in
 * the decoder named by any latch before the next call.
 */
package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

final class AsciiEncodation extends Encodation {

    /**
     * Latch codewords return false, every other accepted codeword returns true, and unknown
     * codewords throw.
     */
    final boolean decodeCodeword(SemaBuffer buffer, int i) {
        if(i >= buffer.length())
            throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i);
        int j = buffer.getChar(i);
        // Once a 129 has set flags to 4, each later call yields a single zero with flag 4 alone.
        // hasCodeword does not report that flag, so the rest of the stream is consumed without
        // output.
        if(flags == 4) {
            data = new SemaBuffer(1);
            data.setChar(0, 0);
            flags = 4;
            cursor = i + 1;
            return true;
        }
        // Codewords 1 to 128 carry the character one below them, so 66 yields 65.
        if(j >= 1 && j <= 128) {
            data = new SemaBuffer(1);
            data.setChar(0, j - 1);
            flags = 1;
            cursor = i + 1;
            return true;
        }
        // Digit pairs: 145 gives 15, which is stored as the codes for '1' and then '5'.
        if(j >= 130 && j <= 229) {
            j -= 130;
            data = new SemaBuffer(2);
            data.setChar(0, j / 10 + 48);
            data.setChar(1, j % 10 + 48);
            flags = 1;
            cursor = i + 1;
            return true;
        }
        switch(j) {
        case 232:
            data = new SemaBuffer(1);
            data.setChar(0, 29);
            flags = 1;
            cursor = i + 1;
            return true;

        case 129:
            data = new SemaBuffer(1);
            data.setChar(0, 0);
            flags = 4;
            cursor = i + 1;
            return true;

        case 230:
            value = 1;
            flags = 8;
            cursor = i + 1;
            return false;

        case 238:
            value = 3;
            flags = 8;
            cursor = i + 1;
            return false;

        case 239:
            value = 4;
            flags = 8;
            cursor = i + 1;
            return false;

        case 240:
            value = 5;
            flags = 8;
            cursor = i + 1;
            return false;

        case 231:
            value = 2;
            flags = 8;
            cursor = i + 1;
            return false;

        // A following cell must exist but is not consumed here. The 128 placed in data is the
        // Upper Shift marker that MsgStream.decode adds to the next decoded value.
        case 235:
            if(i + 1 >= buffer.length())
                throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i + " within Upper Shift");
            data = new SemaBuffer(1);
            data.setChar(0, 128);
            flags = 1;
            cursor = i + 1;
            return true;

        // Accepted only at cell 0. The position byte sits in the low bits of value and the two
        // file bytes above bit 16, so position 33 with file bytes 1 and 2 gives (258 << 16) + 33.
        case 233:
            if(i != 0)
                throw new RuntimeException("Structured Append out of place at cell " + i);
            if(i + 3 >= buffer.length())
                throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i + " within Structured Append");
            int position = buffer.getChar(i + 1);
            int fileHigh = buffer.getChar(i + 2);
            int fileLow = buffer.getChar(i + 3);
            int fileId = fileHigh * 256 + fileLow;
            value = (fileId << 16) + position;
            flags = 16;
            cursor = i + 4;
            return true;

        // The first cell chooses the length: below 128 it alone gives the value minus one. From
        // 128 to 191 a second cell is added, so 130 then 10 gives 2 * 254 + 9 + 127 = 644. From
        // 192 to 207 two more cells are added, offset by 16383.
        case 241:
            if(++i >= buffer.length())
                throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i + " within ECI");
            if((j = buffer.getChar(i)) < 128)
                value = j - 1;
            else if(j < 192) {
                j -= 128;
                if(++i >= buffer.length())
                    throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i + " within ECI");
                value = (j * 254 + (buffer.getChar(i) - 1)) + 127;
            } else if(j < 208) {
                int k = j - 192;
                if(i + 2 >= buffer.length())
                    throw new ArrayIndexOutOfBoundsException("Unexpected end of data stream at cell " + i + " within ECI");
                value = ((k * 254 + (buffer.getChar(i + 1) - 1)) * 254 + (buffer.getChar(i + 2) - 1)) + 16383;
                i += 2;
            } else {
                throw new RuntimeException("Illegal value for ECI decoding " + j + " at cell " + i);
            }
            flags = 2;
            cursor = i + 1;
            return true;
        }
        throw new RuntimeException("Unrecognized codeword " + j + " at cell " + i);
    }
}
