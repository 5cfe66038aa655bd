// Stand-in for the host's Registry (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface class_2378<T> extends Iterable<T> {
	T method_10200(int rawId); // get
	int method_10204(); // size
	int method_10206(T value); // getRawId
	class_2960 method_10221(T value); // getId
	T method_10223(class_2960 id); // get
	boolean method_10250(class_2960 id); // containsId
	RegistryEntry.Reference<T> method_40290(class_5321<T> key); // entryOf
	/** The host's side: adds a value under an id. */
	<V extends T> V add(class_2960 id, V value);

	static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) { return registry.add(id, entry); } // register
}
