package org.zenrerel.imagerec;

/**
 * The perspective transform that takes the unit square onto a quadrilateral, used to find the
 * centre of each module of an n x n grid.
 */
class LinearSolver
{
   Quadrilateral quad;
   int gridSize;
   // X = (a*u+b*v+c)/(g*u+h*v+1), Y = (d*u+e*v+f)/(g*u+h*v+1)
   double a, b, c, d, e, f, g, h;

   final
   void setGridSize( int n ) {
      gridSize = n;
   }

   // Solves the eight linear equations that take (0,0), (1,0), (1,1) and (0,1) to the top-left,
   // top-right, bottom-right and bottom-left corners.
   final
   void prepare() {
      double x0 = quad.topLeft.x, y0 = quad.topLeft.y;
      double x1 = quad.topRight.x, y1 = quad.topRight.y;
      double x2 = quad.bottomRight.x, y2 = quad.bottomRight.y;
      double x3 = quad.bottomLeft.x, y3 = quad.bottomLeft.y;
      double dx1 = x1-x2, dx2 = x3-x2, dx3 = x0-x1+x2-x3;
      double dy1 = y1-y2, dy2 = y3-y2, dy3 = y0-y1+y2-y3;
      // Zero when topRight, bottomRight and bottomLeft are collinear.
      double den = dx1*dy2-dx2*dy1;
      // A parallelogram has dx3 = dy3 = 0 and so g = h = 0: the transform is then affine.
      g = (dx3*dy2-dx2*dy3)/den;
      h = (dx1*dy3-dx3*dy1)/den;
      // The g*x1 term puts u=1, v=0 on topRight: (a+c)/(g+1) = x1.
      a = x1-x0+g*x1;
      b = x3-x0+h*x3;
      c = x0;
      d = y1-y0+g*y1;
      e = y3-y0+h*y3;
      f = y0;
   }

   // the image position of the centre of module (x, y), x counted toward topRight and y toward
   // bottomLeft
   final
   Point2D map( int x, int y ) {
      // The 0.5 aims at module centres: with gridSize 10, module 0 has u=0.05 and module 9 has
      // u=0.95.
      double u = (x+0.5)/gridSize;
      double v = (y+0.5)/gridSize;
      double w = g*u+h*v+1.0;
      Point2D p = new Point2D();
      p.x = (a*u+b*v+c)/w;
      p.y = (d*u+e*v+f)/w;
      return p;
   }
}
