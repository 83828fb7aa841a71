package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

/**
 * Holds the result of the last decodeCodeword call. flags says which results are valid, and value
 * is shared by ECI, latch and Structured Append.
 */
abstract class Encodation {
    int value;
    // bit 1: codeword data, bit 2: ECI, bit 8: latch, bit 16: structured append
    int flags;
    /**
     * A flags value of 4 marks a pad and matches none of the checks below.
     */
    SemaBuffer data;
    int cursor;

    /**
     * Decodes from cell i and sets cursor to the next unread cell. MsgStream ignores the return
     * value and reads flags.
     */
    abstract boolean decodeCodeword(SemaBuffer buffer, int i);

    final boolean hasCodeword() {
        if((flags & 1) != 0)
            return true;
        else
            return false;
    }

    final boolean hasEci() {
        if((flags & 2) != 0)
            return true;
        else
            return false;
    }

    final boolean hasLatch() {
        if((flags & 8) != 0)
            return true;
        else
            return false;
    }

    final boolean hasStructuredAppend() {
        if((flags & 0x10) != 0)
            return true;
        else
            return false;
    }

    final SemaBuffer getCodewordData() {
        if(hasCodeword())
        {
        return data;
    } else
    {
        throw new RuntimeException("No code was read");
    }
    }

    final int getEci() {
        if(hasEci())
        return value;
    else
        throw new RuntimeException("No ECI was read");
    }

    final int getLatch() {
        if(hasLatch())
        return value;
    else
        throw new RuntimeException("No Latch was read");
    }

    final short getStructuredAppendCount() {
        if(hasStructuredAppend()) {
        short result;
        // The high nibble of the low byte plus one gives 1 to 16; 0x21 gives 3.
        return result = (short)(1 + ((short)(value & 255) >> 4));
    } else
    {
        throw new RuntimeException("No Structured Append indicator was read");
    }
    }

    final short getStructuredAppendTotal() {
        if(hasStructuredAppend()) {
        short result;
        // 17 minus the low nibble gives 2 to 17; 0x21 gives 16.
        return result = (short)(17 - ((short)(value & 255) & 15));
    } else
    {
        throw new RuntimeException("No Structured Append indicator was read");
    }

    }

    final short getStructuredAppendFileId() {
        if(hasStructuredAppend()) {
        short result;
        // The file ID sits in the upper 16 bits; the short cast makes IDs above 32767 negative.
        return result = (short)(value >> 16);
    } else
    {
        throw new RuntimeException("No Structured Append indicator was read");
    }
    }

}
