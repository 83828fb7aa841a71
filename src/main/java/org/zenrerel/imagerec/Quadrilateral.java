package org.zenrerel.imagerec;

/**
 * The four outer corners of a symbol in the image.
 */
class Quadrilateral
{
   /**
    * Each corner starts as its own Point2D at (0, 0), filled in place.
    */
   Point2D topLeft = new Point2D();
   Point2D topRight = new Point2D();
   Point2D bottomLeft = new Point2D();
   Point2D bottomRight = new Point2D();
}
