package org.zenrerel.imagerec;

/**
 * A pixel position, or a (row, step) pair of a profile.
 */
class Point
{
   /**
    * In a profile, x holds the row and y the step.
    */
   int x;
   int y;

   Point( int x, int y ) {
      this.x = x;
      this.y = y;
   }
}
