// Stand-in for the host's PlayerManager (Minecraft 1.20.1): the players on the server, their respawn, and their saved data under <world>/playerdata/<uuid>.dat.
package net.minecraft;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
	private final MinecraftServer server;
	private final List<class_3222> players = new ArrayList<>();

	public class_3324(MinecraftServer server) { this.server = server; }

	/** A new player with this profile at the overworld's spawn point, in that world and on this list. */
	public class_3222 spawn(GameProfile profile) {
		class_3218 world = server.method_30002();
		class_3222 player = new class_3222(server, world, profile);
		class_2338 spawn = world.method_43126();
		player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0, 0);
		world.method_8649(player);
		players.add(player);
		return player;
	}

	/**
	 * A dead player respawns: a new player with his profile at the spawn point takes his connection,
	 * COPY_FROM fires from the old player to the new, the old one goes, and the client follows the new.
	 */
	public class_3222 respawnPlayer(class_3222 old) {
		// Always the overworld spawn, with alive false; Minecraft respawns at the player's own
		// spawn point when he has one, and passes on whether he is alive.
		class_3222 player = spawn(old.method_7334());
		player.field_13987 = old.field_13987;
		player.field_13987.field_14140 = player;
		ServerPlayerEvents.COPY_FROM.fire(c -> c.copyFromPlayer(old, player, false));
		old.method_37908().removeEntity(old);
		players.remove(old);
		class_310 client = class_310.method_1551();
		if (client.connection() != null && client.connection().player() == old) client.follow(player);
		return player;
	}

	/** The player leaves: his data is saved and he is taken out of his world. */
	public void remove(class_3222 player) {
		save(player);
		player.method_37908().removeEntity(player);
		players.remove(player);
	}

	public List<class_3222> method_14571() { return players; } // getPlayerList
	public class_3222 method_14602(UUID id) { for (class_3222 p : players) if (p.method_5667().equals(id)) return p; return null; } // getPlayer
	public void method_14617() { for (class_3222 p : players) save(p); } // saveAllPlayerData

	private void save(class_3222 player) {
		class_2487 nbt = player.method_5647(new class_2487());
		nbt.method_10582("Dimension", player.method_37908().method_27983().method_29177().toString());
		Path file = server.method_27050(class_5218.field_24182).resolve(player.method_5667() + ".dat");
		try {
			Files.createDirectories(file.getParent());
			// Written straight over the file; Minecraft writes a temporary file, keeps the old one
			// as .dat_old, and only logs a failure where this throws.
			try (OutputStream out = Files.newOutputStream(file)) { class_2507.method_10634(nbt, out); }
		} catch (IOException e) {
			throw new IllegalStateException("Could not save player data " + file, e);
		}
	}
}
