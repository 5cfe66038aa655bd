/*
 * Tests for the Destructo Disc. The disc is charged by holding the item, thrown once the charge
 * ticks pass, and then cuts blocks and hurts entities along its path within the shared block
 * budget. The tests check the disc_ ids the client receives, DiscClient's static charge, shot and
 * hit lists, cooldowns and cancels, and server shutdown. DiscMath's frame, flight centre and
 * contact tests are checked with worked numbers.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.bigbang.client.DiscClient;
import host.Start;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Destructo Disc: charged by holding, thrown, cutting and hurting along its path. */
class DestructoDiscTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> disc() {
		// Unlike the death-beam helper, repeats are kept here, so two charge-and-cancel cycles
		// show up as four ids.
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("disc_")).toList();
	}

	@Test void heldForTheChargeTheDiscIsThrownCutsWithinItsBudgetAndHurts() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		BigBangMod.CONFIG.blocksPerTick = 60;
		// SHOTS and HITS are static on the client, so the test compares them with the counts taken
		// before the cast.
		int shots = DiscClient.SHOTS.size(), hits = DiscClient.HITS.size();
		start.use(Start.item("destructo_disc"));
		// Through discChargeTicks the disc is only charging. The next tick throws it.
		start.tick(BigBangMod.CONFIG.discChargeTicks);
		assertEquals(List.of("disc_charge"), disc(), "not thrown before discChargeTicks");
		assertNotNull(DiscClient.localCharge(), "the client shows the charge");
		start.tick();
		assertEquals(List.of("disc_charge", "disc_throw"), disc().subList(0, 2));
		assertNull(DiscClient.localCharge());
		assertEquals(shots + 1, DiscClient.SHOTS.size(), "and the disc in flight");
		assertEquals(hits + 1, DiscClient.HITS.size(), "and the hit");
		assertFalse(start.player.method_6115(), "the throw ends the use");
		assertTrue(start.player.method_7357().method_7904(BigBangMod.DESTRUCTO_DISC));
		// In each of the next 30 ticks the disc changes no more than the 60-block budget.
		for (int i = 0; i < 30; i++) {
			int before = world.blockChanges;
			start.tick();
			assertTrue(world.blockChanges - before <= 60, "the disc keeps within its budget");
		}
		assertTrue(world.blockChanges > 60, "and cuts on over the next ticks");
		// The block at y 0 in the path is cut, the block below it is left, and the block at x 12
		// lies beyond the radius.
		assertTrue(world.method_8320(new class_2338(0, 0, 20)).method_26215(), "the grass in its path is cut");
		assertFalse(world.method_8320(new class_2338(0, -1, 20)).method_26215(), "the stone below its slab stays");
		assertFalse(world.method_8320(new class_2338(12, 0, 20)).method_26215(), "and so does the grass past its radius");
		assertTrue(start.mob.method_31481(), "the zombie it passes is killed");
		assertEquals(List.of("disc_charge", "disc_throw", "disc_hit"), disc());
		// By this point the hit has left the client's list again.
		assertEquals(hits, DiscClient.HITS.size(), "the client shows a hit for 18 ticks");
		assertEquals(1, DiscManager.jobs());
		start.server.stop();
		// Stopping the server ends the one disc job still running.
		assertEquals(0, DiscManager.jobs(), "stopping the server ends the disc");
		start.client.disconnect();
		start = null;
	}

	@Test void leavingAWorldEndsItsChargesOnTheServerAndTheClient() {
		start = new Start();
		start.tick(30);
		start.use(BigBangMod.DESTRUCTO_DISC);
		start.tick(3);
		start.stop();
		// In the next world the clock starts again, earlier than the charge the client last saw.
		start = new Start();
		start.use(BigBangMod.DESTRUCTO_DISC);
		start.tick();
		assertEquals(0, DiscClient.localCharge().start());
	}

	@Test void playersInItsPathAreHurtOnlyWhenDiscAffectPlayers() {
		for (boolean affect : new boolean[] {false, true}) {
			start = new Start();
			BigBangMod.CONFIG.discAffectPlayers = affect;
			class_3222 other = start.server.join(new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes(StandardCharsets.UTF_8)), "Other"));
			other.method_5808(0.5, 1, 4.5, 180, 0);
			// A new harness is built for each setting, and each is stopped at the end of its pass,
			// before start is cleared.
			start.hold(BigBangMod.DESTRUCTO_DISC, BigBangMod.CONFIG.discChargeTicks + 30);
			assertTrue(start.mob.method_31481());
			// The other player dies only when discAffectPlayers is true.
			assertEquals(affect, !other.method_5805(), "discAffectPlayers " + affect);
			start.stop();
		}
		start = null;
	}

	@Test void letGoEarlyOrNotHeldTheChargeIsCancelledAndOnCooldownNothingHappens() {
		start = new Start();
		start.hold(BigBangMod.DESTRUCTO_DISC, 10);
		assertEquals(List.of("disc_charge", "disc_cancel"), disc());
		assertFalse(start.player.method_7357().method_7904(BigBangMod.DESTRUCTO_DISC), "a cancel sets no cooldown");
		// A charge whose item is not being used ends after its grace ticks.
		assertTrue(DiscManager.begin(start.player));
		start.tick(7);
		assertEquals(List.of("disc_charge", "disc_cancel", "disc_charge", "disc_cancel"), disc());
		// With no charge left, release returns null.
		assertNull(DiscManager.release(start.player));
		// Under a 400-tick cooldown, holding the item for the full charge sends nothing, changes
		// no blocks and leaves the zombie unharmed.
		start.player.method_7357().method_7906(BigBangMod.DESTRUCTO_DISC, 400);
		start.hold(BigBangMod.DESTRUCTO_DISC, BigBangMod.CONFIG.discChargeTicks + 30);
		assertEquals(4, disc().size(), "on cooldown the item does nothing");
		assertEquals(0, start.server.method_30002().blockChanges);
		assertFalse(start.mob.method_31481());
	}

	@Test void discMath() {
		// The frame is orthonormal; a vertical aim falls back to +x for its side, a zero aim to +z.
		for (class_243 aim : new class_243[] {new class_243(1, 0, 0), new class_243(0.3, -0.5, 2), new class_243(0, 1, 0), class_243.field_1353}) {
			DiscMath.Frame f = DiscMath.frame(aim);
			assertEquals(0, f.forward().method_1026(f.side()), 1e-9);
			assertEquals(0, f.forward().method_1026(f.normal()), 1e-9);
			assertEquals(0, f.side().method_1026(f.normal()), 1e-9);
			// The normal must also have length 1, not just be perpendicular to the other two.
			assertEquals(1, f.normal().method_1033(), 1e-9);
		}
		assertEquals(new class_243(1, 0, 0), DiscMath.frame(new class_243(0, 1, 0)).side());
		assertEquals(new class_243(0, 0, 1), DiscMath.frame(class_243.field_1353).forward());
		// The disc starts 1.3 above its origin and settles on the aim line after four speed steps.
		class_243 origin = new class_243(0, 10, 0), aim = new class_243(0, 0, 1);
		// At distance 0 the centre is 1.3 above the origin. At 4 it is 0.65 above, half the lift.
		// By 9 it lies on the aim line.
		assertEquals(0, DiscMath.centre(origin, aim, 0, 2).method_1022(new class_243(0, 11.3, 0)), 1e-9);
		assertEquals(0, DiscMath.centre(origin, aim, 4, 2).method_1022(new class_243(0, 10.65, 4)), 1e-9);
		assertEquals(0, DiscMath.centre(origin, aim, 9, 2).method_1022(new class_243(0, 10, 9)), 1e-9);
		// A flat disc of radius 3 swept from z 0 to 4 at y 10: it reaches 2 above and below its plane
		// (blocks: up to but not including 2) and 3 beyond the ends and sides of its sweep.
		DiscMath.Frame flat = DiscMath.frame(aim);
		class_243 from = new class_243(0.5, 10, 0), to = new class_243(0.5, 10, 4);
		// Block y 8 spans 8 to 9, inside 2 below the plane at 10. Block y 7 tops out at exactly 2
		// below, so it is left out.
		assertTrue(DiscMath.touchesBlock(new class_2338(0, 8, 2), from, to, flat, 3));
		assertFalse(DiscMath.touchesBlock(new class_2338(0, 7, 2), from, to, flat, 3));
		// Block z 6 begins 2 past the sweep's end at 4, inside the radius of 3. Block z 8 begins 4
		// past, outside it.
		assertTrue(DiscMath.touchesBlock(new class_2338(0, 10, 6), from, to, flat, 3));
		assertFalse(DiscMath.touchesBlock(new class_2338(0, 10, 8), from, to, flat, 3));
		// Block x 2 lies 1.5 to 2.5 from the sweep line at x 0.5, so it is met. Block x 4 begins
		// 3.5 away, so it is not.
		assertTrue(DiscMath.touchesBlock(new class_2338(2, 10, 2), from, to, flat, 3));
		assertFalse(DiscMath.touchesBlock(new class_2338(4, 10, 2), from, to, flat, 3));
		// An entity's own extent widens the slab: a box 2.5 below the plane is still met.
		assertTrue(DiscMath.touches(new class_238(0, 6.5, 1, 1, 8.5, 2), from, to, flat, 3));
		// A box spanning y 4 to 6 has its top 4 below the plane, so it is not met.
		assertFalse(DiscMath.touches(new class_238(0, 4, 1, 1, 6, 2), from, to, flat, 3));
	}
}
