// Stand-in for the host's ServerCommandSource (Minecraft 1.20.1): the player who typed a command.
package net.minecraft;

public class class_2168 {
	private final class_3222 player;

	public class_2168(class_3222 player) { this.player = player; }

	/**
	 * Gives null where Minecraft would throw for a source without a player.
	 */
	public class_3222 method_9207() { return player; } // getPlayerOrThrow
}
