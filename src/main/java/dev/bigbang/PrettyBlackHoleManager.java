/*
 * Runs the Pretty Black Hole ability on the server. begin creates one Cast per caster in ACTIVE,
 * and tick advances every cast under a shared block budget. A finished cast moves its caster to
 * the VOID dimension and keeps the pre-cast ReturnPoint in RETURNS. RETURNS is mirrored to a JSON
 * file beside the world save. load re-reads it only when that path changes, so entry points that
 * touch RETURNS call load first. While a player with a return point is in VOID, tick keeps them
 * hovering, and returnFromVoid sends them back with their saved position and flags.
 */
package dev.bigbang;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2743;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class PrettyBlackHoleManager {
	/**
	 * inVoid compares the player's current dimension key against this key, built from the mod id
	 * "pretty_void".
	 */
	public static final class_5321<class_1937> VOID = class_5321.method_29179(class_7924.field_41223, BigBangMod.id("pretty_void"));
	/**
	 * One cast per owner UUID. Insertion order makes tick visit casts in start order, which
	 * decides which cast gets the shared budget first.
	 */
	private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();
	/**
	 * Return points of players sent to the void, keyed by UUID; save writes this whole map to
	 * disk.
	 */
	private static final Map<UUID, ReturnPoint> RETURNS = new HashMap<>();
	private static final Gson GSON = new Gson();
	/**
	 * File the current RETURNS came from; null means nothing is loaded, so save does nothing and
	 * the next load re-reads from disk.
	 */
	private static Path savedPath;
	private static boolean initialized;

	private PrettyBlackHoleManager() {
	}

	/**
	 * Both begin and initialize can reach this, so the initialized flag keeps the connection
	 * listeners from being registered twice.
	 */
	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		// A disconnect cancels any running cast and restores a stored point's flags, but leaves
		// the RETURNS entry so the player can still return later.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			cancel(handler.field_14140.method_5667());
			var point = RETURNS.get(handler.field_14140.method_5667());
			if (point != null) {
				point.restore(handler.field_14140);
			}
		});
		// load runs first because a join may be the first call for this server; a player still in
		// VOID with a stored point gets the hover flags back.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			load(server);
			var point = RETURNS.get(handler.field_14140.method_5667());
			if (point != null && inVoid(handler.field_14140)) {
				hover(handler.field_14140);
				handler.field_14140.method_7355();
			}
		});
	}

	public static int jobs() {
		return ACTIVE.size();
	}

	/**
	 * cinematicAge starts at -1, so this is true only once the entity's cast has entered its
	 * cinematic phase, and only where field_9236 is false.
	 */
	public static boolean cinematicLocked(class_1297 entity) {
		var cast = ACTIVE.get(entity.method_5667());
		return !entity.method_37908().field_9236 && cast != null && cast.cinematicAge >= 0;
	}

	static Cast active(UUID owner) {
		return ACTIVE.get(owner);
	}

	public static boolean inVoid(class_3222 p) {
		return p.method_51469().method_27983().equals(VOID);
	}

	/**
	 * Returns false without a message when method_5805 fails, the player is already in VOID or
	 * casting, or the item is on cooldown. The busy and missing-dimension cases send a message. On
	 * success it starts a 20 tick cooldown and syncs viewers at once, so nearby players get the
	 * start packet this tick.
	 */
	public static boolean begin(class_3222 p) {
		initialize();
		load(p.method_5682());
		if (!p.method_5805() || inVoid(p) || ACTIVE.containsKey(p.method_5667()) || p.method_7357().method_7904(BigBangMod.PRETTY_BLACK_HOLE)) {
			return false;
		}
		// The cap counts casts from all players together, not per player.
		if (ACTIVE.size() >= BigBangMod.CONFIG.maxConcurrentBlasts) {
			p.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true);
			return false;
		}
		if (p.method_5682().method_3847(VOID) == null) {
			p.method_7353(class_2561.method_43470("Pretty Black Hole: the empty void dimension is unavailable."), true);
			return false;
		}
		// The Cast constructor snapshots position and flight flags into original before any hover
		// code changes them.
		var cast = new Cast(p);
		ACTIVE.put(p.method_5667(), cast);
		p.method_5848();
		p.method_7357().method_7906(BigBangMod.PRETTY_BLACK_HOLE, 20);
		cast.syncViewers();
		return true;
	}

	/**
	 * Removing the cast first makes a repeated call for the same owner a no-op. Only flags are
	 * restored; there is no teleport, because the caster never left the world.
	 */
	public static void cancel(UUID owner) {
		var cast = ACTIVE.remove(owner);
		if (cast != null) {
			cast.end();
			cast.original.restore(cast.player);
		}
	}

	/**
	 * RETURNS is emptied without save, so the file keeps its entries. savedPath set to null forces
	 * the next load to read them back.
	 */
	public static void clear() {
		for (var id : List.copyOf(ACTIVE.keySet())) {
			cancel(id);
		}
		for (var point : RETURNS.values()) {
			if (point.player != null) {
				point.restore(point.player);
			}
		}
		RETURNS.clear();
		savedPath = null;
	}

	/**
	 * Splits the budget across casts in order. Each cast's share is capped at 96, and blocks it
	 * did not use roll on to later casts. Example: budget 200 with 3 casts gives the first min(96,
	 * 200/3) = 66. If it removes 40, 160 remain for 2 casts, so the second gets 80.
	 */
	public static void tick(MinecraftServer server, int budget) {
		load(server);
		int remaining = Math.max(0, budget), left = ACTIVE.size();
		for (var cast : List.copyOf(ACTIVE.values())) {
			int share = left == 0 ? 0 : Math.min(96, remaining / left);
			left--;
			// An invalid cast is cancelled and uses no budget, so its share stays in remaining for
			// the casts after it.
			var invalid = cast.invalidReason(server);
			if (invalid != null) {
				BigBangMod.LOGGER.debug("Pretty Black Hole cancelled at age {}: {}", cast.age, invalid);
				cancel(cast.owner);
				continue;
			}
			boolean finished = cast.tick(share);
			// lastChanged counts only blocks actually removed this tick, and consume stops at its
			// budget, so remaining never drops below zero.
			remaining -= cast.lastChanged;
			if (finished) {
				// The cast leaves ACTIVE before end so viewers get the end packet. transferToVoid
				// then takes over the caster.
				ACTIVE.remove(cast.owner);
				cast.end();
				transferToVoid(cast);
			}
		}
		// The loop runs over a copy because entries are removed inside it. Offline players are
		// skipped and keep their entry.
		for (var id : List.copyOf(RETURNS.keySet())) {
			var point = RETURNS.get(id);
			var p = server.method_3760().method_14602(id);
			if (p == null) {
				continue;
			}
			// The player reference is transient and null after loading from JSON, so it is
			// refreshed here for clear and restore.
			point.player = p;
			if (p.method_5805() && inVoid(p)) {
				hover(p);
				p.method_18799(class_243.field_1353);
				p.field_6037 = true;
				p.field_6017 = 0;
				// A hovering player who drifts below y 64 or above 256 is moved back to y 128,
				// keeping x, z and rotation.
				if (p.method_23318() < 64 || p.method_23318() > 256) {
					p.field_13987.method_14363(p.method_23317(), 128, p.method_23321(), p.method_36454(), p.method_36455());
				}
			} else {
				// A dead player, or one who is no longer in VOID, has their flags restored and the
				// point dropped and saved.
				point.restore(p);
				RETURNS.remove(id);
				save();
			}
		}
	}

	/**
	 * Sets method_5875 to true and forces both ability flags on. method_7355 is called only when a
	 * flag actually changed, so calling this every tick does not resend it each time.
	 */
	private static void hover(class_3222 p) {
		p.method_5875(true);
		p.field_6017 = 0;
		if (!p.method_31549().field_7478 || !p.method_31549().field_7479) {
			p.method_31549().field_7478 = true;
			p.method_31549().field_7479 = true;
			p.method_7355();
		}
	}

	/**
	 * If VOID is missing, the caster only gets flags restored and stays in place. Otherwise the
	 * point is saved before the teleport to 0.5, 128, 0.5, so the file already holds it when the
	 * player arrives.
	 */
	private static void transferToVoid(Cast cast) {
		var p = cast.player;
		var target = p.method_5682().method_3847(VOID);
		if (target == null) {
			cast.original.restore(p);
			return;
		}
		// Setting player here lets clear restore this point even before the next tick refreshes
		// the reference.
		cast.original.player = p;
		RETURNS.put(p.method_5667(), cast.original);
		save();
		p.method_14251(target, 0.5, 128, 0.5, p.method_36454(), p.method_36455());
		hover(p);
		p.method_7355();
		p.method_18799(class_243.field_1353);
		p.field_6037 = true;
		p.method_7353(class_2561.method_43470("Empty nighttime void. Crouch and use Pretty Black Hole to return."), true);
	}

	/**
	 * Returns false and keeps the point when there is no point, the player is not in VOID, or the
	 * stored world id resolves to no world. On success the player is teleported to the saved
	 * coordinates and rotation, flags are restored, the point is removed and saved, and a 10 tick
	 * cooldown is set.
	 */
	public static boolean returnFromVoid(class_3222 p) {
		load(p.method_5682());
		var point = RETURNS.get(p.method_5667());
		if (point == null || !inVoid(p)) {
			return false;
		}
		// point.world is the identifier string taken in the ReturnPoint constructor, rebuilt here
		// into a dimension key.
		var target = p.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(point.world)));
		if (target == null) {
			return false;
		}
		p.method_14251(target, point.x, point.y, point.z, point.yaw, point.pitch);
		point.restore(p);
		protectLanding(p, point);
		p.method_18799(class_243.field_1353);
		p.field_6037 = true;
		p.field_6017 = 0;
		RETURNS.remove(p.method_5667());
		save();
		p.method_7357().method_7906(BigBangMod.PRETTY_BLACK_HOLE, 10);
		return true;
	}

	/**
	 * Skipped for players who were flying or had no gravity at cast time. Otherwise it applies a
	 * 160 tick field_5906 effect, unless an existing one has amplifier above 0, is flagged by
	 * method_48559, or already has at least 160 ticks left.
	 */
	static void protectLanding(class_3222 p, ReturnPoint point) {
		if (point.flying || point.noGravity) {
			return;
		}
		var existing = p.method_6112(class_1294.field_5906);
		if (existing != null && (existing.method_5578() > 0 || existing.method_48559() || existing.method_5584() >= 160)) {
			return;
		}
		p.method_6092(new class_1293(class_1294.field_5906, 160, 0, false, false, false));
	}

	/**
	 * A read failure is logged and leaves RETURNS empty. savedPath is already set, so there is no
	 * retry until the path changes or clear runs.
	 */
	private static void load(MinecraftServer server) {
		var path = server.method_27050(class_5218.field_24188).resolve("pretty-black-hole-returns.json");
		if (path.equals(savedPath)) {
			return;
		}
		savedPath = path;
		RETURNS.clear();
		if (Files.isRegularFile(path)) {
			try (var reader = Files.newBufferedReader(path)) {
				// Gson yields null for an empty file, which is handled just below.
				Map<UUID, ReturnPoint> stored = GSON.fromJson(reader, new TypeToken<Map<UUID, ReturnPoint>>() {
				}.getType());
				if (stored != null) {
					RETURNS.putAll(stored);
				}
			} catch (Exception e) {
				BigBangMod.LOGGER.error("Unable to read Pretty Black Hole return positions", e);
			}
		}
	}

	/**
	 * Writing to a .tmp sibling and then moving it over the target means a failed write leaves the
	 * previous file in place. Errors are logged, not thrown.
	 */
	private static void save() {
		if (savedPath == null) {
			return;
		}
		try {
			Path temporary = savedPath.resolveSibling(savedPath.getFileName() + ".tmp");
			Files.writeString(temporary, GSON.toJson(RETURNS));
			Files.move(temporary, savedPath, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			BigBangMod.LOGGER.error("Unable to save Pretty Black Hole return positions", e);
		}
	}

	/**
	 * Gson-serialized snapshot of a player's spot and flight flags. player is transient, so it is
	 * not saved and is null after loading.
	 */
	static final class ReturnPoint {
		String world;
		double x, y, z;
		float yaw, pitch;
		boolean noGravity, allowFlying, flying;
		transient class_3222 player;

		ReturnPoint(class_3222 p) {
			world = p.method_51469().method_27983().method_29177().toString();
			x = p.method_23317();
			y = p.method_23318();
			z = p.method_23321();
			yaw = p.method_36454();
			pitch = p.method_36455();
			noGravity = p.method_5740();
			allowFlying = p.method_31549().field_7478;
			flying = p.method_31549().field_7479;
			player = p;
		}

		/**
		 * Restores only the three captured flags and resets field_6017; callers handle any
		 * teleport.
		 */
		void restore(class_3222 p) {
			p.method_5875(noGravity);
			p.method_31549().field_7478 = allowFlying;
			p.method_31549().field_7479 = flying;
			p.method_7355();
			p.field_6017 = 0;
		}
	}

	static final class Cast {
		/**
		 * id is random per cast and tags every packet; owner is the caster's UUID and the ACTIVE
		 * key.
		 */
		final UUID id = UUID.randomUUID(), owner;
		final class_3218 world;
		final class_3222 player;
		final class_243 center;
		final ReturnPoint original;
		final class_2338 ground;
		final long started;
		final Set<UUID> viewers = new HashSet<>();
		final ArrayDeque<Integer> deliveries = new ArrayDeque<>();
		final PrettyBlackHoleTerrain.Cursor terrain = new PrettyBlackHoleTerrain.Cursor();
		/**
		 * removed counts blocks taken from the world. consumed counts those whose delivery tick
		 * has passed and drives radius and phase. cinematicAge stays -1 until phase 1. lastChanged
		 * is reset each tick.
		 */
		int age, removed, consumed, cinematicAge = -1, lastChanged;
		boolean hovered;

		Cast(class_3222 p) {
			player = p;
			owner = p.method_5667();
			world = p.method_51469();
			// center sits 10 blocks above the caster, and terrain offsets are applied to ground,
			// the block below the caster's feet.
			center = p.method_19538().method_1031(0, 10, 0);
			ground = p.method_24515().method_10074();
			original = new ReturnPoint(p);
			started = world.method_8510();
		}

		boolean valid(MinecraftServer server) {
			return invalidReason(server) == null;
		}

		/**
		 * Returns the first failing check, or null to keep running. The identity check also fails
		 * when a different player object now holds this UUID.
		 */
		String invalidReason(MinecraftServer server) {
			if (!player.method_5805()) {
				return "caster is dead";
			}
			if (player.method_31481()) {
				return "caster is removed: " + player.method_35049();
			}
			if (player.method_51469() != world) {
				return "caster changed world to " + player.method_51469().method_27983().method_29177();
			}
			if (server.method_3760().method_14602(owner) != player) {
				return "caster missing or replaced in PlayerManager UUID lookup";
			}
			if (!world.method_22340(player.method_24515())) {
				return "caster chunk is unloaded at " + player.method_24515();
			}
			return null;
		}

		/**
		 * Order per tick: sync viewers, pull players after 20 ticks, then count arrived deliveries
		 * into consumed. The cast turns cinematic when phase reaches 1, which happens at 8192
		 * consumed or age 360. It returns true after CINEMATIC_TICKS cinematic ticks.
		 */
		boolean tick(int budget) {
			age++;
			lastChanged = 0;
			syncViewers();
			if (age >= 20) {
				pullPlayers();
			}
			// consume keeps deliveries sorted, so peeking at the head is enough.
			while (!deliveries.isEmpty() && deliveries.peekFirst() <= age) {
				deliveries.removeFirst();
				consumed++;
			}
			if (cinematicAge < 0 && PrettyBlackHoleMath.phase(age, consumed) == 1) {
				cinematicAge = 0;
			}
			if (cinematicAge >= 0) {
				hover(player);
				// The caster is pinned to the original spot and rotation and re-sent only on drift
				// above 1e-6 squared distance or any rotation change.
				if (player.method_5649(original.x, original.y, original.z) > 1.0E-6 || player.method_36454() != original.yaw || player.method_36455() != original.pitch) {
					player.field_13987.method_14363(original.x, original.y, original.z, original.yaw, original.pitch);
				}
				player.method_18799(class_243.field_1353);
				player.field_6037 = true;
				player.field_6017 = 0;
				cinematicAge++;
			} else {
				// Feeding starts after 20 ticks, needs a positive share and room below
				// CRITICAL_BLOCKS, and takes the smaller of the share and feedBudget.
				if (age >= 20 && BigBangMod.CONFIG.destroyTerrain && budget > 0 && removed < PrettyBlackHoleMath.CRITICAL_BLOCKS) {
					consume(Math.min(budget, PrettyBlackHoleMath.feedBudget(consumed)));
				}
				// Hovering starts once the caster is within 32 blocks (1024 squared) of the start
				// point above air, then sticks through the hovered flag. Falling speed is zeroed.
				if (hovered || player.method_5707(new class_243(original.x, original.y, original.z)) < 1024
						&& world.method_8320(player.method_24515().method_10074()).method_26215()) {
					hovered = true;
					hover(player);
					if (player.method_18798().field_1351 < 0) {
						player.method_18799(player.method_18798().method_18805(1, 0, 1));
					}
					player.field_6017 = 0;
				}
			}
			// Updates go out every third tick, plus at the first cinematic tick, so clients see
			// the phase change at once.
			if (age % 3 == 0 || cinematicAge == 1) {
				update();
			}
			return cinematicAge >= PrettyBlackHoleMath.CINEMATIC_TICKS;
		}

		/**
		 * horizon = max(1.5, 0.72 × radius): 1.5 at radius 1.2, and 7.2 at radius 10. Players
		 * inside it get the ultimate hit credited to the caster. Players up to 48 blocks away are
		 * pulled, and only if playerAllowed accepts them.
		 */
		private void pullPlayers() {
			double horizon = Math.max(1.5, PrettyBlackHoleMath.radius(consumed) * 0.72);
			for (var victim : List.copyOf(world.method_18456())) {
				if (!KiAbilityCombat.playerAllowed(player, victim, BigBangMod.CONFIG.affectPlayers) || !world.method_22340(victim.method_24515())) {
					continue;
				}
				var delta = center.method_1020(victim.method_5829().method_1005());
				double distance = delta.method_1033();
				if (distance > 48) {
					continue;
				}
				if (distance <= horizon) {
					KiAbilityCombat.ultimate(victim, world.method_48963().method_48815(player, player));
					continue;
				}
				victim.method_5848();
				// Pull speed rises 0.02 per block closer than 48, starting at 0.45. At distance 28
				// it is 0.85. The new velocity is 35% of the old plus the pull, capped at length
				// 1.8.
				double speed = Math.min(1.4, 0.45 + (48 - distance) * 0.02);
				var velocity = victim.method_18798().method_1021(0.35).method_1019(delta.method_1029().method_1021(speed));
				if (velocity.method_1033() > 1.8) {
					velocity = velocity.method_1029().method_1021(1.8);
				}
				victim.method_18799(velocity);
				victim.field_6037 = true;
				victim.field_6017 = 0;
				victim.field_13987.method_14364(new class_2743(victim));
			}
		}

		/**
		 * Scans at most budget × 16 + 128 positions, so a run of skipped positions cannot loop
		 * forever. It skips positions outside the height range, unloaded, or failing method_11952.
		 * It also skips states that are air, whose method_26227 check fails, that are tagged
		 * PROTECTED, or that report a negative method_26214 while destroyUnbreakable is off.
		 */
		private void consume(int budget) {
			record Debris(long pos, int state, int arrival) {
			}
			var debris = new ArrayList<Debris>();
			int scans = 0;
			while (lastChanged < budget && scans++ < budget * 16 + 128 && removed < PrettyBlackHoleMath.CRITICAL_BLOCKS) {
				var pos = next(PrettyBlackHoleMath.reach(consumed));
				if (pos == null) {
					break;
				}
				if (pos.method_10264() < world.method_31607() || pos.method_10264() >= world.method_31600() || !world.method_22340(pos) || !world.method_8621().method_11952(pos)) {
					continue;
				}
				var state = world.method_8320(pos);
				if (state.method_26215() || !state.method_26227().method_15769()
						|| state.method_26164(BigBangMod.PROTECTED)
						|| !BigBangMod.CONFIG.destroyUnbreakable && state.method_26214(world, pos) < 0) {
					continue;
				}
				// The id is read before the block is replaced, so the debris packet carries the
				// original state.
				int stateId = class_2248.field_10651.method_10206(state);
				if (state.method_31709()) {
					world.method_8544(pos);
				}
				// Flag value 18 as given; a refused set is not counted and uses no budget.
				if (!world.method_8652(pos, class_2246.field_10124.method_9564(), 18)) {
					continue;
				}
				lastChanged++;
				removed++;
				// Arrival is 66 to 86 ticks away, by distance to center.
				int arrival = age + PrettyBlackHoleMath.deliveryDelay(class_243.method_24953(pos).method_1022(center));
				deliveries.addLast(arrival);
				debris.add(new Debris(pos.method_10063(), stateId, arrival));
			}
			// A new arrival can come before ones queued on earlier ticks, for example age + 66
			// against an earlier age + 86, so the queue is re-sorted.
			if (!deliveries.isEmpty()) {
				var ordered = new ArrayList<Integer>(deliveries);
				Collections.sort(ordered);
				deliveries.clear();
				deliveries.addAll(ordered);
			}
			// One batched packet per recipient: cast id, count, then packed position, state id and
			// arrival for each piece.
			if (!debris.isEmpty()) {
				for (var p : recipients()) {
					var buf = PacketByteBufs.create();
					buf.method_10797(id);
					buf.method_10804(debris.size());
					for (var piece : debris) {
						buf.writeLong(piece.pos);
						buf.method_10804(piece.state);
						buf.method_10804(piece.arrival);
					}
					ServerPlayNetworking.send(p, BigBangMod.PBH_BLOCKS, buf);
				}
			}
		}

		/**
		 * Returns null once the cursor passes reach; offsets are relative to ground.
		 */
		private class_2338 next(int reach) {
			var offset = terrain.next(reach);
			return offset == null ? null : ground.method_10069(offset.x(), offset.y(), offset.z());
		}

		/**
		 * Only viewers who are still online and can receive PBH_START.
		 */
		private List<class_3222> recipients() {
			var out = new ArrayList<class_3222>();
			for (var id : viewers) {
				var p = world.method_8503().method_3760().method_14602(id);
				if (p != null && ServerPlayNetworking.canSend(p, BigBangMod.PBH_START)) {
					out.add(p);
				}
			}
			return out;
		}

		void syncViewers() {
			var near = new HashSet<UUID>();
			for (var p : world.method_18456()) {
				// The owner always counts as near; other players count when within 192 blocks
				// (36864 squared) of center.
				if (p.method_5667().equals(owner) || p.method_5707(center) <= 36864) {
					near.add(p.method_5667());
					// Only newly added viewers get the start packet: ids, center, start time, the
					// three constants, a fixed 1 and the dimension id, followed at once by an
					// update.
					if (viewers.add(p.method_5667()) && ServerPlayNetworking.canSend(p, BigBangMod.PBH_START)) {
						var buf = PacketByteBufs.create();
						buf.method_10797(id);
						buf.method_10797(owner);
						vec(buf, center);
						buf.writeLong(started);
						buf.method_10804(PrettyBlackHoleMath.FEED_TICKS);
						buf.method_10804(PrettyBlackHoleMath.CINEMATIC_TICKS);
						buf.method_10804(PrettyBlackHoleMath.CRITICAL_BLOCKS);
						buf.method_10804(1);
						buf.method_10812(world.method_27983().method_29177());
						ServerPlayNetworking.send(p, BigBangMod.PBH_START, buf);
						sendUpdate(p);
					}
				}
			}
			// Viewers no longer near get an end packet and are dropped; sendEnd ignores players
			// who are offline.
			for (var id : List.copyOf(viewers)) {
				if (!near.contains(id)) {
					sendEnd(world.method_8503().method_3760().method_14602(id));
					viewers.remove(id);
				}
			}
		}

		void update() {
			for (var p : recipients()) {
				sendUpdate(p);
			}
		}

		/**
		 * Layout: cast id, consumed, radius, cinematic flag, age, cinematicAge.
		 */
		private void sendUpdate(class_3222 p) {
			var buf = PacketByteBufs.create();
			buf.method_10797(id);
			buf.method_10804(consumed);
			buf.writeFloat((float) PrettyBlackHoleMath.radius(consumed));
			buf.method_10804(cinematicAge >= 0 ? 1 : 0);
			buf.method_10804(age);
			buf.method_10804(cinematicAge);
			ServerPlayNetworking.send(p, BigBangMod.PBH_UPDATE, buf);
		}

		/**
		 * Viewers are cleared after the end packets, so a later syncViewers would treat everyone
		 * as new.
		 */
		void end() {
			for (var p : recipients()) {
				sendEnd(p);
			}
			viewers.clear();
		}

		private void sendEnd(class_3222 p) {
			if (p != null && ServerPlayNetworking.canSend(p, BigBangMod.PBH_END)) {
				var buf = PacketByteBufs.create();
				buf.method_10797(id);
				ServerPlayNetworking.send(p, BigBangMod.PBH_END, buf);
			}
		}
	}

	/**
	 * Writes x, y, z in that order as doubles.
	 */
	private static void vec(class_2540 b, class_243 v) {
		b.writeDouble(v.field_1352);
		b.writeDouble(v.field_1351);
		b.writeDouble(v.field_1350);
	}
}
