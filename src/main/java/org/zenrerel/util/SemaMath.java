package org.zenrerel.util;

/**
 * The java.lang.Math methods that CLDC 1.1 lacks, computed from the ones it has.
 */
public class SemaMath
{
    public static double floor( double x )
    {
	return Math.floor( x );
    }

    /**
     * Rounds half up, as Math.round does: 2.5 gives 3 and -2.5 gives -2.
     */
    public static long round( double x )
    {
	// The floor of x + 0.5: 2.5 gives 3 and -2.5 gives -2.
	return (long) Math.floor( x + 0.5 );
    }

    /**
     * The angle of (x, y) in radians, in (-PI, PI], as Math.atan2 gives it.
     */
    public static double atan2( double y, double x )
    {
	// On the y axis; (0, 0) gives 0.
	if ( x == 0.0 ) {
	    if ( y > 0.0 )
		return Math.PI / 2;
	    if ( y < 0.0 )
		return -Math.PI / 2;
	    return 0.0;
	}
	double angle;
	if ( Math.abs( y ) <= Math.abs( x ) ) {
	    angle = atan( y / x );
	} else {
	    // atan(t) = +-PI/2 - atan(1/t), which keeps the series argument within [-1, 1]
	    angle = ( ( y / x ) > 0.0 ? Math.PI / 2 : -Math.PI / 2 ) - atan( x / y );
	}
	// Moves the angle into the left half: (-1, 0) gives PI, which stays within (-PI, PI].
	if ( x < 0.0 )
	    angle += ( y >= 0.0 ) ? Math.PI : -Math.PI;
	return angle;
    }

    /**
     * atan for |t| <= 1: the argument is halved with atan(t) = 2 atan(t / (1 + sqrt(1 + t*t)))
     * until the series t - t^3/3 + t^5/5 - ... is exact to well below 1e-12.
     */
    static double atan( double t )
    {
	int doublings = 0;
	// t = 1 halves to 0.414, 0.199, 0.0985 and 0.0491: four doublings, so the sum is multiplied by
	// 16.
	while ( Math.abs( t ) > 0.05 ) {
	    t = t / ( 1.0 + Math.sqrt( 1.0 + t * t ) );
	    doublings++;
	}
	final double t2 = t * t;
	double sum = 0.0;
	double power = t;
	// Six terms up to t^11; for |t| <= 0.05 the next term is below 1e-17.
	for ( int n = 1; n <= 11; n += 2 ) {
	    // n & 2 sets the signs: plus for 1, 5 and 9, minus for 3, 7 and 11.
	    sum += ( ( n & 2 ) == 0 ? power : -power ) / n;
	    power *= t2;
	}
	return sum * ( 1 << doublings );
    }
}
