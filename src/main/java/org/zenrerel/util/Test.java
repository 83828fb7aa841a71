/*
 * Prints a line for each checked condition and keeps a static pass flag, failure count and suite
 * name. TestStart resets them, each Test call prints ok or FAILED and counts failures, and TestEnd
 * prints the summary.
 */
package org.zenrerel.util;

public class Test
{

    static boolean passed;
    static int failures;
    static String name;

    public static boolean Test( boolean b, String label, String msg )
    {
	if ( b ) {
	    System.out.println( "    ("+label+") ok" );
	    return true;
	} else {
	    System.out.println( "    ("+label+") FAILED - " + msg );
	    failures++;
	    passed = false;
	    return false;
	}
    }

    public static void TestStart( String name )
    {
	Test.name = name;
	System.out.println( "Starting tests for " + Test.name );
	passed = true;
	failures = 0;
    }

    public static void TestEnd()
    {
	if ( passed )
	    System.out.println( "All tests passed for " + name );
	else
	    System.out.println( name + ": FAILED - " + failures + " failures" );
    }
}
