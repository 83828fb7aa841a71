package org.zenrerel.imagerec;

/**
 * Conversion of fixed-point values to double.
 */
final
class FixedMath
{
   // the signed value divided by 2^fractionBits; 3L<<50 with 50 fraction bits gives 3.0
   static
   double toDouble( long value, int fractionBits ) {
      // 1L<<fractionBits stays positive only for fractionBits up to 62.
      return (double)value/(double)(1L<<fractionBits);
   }
}
