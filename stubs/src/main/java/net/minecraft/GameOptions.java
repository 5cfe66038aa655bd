// Stand-in for the host's GameOptions (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The player's settings, at their defaults. */
public class GameOptions {
	public boolean field_1842; // hudHidden
	/**
	 * Fixed; Minecraft's changes with the perspective key.
	 */
	private final Perspective perspective = Perspective.FIRST_PERSON;
	private final SimpleOption<Integer> viewDistance = new SimpleOption<>(12);

	public Perspective method_31044() { return perspective; } // getPerspective
	public SimpleOption<Integer> method_42503() { return viewDistance; } // getViewDistance
}
