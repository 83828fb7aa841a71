/*
 * Sorts a double array in place into ascending order with a heapsort built on a max-heap. sort
 * stores the array and its length in static fields that all the private methods share, so only one
 * sort may run at a time.
 */
package org.zenrerel.util;

public class SemaSortDouble  {

    private static double values[];
    private static int    heapSize;

    public static void sort( double[] values ) {
	SemaSortDouble.values = values;
	heapSize = SemaSortDouble.values.length;
	heapSort();
    }

    /* in-place ascending heap sort using a max-heap */
    private static void heapSort() {
	buildHeap();
	// Each pass swaps the root, the largest remaining value, past the shrinking heap, then sifts
	// the new root down.
	while( heapSize > 1 ) {
	    heapSize--;
	    swap( 0, heapSize );
	    siftDown( 0 );
	}
    }

    private static void buildHeap() {
	// Starts at the last node with a child, index 1 for length 5, and works back to the root.
	for ( int index = heapSize/2 - 1; index >= 0; index-- ) {
	    siftDown( index );
	}
    }

    private static void siftDown(int index) {
	int child = 2*index + 1; // left child of index;
	while ( child < heapSize ) {
	    if ( child + 1 < heapSize && values[child + 1] > values[child] )
		child++;
	    // Stops once the parent is at least as large as its larger child.
	    if ( values[index] >= values[ child ] )
		return;
	    swap( index, child );
	    index = child;
	    child = 2*index + 1;
	}
    }

    private static void swap( int first, int second ) {
	final double temp = values[ first ];
	values[ first ] = values[ second ];
	values[ second ] = temp;
    }
}
