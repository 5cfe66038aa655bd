// Stand-in for the host's Screen (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A full-window GUI screen, known by its title. */
public abstract class class_437 {
	protected final class_2561 title;

	protected class_437(class_2561 title) { this.title = title; }
}
