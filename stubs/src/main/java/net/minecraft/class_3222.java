// Stand-in for the host's ServerPlayerEntity (Minecraft 1.20.1): a player on the server, with its connection and teleports between worlds.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	public class_3244 field_13987; // networkHandler
	private final MinecraftServer server;

	public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
		super(world, profile);
		this.server = server;
	}

	@Override public MinecraftServer method_5682() { return server; } // getServer

	/** Moves the player, into another world when it is not his own. */
	public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) { // teleport
		class_1937 from = method_37908();
		// Changing worlds only moves the entity here; Minecraft also sends the player the new
		// world.
		if (from != target) {
			if (from != null) from.removeEntity(this);
			setWorld(target);
			target.addEntity(this);
		}
		method_5808(x, y, z, yaw, pitch);
	}
	public class_3218 method_51469() { return (class_3218) method_37908(); } // getServerWorld
}
