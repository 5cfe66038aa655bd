// Stand-in for the host's ServerChunkManager (Minecraft 1.20.1): every chunk of the world is loaded; tickets are kept and counted.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3215 {
	private final class_3218 world;
	public final Map<class_1923, Integer> tickets = new HashMap<>();

	public class_3215(class_3218 world) { this.world = world; }

	/**
	 * Ignores type, radius and argument and only counts tickets per position, while Minecraft
	 * keeps each ticket with its level.
	 */
	public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) { tickets.merge(pos, 1, Integer::sum); } // addTicket
	public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) { tickets.computeIfPresent(pos, (p, n) -> n > 1 ? n - 1 : null); } // removeTicket
	public class_2791 method_21730(int x, int z) { return world.method_8497(x, z); } // getWorldChunk
}
