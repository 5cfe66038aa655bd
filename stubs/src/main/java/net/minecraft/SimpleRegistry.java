// Stand-in for the host's SimpleRegistry (Minecraft 1.20.1): values by id and by raw id, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleRegistry<T> implements class_2378<T> {
	private final class_5321<? extends class_2378<T>> key;
	private final List<T> byRawId = new ArrayList<>();
	private final Map<class_2960, T> byId = new HashMap<>();
	private final Map<T, class_2960> ids = new IdentityHashMap<>();
	private final Map<T, Integer> rawIds = new IdentityHashMap<>();

	public SimpleRegistry(class_5321<? extends class_2378<T>> key) { this.key = key; }

	@Override public <V extends T> V add(class_2960 id, V value) {
		// Only ids are checked; a value added twice takes its new id and raw id, where Minecraft
		// rejects it.
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
		byId.put(id, value); ids.put(value, id); rawIds.put(value, byRawId.size()); byRawId.add(value);
		return value;
	}
	@Override public T method_10200(int rawId) { return rawId >= 0 && rawId < byRawId.size() ? byRawId.get(rawId) : null; }
	@Override public int method_10204() { return byRawId.size(); }
	@Override public int method_10206(T value) { return rawIds.getOrDefault(value, -1); }
	@Override public class_2960 method_10221(T value) { return ids.get(value); }
	@Override public T method_10223(class_2960 id) { return byId.get(id); }
	@Override public boolean method_10250(class_2960 id) { return byId.containsKey(id); }
	@Override public RegistryEntry.Reference<T> method_40290(class_5321<T> entryKey) {
		T value = byId.get(entryKey.method_29177());
		if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
		return new RegistryEntry.Reference<>(entryKey, value);
	}
	@Override public Iterator<T> iterator() { return List.copyOf(byRawId).iterator(); }
}
