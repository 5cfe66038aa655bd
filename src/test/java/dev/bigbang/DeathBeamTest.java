/*
 * Tests for the Multi Death Beam. They spawn zombies around the player, cast, and tick through the
 * warmup and the end. The checks cover kills, the death_ ids the client receives, the client's
 * cast state and the cooldown. Target choice is checked by distance and by player settings, and
 * the beam geometry is checked directly against DeathBeamMath. A test that stops and restarts the
 * harness shows that both the server and the client forget a cast when the world is left.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.bigbang.client.DeathBeamClient;
import host.Start;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Multi Death Beam: ten beams cast at the living targets in front of the player. */
class DeathBeamTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> death() {
		// Only death_ ids are kept, and each only once, so repeated updates count once while
		// first-arrival order is kept.
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("death_")).distinct().toList();
	}

	/**
	 * Spawns a zombie at y 1, facing yaw 180, at the given x and z.
	 */
	private class_1308 zombie(double x, double z) {
		class_3218 world = start.server.method_30002();
		class_1308 mob = class_1299.ZOMBIE.method_5883(world);
		mob.method_5808(x, 1, z, 180, 0);
		world.method_8649(mob);
		return mob;
	}

	@Test void theBeamsAreCastAtTheTargetsAndKillThemThenTheCooldownHolds() {
		start = new Start();
		class_1308 second = zombie(-4.5, 10.5);
		start.use(Start.item("multi_death_beam"));
		// No target is hurt by the end of the warmup, and the client has only the start and an
		// update.
		start.tick(DeathBeamMath.WARMUP);
		assertTrue(start.mob.method_5805() && second.method_5805(), "nothing is hurt during the charge");
		assertEquals(List.of("death_start", "death_update"), death());
		assertNotNull(DeathBeamClient.casting(start.player.method_5667()), "the client shows the cast");
		// Two ticks past END is enough for both kills and the end id.
		start.tick(DeathBeamMath.END - DeathBeamMath.WARMUP + 2);
		assertTrue(start.mob.method_31481() && second.method_31481(), "both targets are killed");
		assertEquals(List.of("death_start", "death_update", "death_end"), death());
		assertNull(DeathBeamClient.casting(start.player.method_5667()));
		assertEquals(0, DeathBeamManager.activeCount());
		assertTrue(start.player.method_7357().method_7904(BigBangMod.MULTI_DEATH_BEAM));
		zombie(0.5, 6.5);
		// A fresh target in sight still starts nothing while the cooldown is set.
		start.use(BigBangMod.MULTI_DEATH_BEAM);
		assertEquals(0, DeathBeamManager.activeCount(), "the cooldown holds the item");
		// The cooldown is still set at this point and clears on the next tick.
		start.tick(BigBangMod.CONFIG.deathBeamCooldownTicks - 131);
		assertTrue(start.player.method_7357().method_7904(BigBangMod.MULTI_DEATH_BEAM));
		start.tick();
		assertFalse(start.player.method_7357().method_7904(BigBangMod.MULTI_DEATH_BEAM), "for deathBeamCooldownTicks");
	}

	@Test void leavingAWorldEndsItsCastsOnTheServerAndTheClient() {
		start = new Start();
		start.tick(30);
		start.use(BigBangMod.MULTI_DEATH_BEAM);
		start.tick(5);
		start.stop();
		assertEquals(0, DeathBeamManager.activeCount());
		// In the next world the clock starts again, earlier than the cast the client last saw.
		start = new Start();
		start.use(BigBangMod.MULTI_DEATH_BEAM);
		start.tick();
		// The client's cast now starts at tick 0 of the new world, rather than keeping the earlier
		// cast.
		assertEquals(0, DeathBeamClient.casting(start.player.method_5667()).started);
	}

	@Test void withNoTargetThePlayerIsToldOfTheMissAndNothingCools() {
		start = new Start();
		start.mob.method_31472();
		start.use(BigBangMod.MULTI_DEATH_BEAM);
		start.tick();
		assertEquals(List.of("message.bigbang100x.death_beam_miss"), start.player.messages);
		assertEquals(List.of(), death());
		// A miss sets no cooldown, and no death_ id is sent.
		assertFalse(start.player.method_7357().method_7904(BigBangMod.MULTI_DEATH_BEAM));
	}

	@Test void targetsAreTheTenNearestLivingMobsAndAllowedPlayersWithinFifty() {
		start = new Start();
		List<class_1309> near = new ArrayList<>(List.of(start.mob));
		// The ten added zombies stand at z 11.5 through 38.5, three blocks apart. With the start's
		// zombie that makes eleven candidates.
		for (int i = 1; i <= 10; i++) near.add(zombie(0.5, 8.5 + 3 * i));
		class_1308 far = zombie(0.5, 52);
		List<class_1309> targets = DeathBeamManager.targets(start.player);
		// Only the nearest ten are kept, so the zombie at z 38.5 is dropped.
		assertEquals(near.subList(0, 10), targets, "nearest first, at most ten");
		for (int i = 1; i < near.size(); i++) near.get(i).method_31472();
		// With the added zombies removed, the one at z 52 is alive but beyond 50 blocks, so only
		// the start's zombie remains.
		assertEquals(List.of(start.mob), DeathBeamManager.targets(start.player), "none past 50 blocks");
		assertTrue(far.method_5805());
		class_3222 other = start.server.join(new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes(StandardCharsets.UTF_8)), "Other"));
		other.method_5808(0.5, 1, 4.5, 180, 0);
		// The joined player at z 4.5 is nearer than the zombie, so he comes first.
		assertEquals(List.of(other, start.mob), DeathBeamManager.targets(start.player));
		BigBangMod.CONFIG.affectPlayers = false;
		assertEquals(List.of(start.mob), DeathBeamManager.targets(start.player), "players only when affectPlayers");
	}

	@Test void deathBeamMath() {
		// Beams 0 to 2 run 20, 32 and 44 ticks, the others 22 to 44.
		assertEquals(List.of(20, 32, 44, 43, 27), List.of(0, 1, 2, 3, 4).stream().map(DeathBeamMath::duration).toList());
		for (int i = 0; i < DeathBeamMath.COUNT; i++) assertTrue(DeathBeamMath.duration(i) >= 20 && DeathBeamMath.duration(i) <= 44);
		// The right of a look along +z is -x; a vertical look falls back to -x.
		assertEquals(new class_243(-1, 0, 0), DeathBeamMath.right(new class_243(0, 0, 1)));
		assertEquals(new class_243(-1, 0, 0), DeathBeamMath.right(new class_243(0, 1, 0)));
		// Beams 0 to 4 leave from one hand, 5 to 9 from the other, below and ahead of the eye.
		class_243 eye = new class_243(0, 10, 0), aim = new class_243(0, 0, 1);
		for (int i = 0; i < 10; i++) {
			class_243 hand = DeathBeamMath.handOrigin(eye, aim, i);
			assertEquals(i < 5 ? 1 : -1, Math.signum(hand.field_1352), "beam " + i);
			// Each hand starts below the eye and exactly 0.88 ahead of it along z.
			assertTrue(hand.field_1351 < 10 && hand.field_1350 == 0.88);
		}
		// Each path runs from the hand to the target, clamped at both ends, and bows out to its own
		// side and upward on the way.
		class_243 from = new class_243(0, 10, 1), target = new class_243(0, 10, 31);
		for (int i : new int[] {0, 7}) {
			// A t below 0 clamps to the hand, and t of 1 or more clamps to the target.
			assertEquals(from, DeathBeamMath.path(from, aim, target, i, -0.5));
			assertEquals(0, DeathBeamMath.path(from, aim, target, i, 1).method_1022(target), 1e-9);
			assertEquals(0, DeathBeamMath.path(from, aim, target, i, 3).method_1022(target), 1e-9);
			class_243 middle = DeathBeamMath.path(from, aim, target, i, 0.5);
			assertEquals(i < 5 ? 1 : -1, Math.signum(middle.field_1352), "beam " + i);
			assertTrue(middle.field_1351 > 12 && middle.field_1350 > 1 && middle.field_1350 < 31);
		}
	}
}
