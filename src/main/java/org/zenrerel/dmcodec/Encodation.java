/*
 * Holds the shared result state for the codeword decoders: decodeCodeword stores what it read in
 * value, flags, data and cursor. Each getter checks its flags bit and throws when that bit is not
 * set. Reading a kind that the last call did not produce therefore fails instead of returning data
 * left over from an earlier call.
 */
package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

abstract class Encodation {
    int value;
    // bit 1: codeword data, bit 2: ECI, bit 8: latch, bit 16: structured append
    int flags;
    SemaBuffer data;
    int cursor;

    abstract boolean decodeCodeword(SemaBuffer buffer, int i);

    final boolean hasCodeword() {
        return (flags & 1) != 0;
    }

    final boolean hasEci() {
        return (flags & 2) != 0;
    }

    final boolean hasLatch() {
        return (flags & 8) != 0;
    }

    final boolean hasStructuredAppend() {
        return (flags & 0x10) != 0;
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

    /**
     * The position byte in value's low 8 bits packs both numbers: position 33 gives count 1 + (33
     * >> 4) = 3, and getStructuredAppendTotal gives 17 - (33 & 15) = 16.
     */
    final short getStructuredAppendCount() {
        if(hasStructuredAppend()) {
        return (short)(1 + ((value & 255) >> 4));
    } else
    {
        throw new RuntimeException("No Structured Append indicator was read");
    }
    }

    final short getStructuredAppendTotal() {
        if(hasStructuredAppend()) {
        return (short)(17 - (value & 15));
    } else
    {
        throw new RuntimeException("No Structured Append indicator was read");
    }

    }

    final short getStructuredAppendFileId() {
        if(hasStructuredAppend()) {
        return (short)(value >> 16);
    } else
    {
        throw new RuntimeException("No Structured Append indicator was read");
    }
    }

}
