// Stand-in for the host's ClientWorld (Minecraft 1.20.1). The stand-in has no entity tracking: the client's world reads the blocks, time and entities of the server world that its player is in, and answers for the local player with the client's own player.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class class_638 extends class_1937 {
	private final class_3218 mirrored;
	private final class_746 player;
	private final ClientChunkManager chunkManager = new ClientChunkManager();

	public class_638(class_3218 mirrored, class_746 player) {
		super(mirrored.method_8503(), mirrored.method_27983(), true);
		this.mirrored = mirrored; this.player = player;
		player.setWorld(this);
	}

	public class_3218 mirrors() { return mirrored; }
	@Override public class_2680 method_8320(class_2338 pos) { return mirrored.method_8320(pos); } // getBlockState
	@Override public long method_8510() { return mirrored.method_8510(); } // getTime
	@Override public class_1297 method_8469(int id) { class_1297 e = mirrored.method_8469(id); return e != null && e == player.server() ? player : e; } // getEntityById
	@Override public class_1657 method_18470(UUID id) { return player.method_5667().equals(id) ? player : mirrored.method_18470(id); } // getPlayerByUuid
	@Override public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) { return mirrored.method_8390(type, box, predicate); } // getEntitiesByClass
	public ClientChunkManager method_2935() { return chunkManager; } // getChunkManager
	/**
	 * Does nothing here; the host runs the chunk work queued for the render thread.
	 */
	public void method_38534() {} // runQueuedChunkUpdates
}
