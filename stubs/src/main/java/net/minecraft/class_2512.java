// Stand-in for the host's NbtHelper (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Skips profile properties, which the host also stores under Properties.
 */
public class class_2512 {
	/** The profile stored by writeGameProfile, or null if the compound holds neither a name nor an id. */
	public static GameProfile method_10683(class_2487 nbt) { // toGameProfile
		String name = nbt.method_10573("Name", NbtElement.STRING) ? nbt.method_10558("Name") : null;
		java.util.UUID id = nbt.method_25928("Id") ? nbt.method_25926("Id") : null;
		if (name == null && id == null) return null;
		return new GameProfile(id, name);
	}
	public static class_2487 method_10684(class_2487 nbt, GameProfile profile) { // writeGameProfile
		if (profile.getName() != null && !profile.getName().isEmpty()) nbt.method_10582("Name", profile.getName());
		if (profile.getId() != null) nbt.method_25927("Id", profile.getId());
		return nbt;
	}
}
