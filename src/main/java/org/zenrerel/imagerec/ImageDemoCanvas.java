package org.zenrerel.imagerec;

/**
 * The demo canvas that Ecc200Decoder makes when setParams is asked to try all rotations. It draws
 * as DemoCanvas does.
 */
class ImageDemoCanvas extends DemoCanvas
{
   ImageDemoCanvas( int width, int height ) {
      // No state of its own; width and height size the pixel array.
      super( width, height );
   }
}
