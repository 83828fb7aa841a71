package org.zenrerel.imagerec;

/**
 * A position in the image with sub-pixel precision.
 */
class Point2D
{
   /**
    * Doubles keep corners and module centres to a fraction of a pixel.
    */
   double x;
   double y;
}
