/*
 * Runs Stardust Breaker through a start, then checks its path and colour math. The live tests use
 * the item and tick to the CHARGE, FLIGHT, IMPACT and END marks of StardustBreakerMath. They
 * compare the mob, the world's blockChanges counter, the client's local Effect and the
 * stardust_breaker ids. A cast needs a visible target to start; it then pins the target, lands on
 * it, and dissolves the ground under the contact within blocksPerTick. It ends at END, when the
 * target escapes past range, or when the server stops.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.bigbang.client.StardustBreakerClient;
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

/** Stardust Breaker, run as the start joins it. */
class StardustBreakerTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	/**
	 * Repeats are kept and arrival order is preserved.
	 */
	private List<String> received() {
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("stardust_breaker")).toList();
	}

	@Test void theOrbIsCastAtTheZombieHurtsItDissolvesTheGroundWithinTheBudgetAndReachesTheClient() {
		start = new Start();
		// The registry resolves the id to the very same item object.
		assertSame(BigBangMod.STARDUST_BREAKER, class_7923.field_41178.method_10223(BigBangMod.id("stardust_breaker")));
		for (var item : List.of(BigBangMod.STARDUST_BREAKER, BigBangMod.TIME_SKIP, BigBangMod.HELLZONE_GRENADE))
			assertNotNull(BuiltinItemRendererRegistry.INSTANCE.get(item), "CelestialItemRenderer draws " + item);
		// Damage 5 leaves 15 of 20 health, and the budget is 4. Two protected blocks sit beside
		// the contact at x ±1, z 8, and the counter is reset before the use.
		BigBangMod.CONFIG.stardustBreakerDamage = 5;
		BigBangMod.CONFIG.blocksPerTick = 4;
		class_3218 world = start.server.method_30002();
		world.method_8652(new class_2338(1, 0, 8), class_2246.field_9987.method_9564(), 3);
		world.method_8652(new class_2338(-1, 0, 8), class_2246.field_10398.method_9564(), 3);
		world.blockChanges = 0;
		start.use(BigBangMod.STARDUST_BREAKER);
		// Two ticks in, the client's local effect exists and names the mob's id as its target.
		start.tick(2);
		StardustBreakerClient.Effect effect = StardustBreakerClient.local();
		assertNotNull(effect, "the client took START");
		assertEquals(start.mob.method_5628(), effect.target);
		// The total is now IMPACT - 1 ticks, one short of the hit.
		start.tick(StardustBreakerMath.IMPACT - 3);
		assertEquals(20, start.mob.method_6032(), "nothing lands before IMPACT");
		// The IMPACT tick both hurts the mob and may begin the ground writes, so most starts from
		// that tick's count.
		int before = world.blockChanges;
		start.tick();
		assertEquals(15, start.mob.method_6032(), "the target takes stardustBreakerDamage");
		int most = world.blockChanges - before;
		// Twenty more ticks finish the dissolve while the largest single-tick count is kept; of
		// the 9 blocks in the 3 by 3 under the contact, 7 are cleared.
		for (int i = 0; i < 20; i++) {
			int last = world.blockChanges;
			start.tick();
			most = Math.max(most, world.blockChanges - last);
		}
		assertEquals(7, world.blockChanges - before, "the 9 ground blocks under the contact but the protected two");
		assertTrue(most > 0 && most <= 4, "at most blocksPerTick a tick");
		assertTrue(world.method_8320(new class_2338(0, 0, 8)).method_26215());
		assertTrue(effect.confirmed && !effect.lethal, "the client took IMPACT");
		assertTrue(world.method_8320(new class_2338(1, 0, 8)).method_27852(class_2246.field_9987), "protected blocks stay");
		assertTrue(world.method_8320(new class_2338(-1, 0, 8)).method_27852(class_2246.field_10398));
		// Past END the manager holds no cast, the client has dropped its effect, all four ids
		// arrived in order, and the cooldown is set.
		start.tick(StardustBreakerMath.END);
		assertEquals(0, StardustBreakerManager.activeCount());
		assertNull(StardustBreakerClient.local(), "the client took STOP");
		assertEquals(List.of("stardust_breaker_start", "stardust_breaker_update", "stardust_breaker_impact", "stardust_breaker_stop"), received());
		assertTrue(start.player.method_7357().method_7904(BigBangMod.STARDUST_BREAKER));
	}

	@Test void withNoTargetInSightThePlayerIsToldTheMissAndNothingStarts() {
		start = new Start();
		// A wall between him and the zombie.
		for (int x = -2; x <= 2; x++) for (int y = 1; y <= 3; y++) start.server.method_30002().method_8652(new class_2338(x, y, 4), class_2246.field_10340.method_9564(), 3);
		// A stone wall at z 4 stands ahead, so the first use misses even though the mob exists;
		// the second use misses because the mob has been removed.
		start.use(BigBangMod.STARDUST_BREAKER);
		start.mob.method_31472();
		start.use(BigBangMod.STARDUST_BREAKER);
		start.tick(5);
		// Two misses are reported, no cast runs, no cooldown is set and no ids are sent.
		assertEquals(List.of("message.bigbang100x.stardust_breaker_miss", "message.bigbang100x.stardust_breaker_miss"), start.player.messages);
		assertEquals(0, StardustBreakerManager.activeCount());
		assertFalse(start.player.method_7357().method_7904(BigBangMod.STARDUST_BREAKER), "a miss sets no cooldown");
		assertEquals(List.of(), received());
	}

	@Test void theTargetIsPinnedInFlightAndTheCastEndsWhenItEscapesOrTheServerStops() {
		start = new Start();
		start.use(BigBangMod.STARDUST_BREAKER);
		// Five ticks past CHARGE the orb is in flight. The mob is moved to (5.5, 1, 8.5) but is
		// back at its pinned spot after the next tick.
		start.tick(StardustBreakerMath.CHARGE + 5);
		class_243 pinned = start.mob.method_19538();
		start.mob.method_30634(5.5, 1, 8.5);
		start.tick();
		assertEquals(pinned, start.mob.method_19538(), "held at the contact while the orb flies");
		// FLIGHT more ticks bring the orb to arrival.
		start.tick(StardustBreakerMath.FLIGHT);
		assertFalse(start.mob.method_5805(), "struck down on arrival");
		start.stop();

		// A fresh start for the escape case.
		start = new Start();
		start.use(BigBangMod.STARDUST_BREAKER);
		start.tick(10);
		// Moved to 1.3 times stardustBreakerRange, past 1.2 times, the target ends the cast after
		// one tick, and only start and stop are sent.
		start.mob.method_30634(0.5, 1, BigBangMod.CONFIG.stardustBreakerRange * 1.3);
		start.tick();
		assertEquals(0, StardustBreakerManager.activeCount(), "a target beyond 1.2 x range ends the cast");
		assertEquals(List.of("stardust_breaker_start", "stardust_breaker_stop"), received(), "no hit lands");

		// With the cooldown cleared and the mob back in front, a direct cast starts.
		start.player.method_7357().method_7906(BigBangMod.STARDUST_BREAKER, 0);
		start.tick();
		start.mob.method_30634(0.5, 1, 8.5);
		assertTrue(StardustBreakerManager.cast(start.player));
		// The client is disconnected here and start set to null, so the after-each hook does not
		// stop this start again.
		start.server.stop();
		assertEquals(0, StardustBreakerManager.activeCount(), "server stop ends the cast");
		start.client.disconnect();
		start = null;
	}

	@Test void theOrbPathRunsFromTheHandToTheContactOnAnArc() {
		// Origin at height 1.5, contact 10 ahead at height 1. The path holds at the origin through
		// CHARGE and ends on the contact at IMPACT; at mid-flight it is at the mean height 1.25
		// raised by 0.9, and 0.42 to one side.
		class_243 origin = new class_243(0, 1.5, 0), contact = new class_243(0, 1, 10), aim = new class_243(0, 0, 1);
		assertEquals(origin, StardustBreakerMath.path(origin, contact, aim, 0));
		assertEquals(origin, StardustBreakerMath.path(origin, contact, aim, StardustBreakerMath.CHARGE));
		class_243 end = StardustBreakerMath.path(origin, contact, aim, StardustBreakerMath.IMPACT);
		assertTrue(end.method_1022(contact) < 1e-9, "the flight ends on the contact");
		class_243 mid = StardustBreakerMath.path(origin, contact, aim, StardustBreakerMath.CHARGE + StardustBreakerMath.FLIGHT / 2.0);
		assertEquals(1.25 + 0.9, mid.field_1351, 1e-9);
		assertEquals(0.42, Math.abs(mid.field_1352), 1e-9);
		// side returns a unit vector across the aim; a vertical aim gives +x.
		assertEquals(new class_243(1, 0, 0), StardustBreakerMath.side(new class_243(0, 1, 0)), "vertical aim falls back to +X");
		assertEquals(1, StardustBreakerMath.side(aim).method_1033(), 1e-9);
	}

	@Test void dissolveFadeAndPrismStayInTheirRanges() {
		// dissolve is 0 five ticks after IMPACT and 1 by thirty-five ticks after.
		assertEquals(0, StardustBreakerMath.dissolve(StardustBreakerMath.IMPACT + 5));
		assertEquals(1, StardustBreakerMath.dissolve(StardustBreakerMath.IMPACT + 35));
		// fade is 1 at 26 ticks before END and 0 at END.
		assertEquals(1, StardustBreakerMath.fade(StardustBreakerMath.END - 26));
		assertEquals(0, StardustBreakerMath.fade(StardustBreakerMath.END));
		// prism takes the phase modulo 1, so -0.25 matches 0.75, and every channel stays between
		// 0.1 and 1 for phases from -1 to 2.
		assertArrayEquals(StardustBreakerMath.prism(0.75), StardustBreakerMath.prism(-0.25), "negative phases wrap");
		for (double phase = -1; phase < 2; phase += 0.01)
			for (float channel : StardustBreakerMath.prism(phase)) assertTrue(channel >= 0.1F - 1e-6 && channel <= 1 + 1e-6, phase + ": " + channel);
	}
}
