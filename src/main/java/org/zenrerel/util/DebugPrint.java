/*
 * Records leveled, timestamped messages in an RMS record store named "DebugPrint" and reads them
 * back. Each of severe, warning, info and fine checks its own fixed level against the static
 * threshold and, if enabled, calls writeRecord, which opens the store, appends one record and
 * closes it again. Reading shares the static store and enumerator, so startRead must come first,
 * then nextLine or hasMoreLines, then endRead; clearLog deletes the whole store.
 */
package org.zenrerel.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class DebugPrint {
    public final static int FINE           = 4;
    public final static int INFO           = 3;
    public final static int WARNING        = 2;
    public final static int SEVERE         = 1;
    public final static int OFF            = 0;
    /**
     * Threshold starts at OFF (0), so nothing is written until setDebugLevel raises it.
     */
    static int level = OFF;
    final static long startTime;
    static RecordStore store = null;
    static RecordEnumeration enumerator = null;

    static {
	// Taken at class load, so logged times are milliseconds since this class was first used.
	startTime = System.currentTimeMillis();
    }

    public static void setDebugLevel( int level )
    {
	DebugPrint.level = level;
    }

    public static void clearLog()
    {
	try {
	    RecordStore.deleteRecordStore( "DebugPrint" );
	} catch ( Exception e ) {
	    throw new RuntimeException( "clearLog exception from RMS: " + e );
	}
    }

    public static void startRead()
    {
	try {
	    store = RecordStore.openRecordStore( "DebugPrint", true );
	    // No filter, no comparator and no tracking of later changes; RMS leaves the order of such
	    // an enumeration undefined.
	    enumerator = store.enumerateRecords( null, null, false );
	} catch ( Exception e ) {
	    throw new RuntimeException( "startRead():" + e );
	}
    }

    public static void endRead()
    {
	try {
	    store.closeRecordStore();
	} catch ( Exception e ) {
	    throw new RuntimeException( "endRead():" + e );
	}
	store = null;
	enumerator = null;
    }

    public static String nextLine()
    {
	try {
	    // An exhausted enumeration yields "" rather than an exception; before startRead the
	    // enumerator is null and the resulting exception is rethrown as a RuntimeException.
	    if ( ! enumerator.hasNextElement() )
		return "";
	    final byte[] buffer = enumerator.nextRecord();
	    return new String( buffer );
	} catch ( Exception e ) {
	    throw new RuntimeException( "nextLine():" + e );
	}
    }

    public static boolean hasMoreLines()
    {
	return enumerator.hasNextElement();
    }

    final static void writeRecord( int level, String message )
    {
	final long time = System.currentTimeMillis() - startTime;
	// For example, level 2 logged 1500 ms after startTime with message "x" gives "2 1500 x".
	final String text = level + " " + time + " " + message;
	final byte[] buffer = text.getBytes();
	try {
	    final RecordStore store = RecordStore.openRecordStore( "DebugPrint", true );
	    try {
		store.addRecord( buffer, 0, buffer.length );
	    } finally {
		// Closed in finally so the store is released even when addRecord throws.
		store.closeRecordStore();
	    }
	} catch ( Exception e ) {
	    throw new RuntimeException( "DebugPrint logging failure: " + e );
	}
    }

    public static void severe( String message )
    {
	// With the level set to WARNING (2), severe passes since 1 > 2 is false, while info returns
	// early since 3 > 2.
	if ( SEVERE > level )
	    return;
	writeRecord( SEVERE, message );
    }

    public static void warning( String message )
    {
	if ( WARNING > level )
	    return;
	writeRecord( WARNING, message );
    }

    public static void info( String message )
    {
	if ( INFO > level )
	    return;
	writeRecord( INFO, message );
    }

    public static void fine( String message )
    {
	if ( FINE > level )
	    return;
	writeRecord( FINE, message );
    }

}
