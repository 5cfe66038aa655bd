// Stand-in for the host's World (Minecraft 1.20.1): block states kept in a map (air where none is set), entities in a list, the time, and the block reads and writes, raycasts and entity queries that the mod asks of it.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public class class_1937 implements class_1936 {
	private static final DynamicRegistryManager REGISTRIES = new DynamicRegistryManager();
	private final Map<Long, class_2680> blocks = new HashMap<>();
	private final Map<Long, Integer> heights = new HashMap<>();
	private final List<class_1297> entities = new ArrayList<>();
	private final class_5321<class_1937> key;
	private final MinecraftServer server;
	private final class_2784 border = new class_2784();
	private final DamageSources damageSources = new DamageSources(REGISTRIES);
	private long time;
	private class_2338 spawnPos = new class_2338(0, 0, 0);
	public final class_5819 field_9229 = class_5819.method_43047(); // random
	public final boolean field_9236; // isClient
	/** Every block write, for the host to report. */
	public int blockChanges;

	public class_1937(MinecraftServer server, class_5321<class_1937> key, boolean isClient) {
		this.server = server; this.key = key; this.field_9236 = isClient;
	}

	@Override public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos.method_10063(), class_2246.field_10124.method_9564()); } // getBlockState
	@Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); } // getFluidState
	@Override public MinecraftServer method_8503() { return server; } // getServer

	/** Stores the state; false where nothing changes or the position is outside the build limit. */
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) { // setBlockState
		if (!method_24794(pos) || method_8320(pos) == state) return false;
		if (state.method_26215()) blocks.remove(pos.method_10063()); else blocks.put(pos.method_10063(), state);
		blockChanges++;
		long column = ((long) pos.method_10263() << 32) ^ (pos.method_10260() & 0xFFFFFFFFL);
		int top = heights.getOrDefault(column, method_31607());
		if (!state.method_26215() && pos.method_10264() >= top) heights.put(column, pos.method_10264() + 1);
		else if (state.method_26215() && pos.method_10264() + 1 == top) {
			int y = pos.method_10264();
			while (y > method_31607() && method_8320(new class_2338(pos.method_10263(), y - 1, pos.method_10260())).method_26215()) y--;
			heights.put(column, y);
		}
		return true;
	}

	/** Walks the blocks along the segment and stops at the first one whose shape it meets. */
	@Override public class_3965 method_17742(class_3959 context) { // raycast
		class_243 from = context.start, to = context.end, delta = to.method_1020(from);
		double length = delta.method_1033();
		class_2338 pos = class_2338.method_49638(from);
		if (length < 1e-9) return new class_3965(to, class_2350.field_11036, class_2338.method_49638(to), true);
		int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
		int sx = (int) Math.signum(delta.field_1352), sy = (int) Math.signum(delta.field_1351), sz = (int) Math.signum(delta.field_1350);
		double tx = boundary(from.field_1352, x, sx, delta.field_1352), ty = boundary(from.field_1351, y, sy, delta.field_1351), tz = boundary(from.field_1350, z, sz, delta.field_1350);
		double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.field_1352), dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.field_1351), dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.field_1350);
		class_2350 side = null;
		double t = 0;
		while (t <= 1.0) {
			class_2338 at = new class_2338(x, y, z);
			class_2680 state = method_8320(at);
			boolean solid = context.shapeType == class_3959.class_3960.field_23142 ? state.method_26234(this, at) : !state.method_26220(this, at).method_1110();
			boolean fluid = context.fluidHandling != class_3959.class_242.field_1348 && !state.method_26227().method_15769();
			// The hit is where the ray enters the block's cell, not where it meets the shape
			// inside, unlike Minecraft, which intersects the block's shape.
			if ((solid || fluid) && side != null) return new class_3965(from.method_1019(delta.method_1021(t)), side, at, false);
			if ((solid || fluid) && side == null) return new class_3965(from, directionAgainst(delta), at, false);
			if (tx <= ty && tx <= tz) { t = tx; tx += dx; x += sx; side = sx > 0 ? class_2350.field_11039 : class_2350.field_11034; }
			else if (ty <= tz) { t = ty; ty += dy; y += sy; side = sy > 0 ? class_2350.field_11033 : class_2350.field_11036; }
			else { t = tz; tz += dz; z += sz; side = sz > 0 ? class_2350.field_11043 : class_2350.field_11035; }
		}
		return new class_3965(to, directionAgainst(delta), class_2338.method_49638(to), true);
	}

	private static double boundary(double start, int cell, int step, double delta) {
		if (step == 0) return Double.MAX_VALUE;
		double edge = step > 0 ? cell + 1 : cell;
		return (edge - start) / delta;
	}

	private static class_2350 directionAgainst(class_243 d) {
		double ax = Math.abs(d.field_1352), ay = Math.abs(d.field_1351), az = Math.abs(d.field_1350);
		if (ax >= ay && ax >= az) return d.field_1352 > 0 ? class_2350.field_11039 : class_2350.field_11034;
		if (ay >= az) return d.field_1351 > 0 ? class_2350.field_11033 : class_2350.field_11036;
		return d.field_1350 > 0 ? class_2350.field_11043 : class_2350.field_11035;
	}

	public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) { // getOtherEntities
		List<class_1297> out = new ArrayList<>();
		for (class_1297 e : entities) if (e != except && !e.method_31481() && intersects(e.method_5829(), box) && (predicate == null || predicate.test(e))) out.add(e);
		return out;
	}
	public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) { // getEntitiesByClass
		List<T> out = new ArrayList<>();
		for (class_1297 e : entities) if (type.isInstance(e) && !e.method_31481() && intersects(e.method_5829(), box) && (predicate == null || predicate.test(type.cast(e)))) out.add(type.cast(e));
		return out;
	}
	private static boolean intersects(class_238 a, class_238 b) {
		return a.field_1323 < b.field_1320 && a.field_1320 > b.field_1323 && a.field_1322 < b.field_1325 && a.field_1325 > b.field_1322 && a.field_1321 < b.field_1324 && a.field_1324 > b.field_1321;
	}
	public class_1297 method_8469(int id) { for (class_1297 e : entities) if (e.method_5628() == id) return e; return null; } // getEntityById
	/**
	 * A new empty chunk on every call, so nothing written to it stays, unlike Minecraft, which
	 * gives the loaded chunk.
	 */
	public class_2791 method_8497(int chunkX, int chunkZ) { return new class_2791(); } // getChunk
	public long method_8510() { return time; } // getTime
	public void method_8544(class_2338 pos) {} // removeBlockEntity
	/**
	 * Only blocks and the border count, and a cell fails on any non-empty shape even beside the
	 * box; Minecraft tests shapes against the box and counts entities that block movement.
	 */
	public boolean method_8587(class_1297 entity, class_238 box) { // isSpaceEmpty
		for (int x = (int) Math.floor(box.field_1323); x < Math.ceil(box.field_1320); x++)
			for (int y = (int) Math.floor(box.field_1322); y < Math.ceil(box.field_1325); y++)
				for (int z = (int) Math.floor(box.field_1321); z < Math.ceil(box.field_1324); z++) {
					class_2338 at = new class_2338(x, y, z);
					if (!method_8320(at).method_26220(this, at).method_1110()) return false;
				}
		return border.method_11966(box);
	}
	public boolean method_17892(class_1297 entity) { return method_8587(entity, entity.method_5829()); } // isSpaceEmpty
	public class_2784 method_8621() { return border; } // getWorldBorder
	/** The height above the highest block in that column, kept as blocks are set. */
	public int method_8624(class_2902.class_2903 heightmap, int x, int z) { // getTopY
		return heights.getOrDefault(((long) x << 32) ^ (z & 0xFFFFFFFFL), method_31607());
	}
	public boolean method_8649(class_1297 entity) { entity.setWorld(this); addEntity(entity); return true; } // spawnEntity
	public void addEntity(class_1297 entity) { if (!entities.contains(entity)) entities.add(entity); }
	public void removeEntity(class_1297 entity) { entities.remove(entity); }
	public List<class_1297> entities() { return entities; }
	public List<? extends class_1657> method_18456() { return method_8390(class_1657.class, everywhere(), null); } // getPlayers
	public class_1657 method_18470(UUID id) { for (class_1297 e : entities) if (e instanceof class_1657 p && p.method_5667().equals(id)) return p; return null; } // getPlayerByUuid
	protected class_238 everywhere() { return new class_238(-3.0E7, method_31607() - 1024, -3.0E7, 3.0E7, method_31600() + 1024, 3.0E7); }
	/**
	 * Decided by the world border here; Minecraft asks which chunks are loaded.
	 */
	public boolean method_22340(class_2338 pos) { return border.method_11952(pos); } // isChunkLoaded
	public boolean method_24794(class_2338 pos) { return pos.method_10264() >= method_31607() && pos.method_10264() < method_31600(); } // isInBuildLimit
	public class_5321<class_1937> method_27983() { return key; } // getRegistryKey
	public DynamicRegistryManager method_30349() { return REGISTRIES; } // getRegistryManager
	/**
	 * Fixed for every world here, while Minecraft takes the limits from the dimension, so the
	 * Nether and End run from 0 to 256.
	 */
	public int method_31600() { return 320; } // getTopY
	public int method_31607() { return -64; } // getBottomY
	public class_2338 method_43126() { return spawnPos; } // getSpawnPos
	public void setSpawnPos(class_2338 pos) { spawnPos = pos; }
	public DamageSources method_48963() { return damageSources; } // getDamageSources
	@Override public void method_8406(ParticleEffect effect, double x, double y, double z, double vx, double vy, double vz) {} // addParticle
	@Override public void method_39281(class_2338 pos, Fluid fluid, int delay) {} // scheduleFluidTick

	/** One tick: time passes, entities tick, and the removed ones leave. */
	public void tick() {
		time++;
		for (class_1297 e : List.copyOf(entities)) if (!e.method_31481() && e.method_37908() == this) e.tick();
		entities.removeIf(class_1297::method_31481);
	}
}
