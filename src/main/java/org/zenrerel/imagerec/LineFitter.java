package org.zenrerel.imagerec;

import org.zenrerel.util.SemaSort;
import org.zenrerel.util.SemaSortDouble;

/**
 * The robust first guess of the line y = m*x + c through a profile: the slope is the median of
 * the slopes between pairs of points, and the intercept the mean of y - m*x. A median slope
 * follows the steps of a timing edge where a least-squares line would fall between them. The
 * mean intercept leaves points on both sides of the line unless all lie on it, which fitLine's
 * recursion on one side relies on.
 */
final
class LineFitter
{
   // fixed-point variant: slopes as long with 16 fraction bits; returns {m, c}
   static
   double[] fitFixedPoint( Point[] line, int len ) {
      // Sized by the same x-differs test the loop uses, so n ends at slopes.length and the sort
      // sees no unused zeros.
      long[] slopes = new long[pairCount( line, len )];
      int n = 0;
      long sumX = 0;
      long sumY = 0;
      for ( int i = 0; i < len; i++ ) {
         sumX += line[i].x;
         sumY += line[i].y;
         for ( int j = i+1; j < len; j++ ) {
            long dx = line[j].x-line[i].x;
            if ( dx != 0 ) {
               // Shifting before the division keeps 16 fraction bits: dy 1 and dx 3 give 21845,
               // truncated toward zero.
               slopes[n++] = ((long)(line[j].y-line[i].y)<<16)/dx;
            }
         }
      }
      long m = 0;
      // With no usable pair (fewer than 2 points or all x equal), the slope stays 0 and c is the
      // mean y.
      if ( n > 0 ) {
         SemaSort.sort( slopes );
         // For an even count this takes the upper of the two middle slopes.
         m = slopes[n/2];
      }
      double[] p = new double[2];
      p[0] = m/65536.0;
      // Both terms carry 16 fraction bits, so dividing by len*65536 gives the plain intercept.
      p[1] = ((sumY<<16)-m*sumX)/(len*65536.0);
      return p;
   }

   // double variant; returns {m, c}
   static
   double[] fitDouble( Point[] line, int len ) {
      double[] slopes = new double[pairCount( line, len )];
      int n = 0;
      double sumX = 0;
      double sumY = 0;
      for ( int i = 0; i < len; i++ ) {
         sumX += line[i].x;
         sumY += line[i].y;
         for ( int j = i+1; j < len; j++ ) {
            double dx = line[j].x-line[i].x;
            if ( dx != 0 ) {
               slopes[n++] = (line[j].y-line[i].y)/dx;
            }
         }
      }
      double m = 0;
      if ( n > 0 ) {
         SemaSortDouble.sort( slopes );
         m = slopes[n/2];
      }
      double[] p = new double[2];
      p[0] = m;
      p[1] = (sumY-m*sumX)/len;
      return p;
   }

   // the number of pairs of the first len points whose x differ
   static
   int pairCount( Point[] line, int len ) {
      int n = 0;
      for ( int i = 0; i < len; i++ ) {
         for ( int j = i+1; j < len; j++ ) {
            if ( line[j].x != line[i].x ) {
               n++;
            }
         }
      }
      return n;
   }
}
