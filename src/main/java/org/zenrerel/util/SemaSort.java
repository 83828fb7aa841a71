/*
 * Sorts a long array in place into ascending order with a heapsort built on a max-heap. sort
 * stores the array and its length in static fields that all the private methods share, so only one
 * sort may run at a time.
 */
package org.zenrerel.util;

public class SemaSort  {

    private static long   values[];
    private static int    heapSize;

    public static void sort( long[] values ) {
	SemaSort.values = values;
	heapSize = SemaSort.values.length;
	heapSort();
    }

    /* in-place ascending heap sort using a max-heap */
    private static void heapSort() {
	buildHeap();
	// Each pass swaps the root, the largest remaining value, to the end of the heap, shrinks the
	// heap by one and sifts the new root down.
	while( heapSize > 1 ) {
	    heapSize--;
	    swap( 0, heapSize );
	    siftDown( 0 );
	}
    }

    private static void buildHeap() {
	// heapSize/2 - 1 is the last node with a child; for length 5 it is index 1.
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
	final long temp = values[ first ];
	values[ first ] = values[ second ];
	values[ second ] = temp;
    }
}
