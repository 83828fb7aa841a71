/*
 * Runs the decoder once from startApp. It loads the image file named by the system property
 * "image" and turns its ARGB pixels into grey values from 0 to 255. It then decodes them and
 * prints the text or a failure line, followed by the decoder's log, and ends the MIDlet.
 */
package org.zenrerel.example;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.zenrerel.imagerec.Ecc200Decoder;
import org.zenrerel.util.DebugPrint;

/**
 * Reads the Data Matrix symbol in the PNG file named by the system property "image", the desktop's
 * stand-in for a phone camera's snapshot, and prints its text and the DebugPrint log.
 */
public class DecodeMIDlet extends MIDlet
{
    protected void startApp()
    {
	Image image;
	try {
	    // With the property unset, getProperty gives null and the FileInputStream constructor
	    // throws NullPointerException, which the catch below turns into the error message.
	    InputStream in = new FileInputStream( System.getProperty( "image" ) );
	    image = Image.createImage( in );
	    in.close();
	} catch ( Exception e ) {
	    System.out.println( "Cannot read image file " + System.getProperty( "image" ) + ": " + e );
	    // The return is needed because image is unassigned on this path.
	    notifyDestroyed();
	    return;
	}
	int width = image.getWidth();
	int height = image.getHeight();
	int[] rgb = new int[width * height];
	image.getRGB( rgb, 0, width, 0, 0, width, height );
	short[] pixels = new short[width * height];
	for ( int i = 0; i < rgb.length; i++ ) {
	    int r = ( rgb[i] >> 16 ) & 0xFF;
	    int g = ( rgb[i] >> 8 ) & 0xFF;
	    int b = rgb[i] & 0xFF;
	    // The weights sum to 1000, so white gives 255 and pure red gives 255*299/1000 = 76; the
	    // alpha byte is masked away.
	    pixels[i] = (short) ( ( r * 299 + g * 587 + b * 114 ) / 1000 );
	}

	// The level is set before decode so that the decoder's messages are in the log read below.
	DebugPrint.setDebugLevel( DebugPrint.FINE );
	Ecc200Decoder decoder = new Ecc200Decoder();
	decoder.setParams( pixels, width, height, false );
	String text = decoder.decode();
	if ( text != null )
	    System.out.println( "Text: " + text );
	else
	    System.out.println( "No Data Matrix symbol was read." );

	System.out.println( "Log:" );
	// startRead and endRead bracket the hasMoreLines/nextLine loop.
	DebugPrint.startRead();
	while ( DebugPrint.hasMoreLines() )
	    System.out.println( "  " + DebugPrint.nextLine() );
	DebugPrint.endRead();
	notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean unconditional )
    {
    }
}
