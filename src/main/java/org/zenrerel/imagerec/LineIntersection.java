package org.zenrerel.imagerec;

/**
 * The point where two lines cross, as Ecc200Decoder.intersect returns it.
 */
class LineIntersection
{
   /**
    * Doubles, so the crossing point can fall between pixels.
    */
   double x;
   double y;
}
