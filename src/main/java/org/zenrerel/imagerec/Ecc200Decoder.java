/*
 * Finds and reads an ECC200 Data Matrix symbol in a grayscale image that holds one short per pixel
 * in row-major order. init thresholds the caller's array in place against thresholds interpolated
 * between 32 by 32 blocks, leaving 0 for dark and 1 for light. decode then starts a contour trace
 * at each light-to-dark step; each trace writes a label into the pixels it visits, splits a long
 * closed contour into straight edges and tests edge pairs for a right-angled corner. A corner that
 * passes is grown into a quadrilateral, the module count is estimated from transitions along one
 * side, and each candidate grid is sampled and passed to dmcodec error correction. A decoded
 * message goes into result, which the loops in findEdges, traceBoundary and fitCorner check so
 * they can stop early; setParams must run before the drawer methods or decode, because it creates
 * the drawer.
 */
package org.zenrerel.imagerec;

import java.util.Vector;

import org.zenrerel.dmcodec.AugStream;
import org.zenrerel.dmcodec.ModuleMatrix;
import org.zenrerel.dmcodec.MsgStream;
import org.zenrerel.util.DebugPrint;
import org.zenrerel.util.SemaMath;

public 
class Ecc200Decoder
{
   /**
    * segments holds the Edge objects split from the latest closed contour, and boundary holds the
    * Point list of the contour being traced; each new contour replaces both with fresh Vectors.
    */
   Vector segments = new Vector();
   Vector boundary = new Vector();
   
   int width;
   int height;

   /**
    * Side lengths of the square ECC200 symbol sizes; fitCorner tests only module counts that
    * appear in this list.
    */
   int[] validSizes;
   DemoCanvas drawer;


   /**
    * The caller's own array: grayscale on entry, 0 or 1 after binarize, then trace labels 3 to 100
    * and the released value 2.
    */
   short[] pixels;
   String result=null;
   /**
    * Static, so every instance shares them and the latest init decides them: widths up to 240 set
    * lowRes and a sampling inset of 1.0 pixel, wider images an inset of 2.0.
    */
   static boolean lowRes = false;
   static double scale = 2.0;

  
   public
   void setParams( short[] pixels, int width, int height, boolean _tryAllRotations ) {
      // Call this before setDemoCallback, getDemoImage or decode, since init creates the drawer
      // those methods use.
      init( pixels, width, height, _tryAllRotations );
   }   

   
   final
   void init( short[] pixels, int width, int height, boolean _tryAllRotations )
   {
      validSizes = new int[]{ 10,
				      12,
				      14,
				      16,
				      18,
				      20,
				      22,
				      24,
				      26,
				      32,
				      36,
				      40,
				      44,
				      48,
				      52,
				      64,
				      72,
				      80,
				      88,
				      96,
				      104,
				      120,
				      132,
			      144 };
			      

      if ( _tryAllRotations ) {
		     drawer = new ImageDemoCanvas( width, height );
      }
      else {
		     drawer = new DemoCanvas( width, height );
      }
      this.width = width;
      this.height = height;
      this.pixels = pixels;
      // Cleared so that an earlier image's message does not carry over into the new search.
      result = null;
		
      // Example: a 240-pixel-wide image takes the low-resolution transition counting in fitCorner,
      // and a 241-pixel-wide image takes the run-length counting.
      if (this.width<=240) { 
		     lowRes=true; 
		     scale=1.0; 
      }
      else { 
		     lowRes=false; 
		     scale=2.0; 
      }
      
      // The array was stored by reference, so binarize writes 0 and 1 into the caller's array.
      binarize();
   }

  
   public
   void setDemoCallback( Runnable r ) {
      drawer.setCallback( r );
   }

   public int[] getDemoImage() {
      return drawer.getImage();
   }

  
   public
   String decode() {
      // The drawer receives the array after init has already turned it into 0 and 1 values.
      drawer.setImage( pixels );

      // findEdges runs the whole search; result stays null when no symbol decodes.
      findEdges();
      return result;
   }


   public
   String getResult() {
      return result;
   }


   /**
    * Divisor for sampleCell's bilinear weights; computeGridArea sets it from the block size before
    * binarize samples any pixel.
    */
   int gridArea;

   final
   void computeGridArea( int blockWidth, int blockHeight )
   {
      gridArea = (blockWidth-1)*(blockHeight-1);
   }


   // bilinear interpolation of the four block thresholds surrounding a pixel
   final
   short sampleCell( int x, int y, int w, int h, int val00, int val10, int val01, int val11 ) {
      int v;
      // The four weights are products of distances to the opposite block corners and sum to
      // gridArea. Example with w = h = 10 (gridArea 81): at x = 9, y = 0 the weights are 0, 81, 0
      // and 0, so v equals val10 exactly.
      int a1 = (w-1)-x;
      int b1 = (h-1)-y;
      v = (a1*b1*val00+ x*b1*val10 + a1*y*val01 + x*y*val11)/gridArea;
      if ( (v >= 0) && (v <= 255) ) {
		     return (short)v;
      }
      throw new RuntimeException( "boohoo" );
   }
	

  
   final
   void binarize() {
      // The image is split into 32 by 32 blocks of floor(width/32) by floor(height/32) pixels. A
      // block side of 1 or 0 makes gridArea or the block division zero, so each side needs at
      // least 64 pixels.
      int w = width;
      double dw = width;
	  
      int ht = height;
      double dht = height;
      final int resolution = 32;
      // Both grids are indexed [x][y] and have a one-cell border, so block (bx, by) lives at
      // [bx+1][by+1].
      short[][] image = new short[resolution+2][resolution+2];
      boolean[][] valid = new boolean[resolution+2][resolution+2];
      int blockWidth = (int)(SemaMath.floor(dw/resolution));
      int blockHeight = (int)(SemaMath.floor(dht/resolution));


      // All block statistics are taken here, before any pixel is overwritten with 0 or 1 further
      // down.
      for ( int y = 0; y < resolution; y++ ) {
		     for ( int x = 0; x < resolution; x++ ) {
			    Threshold b = blockStats( x*blockWidth, y*blockHeight, blockWidth, blockHeight );
			    image[x+1][y+1] = b.threshold;
			    valid[x+1][y+1] = b.hasContrast;
		     }
      }
      // Each border cell copies the nearest interior threshold, and each corner copies the corner
      // block. All border cells are marked invalid so that spreading can overwrite them.
      for ( int y = 0; y < (resolution+2); y++ ) {
		     for ( int x = 0; x < (resolution+2); x++ ) {
			    short v;
			    if ( x == 0 && y == 0 ) {
			       v = image[1][1];
			    } 
			    else if ( x == 0 && y == (resolution+1) ) {
			       v = image[1][resolution];
			    } 
			    else if ( x == (resolution+1) && y == 0 ) {
			       v = image[resolution][1];
			    } 
			    else if ( x == (resolution+1) && y == (resolution+1) ) {
			       v = image[resolution][resolution];
			    }
			    else if ( x == 0 ) {
			       v = image[1][y];
			    } 
			    else if ( x == (resolution+1) ) {
			       v = image[resolution][y];
			    } 
			    else if ( y == 0 ) {
			       v = image[x][1];
			    } 
			    else if ( y == (resolution+1) ) {
			       v = image[x][resolution];
			    } 
			    else {
			       v = image[x][y];
			    }	
		       
			    image[x][y] = v;
			    if ( (x == 0) || (y == 0) || (x == (resolution + 1)) || (y == (resolution + 1)) ) {
			       valid[x][y] = false;
			    }
		     }
      }

      // spread the thresholds of blocks with enough contrast into their neighbours
      boolean[][][] nearestValid = new boolean[resolution+1][resolution+2][resolution+2];
      // Layer k of nearestValid marks the cells that hold a contrast-based threshold after k
      // spreading rounds; layer 0 is the contrast mask.
      for ( int y = 0; y < (resolution+2); y++ ) {
		     for ( int x = 0; x < (resolution+2); x++ ) {
			    nearestValid[0][x][y] = valid[x][y];
		     }
      }
      // Each round first copies layer k forward. Every cell valid in layer k then writes its
      // threshold into its 4-neighbours that were invalid in layer k, and those neighbours become
      // valid in layer k+1. Reads and writes never touch the same cells within one round. When two
      // sources reach one cell in the same round, the one scanned later, row by row, wins. A cell
      // that no contrast block reaches keeps its own midpoint.
      for ( int k = 0; k < resolution; k++ ) {
		     for ( int y = 0; y < (resolution+2); y++ ) {
			    for ( int x = 0; x < (resolution+2); x++ ) {
				   nearestValid[k+1][x][y]=nearestValid[k][x][y];
			    }
		     }
		     for ( int y = 1; y < (resolution+1); y++ ) {
			    for ( int x = 1; x < (resolution+1); x++ ) {
				   if ( nearestValid[k][x][y] ) {
					  short v = image[x][y];
					  if ( !nearestValid[k][x-1][y] ) {
						 image[x-1][y] = v;
						 nearestValid[k+1][x-1][y]=true;
					  }
					  if ( !nearestValid[k][x+1][y] ) {
						 image[x+1][y] = v;
						 nearestValid[k+1][x+1][y]=true;
					  }
					  if ( !nearestValid[k][x][y-1] ) {
						 image[x][y-1] = v;
						 nearestValid[k+1][x][y-1]=true;
					  }
					  if ( !nearestValid[k][x][y+1] ) {
						 image[x][y+1] = v;
						 nearestValid[k+1][x][y+1]=true;
					  }
				   }
			    }
		     }
      }
      computeGridArea( blockWidth, blockHeight );
      // blockX = x/blockWidth is at most 32, because the strip past the last whole block is
      // narrower than one block; image[blockX+1] therefore stays inside the 34-cell grid. The
      // pixel is interpolated between cells [blockX..blockX+1][blockY..blockY+1].
      for ( int y = 0; y < ht; y++ ) {
		     int blockY = y/blockHeight;
		     if ( blockY == (resolution+1) ) {
	     		blockY--;
		     }
		     
		     for ( int x = 0; x < w; x++ ) {
	     		int blockX = x/blockWidth;
			    if ( blockX >= (resolution+1) ) {
				   blockX = resolution;
			    }
			    if ( blockY >= (resolution+1) ) {
			       blockY = resolution;
			    }
			    int index = y*w+x;
			    int offsetX = x-blockX*blockWidth;
			    int offsetY = y-blockY*blockHeight;
			    if ( offsetX >= blockWidth ) {
				   offsetX = offsetX%blockWidth;
			    }
			    if ( offsetY >= blockHeight ) {
				   offsetY = offsetY%blockHeight;
			    }
			    short threshold = sampleCell( offsetX, offsetY, blockWidth, blockHeight, image[blockX][blockY], image[blockX+1][blockY], image[blockX][blockY+1], image[blockX+1][blockY+1] );
			    // A pixel at or below its threshold becomes 0 (dark), one above it becomes 1.
			    // Example: with threshold 120, gray 120 gives 0 and gray 121 gives 1.
			    pixels[index] = pixels[index] <= threshold ? (short)0 : (short)1;
		     }
      }
   }



   final
   Threshold blockStats( int xOffset, int yOffset, int w, int h ) {
      // Reads grayscale values only, because binarize calls it for every block before
      // thresholding. Example: a block with values from 40 to 200 gives threshold 120 and has
      // contrast (range 160); values from 100 to 150 do not (range 50).
      short highest = 0;
      int lowest = 0x0fffffff;
	  
      for ( int y = yOffset; y < (yOffset+h); y++ ) {
		     for ( int x = xOffset; x < (xOffset+w); x++ ) {
			    int index = y*width+x;
			    if ( pixels[index] > highest ) {
			       highest = pixels[index];
			    }
			    if ( pixels[index] < lowest ) {
			       lowest = pixels[index];
			    }
		     }
      }
      // The threshold is the midpoint of the block's extreme values. A block has contrast only if
      // its range, highest minus lowest, exceeds 64.
      int threshold = (int)( highest/2.0 + lowest/2.0 );
      boolean hasContrast = (highest-lowest) > 64;
      Threshold t = new Threshold();
      t.threshold=(short)threshold;
      t.hasContrast=hasContrast;
      return t;
   }


  
   final static
   double distance( double x1, double y1, double x2, double y2 ) {
      double a = y2-y1;
      double b = x2-x1;
      return Math.sqrt( b*b + a*a );
   }



   final static
   double max( double a, double b ) {
      if ( a >= b ) {
		     return a;
      }
      return b;
   }



   final static
   int maxInt( int a, int b ) {
      if ( a >= b ) {
		     return a;
      }
      return b;
   }



   final
   void fitCorner( double X1, double Y1, double X2, double Y2, double X3, double Y3, double X4, double Y4 ) {
      // Arguments come from traceCorner: the corner, the end of its first leg, the opposite corner
      // and the end of its second leg. The two unit directions point from the corner to the
      // first-leg end and from the opposite corner to the second-leg end.
      double x1p = X2-X1;
      double y1p = Y2-Y1;
      double x3p = X4-X3;
      double y3p = Y4-Y3;
      double s1 = distance( 0.0, 0.0, x1p, y1p );
      double cosTheta1 = x1p/s1;
      double sinTheta1 = y1p/s1;
      double s2 = distance( 0.0, 0.0, x3p, y3p );
      double cosTheta2 = x3p/s2;
      double sinTheta2 = y3p/s2;
      // Sampling starts scale pixels back from the first-leg end toward the corner and ends scale
      // pixels from the opposite corner toward the second-leg end. It moves in one-pixel steps
      // along the side that joins them.
      double firstStepX = X2-scale*cosTheta1;
      double firstStepY = Y2-scale*sinTheta1;
      double lastStepX  = X3+scale*cosTheta2;
      double lastStepY  = Y3+scale*sinTheta2;
      double maxSteps = distance( firstStepX, firstStepY, lastStepX, lastStepY );
      double stepX = (lastStepX-firstStepX)/maxSteps;
      double stepY = (lastStepY-firstStepY)/maxSteps;
      double x = firstStepX;
      double y = firstStepY;
      int lastPixel = -1;
      int transitions = 0;
      int equalCount = 0;
      // count the module transitions along the timing side
      for ( int i = 0; i < (int)maxSteps+1; i++ ) {
		     int here = pixelAt( x, y );
		     if ( here == 1 ) {
			    drawer.drawPixel( (int)x, (int)y, 0x808000 );
		     }
		     else {
	     		drawer.drawPixel( (int)x, (int)y, 0x800140 );
		     }
		     // In low resolution every change between samples counts, including the first sample,
		     // because lastPixel starts at -1. Otherwise a change counts only after a run of at
		     // least three equal samples, and one extra count is added after the loop.
		     if ( lowRes ) {
			    if ( here != lastPixel ) {
			       transitions++;
			    }
		     }
		     else {
	     		if ( here == lastPixel ) {
			       equalCount++;
		     	}
		     	else {
			       if ( equalCount >= 2 ) {
				      transitions++;
			       }
			       equalCount = 0;
		     	}
		     }
		     lastPixel = here;
		     x += stepX;
		     y += stepY;
      }
      if ( !lowRes ) {
		     transitions++;
      }
      
		
      // The transition count is taken as the module count and tested within 30 percent of it.
      // Example: 20 transitions give 14 and 26, so sizes 20, 22 and 24 are tried, then 14, 16 and
      // 18. With 3 transitions sizeLimit truncates to 3 and is raised to 4, so the upward loop
      // still runs once.
      int currentModuleSize = transitions;
      int smallestSize = (int)(currentModuleSize-currentModuleSize*0.3);
      int sizeLimit = (int)(currentModuleSize+currentModuleSize*0.3);
      if ( sizeLimit == currentModuleSize ) {
		     sizeLimit++;
      }
      if ( smallestSize < 0 ) {
		     smallestSize = 0;
      }
      for ( int size = currentModuleSize; size < sizeLimit; size++ ) {
		     int found = 0;
		     for ( int i = 0; i < validSizes.length; i++ ) {
			    if ( validSizes[i] == size ) {
			       found = 1;
			       break;
			    }
		     }
		     if ( found != 0 ) {
			    // decodeModules takes the index of the last module, hence size-1; the first size
			    // that yields a message ends the search.
			    decodeModules( size-1, X1, Y1, X2, Y2, X3, Y3, X4, Y4 );
			    if ( result != null ) {
			       return;
			    }
		     }
      }
      for ( int size = smallestSize; size < currentModuleSize; size++ ) {
		     int found = 0;
		     for ( int i = 0; i < validSizes.length; i++ ) {
			    if ( validSizes[i] == size ) {
			       found = 1;
			       break;
			    }
		     }
		     if ( found != 0 ) {
			    decodeModules( size-1, X1, Y1, X2, Y2, X3, Y3, X4, Y4 );
			    if ( result != null ) {
			       return;
			    }
		     }
      }
   }



   final
   void decodeModules( int lastModule, double X1, double Y1, double X2, double Y2, double X3, double Y3, double X4, double Y4 ) {
      // modules is indexed [x][y] and is true for light samples. Samples that fall outside the
      // image read -1 and are stored as not light, the same as dark pixels.
      boolean[][] modules = new boolean[lastModule+1][lastModule+1];
      Quadrilateral q = new Quadrilateral();
      int size = lastModule+1;
      // Corner and legs are mapped onto the solver's quadrilateral: the corner becomes topLeft,
      // the first-leg end bottomLeft, the opposite corner bottomRight and the second-leg end
      // topRight.
      q.topLeft.x = X1;
      q.topLeft.y = Y1;
      q.topRight.x = X4;
      q.topRight.y = Y4;
      q.bottomLeft.x = X2;
      q.bottomLeft.y = Y2;
      q.bottomRight.x = X3;
      q.bottomRight.y = Y3;

      LinearSolver s = new LinearSolver();
      s.setGridSize( size );
		    
      s.quad = q;
      s.prepare();
		    
      for ( int y = 0; y < size; y++ ) {
		     for ( int x = 0; x < size; x++ ) {
			    // The solver turns each grid cell (x, y) into the image point where it is sampled,
			    // rounded to a pixel by pixelAt.
			    Point2D np = s.map( x, y );
			    int val = pixelAt( np.x, np.y );

			    modules[x][y] = ( val == 1 );
		     }
      }
      
      drawer.drawModules( modules, X1, Y1, X2, Y2, X3, Y3, X4, Y4, lastModule );
      decodeBits( modules, size, size );
   }



   final
   void decodeBits( boolean[][] modules, int width, int height )
   {
      // The matrix is filled with the arguments in (y, x) order, and the source row is height-y-1,
      // so the grid is read bottom-up. Each entry is inverted, making dark modules true.
      ModuleMatrix mat = new ModuleMatrix( width, height );
      for ( int x = 0; x < width; x++ ) {
		     for ( int y = 0; y < height; y++ ) {
			    mat.set( y, x, !(modules[x][height-y-1]) );
		     }
      }
      AugStream astrm = mat.toAugStream();

      boolean rc = false;
      try {
         // An exception during error correction counts as a failed correction.
         rc = astrm.correctErrors();
      }
      catch(Exception e) {
         rc = false;
      }
      if(rc) {
         MsgStream mstrm = null;
         try {
            // If toDataStream throws, mstrm stays null and the call on it below throws too, which
            // the second catch absorbs, so r stays null.
            mstrm = astrm.toDataStream();
         }
         catch(Exception e) {
            DebugPrint.severe( "EXCEPTION at handleBits/1234 ignoring: " + e );
         }

         String r=null;
         try {
            r = mstrm.messageString();
         }
         catch(Exception e) {
            DebugPrint.severe( "EXCEPTION at handleBit/1235 ignoring: " + e );
         }

         // r may be null here, which leaves result null and lets the callers keep searching.
         result = r;
      }
		    
   }



   final 
   LineResult fitLine( Point[] line, int len, int minLineLen, int w, int h )
   {
      // minLineLen: minimum number of points close to the line
      double[] p;
      // Images under 1024 pixels on both sides use the fixed-point fit, others the double fit.
      // p[0] and p[1] are used as the slope m and intercept c of y = m*x + c.
      if (w<1024 && h<1024 )
          p = LineFitter.fitFixedPoint( line, len );
      else {
          p = LineFitter.fitDouble( line, len );
      }
          
      double m = p[0];
      double c = p[1];
      int above = 0;
      int below = 0;
      int nbfit=0;
      for ( int i = 0; i < len; i++ ) {
	     // t is the line's value minus the point's y. Points with |t| under 1.5 are inliers; t
	     // above zero counts as above, and zero or below counts as below.
	     double t=(m*line[i].x+c-line[i].y);
	     if (t>0.0) above++; else below++;
	     if (Math.abs(t)<1.5) nbfit++;
      }

      LineResult lf = new LineResult();
      lf.valid=false;
		    
      // With enough inliers, if more points lie on the positive side than near the line, that side
      // alone is refitted. The refit replaces this fit only when it is valid and has more inliers.
      if ( nbfit >= minLineLen ) {
		     if ( above > nbfit ) {
			    Point[] newPx = new Point[above];
			    int nbNew = 0;
			    for ( int i = 0; i < len; i++ ) {
	 				double tt=(m*line[i].x+c-line[i].y);
	 				if ( tt>0 ) {
	 				   newPx[nbNew] = line[i];
	 				   nbNew++;
	 				}
				}
			    
			    lf = fitLine(newPx, nbNew, minLineLen, w, h );
			    if ( lf.valid && lf.inlierCount > nbfit ) return lf;	    
		     }
		    
		    
		    // we found a fit	
		     lf.valid = true;
		    
		    // least squares fit of y = slope*x + intercept over the points close to the line
		       double ex=0;
		       double ey=0;
		       double e2=0;
		       double e3=0;
		 	int ne=0;
		 	for ( int i = 0; i < len; i++ ) {
		 	   double tt=(m*line[i].x+c-line[i].y);

		 	   if ( Math.abs(tt)<1.5 ) {  // dist <1.5pix

		 		  ne++;
		 		  ex+=line[i].x;
		 		  ey+=line[i].y;
                          e2 += line[i].x * line[i].y;
		 		  e3+=line[i].x*line[i].x;
		 	   }
			}
			 
		 	// Slope = (n·x̄·ȳ − Σxy)/(n·x̄² − Σx²), the least-squares slope with numerator and
		 	// denominator both negated. Example: inliers (0,1), (1,3) and (2,5) give x̄ = 1, ȳ =
		 	// 3, Σxy = 13 and Σx² = 5, so slope = (9−13)/(3−5) = 2 and intercept = 3−2 = 1.
		 	ex/=ne;
		 	ey/=ne;
		 	lf.slope = (ex*ey*ne-e2)/(ex*ex*ne-e3);
		 	lf.intercept = ey-lf.slope*ex;
	        
		    // inlierCount keeps the count measured against the first fit, not against the
		    // least-squares line.
		    lf.inlierCount = nbfit;
		    
      } else {
	     // With too few inliers, the positive side is refitted first, and the non-positive side
	     // only if that attempt is invalid. Each recursive call fits only the points on one side
	     // of the previous line. The result stays invalid when neither side has minLineLen points.
	     if ( above >= minLineLen ) {
      			// there should be enough points above a better fit line
			    Point[] newPx = new Point[above];
			    int nbNew = 0;
			    for ( int i = 0; i < len; i++ ) {
	    			double tt=(m*line[i].x+c-line[i].y);
				    if ( tt>0 ) {
				       newPx[nbNew] = line[i];
				       nbNew++;
				    }
			    }
			    lf = fitLine(newPx, nbNew, minLineLen, w, h );
	     }
		     
	     if ( !lf.valid && ( below >= minLineLen ) ) {
			    // there should be enough points below a better fit line
			    Point[] newPx = new Point[below];
			    int nbNew = 0;
			    for ( int i = 0; i < len; i++ ) {
	    			double tt=(m*line[i].x+c-line[i].y);
				    if ( tt<=0) {
				       newPx[nbNew] = line[i];
				       nbNew++;
				    }
	    	      }
			    lf = fitLine(newPx, nbNew, minLineLen, w, h );
	     }
      }
      return lf;
   }	



   final
   void checkCorner( double X1, double Y1, double X2, double Y2, double X3, double Y3, double X4, double Y4, double maxPixelSkip ) {
      // Segment one runs from (X1,Y1) to (X2,Y2) and segment two from (X3,Y3) to (X4,Y4); the
      // distance measured here is between the two start points.
      double start2ToEndDist = distance( X1, Y1, X3, Y3 );
      // The far end of the first edge must lie within maxPixelSkip of the start of the second
      // edge.
      if ( start2ToEndDist > maxPixelSkip ) {
		     return;
      }
      // Example of the wrap below: theta1 = 170° and theta2 = −100° become 170° and 260°, so
      // neededTheta is 260° and the pair passes within the 10° tolerance.
      double dy = Y2-Y1;
      double dx = X2-X1;
      double theta1 = SemaMath.atan2( dy, dx );
      dy = Y4-Y3;
      dx = X4-X3;
      double theta2 = SemaMath.atan2( dy, dx );
      // bring theta2 onto the same turn as theta1
      if ( theta2 < theta1 ) theta2 += 2*Math.PI;
      // the second edge must be at right angles to the first, within 10 degrees
      double neededTheta = theta1+Math.PI/2;
      double tolerance = Math.PI/18;
      if ( !( (theta2 >= (neededTheta-tolerance)) && (theta2 <= (neededTheta+tolerance)) ) ) {
		     return;
      }
      double length1 = distance( X1, Y1, X2, Y2 );
      double length2 = distance( X3, Y3, X4, Y4 );
      // The shorter edge must be at least 20 percent of the longer one. Example: lengths 100 and
      // 19 are rejected, 100 and 20 pass.
      if ( (length1 < 0.2*length2) || (length2 < 0.2*length1) ) {
		     return;
      }
      // u places the meeting point of the two edge lines, measured from (X4,Y4) toward (X3,Y3);
      // parallel edges make the denominator zero. traceCorner then gets that point and the two far
      // ends, (X2,Y2) and (X4,Y4).
      double u = ((X1-X2)*(Y4-Y2)-(Y1-Y2)*(X4-X2))/((Y1-Y2)*(X3-X4)-(X1-X2)*(Y3-Y4));
      double cX = u*(X3-X4)+X4;
      double cY = u*(Y3-Y4)+Y4;
      traceCorner( cX, cY, X2, Y2, X4, Y4 );
   }



   static final
   double[] computeSpread( Vector line, int first, int last, double cX, double cY, double v1, double v2, int maxError, int w, int h ) {
      // Walks the points circularly from first to last. Each point's offset from (cX,cY) is split
      // into its projection on the unit direction (v1,v2) and the absolute perpendicular distance.
      // The walk stops at the first point whose running maximum distance passes maxError, so the
      // sums then cover only the points up to it. The result holds, in order, the summed squared
      // distances, the largest distance, and the smallest and largest projections.
      int len = line.size();
      double sumError = 0.0;
      double maxOffset = -Double.MAX_VALUE;
      double minDist = Double.MAX_VALUE;
      double maxDist = -Double.MAX_VALUE;
      int i;
      // Coordinates shifted by 20 bits stay below 2^30, and the direction is scaled by 2^30, so
      // each product stays below 2^60 and a sum of two fits a long. Projections carry 50
      // fractional bits, matching errorPenalty. The squares use the value shifted right by 32,
      // which leaves 18 fractional bits before squaring and 36 after.
      if ( (w < 1024) && (h < 512) && (len < 4096) && (maxError < 7) ) {
		     // fixed point variant
		     long smallestDist = 0x4000000000000000L;
		     long largestDist = 0xC000000000000000L;
		     long largestOffset = 0xC000000000000000L;
		     long sumSquares = 0L;
			
		     long mx = (int)(cX*1048576.0);
		     long my = (int)(cY*1048576.0);
		     long vx1 = (int)(v1*1073741824.0);
		     long vy1 = (int)(v2*1073741824.0);
		     long errorPenalty = (long)maxError<<50;
		     i = first;
		     while( true ) {
				long x = ((Point)line.elementAt( i )).x<<20;
				long y = ((Point)line.elementAt( i )).y<<20;
				long dx = x-mx;
				long dy = y-my;
				long vx2 = dx*vx1+dy*vy1;
				long vy2 = dx*(-vy1)+dy*vx1;
						
				if ( vy2<0 ) {
			   		vy2 = -vy2;
				}
				if ( vx2 < smallestDist ) {
				   smallestDist = vx2;
				}
				if ( vx2 > largestDist ) {
			   		largestDist = vx2;
				}
				if ( vy2 > largestOffset ) {
				   largestOffset = vy2;
				}
				if ( largestOffset > errorPenalty ) {
			   		break;
				}
				
				sumSquares += (vy2>>32)*(vy2>>32);
		     
				if ( i != last ) {
					   i = (i+1)<len ? i+1 : 0;
				}
				else {
					break;
				}
		     }
			
		     minDist = FixedMath.toDouble( smallestDist, 50 );
		     maxDist = FixedMath.toDouble( largestDist, 50 );
		     maxOffset = FixedMath.toDouble( largestOffset, 50 );
		     sumError = FixedMath.toDouble( sumSquares, 36 );

      }
      else {
		     i = first;
		     while( true ) {
			    double x = ((Point)line.elementAt( i )).x-cX;
			    double y = ((Point)line.elementAt( i )).y-cY;
			     
			    double vx2 = x*v1+y*v2;
			    double vy2 = x*(-v2)+y*v1;
			    vy2 = Math.abs( vy2 );
			     
			    if ( vx2 < minDist ) {
					   minDist = vx2;
			    }
			    if ( vx2 > maxDist ) {
			       maxDist = vx2;
			    }
			    if ( vy2 > maxOffset ) {
			       maxOffset = vy2;
			    }
			    if ( maxOffset > maxError ) {
			       break;
			    }
			    sumError += vy2*vy2;

			    if ( i != last ) {
			       i = (i+1)<len ? i+1 : 0;
			    }
			    else {
			       break;
			    }
		     }
      }
      double[] spread = new double[4];
      spread[0] = sumError;
      spread[1] = maxOffset;
      spread[2] = minDist;
      spread[3] = maxDist;
      return spread;
   }



   static final
   Segment measureSegment( Vector line, int first, int last, int maxError, int w, int h ) {
      // Points are taken circularly from first to last inclusive. Example: with 200 points, first
      // 190 and last 9, numPixels is 200−190+9+1 = 20.
      double midX = 0;
      double midY = 0;
      double m20 = 0;
      double m02 = 0;
      double m11 = 0;

      int len = line.size();
      int numPixels;
      if ( last > first ) {
		     numPixels = (last-first)+1;
      }
      else {
		     numPixels = (len-first)+last+1;
      }

		
      // Integer accumulation of the second moments is used only when the limits keep the sums
      // within range: int for y squares and x*y, long for x squares.
      if ( (w < 1024) && (h < 512) && (len < 4096) )
      {
		     int xval = 0;
		     int yval = 0;
		     int pix = first;
		     
		     for ( ;; ) {
			    xval += ((Point)line.elementAt( pix )).x;
			    yval += ((Point)line.elementAt( pix )).y;
			    if ( pix == last ) {
			       break;
			    }
			    pix = (pix+1)<len ? pix+1 : 0;
		     }
		     midX = (double)xval/numPixels;
		     midY = (double)yval/numPixels;
		     pix = first;
		     
		     long m20L = 0;
		     int m02L = 0;
		     int m11L = 0;
		     for ( ;; ) {
			    m20L += ((Point)line.elementAt( pix )).x*((Point)line.elementAt( pix )).x;
			    m02L += ((Point)line.elementAt( pix )).y*((Point)line.elementAt( pix )).y;
			    m11L += ((Point)line.elementAt( pix )).x*((Point)line.elementAt( pix )).y;
			    if (pix == last) {
			       break;
			    }
			    pix = (pix+1)<len ? pix+1 : 0;
		     }
		     m20 = m20L;
		     m02 = m02L;
		     m11 = m11L;
      }
      else {
		     int pix = first;
		    
		     for ( ;; ) {
			    midX += ((Point)line.elementAt( pix )).x;
			    midY += ((Point)line.elementAt( pix )).y;
			    if ( pix == last ) {
			       break;
			    }
			    pix = (pix+1)<len ? pix+1 : 0;
		     }
		     midX = midX/numPixels;
		     midY = midY/numPixels;
		     pix = first;
		    
		     for ( ;; ) {
			    m20 += ((Point)line.elementAt( pix )).x*((Point)line.elementAt( pix )).x;
			    m02 += ((Point)line.elementAt( pix )).y*((Point)line.elementAt( pix )).y;
			    m11 += ((Point)line.elementAt( pix )).x*((Point)line.elementAt( pix )).y;
			    if ( pix == last ) {
			       break;
			    }
			    pix = (pix+1)<len ? pix+1 : 0;
		     }
      }
      // principal axes of the point cloud
      double m02Prime = m02-(numPixels)*midY*midY;
      double m20Prime = m20-(numPixels)*midX*midX;
      double m11Prime = 2*((numPixels)*midX*midY-m11);

      // L1 and L2 with m11Prime give two perpendicular directions from the central second moments;
      // a near-zero norm falls back to (1,0). Example: points along y = 5 give q1 = (0,1) and,
      // through the fallback, q2 = (1,0). Their perpendicular distances along q2 are zero, so the
      // second axis is chosen.
      double L1 = -(m02Prime-m20Prime)+Math.sqrt( (m02Prime-m20Prime)*(m02Prime-m20Prime)+m11Prime*m11Prime );
      double L2 = -(m02Prime-m20Prime)-Math.sqrt( (m02Prime-m20Prime)*(m02Prime-m20Prime)+m11Prime*m11Prime );

      double q1x = 0.0;
      double q1y = 0.0;
      double q2x = 0.0;
      double q2y = 0.0;
      double norm1 = Math.sqrt( m11Prime*m11Prime+L1*L1 );
      boolean selAxis;
      if ( norm1 > 1E-12 ) {
	     q1x = m11Prime/norm1;
	     q1y = L1/norm1;
      }
      else {
	     q1x = 1.0;
	     q1y = 0.0;
      }
      double norm2 = Math.sqrt( m11Prime*m11Prime+L2*L2 );
      if ( norm2 > 1E-12 ) {
	     q2x = m11Prime/norm2;
	     q2y = L2/norm2;
      }
      else {
	     q2x = 1.0;
	     q2y = 0.0;
      }
      double[] spread1;
      double[] spread2;

		
      double minDist1 = 0.0;
      double maxDist1 = 0.0;
      double minDist2 = 0.0;
      double maxDist2 = 0.0;
      double maxError1 = 0.0;
      double maxError2 = 0.0;
      double sumError1 = 0.0;
      double sumError2 = 0.0;
      spread1 = computeSpread( line, first, last, midX, midY, q1x, q1y, maxError, w, h );
      sumError1 = spread1[0];
      maxError1 = spread1[1];
      minDist1 = spread1[2];
      maxDist1 = spread1[3];
		
      spread2 = computeSpread( line, first, last, midX, midY, q2x, q2y, maxError, w, h );
      sumError2 = spread2[0];
      maxError2 = spread2[1];
      minDist2 = spread2[2];
      maxDist2 = spread2[3];
		
      // selAxis: true selects the first axis
      if ( maxError1 > maxError ) {
		     selAxis = false;
      }
      else if ( maxError2 > maxError ) {
		     selAxis = true;
      }
      else {
		     selAxis = (sumError1<sumError2);
      }
      // The endpoints are the centroid moved to the smallest and largest projection along the
      // chosen axis, rounded to ints; spread is that axis's largest distance, and error is its
      // summed squared distance.
      Segment segment = new Segment();
      if ( !selAxis )
      {
		     segment.startX = (int)( SemaMath.round( midX+minDist2*q2x ) );
		     segment.startY = (int)( SemaMath.round( midY+minDist2*q2y ) );
		     segment.endX = (int)( SemaMath.round( midX+maxDist2*q2x ) );
		     segment.endY = (int)( SemaMath.round( midY+maxDist2*q2y ) );			
		     segment.spread = maxError2;
		     segment.error = sumError2;
      }
      else
      {
		     segment.startX = (int)( SemaMath.round( midX+minDist1*q1x ) );
		     segment.startY = (int)( SemaMath.round( midY+minDist1*q1y ) );
		     segment.endX = (int)( SemaMath.round( midX+maxDist1*q1x ) );
		     segment.endY = (int)( SemaMath.round( midY+maxDist1*q1y ) );			
		     segment.spread = maxError1;
		     segment.error = sumError1;
      }         
      return segment;
   }


	
   final
   void traceCorner( double cX, double cY, double X2, double Y2, double X4, double Y4 ) {
      // u1 and u2 are unit vectors from the corner toward the far ends of the two edges, and
      // theta, their mean angle after the wrap, points between the legs.
      double dy = Y2-cY;
      double dx = X2-cX;
      double theta1 = SemaMath.atan2( dy, dx );
      double len1 = distance( cX, cY, X2, Y2 );
      double uy1 = (Y2-cY)/len1;
      double ux1 = (X2-cX)/len1;
      dy = Y4-cY;
      dx = X4-cX;
      double theta2 = SemaMath.atan2( dy,dx );
      double len2 = distance( cX, cY, X4, Y4 );
      double uy2 = (Y4-cY)/len2;
      double ux2 = (X4-cX)/len2;
      if ( theta2 < theta1 ) theta2 += 2*Math.PI;
      double theta = (theta1+theta2)/2.0;
      double sinTheta = Math.sin( theta );
      double cosTheta = Math.cos( theta );
      double maxLen = max( len1, len2 );
      // maxDist is the diagonal of a square with the longer leg as side; the walk may go 1.5 times
      // that far.
      double maxDist = Math.sqrt( 2.0*maxLen*maxLen );
      double limit = maxDist*1.5;
      double x;
      double y;
      double clearStep1 = -1.0;
      double clearStep2 = -1.0;

      // walk along the bisector until no pixel pair is found across the symbol
      for ( int i = 50; i < limit; i++ ) {
		     // From each point on the bisector, beginning 50 pixels out, a scan runs back toward
		     // the first leg's line along −u2. Its step count is the perpendicular distance to
		     // that line plus one. The first point where the scan finds no two consecutive dark
		     // samples is recorded as clearStep1. Here result is a local index that shadows the
		     // message field.
		     x = cX+i*cosTheta;
		     y = cY+i*sinTheta;
		     double a = x-cX;
		     double b = y-cY;
		     double dot = a*ux1+b*uy1;
		     int expectedSize = (int)distance( x, y, dot*ux1+cX, dot*uy1+cY )+1;
		     int result = findIndex( x, y, -ux2, -uy2, expectedSize, 0 );

		     boolean clear = result < 0;
		     if ( clear ) {
			    clearStep1 = i;
			    break;
		     }
      }
      // The same walk, this time scanning toward the second leg's line along −u1, gives
      // clearStep2.
      for ( int i = 50; i < limit; i++ ) {
		     x = cX+i*cosTheta;
		     y = cY+i*sinTheta;
		     double a = x-cX;
		     double b = y-cY;
		     double dot = a*ux2+b*uy2;
		     int expectedSize = (int)distance( x, y, dot*ux2+cX, dot*uy2+cY )+1;
		     int result = findIndex( x, y, -ux1, -uy1, expectedSize, 0 );
		     boolean clear = result < 0;
		     if ( clear ) {
			    clearStep2 = i;
			    break;
		     }
      }
		
      if ( (clearStep1 < 0.0) || (clearStep2 < 0.0) ) {
		     return;
      }
      else {
		     // Starting from the clear point, each row steps one pixel along −u2 and scans along
		     // −u1 for the first two consecutive dark samples. Row i and that scan index become a
		     // point, so leg1 traces the side facing the second leg as an offset profile.
		     x = cX+clearStep1*cosTheta;
		     y = cY+clearStep1*sinTheta;
		     double a = x-cX;
		     double b = y-cY;
		     double dot = a*ux1+b*uy1;
		     double dot2 = a*ux2+b*uy2;
		     int size1 = (int)distance( x, y, dot*ux1+cX, dot*uy1+cY )+1;
		     int size2 = (int)distance( x, y, dot2*ux2+cX, dot2*uy2+cY )+1;
		     Point[] leg1 = new Point[size1];
		     int cnt = 0;
		     for ( int i = 0; i < size1; i++ ) {
			    int result = findIndex( x, y, -ux1, -uy1, size2, 0 );
			    if ( result >= 0 ) {
				   Point p1 = new Point(i,result);
				   leg1[cnt] = p1;
				   cnt++;
			    }
			    x -= ux2;
			    y -= uy2;
		     }
		     // At least 30 rows must hit dark pixels, and the line fit must have at least 32
		     // percent of those rows as inliers (for example 32 of 100).
		     if ( cnt < 30 ) {
			    return;
		     }
		     LineResult lf = fitLine( leg1, cnt, (int)(cnt*0.32), width, height );
		     if ( !lf.valid ) {
			    return;
		     }
		     x = cX+clearStep2*cosTheta;
		     y = cY+clearStep2*sinTheta;
		     a = x-cX;
		     b = y-cY;
		     dot = a*ux2+b*uy2;
		     size1 = (int)distance( x, y, dot*ux2+cX, dot*uy2+cY )+1;
		     dot2 = a*ux1+b*uy1;
		     size2 = (int)distance( x, y, dot2*ux1+cX, dot2*uy1+cY )+1;
		     Point[] leg2 = new Point[size1];
		     cnt = 0;
		     for ( int i = 0; i < size1; i++ ) {
			    int result = findIndex( x, y, -ux2, -uy2, size2, 0 );
			    if ( result >= 0 ) {
				   Point p1 = new Point(i,result);
				   leg2[cnt] = p1;
				   cnt++;
			    }
			    x -= ux1;
			    y -= uy1;
		     }
		     if ( cnt < 30 ) {
			    return;
		     }
		     LineResult lf2 = fitLine( leg2, cnt, (int)(cnt*0.32), width, height );
		     if ( !lf2.valid ) {
			    return;
		     }

		     // Row i of the profile lies at the clear point − i·u2 − (slope·i + intercept)·u1. The
		     // side's line therefore passes through p1 with direction u2 + slope·u1, and the
		     // second profile gives q1 and q2 the same way.
		     double p1X = cX+clearStep1*cosTheta-lf.intercept*ux1;
		     double p1Y = cY+clearStep1*sinTheta-lf.intercept*uy1;
		     double p2X = ux2+lf.slope*ux1;
		     double p2Y = uy2+lf.slope*uy1;
		     double q1X = cX+clearStep2*cosTheta-lf2.intercept*ux2;
		     double q1Y = cY+clearStep2*sinTheta-lf2.intercept*uy2;
		     double q2X = ux1+lf2.slope*ux2;
		     double q2Y = uy1+lf2.slope*uy2;
		     // The first leg's line meets the first fitted side at the first-leg end, the two
		     // fitted sides meet at the opposite corner, and the second fitted side meets the
		     // second leg's line at the second-leg end.
		     LineIntersection inter = intersect( cX, cY, ux1, uy1, p1X, p1Y, p2X, p2Y );
		     double p3X = inter.x;
		     double p3Y = inter.y;
		     LineIntersection inter2 = intersect( p1X, p1Y, p2X, p2Y, q1X, q1Y, q2X, q2Y );
		     double c1X2 = inter2.x;
		     double c1Y2 = inter2.y;
		     LineIntersection inter3 = intersect( q1X, q1Y, q2X, q2Y, cX, cY, ux2, uy2 );
		     double c2X2 = inter3.x;
		     double c2Y2 = inter3.y;
		     // mark corner
		     
		     drawer.drawQuad( cX, cY, p3X, p3Y, c1X2, c1Y2, c2X2, c2Y2 );
			    
		     fitCorner( cX, cY, p3X, p3Y, c1X2, c1Y2, c2X2, c2Y2 );
      }
		

   }



   // intersection of the line through (x1,y1) with direction (x2,y2)
   // and the line through (a1,b1) with direction (a2,b2)
   final
   LineIntersection intersect( double x1, double y1, double x2, double y2, double a1, double b1, double a2, double b2 ) {
      // The division is by the larger of the two x direction components, and parallel lines divide
      // by zero. Example: the line through (0,0) along (1,0) and the line through (5,3) along
      // (0,1) take the else branch: k = (0 + 5·0 − 3)/(1 − 0) = −3, giving (5, 0).
      LineIntersection o = new LineIntersection();
      if ( Math.abs( a2 ) > Math.abs( x2 ) ) {
	     double k = (b1+(x1-a1)/a2*b2-y1)/(y2-x2*b2/a2);
	     o.x = x1+k*x2;
	     o.y = y1+k*y2;
      }
      else {
	     double k = (y1+(a1-x1)/x2*y2-b1)/(b2-a2*y2/x2);
	     o.x = a1+k*a2;
	     o.y = b1+k*b2;
      }
      return o;
   }



   final
   int pixelAt( double x, double y ) {
      // Adding 0.5 and truncating rounds to the nearest pixel for non-negative coordinates;
      // truncation toward zero maps −0.7 to pixel 0, not to an outside value.
      return pixelValue( (int)(x+0.5), (int)(y+0.5) );
   }



   // coordinates in 12.20 fixed point
   final
   int pixelAtFixed( int x, int y ) {
      // Adding 524288, half of 1<<20, before the shift rounds to the nearest pixel.
      return pixelValue( (x+524288)>>20, (y+524288)>>20 );
   }



   final
   int pixelValue( int x, int y ) {
      // Returns −1 outside the image and 1 only for light pixels; dark pixels, trace labels and
      // the released value 2 all read as 0.
      if ( x < 0 ) return -1;
      if ( y < 0 ) return -1;
      if ( x >= width ) return -1;
      if ( y >= height ) return -1;
      if ( pixels[y*width+x] == 1 ) {
			 return 1;
      }
      else {
			 return 0;
      }
   }



   // steps along (vx,vy) and returns the step at which two equal pixels of value lastpix follow each other
   final
   int findIndex( double x, double y, double vx, double vy, int steps, int lastpix ) {
      // The first pixel is read at the start point, and step i reads the point i+1 steps along.
      // Example: a dark start followed by a dark first step returns 0. The fixed-point branch
      // holds coordinates with 20 fractional bits in ints and is used only for images under 1024
      // by 512. The result is −1 when no equal pair is found within the given steps.
      if ( (width < 1024) && (height < 512) ) {
		     int xF = (int)(1048576.0*x);
		     int yF = (int)(1048576.0*y);
		     int vx2 = (int)(vx*1048576.0);
		     int vy2 = (int)(vy*1048576.0);
		     int currentVal = pixelAtFixed( xF, yF );
	    
		     xF += vx2;
		     yF += vy2;
		     for ( int i = 0; i < steps; i++ ) {
			    int newVal = pixelAtFixed( xF, yF );
			    if ( newVal == currentVal ) {
				   if ( currentVal == lastpix ) {
					  return i;
				   }
			    }
			    currentVal = newVal;
			    xF += vx2;
			    yF += vy2;
		     }
      }
      else {
		     int currentVal = pixelAt( x, y );
			    
		     double currentX = x+vx;
		     double currentY = y+vy;
			    
		     for ( int i = 0; i < steps; i++ ) {
			    int newVal = pixelAt( currentX, currentY );
			    if ( newVal == currentVal ) {
				   if ( currentVal == lastpix ) {
					  return i;
				   }
			    }
			    currentVal = newVal;
			    currentX += vx;
			    currentY += vy;
		     }
      }
      return -1;
   }



   final
   void traceBoundary( int X1, int Y1, short label ) {
      int touchesBorder = 0;
      // The neighbour order runs clockwise on screen (y grows downward), starting below-left:
      // left, upper-left, up, upper-right, right, lower-right, down.
      Point[] neighbors = new Point[]{ new Point( -1, 1 ),
										   new Point( -1, 0 ),
										   new Point( -1, -1 ),
										   new Point( 0, -1 ),
										   new Point( 1, -1 ),
										   new Point( 1, 0 ),
										   new Point( 1, 1 ),
										   new Point( 0, 1 ) };

      // maxLine caps the contour at 20 times the longer side; past that the trace throws, and
      // findEdges swallows the exception.
      int maxLine = maxInt( width, height )*20;
      int pixX = X1;
      int pixY = Y1;
      int startX = pixX;
      int startY = pixY;
      int nbPos = 1;
      // The trace is skipped only when the last neighbour, below the start, is inside the image
      // and no in-bounds neighbour before it is dark or labelled.
      for ( int i = 0; i < 8; i++ ) {
	     int currentX = pixX+neighbors[i].x;
	     int currentY = pixY+neighbors[i].y;
	     if ( (currentX >= 0) && (currentY >= 0) && (currentX < width) && (currentY < height) ) {
	    	if ( pixels[currentY*width+currentX] != 1 ) {
			    break;
	     	}
		    if ( i == 7 ) {
			    // in case our current location is an isolated pixel
			    return;
		    }
	     }
      }

      boundary = new Vector();

      for ( ;; ) {
		     int pos;
		     // The search starts one step clockwise from nbPos and takes the first neighbour that
		     // is dark or already carries this trace's label, marking it with the label. Pixels of
		     // other traces or with value 2 are not entered.
		     for ( pos = nbPos+1; pos != nbPos; pos++ ) {
			    if ( pos >= 8 ) {
			       pos = 0;
			    }
			    int nextX = pixX+neighbors[pos].x;
			    int nextY = pixY+neighbors[pos].y;
			    if ( (nextX >= 0) && (nextY >= 0) && (nextX < width) && (nextY < height)
			         && ( (pixels[nextY*width+nextX] == 0) || (pixels[nextY*width+nextX] == label) ) ) {
				   pixels[nextY*width+nextX] = label;
				   break;
			    }
		     }
		     int nextX = pixX+neighbors[pos].x;
		     int nextY = pixY+neighbors[pos].y;

		     int turn = 4;
		     // nbPos becomes the direction back to the pixel just left. Example: a step right (pos
		     // 5) gives nbPos 1 (left), so the next search starts at upper-left. The initial nbPos
		     // of 1 treats the start as entered from its left neighbour.
		     nbPos = (pos+turn)%8;
					   
		     if ( boundary.size() >= 2 ) {
			    Point secondPix = (Point)boundary.elementAt(1);
			    // The contour is closed when the walk is back at its first point and about to step
			    // to the second recorded point again.
			    if ( (pixX == startX) && (pixY == startY) && (nextX == secondPix.x) && (nextY == secondPix.y) ) {
				   // the boundary is closed
				   drawer.drawBoundary( boundary );
						    
				   // Contours that touch the image edge or have fewer than 128 points are drawn
				   // but not searched for corners.
				   if ( touchesBorder != 0 ) {
					  return;
				   }
						    
				   if ( boundary.size() < 128 ) {
					  return;
				   }
								
				   segments = new Vector();
				   splitBoundary( segments, boundary );
				   for ( int i = 0; i < segments.size(); i++ ) {
					  Edge e1 = (Edge)segments.elementAt(i);
					  for ( int j = 0; j < segments.size(); j++ ) {
						 Edge e2 = (Edge)segments.elementAt(j);
							    
						 double minD = distance( e1.startX, e1.startY, e1.endX, e1.endY );
						 double dis2 = distance( e2.startX, e2.startY, e2.endX, e2.endY );
						 if ( dis2 < minD ) {
						    minD = dis2;
						 }
						 // Example: a shorter edge of 400 pixels allows a gap of 8 between start
						 // points; a shorter edge of 100 gives 2, which is raised to the floor of
						 // 5.
						 double maxDist = minD/50.0;
						 if ( maxDist < 5.0 ) {
						    maxDist = 5.0;
						 }
							    
						 // The pair is tested in four endpoint orientations, because checkCorner
						 // measures only between the two edges' start points and needs each edge
						 // pointing away from the corner. The inner loop also pairs each edge with
						 // itself.
						 checkCorner( e1.startX, e1.startY, e1.endX, e1.endY, e2.startX, e2.startY, e2.endX, e2.endY, maxDist );
						 if ( null != result ) {
						    return;
						 }
							    
						 checkCorner( e1.endX, e1.endY, e1.startX, e1.startY, e2.startX, e2.startY, e2.endX, e2.endY, maxDist );
						 if ( null != result ) {
						    return;
						 }
							    
						 checkCorner( e1.endX, e1.endY, e1.startX, e1.startY, e2.endX, e2.endY, e2.startX, e2.startY, maxDist );
						 if ( null != result ) {
						    return;
						 }
							    
						 checkCorner( e1.startX, e1.startY, e1.endX, e1.endY, e2.endX, e2.endY, e2.startX, e2.startY, maxDist );
						 if ( null != result ) {
						    return;
						 }
					  }
				   }
				   return;
			    }
			    if ( boundary.size() > maxLine ) {
				   drawer.drawBoundary( boundary );
				   drawer.drawBoundary( boundary );
					       
				   throw new RuntimeException( "too many boundary points!" );
			    }

		     }
		     boundary.addElement( new Point(pixX,pixY) );

		     // A point on the outermost row or column marks the contour as touching the border.
		     if ( (pixX == 0) || (pixY == 0) || (pixX == (width-1)) || (pixY == (height-1)) ) {
				touchesBorder = 1;
		     }
		     pixX = nextX;
		     pixY = nextY;
      }
   }



   // length of the longest straight run starting at first, found by doubling and then bisecting
   static final
   int findBreakpoint( Vector line, int first, int lineLen, int maxError, int w, int h ) {
      Segment plotError;
      // The return value is an index offset from first: the largest count that measureSegment
      // still fits within maxError. It assumes longer spans fit no better than shorter ones.
      // Example: lineLen 50 on points that fit up to 60 tests 51, 53 and 57, fails at 65, then
      // bisects through 61, 59 and 60 and returns 60.
      plotError = measureSegment( line, first%line.size(), (first+lineLen)%line.size(), maxError, w, h );
      if ( plotError.spread > maxError ) {
		     return -1;
      }
      int growth = 1;
      int btmLine = lineLen;
      int topLine = lineLen+1;

      for ( ;; ) {
		     if ( topLine > line.size() ) {
			    topLine = line.size();
		     }
		     Segment err1 = measureSegment( line, first%line.size(), (first+topLine)%line.size(), maxError, w, h );
		     if ( err1.spread > maxError ) {
			    while ( (btmLine+1) != topLine ) {
				   int midLine = (btmLine+topLine)/2;
				   Segment err2 = measureSegment( line, first%line.size(), (first+midLine)%line.size(), maxError, w, h );
				   if ( err2.spread > maxError ) {
				      topLine = midLine;
				   }
				   else {
				      btmLine = midLine;
				   }
			    }
			    return btmLine;
		     }
		     btmLine = topLine;
		     // When the whole contour fits, its point count is returned.
		     if ( topLine == line.size() ) {
			    return line.size();
		     }
		     growth *= 2;
		     topLine += growth;
      } 
   }	



   // line is the boundary
   // first is the starting point
   static final
   SegmentSearch growSegment( Vector line, int first, int minLength, int maxError, int range, int w, int h ) {
      Segment best = new Segment();

      int pos;
      int bestCategory=0;
      int maxSegLength=0;
      int seg=0;
      int longest=0;
      // Each start in [first, first+range) is tried. The first breakpoint search starts from
      // minLength; once a segment exists it starts from longest+range, and searchSegment scans
      // lengths from longest−range (at least minLength) to longest+range.
      for ( int i = first; i < first+range; i++ ) {
		     if ( maxSegLength == 0 ) {
			    pos = findBreakpoint( line, i, minLength, maxError, w, h );
		     }
		     else {
			    pos = findBreakpoint( line, i, longest+range, maxError, w, h );
		     }
		     if ( (pos != -1) || (maxSegLength != 0) ) {
			    if ( pos > -1 ) {
				   best = measureSegment( line, i%line.size(), (i+pos)%line.size(), maxError, w, h );
				   bestCategory = 1;
				   seg = i;
				   maxSegLength = pos;
				   if ( pos > longest ) {
					  longest = maxSegLength;
				   }
			    }
			    SegmentSearch candidate = searchSegment( line, i, maxInt( longest-range, minLength ), longest+range, maxError, w, h );

			    if ( candidate.found ) {
				   double candidateError = candidate.bestSegment.error/candidate.length;

				   // A candidate replaces the current best when its summed squared distance per
				   // unit of length is lower by more than 1e−19, or is not higher and it is
				   // longer. found stays false only when no start yields a segment.
				   if ( (best.error/maxSegLength-1E-19) > candidateError ) {
						 bestCategory = 1;
						 best = candidate.bestSegment;
						 seg = i;
						 maxSegLength = candidate.length;
						 if ( maxSegLength > longest ) {
						    longest = maxSegLength;
						 }
				   }
				   else if ( (best.error/maxSegLength+1E-19) > candidateError && candidate.length > maxSegLength ) {
						 bestCategory = 1;
						 best = candidate.bestSegment;
						 seg = i;
						 maxSegLength = candidate.length;
						 if ( maxSegLength > longest ) {
						    longest = maxSegLength;
						 }
				   }
			    }
		     }
      }

      SegmentSearch result = new SegmentSearch();
      result.bestSegment = best;
      result.startIndex = seg;
      result.length = maxSegLength;
      result.found = true;

      if ( bestCategory == 0 ) {
		     result.found = false;
      }
      return result;
   }



   static final
   SegmentSearch searchSegment( Vector line, int first, int minSize, int maxSize, int maxError, int w, int h ) {
      SegmentSearch result = new SegmentSearch();
      result.found = false;
      result.startIndex = first;

      // Lengths are tried in increasing order and the loop stops at the first that exceeds
      // maxError. The lowest squared distance per unit of length is kept, and near-ties go to the
      // later, longer length.
      for ( int last = minSize; last <= maxSize; last++ ) {
		     Segment err=measureSegment( line, first%line.size(), (first+last)%line.size(), maxError, w, h );
		     if ( err.spread > maxError ) {
			    break;
		     }
		    
		     double entry = err.error/last;
		     if ( !result.found ) {
			    result.found = true;
			    result.bestSegment = err;
			    result.length = last;
		     }
		     else {
	    	if ( !(result.bestSegment.error/result.length+1E-19 < entry) ) {
		         result.bestSegment = err;
			        result.length = last;
	     	}
		     }

      }
      return result;
   }



   final
   void splitBoundary( Vector edges, Vector points )
   {
      for ( int i = 0; i < points.size(); i++ ) {
		     // A 17-point probe 34 to 50 points ahead of i is tested with a 2-pixel limit. When it
		     // fails, i skips 34 points in total with the loop increment, on the reasoning that no
		     // straight 51-point run starting in that stretch can contain it.
		     int start = ( i+50-16 )%points.size();
		     int end = (i+50)%points.size();

		     Segment plot_error = measureSegment( points, start, end, 2, width, height );
		    
		     if ( plot_error.spread > 2.0 ) {
		    	i += 33;
		     }
		     else {
	     		// Each i up to 34 points on whose 51-point window fits starts growSegment with
	     		// minimum length 50 and range 5. A found edge moves i to just before its last
	     		// point, so the next edge can begin where this one ends.
	     		end = Math.min( points.size(), i+50-16 );
			    for ( ; i < end; i++ ) {
				   plot_error = measureSegment( points, i, (i+50)%points.size(), 2, width, height );
				   if ( plot_error.spread > 2.0 ) {
				      continue;
				   }
			    				
				   SegmentSearch search = growSegment( points, i, 50, 2, 5, width, height );
				   if ( search.found ) {
				      // mark the segment
					    
				      drawer.drawLine(
					   search.bestSegment.startX,
					   search.bestSegment.startY,
					   search.bestSegment.endX,
					   search.bestSegment.endY, 0xFF0000 );
				      drawer.refresh();
					    
				      i = search.startIndex+search.length-2;
				      Edge edge = new Edge();
				      edge.startX = search.bestSegment.startX;
				      edge.startY = search.bestSegment.startY;
				      edge.endX = search.bestSegment.endX;
				      edge.endY = search.bestSegment.endY;

				      edges.addElement( edge );
				   }
	     		}
	     		// Undoes the inner loop's last increment, which the outer loop's increment then
	     		// repeats.
	     		i--;
		     }
      }
   }

   final
   void findEdges() {
      int side;
      int label = 3;
      
      int x,y,a,b,r;
      short pix1;
      int v;
      // probe points around the image centre first
      for(r=1;r<width/4 && r<height/2;r++)
      for(side=0;side<4;side++)
      {
          x=width/2;
          y=height/2;
          switch(side)
          {
               case 0: y-=r;
               case 1: x+=r;
               case 2: y+=r;
               case 3: x-=r;
                       break;
               default:
                       break;
          }
          a=x-1;
          b=y;
          pix1 = pixels[y*width+x];
	  short pix2= pixels[b*width+a];
	  // A trace starts at a dark pixel whose left neighbour is light. Exceptions thrown during
	  // tracing end only that contour.
	  if ( pix2 == 1 && pix1 == 0 ) { 
	      try{
		  traceBoundary( x, y, (short)label );
              } catch (Exception e) {
              }
		     if ( result != null ) {
				   return;
		     }
		     // Labels are kept between 3 and 100, above the 0 and 1 of binarize. Released pixels
		     // become 2, which pixelValue still reads as dark but no later trace enters.
		     label++;
		     // labels run out: release all traced pixels
		     if ( label > 100 ) {
				   for ( y = 0; y < height; y++ ) {
			      for ( x = 0; x < width; x++ ) {
	   						   v = pixels[y*width+x];
	   						   if ( v >= 3 ) {
	   							  pixels[y*width+x] = 2;
	   						   }
			      }
				   }
				   label = 3;
		     }
	  }
      }
      
      // then scan the whole image row by row
      for ( y = 0; y < height; y++ ) {
		     // prevX starts at 1 on each row, so a dark pixel in column 0 counts as a
		     // light-to-dark step. Pixels a trace has labelled no longer equal 0, so they start no
		     // further trace.
		     int prevX = 1;
		     for ( x = 0; x < width; x++ ) {
			    pix1 = pixels[y*width+x];
			    short aux = (short)prevX;
			    prevX = pix1;
			    if ( (aux == 1) && (pix1 == 0) ) {
					    try{
						   traceBoundary( x, y, (short)label );
					    } catch (Exception e) {
					    }

					    if ( result != null ) {
						   return;
					    }
					    label++;
					    if ( label > 100 ) {
						   for ( b = 0; b < height; b++ ) {
								 for ( a = 0; a < width; a++ ) {
									v = pixels[b*width+a];
									if ( v >= 3 ) {
									   pixels[b*width+a] = 2;
									}
								 }
						   }
						   label = 3;
					    }
			    }
		     }
      }

   }



   /**
    * The midpoint threshold of one block and whether its value range exceeds 64.
    */
   private final 
   class Threshold {
      short threshold;
      boolean hasContrast;
   }

   /**
    * End points of a straight contour edge, copied from a Segment's rounded endpoints.
    */
   private final 
   class Edge {
      double startX;
      double endX;
      double startY;
      double endY;
   }

   /**
    * Rounded endpoints of a fitted run; error is the summed squared perpendicular distance and
    * spread the largest one, both measured against the chosen axis.
    */
   private static final 
   class Segment {
      int startX;
      int startY;
      int endX;
      int endY;
      double error;
      double spread;
   }

   /**
    * startIndex is the contour index where the run begins, and length is the index offset to its
    * last point.
    */
   private static final
   class SegmentSearch {
      Segment bestSegment;
      int startIndex;
      int length;
      boolean found;
   }

   /**
    * Line offset = slope·row + intercept over the profile's row index. inlierCount counts points
    * within 1.5 of the first fit, and valid is false when too few points fit.
    */
   private static final
   class LineResult {
      double slope;
      double intercept;
      int inlierCount;
      boolean valid;
   }

}
