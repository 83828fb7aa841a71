package org.zenrerel.dmcodec;

import org.zenrerel.util.DebugPrint;
import org.zenrerel.util.SemaBuffer;

/**
* This class manages the translation between a String and a SemaBuffer. Both classes maintain a copy of the message
* so that if one of these is changed, only the message from that class will be accurate. These classes simply act as
* decoders and encoders for messages going into and coming out of the ZenreRel library.
*/

public class MsgStream {
    /**
    * A String that contains the message data
    */
    String text;
    /**
    * A SemaBuffer that contains the same message as the String
    */
    SemaBuffer buffer;

    /**
    * Constructor to create a SemaBuffer from a String
    *
    * @param string A string containing a message to convert to DataMatrix.
    */
    public MsgStream(String string) {
        // Only the String is set here; the buffer is built on the first call to messageBuffer().
        text = string;
    }

    /**
    * Constructor to create a String from a SemaBuffer
    *
    * @param b A SemaBuffer containing a DataMatrix message.
    */
    public MsgStream(SemaBuffer b) {
        buffer = b;
    }

    /**
    * SemaBuffer accessor. If the SemaBuffer has not been built, build it from the String.
    *
    * @return The SemaBuffer representation of the message that was either input, or created from the input String.
    */
    public SemaBuffer messageBuffer() {
        // encode() refuses to overwrite an existing buffer, so it runs only while the buffer is
        // still null.
        if(buffer == null)encode();

        return buffer;
    }

    /**
    * String accessor. If the String has not been built, build it from the SemaBuffer.
    *
    * @return The String representation of the message that was either input, or created from the input SemaBuffer.
    */
    public String messageString() {
        if(text == null)decode();

        return text;
    }

    /**
    * Creates a new SemaBuffer from the String.
    */
    final void encode() {
        //Check to see if a SemaBuffer already exists, if it does, we cannot make a SemaBuffer from it.
        if(buffer != null)
            throw new RuntimeException("msg buffer isn't null before encode!");

        //Retrieve the bytes from the String and use ASCII encoding rules to store them in the SemaBuffer
        byte bytes[] = null;
        try {
            bytes = text.getBytes("ASCII");
        }
        catch(Exception exception) {
            throw new RuntimeException("ASCII encoding not supported!!!");
        }

        //Allocate a SemaBuffer as the same size as the bytes; a surrogate pair gives one byte.
        int n = bytes.length;
        buffer = new SemaBuffer(n);
        for(int i = 0; i < n; i++) {
            int j;
            // Bytes above 127 become 63, and every value is stored plus one, so each cell holds 1
            // to 128, which AsciiEncodation turns back by subtracting one. For example, 'A' (65)
            // is stored as 66.
            if((j = SemaBuffer.unsign(bytes[i])) > 127)
                j = 63;
            buffer.setChar(i, j + 1);
        }

    }

    /**
    * Creates a new String from the SemaBuffer.
    */
    final void decode() {
        //Check to see if a String already exists, if it does, we cannot make a String from it.
        if(text != null)
            throw new RuntimeException("msg String is already set!");

        //Create arrays so that we can treat the SemaBuffer as an array of messages.
        int n = buffer.length();
        // A cell expands to at most two characters (an ASCII digit pair), so n * 2 is enough for
        // each segment.
        SemaBuffer segmentBuffers[] = new SemaBuffer[16];
        int segmentLengths[] = new int[16];
        for(int i = 0; i < 16; i++)
            segmentBuffers[i] = new SemaBuffer(n * 2);

        for(int j = 0; j < 16; j++)
            segmentLengths[j] = 0;

        //Initialize various variables/objects that will be needed to read from the SemaBuffer.
        int eciDesignator = 3;
        // Holds the last latch value, using the scheme numbers 0 to 5 from the switch below; it
        // starts at 0 because decoding starts in ASCII.
        int scheme = 0;
        Passthrough eci = new Passthrough();
        Encodation encodation = new AsciiEncodation();
        short segment = 0;
        short fileId = 0;
        short symbolTotal = 1;
        int segmentAtCell[] = new int[n + 1];
        int appendCount = 0;
        boolean upperShift = false;
        //Read the SemaBuffer
        for(int cell = 0; cell < n;) {
            // The loop advances only through cursor. When Text mode meets a lone final cell it
            // leaves cursor unchanged but latches to ASCII, so the new AsciiEncodation reads that
            // cell again.
            encodation.decodeCodeword(buffer, cell);
            cell = encodation.cursor;
            if(encodation.hasStructuredAppend()) {
                segment = encodation.getStructuredAppendCount();
                segmentAtCell[cell] = segment;
                // The decoded total is always 2 to 17, so 1 means no Structured Append has been
                // seen yet. Later symbols must repeat the first total and file ID.
                if(1 == symbolTotal)
                    symbolTotal = encodation.getStructuredAppendTotal();
                else if(symbolTotal != encodation.getStructuredAppendTotal())
                    throw new RuntimeException("Inconsistent symbol symbolTotal in Structured Append information");
                if(0 == fileId)
                    fileId = encodation.getStructuredAppendFileId();
                else if(fileId != encodation.getStructuredAppendFileId())
                    throw new RuntimeException("Inconsistent file identification in Structured Append information");
            }
            if(encodation.hasCodeword()) {
                SemaBuffer codewordData = encodation.getCodewordData();
                for(int k = 0; k < codewordData.length(); k++) {
                    int ch;
                    // 128 is an Upper Shift marker, and the next value decoded gets 128 added,
                    // whichever data it comes in, so 128 then 65 yields 193.
                    if((ch = codewordData.getChar(k)) == 128 && !upperShift) {
                        upperShift = true;
                        continue;
                    }
                    if(upperShift) {
                        ch += 128;
                        upperShift = false;
                    }
                    //C40, TEXT and EDIFACT values are stored as is, everything else goes through the ECI mapping
                    switch(scheme) {
                    case 1:
                    case 4:
                    case 5:
                        int rawIndex = segmentLengths[segment];
                        segmentLengths[segment]++;
                        segmentBuffers[segment].setChar(rawIndex, ch);
                        break;

                    default:
                        int index = segmentLengths[segment];
                        segmentLengths[segment]++;
                        // Passthrough returns ch unchanged, so this branch stores the same value
                        // as the raw branch.
                        int mapped = eci.apply(ch, eciDesignator);
                        segmentBuffers[segment].setChar(index, mapped);
                        break;
                    }
                }

            }
            if(encodation.hasEci()) {
                // The designator applies to every value decoded after this codeword.
                eciDesignator = encodation.getEci();
            }
            if(encodation.hasLatch()) {
                // Only latch 0 (ASCII) and latch 4 (Text) can be decoded; every other value
                // throws. A latch drops a pending Upper Shift.
                upperShift = false;
                switch(scheme = encodation.getLatch()) {
                default:
                    throw new RuntimeException("Switching to an invalid encodation scheme");

                case 0:
                    DebugPrint.fine("latching to ASCII");
                    // A fresh instance starts with empty flags and no pending Text shift.
                    encodation = new AsciiEncodation();
                    break;

                case 1:
                    throw new RuntimeException("C40Encodation removed!");

                case 2:
                    throw new RuntimeException("Base256Encodation removed!");

                case 3:
                    throw new RuntimeException("X12Encodation removed!");

                case 4:
                    DebugPrint.fine("latching to TEXT");
                    encodation = new TextEncodation();
                    break;

                case 5:
                    throw new RuntimeException("EDIFACTEncodation removed!");
                }
            }
        }

        // Any Structured Append makes the total at least 2, so passing this check means segment
        // stayed 0 and only segment 0 holds text.
        if(symbolTotal > 1)
            throw new RuntimeException("structured appends not supported!");
        int first = 0;
        int textLength = segmentLengths[first];
        SemaBuffer segmentBuffer = segmentBuffers[first];
        char chars[] = new char[textLength];
        // Each value is its own char: ECC200's default character set is ISO-8859-1.
        for(int k = 0; k < textLength; k++)
            chars[k] = (char)segmentBuffer.getChar(k);
        text = new String(chars);

    }

}
