// Stand-in for the host's PlayerManager (Minecraft 1.20.1): the players on the server, and their saved data under <world>/playerdata/<uuid>.dat.
package net.minecraft;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
	private final MinecraftServer server;
	private final List<class_3222> players = new ArrayList<>();

	public class_3324(MinecraftServer server) { this.server = server; }

	public void add(class_3222 player) { players.add(player); }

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
			try (OutputStream out = Files.newOutputStream(file)) { class_2507.method_10634(nbt, out); }
		} catch (IOException e) {
			throw new IllegalStateException("Could not save player data " + file, e);
		}
	}
}
