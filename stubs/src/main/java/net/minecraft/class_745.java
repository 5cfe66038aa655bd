// Stand-in for the host's OtherClientPlayerEntity (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_745 extends class_742 {
	public class_745(class_638 world, GameProfile profile) { super(world, profile); }
}
