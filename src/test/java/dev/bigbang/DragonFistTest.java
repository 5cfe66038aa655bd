/*
 * Checks Dragon Fist through a hosted server and client, and checks its path maths on its own. The
 * live tests build a Start, cast with start.use and step with start.tick. They then read the
 * zombie, the world's blockChanges counter, DragonFistManager.activeCount and the channel ids the
 * client received. Config fields on the shared BigBangMod.CONFIG are set after the Start is built
 * and before the cast. The @AfterEach stops any Start still held, so a test that shuts the server
 * down itself sets start to null.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.bigbang.client.DragonFistClient;
import host.Start;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Dragon Fist, run as the start joins it. */
class DragonFistTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> received() {
		// Keeps only ids whose path begins with "dragon_fist", in arrival order, so the list can
		// be compared exactly against this ability's three channels.
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("dragon_fist")).toList();
	}

	@Test void theFistStrikesTheZombieBreaksTheGroundWithinTheBudgetAndReachesTheClient() {
		start = new Start();
		assertSame(BigBangMod.DRAGON_FIST, class_7923.field_41178.method_10223(BigBangMod.id("dragon_fist")));
		assertNotNull(BuiltinItemRendererRegistry.INSTANCE.get(BigBangMod.DRAGON_FIST), "DragonFistClient.initialize ran");
		BigBangMod.CONFIG.dragonFistDamage = 5;
		BigBangMod.CONFIG.blocksPerTick = 10;
		class_3218 world = start.server.method_30002();
		start.use(BigBangMod.DRAGON_FIST);
		// Two ticks give the START packet time to reach the client before local() is read.
		start.tick(2);
		DragonFistClient.Effect effect = DragonFistClient.local();
		assertNotNull(effect, "the client took START");
		assertEquals(start.mob.method_5628(), effect.target);
		// The 2 ticks plus IMPACT - 3 leave the run at IMPACT - 1 ticks, so the single tick that
		// follows is the one on which the hit lands.
		start.tick(DragonFistMath.IMPACT - 3);
		assertEquals(20, start.mob.method_6032(), "nothing lands before IMPACT");
		assertEquals(0, world.blockChanges);
		start.tick();
		assertEquals(15, start.mob.method_6032(), "the target takes dragonFistDamage");
		// Tracks the largest rise of blockChanges in any one of the next 20 ticks, so the budget
		// of 10 set above is checked per tick and not in total.
		int most = 0;
		for (int i = 0; i < 20; i++) {
			int last = world.blockChanges;
			start.tick();
			most = Math.max(most, world.blockChanges - last);
		}
		assertTrue(most > 0 && most <= 10, "the ground breaks, at most blocksPerTick a tick");
		assertTrue(world.method_8320(new class_2338(0, 0, 8)).method_26215(), "the ground under the contact is gone");
		// END further ticks is more than the cast has left at this point, so the manager must have
		// finished it.
		start.tick(DragonFistMath.END);
		assertEquals(0, DragonFistManager.activeCount());
		assertNull(DragonFistClient.local(), "the client took STOP");
		// The exact list requires one UPDATE between START and STOP; a repeated or missing packet
		// fails it.
		assertEquals(List.of("dragon_fist_start", "dragon_fist_update", "dragon_fist_stop"), received());
		// A cast that found its target sets the cooldown, unlike the misses in the last test.
		assertTrue(start.player.method_7357().method_7904(BigBangMod.DRAGON_FIST));
	}

	@Test void theFlightArcsFromTheCasterToTheTargetThenCoilsPastIt() {
		// Pure maths with no Start, so start stays null and the @AfterEach does nothing.
		class_243 origin = new class_243(0, 0, 0), target = new class_243(0, 0, 20), aim = new class_243(0, 0, 1);
		assertEquals(origin, DragonFistMath.path(origin, target, aim, 0), "the dragon waits at the caster while charging");
		assertEquals(origin, DragonFistMath.path(origin, target, aim, DragonFistMath.CHARGE));
		// With the aim along +z and the target 20 away, mid-flight sits at z 10 and is pushed to
		// negative x and up.
		class_243 mid = DragonFistMath.path(origin, target, aim, DragonFistMath.CHARGE + DragonFistMath.FLIGHT / 2.0);
		assertEquals(-1.8, mid.field_1352, 1e-9, "it bulges 1.8 to the side");
		assertEquals(2.8, mid.field_1351, 1e-9, "and 2.8 up at mid-flight");
		assertEquals(10, mid.field_1350, 1e-9);
		assertTrue(DragonFistMath.path(origin, target, aim, DragonFistMath.CHARGE + DragonFistMath.FLIGHT).method_1022(target) < 1e-9, "it reaches the target");
		// IMPACT comes after CHARGE + FLIGHT, and by then the path has carried on along the aim to
		// z 23.8.
		assertTrue(DragonFistMath.path(origin, target, aim, DragonFistMath.IMPACT).method_1022(new class_243(0, 0, 23.8)) < 1e-9, "the coil closes 3.8 past it");
		assertEquals(new class_243(1, 0, 0), DragonFistMath.side(new class_243(0, 1, 0)), "a vertical aim falls back to the x axis");
		assertEquals(0.78, DragonFistMath.bodyRadius(0), 1e-9);
		// The radius runs from 0.78 at 0 down to 0.78 * 0.22, about 0.17, at 100.
		assertEquals(0.78 * 0.22, DragonFistMath.bodyRadius(100), 1e-9, "the tail narrows to 22%");
		assertEquals(0.5, DragonFistMath.smooth(0.5), 1e-9);
		// smooth leaves 0.5 unchanged but caps an input of 3 at 1.
		assertEquals(1, DragonFistMath.smooth(3), 1e-9);
	}

	@Test void theTargetIsFollowedWhileChargingThenHeldWithTheCasterAndStopEndsTheCast() {
		start = new Start();
		start.use(BigBangMod.DRAGON_FIST);
		// Ten ticks in, the cast is still charging, so moving the zombie must not be undone.
		start.tick(10);
		start.mob.method_30634(2.5, 1, 8.5);
		start.tick();
		assertFalse(LegendaryAbilities.frozen(start.mob), "the target is free while the dragon charges");
		// 10 + 1 + (CHARGE - 10) is CHARGE + 1 ticks, just past the charge, so the target is now
		// frozen.
		start.tick(DragonFistMath.CHARGE - 10);
		assertTrue(LegendaryAbilities.frozen(start.mob));
		start.mob.method_30634(5, 1, 12);
		start.player.method_30634(3, 1, 3);
		start.tick();
		// Both were moved before this one tick; each is put back, the zombie to where it stood
		// when the charge ended and the caster to (0.5, 1, 0.5).
		assertEquals(new class_243(2.5, 1, 8.5), start.mob.method_19538(), "held where the contact stopped following it");
		assertEquals(new class_243(0.5, 1, 0.5), start.player.method_19538(), "the caster is held at his anchor");
		// The server is stopped and the client disconnected here, and start is cleared so the
		// @AfterEach does not stop them a second time.
		start.server.stop();
		assertEquals(0, DragonFistManager.activeCount(), "server stop ends the cast");
		start.client.disconnect();
		start = null;
	}

	@Test void noTargetOnTheAimIsAMissThatCostsNoCooldown() {
		start = new Start();
		// The first cast is made with the rotation set to 180 and must miss; later casts use 0.
		start.player.method_36456(180);
		start.use(BigBangMod.DRAGON_FIST);
		// Two blocks to the side at eight blocks is past the 1.2 allowed off the aim.
		start.player.method_36456(0);
		start.mob.method_30634(2.5, 1, 8.5);
		start.use(BigBangMod.DRAGON_FIST);
		// Back on the aim, but a block placed at (0, 2, 4) stands between, so the third cast
		// misses too.
		start.mob.method_30634(0.5, 1, 8.5);
		start.server.method_30002().method_8652(new class_2338(0, 2, 4), class_2246.field_10340.method_9564(), 3);
		start.use(BigBangMod.DRAGON_FIST);
		assertEquals(List.of("message.bigbang100x.dragon_fist_miss", "message.bigbang100x.dragon_fist_miss", "message.bigbang100x.dragon_fist_miss"), start.player.messages);
		assertEquals(0, DragonFistManager.activeCount());
		// Three misses, no cooldown, and nothing running.
		assertFalse(start.player.method_7357().method_7904(BigBangMod.DRAGON_FIST));
		// At x 1.5 the zombie is one block off the aim, inside the 1.2 allowed. The block is
		// replaced so the line is clear, and the cast now starts.
		start.mob.method_30634(1.5, 1, 8.5);
		start.server.method_30002().method_8652(new class_2338(0, 2, 4), class_2246.field_10124.method_9564(), 3);
		start.use(BigBangMod.DRAGON_FIST);
		assertEquals(1, DragonFistManager.activeCount(), "one block off the aim is still taken");
	}
}
