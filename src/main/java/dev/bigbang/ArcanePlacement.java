/*
 * Finds how far an entity can move in a straight line from origin toward desired before its
 * collision box is blocked. clear shifts the entity's current bounding box to a candidate feet
 * position and requires three world checks on that position and box to pass. constrain walks the
 * line in small steps, then narrows the first blocked step by bisection.
 */
package dev.bigbang;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;

public final class ArcanePlacement {
	private ArcanePlacement() {
	}

	private static boolean clear(class_1937 world, class_1297 entity, class_243 feet) {
		class_238 box = entity.method_5829().method_997(feet.method_1020(entity.method_19538()));
		return world.method_22340(class_2338.method_49638(feet))
				&& world.method_8621().method_11966(box)
				&& world.method_8587(entity, box);
	}

	public static class_243 constrain(class_1937 world, class_1297 entity, class_243 origin, class_243 desired) {
		if (!clear(world, entity, origin)) return origin;
		// Steps are about 0.25 apart, with at least 1 and at most 128: a 10-block move takes 40
		// steps, while a 100-block move is capped at 128 steps of about 0.78.
		int steps = Math.max(1, Math.min(128, (int)Math.ceil(origin.method_1022(desired) / 0.25)));
		double lastClear = 0;
		for (int i = 1; i <= steps; i++) {
			double fraction = (double)i / steps;
			class_243 candidate = origin.method_35590(desired, fraction);
			if (!clear(world, entity, candidate)) {
				// Binary search between the last clear step and the blocked one.
				double low = lastClear;
				double high = fraction;
				for (int refine = 0; refine < 8; refine++) {
					double middle = (low + high) * 0.5;
					if (clear(world, entity, origin.method_35590(desired, middle))) low = middle;
					else high = middle;
				}
				// Eight halvings leave the gap at 1/256 of one step; the small fraction taken off
				// keeps the result just on the clear side.
				return origin.method_35590(desired, Math.max(0, low - 0.001));
			}
			lastClear = fraction;
		}
		return desired;
	}
}
