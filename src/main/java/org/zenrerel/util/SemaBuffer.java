/*
 * Wraps a fixed-size byte array so its cells read and write as unsigned values from 0 to 255.
 * setChar and getChar throw on an out-of-range value or index, while buffer() returns the backing
 * array itself, whose writes skip those checks.
 */
package org.zenrerel.util;

public class SemaBuffer
{
    byte[] data;
    int size;

    public SemaBuffer( int size )
    {
	this.size = size;
	data = new byte[size];
    }

    public int length()
    {
	return size;
    }

    public byte[] buffer()
    {
        return data;
    }

    public void setChar( int index, int chr )
    {
	if ( ( chr >= 0 ) && ( chr <= 255 ) ) {
	    // For example, 200 is stored as byte -56 and getChar turns it back into 200.
	    storeByte( index, (byte) chr );
	} else {
	    throw new IllegalArgumentException( "input=" + chr + " is not in unsigned byte range!" );
        }
    }

    final void storeByte( int index, byte byt )
    {
	if ( ( index >= 0 ) && ( index < size ) ) {
	    data[index] = byt;
	} else {
	    throw new ArrayIndexOutOfBoundsException( "index=" + index + " is out of range" );
        }
    }

    public int getChar( int index )
    {
	if ( ( index >= 0 ) && ( index < size ) ) {
	    return unsign( data[index] );
	}
	throw new ArrayIndexOutOfBoundsException( "index="+index+" is out of range" );
    }

    public static int unsign( byte b )
    {
	// Adds 256 to negative bytes: -1 becomes 255 and -128 becomes 128.
	int unsigned = b;
	if ( b < 0 )
	    unsigned += 256;
	return unsigned;
    }
}
