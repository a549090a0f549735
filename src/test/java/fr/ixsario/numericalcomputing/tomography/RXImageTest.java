/*
 * Runs an RXImage of dimensions {3, 2, 2} through its slice setter, pixel lookup, data and size
 * listeners, dimension changes and copy constructor. Listener events go into one shared list, and
 * the test compares its length before and after each call.
 */
package fr.ixsario.numericalcomputing.tomography;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RXImageTest {

	@Test
	public void slicesPixelsAndListeners() {
		// 3 · 2 · 2 gives the global size 12, in two slices of 6 values.
		RXImage image = new RXImage(3, 2, 2);
		assertArrayEquals(new int[] { 3, 2, 2 }, image.getDims());
		assertEquals(12, image.getGlobalSize());
		assertTrue(image.isEmpty());
		List<Object> events = new ArrayList<>();
		image.addDataChangedListener(data -> events.add(data));
		image.addDataSizeChangedListener(data -> events.add("size"));

		// The first slice creates the whole data array.
		image.setSlice(new double[] { 1, 2, 3, 4, 5, 6 }, 1);
		assertFalse(image.isEmpty());
		assertArrayEquals(new double[6], image.copySlice(0), 0);
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, image.copySlice(1), 0);
		// Within a slice the index is x + 3y, so (2, 1) reads element 5 of slice 1, which is 6,
		// and (0, 1) reads element 3, which is 4.
		assertEquals(6, image.getPixel(2, 1, 1), 0);
		assertEquals(4, image.getPixel(0, 1, 1), 0);
		assertEquals(-1, image.getPixel(0, 0, 0, 0), 0);
		assertSame(image, events.get(0));

		// A slice of the wrong length or position is ignored and tells nobody.
		int count = events.size();
		image.setSlice(new double[5], 0);
		image.setSlice(new double[6], 2);
		assertEquals(count, events.size());

		image.setData(new double[12]);
		assertEquals(count + 1, events.size());
		image.setDims(2, 1);
		assertEquals("size", events.get(count + 1));
		assertEquals(6, image.getGlobalSize());
		// Setting a dimension to 0 leaves it at 1.
		image.setDims(0, 0);
		assertArrayEquals(new int[] { 1, 2, 1 }, image.getDims());
		// A size past Integer.MAX_VALUE is refused, with no event.
		image.setDims(0, 70000);
		count = events.size();
		// 70000 · 2 · 70000 is about 9.8e9, which is past Integer.MAX_VALUE, so the dimensions
		// stay {70000, 2, 1}.
		image.setDims(2, 70000);
		assertArrayEquals(new int[] { 70000, 2, 1 }, image.getDims());
		assertEquals(count, events.size());
		// This brings the size back to 1 · 2 · 1 = 2, which the copy's data length then shows.
		image.setDims(0, 1);

		RXImage copy = new RXImage(image);
		assertArrayEquals(image.getDims(), copy.getDims());
		assertArrayEquals(new double[2], copy.copyData(), 0);
	}
}
