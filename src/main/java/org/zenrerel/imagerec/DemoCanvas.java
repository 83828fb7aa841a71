package org.zenrerel.imagerec;

import java.util.Vector;

/**
 * The picture of the decoder's search: the binarized image with the traced boundaries, the
 * accepted line segments, the found symbol and the modules read drawn on it. getImage gives the
 * pixels as 0xRRGGBB, for example for Image.createRGBImage.
 */
class DemoCanvas
{
   int width;
   int height;
   int[] image;
   /**
    * Null until setCallback is called; refresh then does nothing.
    */
   Runnable callback;

   DemoCanvas( int width, int height ) {
      this.width = width;
      this.height = height;
      image = new int[width*height];
   }

   final
   int[] getImage() {
      return image;
   }

   final
   void setCallback( Runnable r ) {
      callback = r;
   }

   // lets the caller show the picture as it is now
   final
   void refresh() {
      if ( callback != null ) {
         callback.run();
      }
   }

   // the binarized pixels: 0 dark, 1 light
   final
   void setImage( short[] pixels ) {
      for ( int i = 0; i < image.length; i++ ) {
         // Only 0 counts as dark; every other value is drawn light.
         image[i] = ( pixels[i] == 0 ) ? 0x000000 : 0xFFFFFF;
      }
   }

   final
   void drawPixel( int x, int y, int colour ) {
      // Off-image points are dropped, so callers may pass coordinates past the edges.
      if ( (x >= 0) && (y >= 0) && (x < width) && (y < height) ) {
         image[y*width+x] = colour;
      }
   }

   final
   void drawLine( int x1, int y1, int x2, int y2, int colour ) {
      // One pixel per step along the longer axis: (0,0) to (10,3) draws 11 pixels, and equal ends
      // draw one.
      int steps = Math.max( Math.abs( x2-x1 ), Math.abs( y2-y1 ) );
      for ( int i = 0; i <= steps; i++ ) {
         double t = ( steps == 0 ) ? 0.0 : (double)i/steps;
         // floor(v + 0.5) rounds half up, as SemaMath.round does.
         drawPixel( (int)Math.floor( x1+(x2-x1)*t+0.5 ), (int)Math.floor( y1+(y2-y1)*t+0.5 ), colour );
      }
   }

   final
   void drawBoundary( Vector boundary ) {
      for ( int i = 0; i < boundary.size(); i++ ) {
         Point p = (Point)boundary.elementAt( i );
         drawPixel( p.x, p.y, 0x00C0FF );
      }
   }

   final
   void drawQuad( double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4 ) {
      // Corners are truncated toward zero here, whereas drawModules rounds.
      drawLine( (int)x1, (int)y1, (int)x2, (int)y2, 0x00FF00 );
      drawLine( (int)x2, (int)y2, (int)x3, (int)y3, 0x00FF00 );
      drawLine( (int)x3, (int)y3, (int)x4, (int)y4, 0x00FF00 );
      drawLine( (int)x4, (int)y4, (int)x1, (int)y1, 0x00FF00 );
   }

   // modules[x][y], true for light, lastModule+1 per side; X1 is the L corner, module x lies
   // toward X4 and module y toward X2, as in Ecc200Decoder.decodeModules
   final
   void drawModules( boolean[][] modules, double X1, double Y1, double X2, double Y2, double X3, double Y3, double X4, double Y4, int lastModule ) {
      Quadrilateral q = new Quadrilateral();
      q.topLeft.x = X1;
      q.topLeft.y = Y1;
      // X4 goes to topRight and X2 to bottomLeft, so LinearSolver's x follows X4 and its y follows
      // X2, as modules[x][y] expects.
      q.topRight.x = X4;
      q.topRight.y = Y4;
      q.bottomLeft.x = X2;
      q.bottomLeft.y = Y2;
      q.bottomRight.x = X3;
      q.bottomRight.y = Y3;
      LinearSolver s = new LinearSolver();
      s.setGridSize( lastModule+1 );
      s.quad = q;
      s.prepare();
      for ( int y = 0; y <= lastModule; y++ ) {
         for ( int x = 0; x <= lastModule; x++ ) {
            Point2D p = s.map( x, y );
            // Light dots are 0xFFFF00 and dark ones 0xFF00FF; Ecc200DecoderTest looks for both
            // colours.
            drawPixel( (int)(p.x+0.5), (int)(p.y+0.5), modules[x][y] ? 0xFFFF00 : 0xFF00FF );
         }
      }
   }
}
