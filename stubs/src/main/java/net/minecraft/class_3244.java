// Stand-in for the host's ServerPlayNetworkHandler (Minecraft 1.20.1): a player's connection to the server; game packets sent on it are kept, teleports move the player.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3244 {
	public class_3222 field_14140; // player
	/** The game packets that were sent to this player. */
	public final List<Packet> sent = new ArrayList<>();

	public class_3244(class_3222 player) { this.field_14140 = player; }

	/**
	 * Moves the player at once; Minecraft also sends the client a position packet for it to
	 * confirm.
	 */
	public void method_14363(double x, double y, double z, float yaw, float pitch) { field_14140.method_5808(x, y, z, yaw, pitch); } // requestTeleport
	public void method_14364(Packet packet) { sent.add(packet); } // sendPacket
}
