/*
 * Returns each decoded value unchanged, whatever ECI designator is passed.
 */
package org.zenrerel.dmcodec;

final class Passthrough {

  final int apply(int codeword, int eciDesignator) {

	  return codeword;
  }
}
