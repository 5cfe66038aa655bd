// Stand-in for the host's ChunkTicketType (Minecraft 1.20.1): a named kind of chunk ticket.
package net.minecraft;

import java.util.Comparator;

public final class class_3230<T> {
	private final String name;

	private class_3230(String name) { this.name = name; }

	/**
	 * The comparator is dropped, while Minecraft's ticket type keeps it to order tickets.
	 */
	public static <T> class_3230<T> method_14291(String name, Comparator<? super T> argumentComparator) { return new class_3230<>(name); } // create

	@Override public String toString() { return name; }
}
