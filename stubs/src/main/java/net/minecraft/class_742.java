// Stand-in for the host's AbstractClientPlayerEntity (Minecraft 1.20.1): a player as the client sees him.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
	public class_742(class_638 world, GameProfile profile) { super(world, profile); }

	/**
	 * Always the wide default skin here; the host uses the profile's skin or a UUID-based default.
	 */
	public class_2960 method_3117() { return new class_2960("minecraft", "textures/entity/player/wide/steve.png"); } // getSkinTexture
	public String method_3121() { return "default"; } // getModel
}
