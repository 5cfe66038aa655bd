/*
 * Runs a targeted, charged strike on the server, from the moment it is cast until it is removed.
 * cast picks a victim along the caster's view and adds a Cast to the shared ACTIVE list. Each
 * server tick, tick moves every cast through its phases by age in world ticks. The charge phase
 * holds the caster at the anchor. The flight phase holds the target while a projectile follows
 * StardustBreakerMath.path, hitting entities it crosses. Impact deals area damage and queues a
 * crater, then a tail runs until END. Clients get START when within range, UPDATE at launch,
 * IMPACT, and STOP when the cast ends or they leave range.
 */
package dev.bigbang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

public final class StardustBreakerManager {
	/**
	 * Packet channel ids for the client side; the payload layouts are written by syncViewers,
	 * tick, impact and finish.
	 */
	public static final class_2960 START = BigBangMod.id("stardust_breaker_start");
	public static final class_2960 UPDATE = BigBangMod.id("stardust_breaker_update");
	public static final class_2960 IMPACT = BigBangMod.id("stardust_breaker_impact");
	public static final class_2960 STOP = BigBangMod.id("stardust_breaker_stop");
	/**
	 * Static state shared by every query and tick; entries are removed through an iterator in tick
	 * and cancel so the loops can drop casts as they go.
	 */
	private static final List<Cast> ACTIVE = new ArrayList<>();

	/**
	 * One strike in progress; the final fields are captured at cast time so the path stays fixed
	 * even if the caster later turns.
	 */
	static final class Cast {
		final UUID id = UUID.randomUUID();
		final class_3222 owner;
		final class_3218 world;
		final class_243 anchor;
		final class_243 eye;
		final class_243 origin;
		final class_243 aim;
		final class_1309 target;
		final long start;
		final boolean right;
		/**
		 * Chest point of the target, 0.55 of its height above its feet; refreshed during charge
		 * and fixed once launched.
		 */
		class_243 contact;
		/**
		 * End of the last flight segment; each flight tick raycasts and sweeps from here to the
		 * next path point.
		 */
		class_243 previous;
		boolean launched;
		boolean struck;
		boolean lethal;
		/**
		 * UUIDs already damaged, shared by the flight sweep and impact so each entity is hurt at
		 * most once per cast.
		 */
		final Set<UUID> touched = new HashSet<>();
		/**
		 * Players that were sent START, so syncViewers can send STOP once when they move out of
		 * range.
		 */
		final Set<UUID> viewers = new HashSet<>();
		/**
		 * Block positions queued by impact and consumed a budgeted number per tick by terrain.
		 */
		final ArrayDeque<class_2338> terrain = new ArrayDeque<>();

		Cast(class_3222 caster, class_1309 target) {
			owner = caster;
			world = caster.method_51469();
			anchor = caster.method_19538();
			eye = caster.method_33571();
			aim = class_243.method_1030(caster.method_36455(), caster.method_36454()).method_1029();
			right = caster.method_6068() == class_1306.field_6183;
			// The hand pose at age CHARGE, so the projectile starts where the throwing hand is at
			// launch.
			origin = StardustBreakerMath.hand(eye, aim, 60, right);
			this.target = target;
			if (target instanceof class_3222) KiAbilityCombat.fighter(target, id);
			contact = target.method_19538().method_1031(0, target.method_17682() * 0.55, 0);
			previous = origin;
			// World time at cast; age is measured from it, so the phase checks depend on world
			// time moving forward.
			start = world.method_8510();
		}

		long age() {
			return world.method_8510() - start;
		}
	}

	public static boolean casting(UUID id) {
		return ACTIVE.stream().anyMatch(c -> c.owner.method_5667().equals(id));
	}

	public static boolean reserves(class_1297 entity) {
		// True from cast until IMPACT (ages 0 to 91) for a living target in the cast's world.
		return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c -> c.target == entity && entity.method_37908() == c.world && c.age() < StardustBreakerMath.IMPACT);
	}

	public static boolean frozen(class_1297 entity) {
		// The owner is frozen for ages 0 to 67; the target is frozen for ages 60 to 91, its flight
		// window.
		return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c -> entity.method_37908() == c.world && ((c.owner == entity && c.age() < StardustBreakerMath.CHARGE + 8) || (c.target == entity && c.age() >= StardustBreakerMath.CHARGE && c.age() < StardustBreakerMath.IMPACT)));
	}

	public static class_243 anchor(class_1297 entity) {
		for (Cast c : ACTIVE) {
			if (c.owner == entity && frozen(entity)) return c.anchor;
			// The contact point is lowered by the same 0.55 of height, which turns it back into
			// the feet position that hold uses.
			if (c.target == entity && frozen(entity)) return c.contact.method_1031(0, -entity.method_17682() * 0.55, 0);
		}
		// Falls back to the entity's own position when no cast is freezing it.
		return entity.method_19538();
	}

	public static int activeCount() {
		return ACTIVE.size();
	}

	static Cast active(UUID owner) {
		// Returns the first cast owned by that UUID, or null.
		return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(owner)).findFirst().orElse(null);
	}

	public static int jobs() {
		return (int) ACTIVE.stream().filter(c -> !c.terrain.isEmpty()).count();
	}

	/**
	 * Sends STOP for each cast the owner has and removes it.
	 */
	public static void cancel(UUID owner) {
		Iterator<Cast> it = ACTIVE.iterator();
		while (it.hasNext()) {
			Cast c = it.next();
			if (c.owner.method_5667().equals(owner)) {
				finish(c);
				it.remove();
			}
		}
	}

	public static void clear() {
		for (Cast c : ACTIVE) finish(c);
		ACTIVE.clear();
	}

	private static boolean eligible(class_3222 caster, class_1309 e) {
		// Allows only living, non-removed, non-spectator, vulnerable, non-teammate, untamed mobs
		// or players; players must also pass the configured player check.
		return e != caster && e.method_5805() && !e.method_31481() && !e.method_7325() && !e.method_5655() && !e.method_5722(caster) && !(e instanceof class_1321 tame && tame.method_6181()) && (e instanceof class_1308 || e instanceof class_1657) && (!(e instanceof class_1657 player) || KiAbilityCombat.playerAllowed(caster, player, BigBangMod.CONFIG.affectPlayers));
	}

	/**
	 * Scores entities near the view ray and returns the one with the lowest score. Blocks limit
	 * the reach. For example, an entity 10 along the ray and 0.5 off it has a tolerance of
	 * max(1.1, 0.75) and a rank of 2 + 1 = 3. One 20 along and 1.4 off has a tolerance of 1.5 and
	 * a rank of 7.6.
	 */
	public static class_1309 target(class_3222 caster) {
		class_243 origin = caster.method_33571();
		class_243 aim = class_243.method_1030(caster.method_36455(), caster.method_36454());
		class_243 end = origin.method_1019(aim.method_1021(BigBangMod.CONFIG.stardustBreakerRange));
		class_3965 wall = caster.method_37908().method_17742(new class_3959(origin, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
		// The reach is the distance to the first block hit, or the full configured range when the
		// ray misses.
		double max = wall.method_17783() == class_239.class_240.field_1333 ? origin.method_1022(end) : origin.method_1022(wall.method_17784());
		class_1309 best = null;
		double score = Double.POSITIVE_INFINITY;
		for (class_1309 e : caster.method_37908().method_8390(class_1309.class, caster.method_5829().method_1014(BigBangMod.CONFIG.stardustBreakerRange), v -> eligible(caster, v) && !LegendaryAbilities.reserved(v))) {
			class_243 d = e.method_19538().method_1031(0, e.method_17682() * 0.55, 0).method_1020(origin);
			double along = d.method_1026(aim);
			double off = d.method_1020(aim.method_1021(along)).method_1033();
			if (d.method_1033() <= BigBangMod.CONFIG.stardustBreakerRange && along > 0 && along <= max + 0.8 && off <= Math.max(1.1, along * 0.075) && caster.method_6057(e) && caster.method_51469().method_22340(e.method_24515()) && caster.method_37908().method_8621().method_11952(e.method_24515())) {
				double rank = off * 4 + along * 0.1;
				if (rank < score) {
					score = rank;
					best = e;
				}
			}
		}
		return best;
	}

	public static boolean cast(class_3222 caster) {
		// Refuses while the caster is busy, frozen or on cooldown, or when the global
		// LegendaryAbilities count has reached the configured maximum.
		if (caster.method_7325() || !caster.method_5805() || LegendaryAbilities.busy(caster) || LegendaryAbilities.frozen(caster) || caster.method_7357().method_7904(BigBangMod.STARDUST_BREAKER) || LegendaryAbilities.activeCount() >= BigBangMod.CONFIG.maxConcurrentBlasts) return false;
		class_1309 victim = target(caster);
		if (victim == null) {
			caster.method_7353(class_2561.method_43471("message.bigbang100x.stardust_breaker_miss"), true);
			return false;
		}
		Cast c = new Cast(caster, victim);
		ACTIVE.add(c);
		// The cooldown starts only after a target is found, so a miss costs nothing but the
		// message.
		caster.method_7357().method_7906(BigBangMod.STARDUST_BREAKER, BigBangMod.CONFIG.stardustBreakerCooldownTicks);
		syncViewers(c);
		return true;
	}

	public static void tick(MinecraftServer server) {
		tick(server, BigBangMod.CONFIG.blocksPerTick);
	}

	public static void tick(MinecraftServer server, int terrainBudget) {
		// Splits the terrain budget evenly by integer division; for example 250 across 3 casts
		// gives 83 each, and terrain then caps this at 100.
		int budget = Math.max(0, terrainBudget) / Math.max(1, ACTIVE.size());
		Iterator<Cast> it = ACTIVE.iterator();
		while (it.hasNext()) {
			Cast c = it.next();
			long age = c.age();
			// Ends the cast in several cases: the owner dies, turns spectator, changes world or is
			// no longer the current player object for its UUID, or the cast runs past END. Before
			// impact it also ends if the target becomes ineligible, leaves the world, chunk or
			// border, or gets farther than 1.2 times the range (1.44 on squared distances).
			if (age < 0 || !c.owner.method_5805() || c.owner.method_7325() || c.owner.method_37908() != c.world || server.method_3760().method_14602(c.owner.method_5667()) != c.owner || age > StardustBreakerMath.END || (!c.struck && (!eligible(c.owner, c.target) || c.target.method_37908() != c.world || !c.world.method_22340(c.target.method_24515()) || !c.world.method_8621().method_11952(c.target.method_24515()) || c.owner.method_5858(c.target) > BigBangMod.CONFIG.stardustBreakerRange * BigBangMod.CONFIG.stardustBreakerRange * 1.44))) {
				finish(c);
				it.remove();
				continue;
			}
			// Runs every tick so players who enter or leave the 160-block radius get START or
			// STOP.
			syncViewers(c);
			// Holds the caster for 8 ticks past launch, ages 0 to 67.
			if (age < StardustBreakerMath.CHARGE + 8) hold(c.owner, c.anchor, c.world);
			if (age < StardustBreakerMath.CHARGE) c.contact = c.target.method_19538().method_1031(0, c.target.method_17682() * 0.55, 0);
			// Runs once: it fixes the contact point and sends UPDATE to every player in the world,
			// not only to viewers.
			if (age >= StardustBreakerMath.CHARGE && !c.launched) {
				c.launched = true;
				c.contact = c.target.method_19538().method_1031(0, c.target.method_17682() * 0.55, 0);
				for (class_3222 viewer : c.world.method_18456()) {
					class_2540 b = PacketByteBufs.create();
					b.method_10797(c.id);
					vec(b, c.contact);
					ServerPlayNetworking.send(viewer, UPDATE, b);
				}
			}
			if (age >= StardustBreakerMath.CHARGE && age < StardustBreakerMath.IMPACT) {
				hold(c.target, c.contact.method_1031(0, -c.target.method_17682() * 0.55, 0), c.world);
				class_243 next = StardustBreakerMath.path(c.origin, c.contact, c.aim, age);
				// Ends the cast if the next path point is unloaded or outside the world border.
				if (!c.world.method_22340(class_2338.method_49638(next)) || !c.world.method_8621().method_11952(class_2338.method_49638(next))) {
					finish(c);
					it.remove();
					continue;
				}
				// Any block between the last and next points ends the cast. Zero-length segments
				// skip the raycast; at age 60 path returns origin, which equals previous.
				if (c.previous.method_1025(next) > 1.0E-5 && c.world.method_17742(new class_3959(c.previous, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c.owner)).method_17783() != class_239.class_240.field_1333) {
					finish(c);
					it.remove();
					continue;
				}
				// A coarse box around the segment gathers bystanders; each is then tested
				// precisely against its own box grown by 0.32.
				for (class_1309 victim : c.world.method_8390(class_1309.class, new class_238(c.previous, next).method_1014(0.38), v -> v != c.target && eligible(c.owner, v) && !LegendaryAbilities.reserved(v) && !c.touched.contains(v.method_5667()))) {
					class_238 box = victim.method_5829().method_1014(0.32);
					if (!box.method_1006(c.previous) && box.method_992(c.previous, next).isEmpty() && !box.method_1006(next)) continue;
					c.touched.add(victim.method_5667());
					// Bystanders struck in flight take 20 percent of the configured damage.
					KiAbilityCombat.damage(victim, c.world.method_48963().method_48815(c.owner, c.owner), BigBangMod.CONFIG.stardustBreakerDamage * 0.2F, c.id, BigBangMod.CONFIG.stardustBreakerDamage);
					// Horizontal knockback along the aim with a fixed upward push; field_6037 is
					// set so the velocity change is sent to clients.
					victim.method_5762(c.aim.field_1352 * 0.6, 0.2, c.aim.field_1350 * 0.6);
					victim.field_6037 = true;
				}
				c.previous = next;
			}
			if (age >= StardustBreakerMath.IMPACT && !c.struck) {
				c.struck = true;
				impact(c);
			}
			// Runs for every remaining cast each tick, so crater blocks keep clearing through the
			// tail until END.
			terrain(c, budget);
		}
	}

	private static void impact(Cast c) {
		// The target is let through even when reserved, since this cast is what reserves it.
		for (class_1309 victim : c.world.method_8390(class_1309.class, new class_238(c.contact, c.contact).method_1014(3.5), v -> eligible(c.owner, v) && (v == c.target || !LegendaryAbilities.reserved(v)) && !c.touched.contains(v.method_5667()))) {
			// A bystander counts only if its feet are within about 2.83 blocks of the contact
			// point (squared distance under 8) and the line from there to its chest is clear of
			// blocks.
			if (victim != c.target && (!(victim.method_19538().method_1025(c.contact) < 8 && c.world.method_17742(new class_3959(c.contact, victim.method_19538().method_1031(0, victim.method_17682() * 0.55, 0), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c.owner)).method_17783() == class_239.class_240.field_1333))) continue;
			c.touched.add(victim.method_5667());
			// The target takes full damage and others take 20 percent; anyone already struck in
			// flight is filtered out through touched.
			KiAbilityCombat.damage(victim, c.world.method_48963().method_48815(c.owner, c.owner), victim == c.target ? BigBangMod.CONFIG.stardustBreakerDamage : BigBangMod.CONFIG.stardustBreakerDamage * 0.2F, c.id, BigBangMod.CONFIG.stardustBreakerDamage);
			class_243 away = victim.method_19538().method_1020(c.contact).method_1029();
			if (victim.method_5805()) {
				victim.method_5762(away.field_1352 * 0.9, 0.45, away.field_1350 * 0.9);
				victim.field_6037 = true;
			}
		}
		// Checked after the damage loop, so lethal means this impact left the target dead.
		c.lethal = !c.target.method_5805();
		if (c.lethal && c.target instanceof class_1308) c.target.field_6213 = -20;
		for (class_3222 viewer : c.world.method_18456()) {
			class_2540 b = PacketByteBufs.create();
			b.method_10797(c.id);
			b.writeBoolean(c.lethal);
			ServerPlayNetworking.send(viewer, IMPACT, b);
		}
		if (BigBangMod.CONFIG.destroyTerrain) {
			class_2338 centre = class_2338.method_49638(c.contact);
			// Queues a flattened half-ellipsoid. (3,0,0) gives 9 and is in; (3,0,1) gives 10 and
			// is out. (0,-2,0) gives 6.4 and is in; (0,-3,0) gives 14.4 and is out. So the crater
			// goes at most 2 below the centre.
			for (int x = -3; x <= 3; x++) for (int y = -3; y <= 0; y++) for (int z = -3; z <= 3; z++) if (x * x + z * z + y * y * 1.6 < 10) c.terrain.add(centre.method_10069(x, y, z));
		}
	}

	private static void hold(class_1297 entity, class_243 position, class_3218 world) {
		// Does nothing when the entity is in another world or the position is unloaded.
		if (entity.method_37908() != world || !world.method_22340(class_2338.method_49638(position))) return;
		entity.method_18799(class_243.field_1353);
		entity.field_6017 = 0;
		// Moves the entity only if it drifted more than 0.01 blocks. Players go through their
		// network handler so their client is corrected; other entities are moved directly.
		if (entity.method_19538().method_1025(position) > 0.0001) {
			if (entity instanceof class_3222 player) player.field_13987.method_14363(position.field_1352, position.field_1351, position.field_1350, player.method_36454(), player.method_36455());
			else entity.method_30634(position.field_1352, position.field_1351, position.field_1350);
		}
		entity.field_6037 = true;
	}

	private static void terrain(Cast c, int budget) {
		// At most 100 blocks per cast per tick, whatever the budget.
		int cap = Math.min(100, budget);
		for (int i = 0; i < cap && !c.terrain.isEmpty(); i++) {
			class_2338 pos = c.terrain.remove();
			// Skipped positions are still removed from the queue. These are ones that are
			// unloaded, outside the border, spawn-protected for the owner, or outside the world's
			// height range.
			if (!c.world.method_22340(pos) || !c.world.method_8621().method_11952(pos) || c.world.method_8503().method_3785(c.world, pos, c.owner) || pos.method_10264() < c.world.method_31607() || pos.method_10264() >= c.world.method_31600()) continue;
			class_2680 state = c.world.method_8320(pos);
			// Leaves air, PROTECTED-tagged blocks, blocks with block entities, blocks of negative
			// hardness and three specific blocks; any other block becomes air.
			if (!state.method_26215() && !state.method_26164(BigBangMod.PROTECTED) && !state.method_31709() && !(state.method_26214(c.world, pos) < 0) && !state.method_27852(class_2246.field_9987) && !state.method_27852(class_2246.field_10027) && !state.method_27852(class_2246.field_10398)) c.world.method_8652(pos, class_2246.field_10124.method_9564(), 18);
		}
	}

	private static void syncViewers(Cast c) {
		for (class_3222 viewer : c.world.method_18456()) {
			// 25600 is 160 squared, so this is a 160-block radius around the caster.
			if (viewer.method_5858(c.owner) < 25600) {
				// START carries the full state, including struck and lethal, so a player who
				// arrives late can show the current phase.
				if (c.viewers.add(viewer.method_5667())) {
					class_2540 b = PacketByteBufs.create();
					b.method_10797(c.id);
					b.method_10797(c.owner.method_5667());
					b.writeLong(c.start);
					b.method_10804(c.target.method_5628());
					b.method_10797(c.target.method_5667());
					b.writeFloat(c.target.method_17681());
					b.writeFloat(c.target.method_17682());
					b.writeBoolean(c.right);
					vec(b, c.eye);
					vec(b, c.origin);
					vec(b, c.aim);
					vec(b, c.contact);
					b.writeBoolean(c.struck);
					b.writeBoolean(c.lethal);
					ServerPlayNetworking.send(viewer, START, b);
				}
			} else if (c.viewers.remove(viewer.method_5667())) {
				class_2540 b = PacketByteBufs.create();
				b.method_10797(c.id);
				ServerPlayNetworking.send(viewer, STOP, b);
			}
		}
	}

	/**
	 * Sends STOP to every player in the world, whether or not they were viewers. It does not touch
	 * ACTIVE; callers remove the cast themselves.
	 */
	private static void finish(Cast c) {
		for (class_3222 viewer : c.world.method_18456()) {
			class_2540 b = PacketByteBufs.create();
			b.method_10797(c.id);
			ServerPlayNetworking.send(viewer, STOP, b);
		}
	}

	/**
	 * Writes x, y, z as doubles, in that order.
	 */
	private static void vec(class_2540 b, class_243 p) {
		b.writeDouble(p.field_1352);
		b.writeDouble(p.field_1351);
		b.writeDouble(p.field_1350);
	}
}
