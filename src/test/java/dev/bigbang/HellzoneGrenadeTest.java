/*
 * Checks Hellzone Grenade live on a hosted server and client, and checks the orb maths on their
 * own. The live tests cast at the zombie and then step to fixed points in the cast's timeline: the
 * charge, the cage, IMPACT and END. At each point they check that the target is held, the hit, the
 * crater edges against the per-tick block budget, and the channel ids the client received. The orb
 * test traces every orb from its hand through its cage point to the centre. The @AfterEach stops
 * any Start still held, and tests that shut down the server themselves set start to null.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.bigbang.client.HellzoneGrenadeClient;
import host.Start;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hellzone Grenade, run as the start joins it. */
class HellzoneGrenadeTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> received() {
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("hellzone_grenade")).toList();
	}

	@Test void theOrbsCageTheZombieStrikeItAndBreakTheTerrainWithinTheBudgetAndTheClientFollows() {
		start = new Start();
		assertSame(BigBangMod.HELLZONE_GRENADE, class_7923.field_41178.method_10223(BigBangMod.id("hellzone_grenade")));
		BigBangMod.CONFIG.hellzoneGrenadeDamage = 5;
		BigBangMod.CONFIG.blocksPerTick = 20;
		class_3218 world = start.server.method_30002();
		start.use(BigBangMod.HELLZONE_GRENADE);
		start.tick(2);
		HellzoneGrenadeClient.Effect effect = HellzoneGrenadeClient.local();
		assertNotNull(effect, "the client took START");
		assertEquals(start.mob.method_5628(), effect.target);
		// 2 + CHARGE + 8 ticks puts the cast ten ticks past the charge, where the target should
		// already be held.
		start.tick(HellzoneGrenadeMath.CHARGE + 8);
		class_243 held = start.mob.method_19538();
		start.mob.method_30634(3.5, 1, 5.5);
		start.tick();
		assertEquals(held, start.mob.method_19538(), "the target is held while the orbs surround it");
		// 2 + (CHARGE + 8) + 1 + (IMPACT - CHARGE - 12) is IMPACT - 1, so the next single tick is
		// the impact.
		start.tick(HellzoneGrenadeMath.IMPACT - HellzoneGrenadeMath.CHARGE - 12);
		assertEquals(20, start.mob.method_6032(), "nothing lands before the orbs converge");
		assertEquals(0, world.blockChanges);
		start.tick();
		assertEquals(15, start.mob.method_6032(), "struck for hellzoneGrenadeDamage at IMPACT");
		int most = 0;
		// Forty ticks after impact, recording the largest per-tick rise of blockChanges against
		// the budget of 20.
		for (int i = 0; i < 40; i++) {
			int last = world.blockChanges;
			start.tick();
			most = Math.max(most, world.blockChanges - last);
		}
		assertTrue(most > 0 && most <= 20, "at most blocksPerTick a tick: " + most);
		// The crater reaches 5 blocks to the side and 2 down from the contact at (0, 0, 8); the
		// block 6 to the side stays.
		for (class_2338 gone : List.of(new class_2338(0, 0, 8), new class_2338(5, 0, 8), new class_2338(0, -2, 8)))
			assertTrue(world.method_8320(gone).method_26215(), gone + " is broken");
		assertFalse(world.method_8320(new class_2338(6, 0, 8)).method_26215(), "outside the crater");
		// IMPACT + 40 + (END - IMPACT) ticks is well past END, so the cast must be over.
		start.tick(HellzoneGrenadeMath.END - HellzoneGrenadeMath.IMPACT);
		assertEquals(0, HellzoneGrenadeManager.activeCount());
		assertNull(HellzoneGrenadeClient.local(), "the client took STOP");
		List<String> got = received();
		assertEquals("hellzone_grenade_start", got.get(0));
		assertEquals("hellzone_grenade_stop", got.get(got.size() - 1));
		// One UPDATE for each tick up to and including CHARGE, so UPDATE packets stop once the
		// charge ends.
		assertEquals(HellzoneGrenadeMath.CHARGE + 1, got.stream().filter("hellzone_grenade_update"::equals).count(), "UPDATE until CHARGE");
		assertTrue(start.player.method_7357().method_7904(BigBangMod.HELLZONE_GRENADE));
	}

	@Test void protectedAndUnbreakableBlocksStayAndStopEndsTheCast() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		// bedrock and frame sit inside the crater, 3 blocks either side of the contact; stone is a
		// plain block under it that must go.
		class_2338 bedrock = new class_2338(3, 0, 8), frame = new class_2338(-3, 0, 8), stone = new class_2338(0, -1, 8);
		world.method_8652(bedrock, class_2246.field_9987.method_9564(), 3);
		world.method_8652(frame, class_2246.field_10398.method_9564(), 3);
		start.use(BigBangMod.HELLZONE_GRENADE);
		// IMPACT + 10 is before END, so the cast is still active when the server is stopped.
		start.tick(HellzoneGrenadeMath.IMPACT + 10);
		assertTrue(world.method_8320(stone).method_26215());
		assertTrue(world.method_8320(bedrock).method_27852(class_2246.field_9987), "blocks tagged protected stay");
		assertTrue(world.method_8320(frame).method_27852(class_2246.field_10398));
		assertEquals(1, HellzoneGrenadeManager.activeCount());
		start.server.stop();
		assertEquals(0, HellzoneGrenadeManager.activeCount(), "server stop ends the cast");
		start.client.disconnect();
		start = null;
	}

	@Test void withNoTargetInSightThePlayerIsToldTheMissAndNothingStarts() {
		start = new Start();
		// A 5 by 3 wall at z 4 blocks the line of sight for the first cast; the second is made
		// after method_31472 on the zombie.
		for (int x = -2; x <= 2; x++) for (int y = 1; y <= 3; y++) start.server.method_30002().method_8652(new class_2338(x, y, 4), class_2246.field_10340.method_9564(), 3);
		start.use(BigBangMod.HELLZONE_GRENADE);
		start.mob.method_31472();
		start.use(BigBangMod.HELLZONE_GRENADE);
		start.tick(5);
		assertEquals(List.of("message.bigbang100x.hellzone_grenade_miss", "message.bigbang100x.hellzone_grenade_miss"), start.player.messages);
		assertEquals(0, HellzoneGrenadeManager.activeCount());
		assertFalse(start.player.method_7357().method_7904(BigBangMod.HELLZONE_GRENADE), "a miss sets no cooldown");
		// A miss sends nothing to the client at all.
		assertEquals(List.of(), received());
	}

	@Test void eachOrbFliesFromAHandToTheCageAndConvergesOnTheCentreAtImpact() {
		class_243 eye = new class_243(0.5, 2.6, 0.5), centre = new class_243(0.5, 2, 12), aim = new class_243(0, 0, 1);
		// Each orb takes 36 ticks from its birth to its cage point, and the last one is born 36
		// before ARRIVE.
		assertEquals(HellzoneGrenadeMath.ARRIVE, HellzoneGrenadeMath.birth(HellzoneGrenadeMath.COUNT - 1) + 36, "the last orb arrives at ARRIVE");
		for (int i = 0; i < HellzoneGrenadeMath.COUNT; i++) {
			class_243 cage = HellzoneGrenadeMath.cage(centre, i);
			// An orb starts at its hand at its birth, reaches its cage point 36 ticks later, is
			// exactly there at COMMAND and has closed on the centre by IMPACT.
			assertEquals(HellzoneGrenadeMath.hand(eye, aim, i), HellzoneGrenadeMath.orb(eye, centre, aim, i, HellzoneGrenadeMath.birth(i)));
			assertTrue(HellzoneGrenadeMath.orb(eye, centre, aim, i, HellzoneGrenadeMath.birth(i) + 36).method_1022(cage) < 1e-9);
			assertEquals(cage, HellzoneGrenadeMath.orb(eye, centre, aim, i, HellzoneGrenadeMath.COMMAND));
			assertTrue(HellzoneGrenadeMath.orb(eye, centre, aim, i, HellzoneGrenadeMath.IMPACT).method_1022(centre) < 1e-9, "converged at IMPACT");
			double up = cage.field_1351 - centre.field_1351, across = Math.hypot(cage.field_1352 - centre.field_1352, cage.field_1350 - centre.field_1350);
			// Every cage point lies above the centre and no wider than CRATER_RADIUS plus 0.6.
			assertTrue(up > 0.45 && up < 5.85, "cage height " + up);
			assertTrue(across <= HellzoneGrenadeMath.CRATER_RADIUS + 0.6, "cage radius " + across);
		}
		// An orb has no radius when it is born.
		assertEquals(0, HellzoneGrenadeMath.orbRadius(HellzoneGrenadeMath.birth(3), 3));
		assertEquals(1, HellzoneGrenadeMath.fade(190));
		assertEquals(0, HellzoneGrenadeMath.fade(HellzoneGrenadeMath.END));
		// The shock ring is 0 before IMPACT and has grown to 3.8 ten ticks after it.
		assertEquals(0, HellzoneGrenadeMath.shockRadius(HellzoneGrenadeMath.IMPACT - 5));
		assertEquals(3.8, HellzoneGrenadeMath.shockRadius(HellzoneGrenadeMath.IMPACT + 10), 1e-9);
	}
}
