/*
 * Checks that DebugPrint, set to WARNING, keeps only severe and warning messages in a
 * MicroEmulator in-memory record store, reads them back as lines made of a level number, digits
 * and the text, and holds nothing after clearLog.
 */
package org.zenrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class DebugPrintTest {
    /**
     * Drains the log in the order the reader needs: startRead first, then nextLine while
     * hasMoreLines, then endRead.
     */
    static List<String> read() {
        List<String> lines = new ArrayList<String>();
        DebugPrint.startRead();
        while (DebugPrint.hasMoreLines())
            lines.add(DebugPrint.nextLine());
        DebugPrint.endRead();
        return lines;
    }

    @Test
    public void keepsMessagesUpToItsLevelAndReadsThemBack() {
        // MicroEmulator's in-memory record store, as it sets one up for a MIDlet
        new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
        DebugPrint.setDebugLevel(DebugPrint.WARNING);
        try {
            DebugPrint.severe("no light");
            DebugPrint.warning("low light");
            DebugPrint.info("skipped");
            DebugPrint.fine("skipped too");
            List<String> lines = read();
            // MicroEmulator enumerates newest first
            Collections.sort(lines);
            // After sorting, the level-1 line comes before the level-2 line because each line
            // starts with its level digit.
            assertEquals(2, lines.size());
            assertTrue(lines.get(0), lines.get(0).matches("1 \\d+ no light"));
            assertTrue(lines.get(1), lines.get(1).matches("2 \\d+ low light"));
            DebugPrint.clearLog();
            assertEquals(0, read().size());
        } finally {
            // Resetting to OFF in finally keeps the level set here from reaching other tests, even
            // when an assertion fails.
            DebugPrint.setDebugLevel(DebugPrint.OFF);
        }
    }
}
