// Stand-in for the host's SimpleOption (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** One game option's value. */
public class SimpleOption<T> {
	private final T value;

	public SimpleOption(T value) { this.value = value; }

	public T method_41753() { return value; } // getValue
}
