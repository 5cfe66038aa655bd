/*
 * Precomputes, for each radius 0 to 24, the lattice offsets whose distance lies in (r−1, r]. A
 * Cursor then walks them, one full ring per layer from y = TOP down to −depth(ring). Each Cursor
 * keeps its position between calls, so a cast resumes its scan where the last tick stopped.
 */
package dev.bigbang;

import java.util.ArrayList;

/// Fixed scan order of block offsets in a disc around the cast's ground position.
public final class PrettyBlackHoleTerrain {
	public static final int MAX_REACH = 24;
	public static final int MAX_DEPTH = 12;
	public static final int TOP = 3;
	private static final Offset[][] RINGS = makeRings();

	private PrettyBlackHoleTerrain() {
	}

	/**
	 * Integer math shrinks depth quadratically: 12 at ring 0, 12 − 12·144/576 = 9 at ring 12, and
	 * 0 at ring 24.
	 */
	public static int depth(int radius) {
		return Math.max(0, MAX_DEPTH - MAX_DEPTH * radius * radius / (MAX_REACH * MAX_REACH));
	}

	public record Offset(int x, int y, int z) {
	}

	/// Walks the disc ring by ring, each ring from the top layer down to its depth.
	public static final class Cursor {
		private int ring;
		private int layer = TOP, index;

		public int ring() {
			return ring;
		}

		/**
		 * Returns null when the ring is past reach but does not advance, so a larger reach later
		 * resumes the scan. Ring 0 yields layers 3 down to −12, 16 positions.
		 */
		public Offset next(int reach) {
			if (ring > Math.min(MAX_REACH, reach)) {
				return null;
			}
			var horizontal = RINGS[ring][index++];
			var result = new Offset(horizontal.x, layer, horizontal.z);
			if (index == RINGS[ring].length) {
				index = 0;
				if (--layer < -depth(ring)) {
					ring++;
					layer = TOP;
				}
			}
			return result;
		}
	}

	/**
	 * For each ring, walks one octant (x from r down to 1, z from 0 to x) and adds 4 rotations.
	 * When z is neither 0 nor x it also adds the 4 mirror images, so no offset repeats. Ring 1
	 * gets just the 4 axis points, because (1, 1) has a square of 2, which is above 1.
	 */
	private static Offset[][] makeRings() {
		var rings = new Offset[MAX_REACH + 1][];
		rings[0] = new Offset[]{new Offset(0, 0, 0)};
		for (int r = 1; r <= MAX_REACH; r++) {
			var points = new ArrayList<Offset>();
			for (int x = r; x >= 1; x--) {
				for (int z = 0; z <= x; z++) {
					int square = x * x + z * z;
					if (square > r * r || square <= (r - 1) * (r - 1)) {
						continue;
					}
					points.add(new Offset(x, 0, z));
					points.add(new Offset(-x, 0, -z));
					points.add(new Offset(-z, 0, x));
					points.add(new Offset(z, 0, -x));
					if (z != 0 && z != x) {
						points.add(new Offset(x, 0, -z));
						points.add(new Offset(-x, 0, z));
						points.add(new Offset(z, 0, x));
						points.add(new Offset(-z, 0, -x));
					}
				}
			}
			rings[r] = points.toArray(Offset[]::new);
		}
		return rings;
	}
}
