/*
 * Drives Time Skip through a Start. A use aims at start.mob, holds it and the caster through a
 * window, strikes on RETURN and then releases. Pure checks of TimeSkipMath cover timing and strike
 * placement. The live tests read mob positions and method_6032, TimeSkipManager's count and frozen
 * flag, TimeSkipClient.local, the cooldown and the received packet kinds. The AfterEach stop
 * closes each live Start.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.bigbang.client.TimeSkipClient;
import host.Start;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Time Skip, run as the start joins it. */
class TimeSkipTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> received() {
		// Keeps every time_skip packet in order with repeats, so the exact list below also proves
		// a single update arrived.
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("time_skip")).toList();
	}

	/**
	 * Adds a zombie at (x, 1, z) in method_30002. The tests place these on the target's row at z
	 * 9.5.
	 */
	private class_1308 zombie(double x, double z) {
		class_3218 world = start.server.method_30002();
		class_1308 mob = class_1299.ZOMBIE.method_5883(world);
		mob.method_5808(x, 1, z, 0, 0);
		world.method_8649(mob);
		return mob;
	}

	@Test void theZombieIsHeldWhileTimeIsSkippedThenStruckAndReleasedAndTheClientFollows() {
		start = new Start();
		assertSame(BigBangMod.TIME_SKIP, class_7923.field_41178.method_10223(BigBangMod.id("time_skip")));
		// Damage 5 takes the mob from 20 to 15, exactly on RETURN.
		BigBangMod.CONFIG.timeSkipDamage = 5;
		start.use(BigBangMod.TIME_SKIP);
		start.tick(2);
		TimeSkipClient.Effect effect = TimeSkipClient.local();
		assertNotNull(effect, "the client took START");
		assertEquals(start.mob.method_5667(), effect.held.get(start.mob.method_5628()));
		start.tick(TimeSkipMath.FREEZE);
		class_243 held = start.mob.method_19538();
		// The mob is moved after the hold begins. The next tick puts it back where it was held,
		// which shows it is pinned.
		start.mob.method_30634(3.5, 1, 5.5);
		start.tick();
		assertEquals(held, start.mob.method_19538(), "the target is held");
		assertTrue(TimeSkipManager.frozen(start.player), "so is the caster");
		// So far 2 + FREEZE + 1 ticks have passed. Adding RETURN - FREEZE - 4 reaches RETURN - 1,
		// so the following tick is RETURN.
		start.tick(TimeSkipMath.RETURN - TimeSkipMath.FREEZE - 4);
		assertEquals(20, start.mob.method_6032(), "nothing lands before RETURN");
		start.tick();
		assertEquals(15, start.mob.method_6032(), "struck for timeSkipDamage on RETURN");
		// Three ticks later, z has grown by more than 0.5 from the held spot and the caster is
		// free.
		start.tick(3);
		assertTrue(start.mob.method_19538().field_1350 > held.field_1350 + 0.5, "released and knocked away");
		assertFalse(TimeSkipManager.frozen(start.player));
		start.tick(TimeSkipMath.END - TimeSkipMath.RETURN);
		assertEquals(0, TimeSkipManager.activeCount());
		assertNull(TimeSkipClient.local(), "the client took STOP");
		assertEquals(List.of("time_skip_start", "time_skip_update", "time_skip_stop"), received());
		assertTrue(start.player.method_7357().method_7904(BigBangMod.TIME_SKIP));
	}

	@Test void zombiesBesideTheTargetAreHeldAndHurtLessThoseFartherAreLeftAlone() {
		start = new Start();
		// Damage 10 takes the target to 10, and a held neighbour loses 22% of that, 2.2.
		BigBangMod.CONFIG.timeSkipDamage = 10;
		class_1308 beside = zombie(2.5, 9.5), far = zombie(7.5, 9.5);
		start.use(BigBangMod.TIME_SKIP);
		start.tick(TimeSkipMath.FREEZE + 2);
		class_243 held = beside.method_19538();
		// Both zombies are moved after the hold starts. Only the held one returns, and the one
		// farther away keeps its new spot.
		beside.method_30634(2.5, 1, 3.5);
		far.method_30634(7.5, 1, 3.5);
		start.tick();
		assertEquals(held, beside.method_19538());
		assertEquals(new class_243(7.5, 1, 3.5), far.method_19538(), "beyond five blocks of the target nothing is held");
		start.tick(TimeSkipMath.RETURN);
		assertEquals(10, start.mob.method_6032());
		assertEquals(20 - 2.2F, beside.method_6032(), 1e-4, "22% for the others held");
		assertEquals(20, far.method_6032());
	}

	@Test void withNoTargetInSightThePlayerIsToldTheMissAndNothingStarts() {
		start = new Start();
		// A wall of field_10340 at z 4, x -2 to 2 and y 1 to 3, blocks sight, so the first use
		// misses. The second misses because method_31472 was called on the mob.
		for (int x = -2; x <= 2; x++) for (int y = 1; y <= 3; y++) start.server.method_30002().method_8652(new class_2338(x, y, 4), class_2246.field_10340.method_9564(), 3);
		start.use(BigBangMod.TIME_SKIP);
		start.mob.method_31472();
		start.use(BigBangMod.TIME_SKIP);
		start.tick(5);
		assertEquals(List.of("message.bigbang100x.time_skip_miss", "message.bigbang100x.time_skip_miss"), start.player.messages);
		assertEquals(0, TimeSkipManager.activeCount());
		assertFalse(start.player.method_7357().method_7904(BigBangMod.TIME_SKIP), "a miss sets no cooldown");
		assertEquals(List.of(), received());
	}

	@Test void serverStopEndsTheCast() {
		start = new Start();
		start.use(BigBangMod.TIME_SKIP);
		start.tick(20);
		assertEquals(1, TimeSkipManager.activeCount());
		// Stopping the server empties the manager at once. start is nulled so AfterEach does not
		// stop it twice.
		start.server.stop();
		assertEquals(0, TimeSkipManager.activeCount());
		start.client.disconnect();
		start = null;
	}

	@Test void strikesFallInsideTheHeldWindow() {
		// Index -3 clamps to FIRST_STRIKE and index 9 to 86, the last strike, which falls before
		// RETURN.
		assertEquals(TimeSkipMath.FIRST_STRIKE, TimeSkipMath.strikeTick(-3));
		assertEquals(86, TimeSkipMath.strikeTick(9), "indexes past the last clamp to it");
		assertTrue(TimeSkipMath.strikeTick(TimeSkipMath.STRIKES - 1) < TimeSkipMath.RETURN);
		// held covers FREEZE up to RETURN - 1, and RETURN itself is outside.
		assertFalse(TimeSkipMath.held(TimeSkipMath.FREEZE - 1));
		assertTrue(TimeSkipMath.held(TimeSkipMath.FREEZE));
		assertTrue(TimeSkipMath.held(TimeSkipMath.RETURN - 1));
		assertFalse(TimeSkipMath.held(TimeSkipMath.RETURN));
		assertEquals(0, TimeSkipMath.field(TimeSkipMath.FREEZE));
		assertEquals(1, TimeSkipMath.field(24));
		assertEquals(0, TimeSkipMath.field(125));
		// Around strikeTick(2), afterimage is 0 at 7 before, 1 at 1 before and 0 at 27 after.
		// punch is 1 one tick after its strike and 0 ten ticks after.
		assertEquals(0, TimeSkipMath.afterimage(TimeSkipMath.strikeTick(2) - 7, 2));
		assertEquals(1, TimeSkipMath.afterimage(TimeSkipMath.strikeTick(2) - 1, 2));
		assertEquals(0, TimeSkipMath.afterimage(TimeSkipMath.strikeTick(2) + 27, 2));
		assertEquals(1, TimeSkipMath.punch(TimeSkipMath.strikeTick(1) + 1, 1));
		assertEquals(0, TimeSkipMath.punch(TimeSkipMath.strikeTick(1) + 10, 1));
	}

	@Test void strikeFeetRingTheTargetAndAVerticalAimFallsBackToPlusZ() {
		// Straight down has no horizontal part, so +Z is used. side(aim) is a unit vector
		// perpendicular to the horizontal aim.
		assertEquals(new class_243(0, 0, 1), TimeSkipMath.horizontal(new class_243(0, -1, 0)));
		class_243 aim = new class_243(0.6, -0.3, 0.8), side = TimeSkipMath.side(aim);
		assertEquals(0, side.method_1026(TimeSkipMath.horizontal(aim)), 1e-9);
		assertEquals(1, side.method_1033(), 1e-9);
		class_243 contact = new class_243(3, 2.1, 7);
		for (int i = 0; i < TimeSkipMath.STRIKES; i++) {
			class_243 foot = TimeSkipMath.strikeFoot(contact, aim, 2, i);
			// Around contact (3, 2.1, 7) with 2, even strikes land 1.48 from the contact
			// horizontally and odd strikes 1.66. Feet sit at y 1.0, raised 0.36 for strike 3.
			assertEquals(i % 2 == 0 ? 1.48 : 1.66, Math.hypot(foot.field_1352 - 3, foot.field_1350 - 7), 1e-9);
			assertEquals(2.1 - 1.1 + (i == 3 ? 0.36 : 0), foot.field_1351, 1e-9, "at the target's feet");
		}
	}
}
