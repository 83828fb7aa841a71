/*
 * Sets two static flags at class load from the microedition configuration and profile system
 * properties; a missing property leaves its flag false.
 */
package org.zenrerel.util;

public class Platform {

    public static boolean isCLDC = false;
    public static boolean isMIDP = false;
    static {
        String config = System.getProperty("microedition.configuration" );
        if ( config != null )
            isCLDC = ( config.indexOf( "CLDC-" ) != -1 );
        String profile = System.getProperty("microedition.profiles" );
        if ( profile != null )
            isMIDP = ( profile.indexOf( "MIDP-" ) != -1 );
    }
}
