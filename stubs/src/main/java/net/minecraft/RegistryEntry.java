// Stand-in for the host's RegistryEntry (Minecraft 1.20.1): a registered value with its key.
package net.minecraft;

public interface RegistryEntry<T> {
	T value();

	record Reference<T>(class_5321<T> key, T value) implements RegistryEntry<T> {}
}
