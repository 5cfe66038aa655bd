/*
 * Drives Super Ghost end to end through a Start, which holds a server, a client, a player and a
 * mob, and also runs one pure check of SuperGhostMath. Each live test builds a fresh Start and
 * presses the item with use. It then advances ticks and reads the player's messages, the cooldown,
 * SuperGhostManager.ACTIVE and the packet kinds the client received. BigBangMod.CONFIG is shared
 * static state, so each test sets the fields it relies on before the ticks that read them. The
 * AfterEach hook stops the Start so the state of one test does not reach the next.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.bigbang.client.SuperGhostClient;
import host.Start;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Super Ghost Kamikaze, run as the start joins it. */
class SuperGhostTest {
	private Start start;

	/**
	 * This also runs after the pure math test, which never assigns start, so the null check is
	 * needed.
	 */
	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> received() {
		// Maps each received id through method_12832, keeps those starting with super_ghost and
		// drops repeats. The list shows which kinds arrived, in first-seen order, not how many:
		// many updates collapse into one super_ghost_update.
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("super_ghost")).distinct().toList();
	}

	@Test void theGhostsAreSummonedThenSentAtTheZombieAndHurtItAndTheClientFollows() {
		start = new Start();
		assertSame(BigBangMod.SUPER_GHOST, class_7923.field_41178.method_10223(BigBangMod.id("super_ghost")));
		assertNotNull(BuiltinItemRendererRegistry.INSTANCE.get(BigBangMod.SUPER_GHOST), "SuperGhostClient.initialize ran");
		// Damage 5 sets the bounds of the hit check below: more than 5 * 0.3 = 1.5 and at most 5.
		BigBangMod.CONFIG.superGhostDamage = 5;
		// The first use only summons. After SUMMON ticks the ready message has come and the client
		// holds ten ghosts.
		start.use(BigBangMod.SUPER_GHOST);
		start.tick(SuperGhostMath.SUMMON);
		assertEquals(List.of("message.bigbang100x.super_ghost_ready"), start.player.messages);
		assertEquals(10, SuperGhostClient.local().ghosts.length, "the client took START");
		start.use(BigBangMod.SUPER_GHOST);
		float hit = 0;
		// The second use launches. The loop runs at most 40 ticks and stops on the first tick
		// where the mob's method_6032 falls below 20, so hit is that first drop.
		for (int i = 0; i < 40 && hit == 0; i++) { start.tick(); hit = 20 - start.mob.method_6032(); }
		assertTrue(hit > 5 * 0.3 && hit <= 5, "a ghost that reaches it deals superGhostDamage, less off the centre: " + hit);
		// FLIGHT_LIMIT plus 60 ticks outlasts any flight, so the server has no cast left and the
		// client has dropped its local one.
		start.tick(SuperGhostMath.FLIGHT_LIMIT + 60);
		assertEquals(0, SuperGhostManager.activeCount());
		assertNull(SuperGhostClient.local(), "the client took END");
		assertEquals(List.of("super_ghost_start", "super_ghost_update", "super_ghost_end"), received());
	}

	@Test void theArmadaEmergesIntoTwoRanksAndSteersAtItsTargets() {
		// birth(i) is the tick ghost i starts to emerge. The check asks that the last ghost, COUNT
		// - 1, is done 18 ticks after its birth and no later than SUMMON.
		assertTrue(SuperGhostMath.birth(SuperGhostMath.COUNT - 1) + 18 <= SuperGhostMath.SUMMON, "every ghost has emerged by SUMMON");
		class_243 eye = new class_243(0, 2, 0), look = new class_243(0, 0, 1);
		// Eye at height 2 looking along +Z. Slot 2 at its birth tick sits at (0, 1.78, 0.4). At
		// tick 40 it sits 3.4 ahead with x 0. Slot 7 sits at 5.65, which is 3.4 + 2.25. An aim
		// straight up is replaced by +Z, giving 3.4 - 0.56 for slot 0.
		assertEquals(new class_243(0, 1.78, 0.4), SuperGhostMath.formation(eye, look, 2, SuperGhostMath.birth(2)), "born at the mouth");
		class_243 home = SuperGhostMath.formation(eye, look, 2, 40);
		assertEquals(0, home.field_1352, 1e-9);
		assertEquals(3.4, home.field_1350, 1e-9, "the middle of the front rank sits 3.4 ahead");
		assertEquals(5.65, SuperGhostMath.formation(eye, look, 7, 60).field_1350, 1e-9, "the back rank 2.25 behind it");
		assertEquals(3.4 - 0.56, SuperGhostMath.formation(eye, new class_243(0, 1, 0), 0, 60).field_1350, 1e-9, "looking straight up falls back to +Z");
		class_243 target = new class_243(0, 0, 30);
		// When the second and third arguments coincide the result is zero. From rest with zeros,
		// the first turn has length 0.38 * 0.23 = 0.0874. With 1 and 100 as the last arguments it
		// keeps the cruise vector (0, 0, 1.36) aimed straight at the target.
		assertEquals(class_243.field_1353, SuperGhostMath.steer(new class_243(1, 0, 0), target, target, 0, 5));
		assertEquals(0.38 * 0.23, SuperGhostMath.steer(class_243.field_1353, class_243.field_1353, target, 0, 0).method_1033(), 1e-9, "a slow first turn");
		class_243 cruise = new class_243(0, 0, 1.36);
		assertTrue(SuperGhostMath.steer(cruise, class_243.field_1353, target, 1, 100).method_1022(cruise) < 1e-9, "straight at the target at full speed once the arc has faded");
		// With 0 and 0 the result is -1. The pairs (3, 3), (4, 3) and (9, 20) give 0, 1 and 9.
		assertEquals(-1, SuperGhostMath.targetSlot(0, 0));
		assertEquals(0, SuperGhostMath.targetSlot(3, 3));
		assertEquals(1, SuperGhostMath.targetSlot(4, 3));
		assertEquals(9, SuperGhostMath.targetSlot(9, 20));
	}

	@Test void aSecondUseLaunchesOnlyAfterTheSummonAndOnlyOnce() {
		start = new Start();
		start.use(BigBangMod.SUPER_GHOST);
		// Half of SUMMON in, the caster is frozen. A use at this point leaves commanded at -1 and
		// sends no message.
		start.tick(SuperGhostMath.SUMMON / 2);
		assertTrue(LegendaryAbilities.frozen(start.player), "the caster stands still while summoning");
		start.use(BigBangMod.SUPER_GHOST);
		SuperGhostManager.Cast cast = SuperGhostManager.ACTIVE.get(start.player.method_5667());
		assertEquals(-1, cast.commanded, "too early to launch");
		assertEquals(List.of(), start.player.messages);
		// Together with the first half this is one tick short of SUMMON when SUMMON is even. The
		// next tick brings the ready message and frees the caster.
		start.tick(SuperGhostMath.SUMMON / 2 - 1);
		assertEquals(List.of(), start.player.messages, "ready only at SUMMON");
		start.tick();
		assertFalse(LegendaryAbilities.frozen(start.player));
		assertFalse(start.player.method_7357().method_7904(BigBangMod.SUPER_GHOST), "summoning costs no cooldown");
		// The launch stamps commanded with a tick of 0 or more, aims ghost 9 at the mob and starts
		// the cooldown. A later use must leave commanded unchanged and the cast count at 1.
		start.use(BigBangMod.SUPER_GHOST);
		long launched = cast.commanded;
		assertTrue(launched >= 0);
		assertSame(start.mob, cast.ghosts[9].target);
		assertTrue(start.player.method_7357().method_7904(BigBangMod.SUPER_GHOST), "the launch starts the cooldown");
		start.tick();
		start.use(BigBangMod.SUPER_GHOST);
		assertEquals(launched, cast.commanded, "a launched armada is not sent again");
		assertEquals(1, SuperGhostManager.activeCount());
	}

	@Test void withNoTargetInRangeTheGhostsWaitAndThePlayerIsToldTheMiss() {
		start = new Start();
		// With range 8, moving the mob to z 12.5 puts it out of reach. The launch is refused with
		// a miss, commanded stays -1 and no cooldown starts.
		BigBangMod.CONFIG.superGhostRange = 8;
		start.mob.method_30634(0.5, 1, 12.5);
		start.use(BigBangMod.SUPER_GHOST);
		start.tick(SuperGhostMath.SUMMON);
		start.use(BigBangMod.SUPER_GHOST);
		assertEquals(List.of("message.bigbang100x.super_ghost_ready", "message.bigbang100x.super_ghost_miss"), start.player.messages);
		assertEquals(-1, SuperGhostManager.ACTIVE.get(start.player.method_5667()).commanded);
		assertFalse(start.player.method_7357().method_7904(BigBangMod.SUPER_GHOST), "a miss costs no cooldown");
		// A zombie at (3.5, 1, 4.5) is well inside range 8. The next use hands it to ghost 0 of
		// the same waiting cast.
		class_1308 near = class_1299.ZOMBIE.method_5883(start.server.method_30002());
		near.method_5808(3.5, 1, 4.5, 0, 0);
		start.server.method_30002().method_8649(near);
		start.use(BigBangMod.SUPER_GHOST);
		assertSame(near, SuperGhostManager.ACTIVE.get(start.player.method_5667()).ghosts[0].target, "the waiting ghosts take the next target");
	}
}
