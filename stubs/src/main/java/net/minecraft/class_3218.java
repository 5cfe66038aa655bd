// Stand-in for the host's ServerWorld (Minecraft 1.20.1): a world of the server, with its chunk manager, saved data, and the players in it.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final class_3215 chunkManager = new class_3215(this);
	private final PersistentStateManager states;
	private class_2881 dragonFight;

	public class_3218(MinecraftServer server, class_5321<class_1937> key, Path dataDirectory) {
		super(server, key, false);
		states = new PersistentStateManager(dataDirectory);
	}

	@Override public List<class_3222> method_18456() { return method_8390(class_3222.class, everywhere(), null); } // getPlayers
	/**
	 * Writes only the saved data; Minecraft also saves the chunks and the dragon fight, and
	 * reports progress to the listener.
	 */
	public void method_14176(ProgressListener listener, boolean flush, boolean savingDisabled) { if (!savingDisabled) states.save(); } // save
	public class_3215 method_14178() { return chunkManager; } // getChunkManager
	public PersistentStateManager method_17983() { return states; } // getPersistentStateManager
	public class_2881 method_29198() { return dragonFight; } // getEnderDragonFight
	public void setDragonFight(class_2881 fight) { dragonFight = fight; }
}
