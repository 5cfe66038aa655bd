/*
 * Checks Final Explosion live on a hosted server and client, and checks its timing and terrain
 * maths on their own. A live test casts, steps through the charge and the expansion, and reads the
 * caster's position, the zombie, the blocks at chosen points and the channel ids the client got.
 * The terrain part walks the ground in rings around the centre with a Cursor that scans each
 * column down to its depth. How far a ring may be scanned is gated by the ring the front has
 * reached. The @AfterEach stops any Start still held.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dev.bigbang.client.FinalExplosionClient;
import host.Start;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Final Explosion, run as the start joins it. */
class FinalExplosionTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private List<String> received() {
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("final_explosion")).toList();
	}

	@Test void theCastChargesThenBreaksTheGroundInTheRadiusHurtsTheZombieAndTheCasterLives() {
		start = new Start();
		assertSame(BigBangMod.FINAL_EXPLOSION, class_7923.field_41178.method_10223(BigBangMod.id("final_explosion")));
		assertNotNull(BuiltinItemRendererRegistry.INSTANCE.get(BigBangMod.FINAL_EXPLOSION), "FinalExplosionClient.initialize ran");
		BigBangMod.CONFIG.finalExplosionDamage = 5;
		// A budget of 300 a tick lets the crater, up to radius 32, finish inside the loop below.
		BigBangMod.CONFIG.blocksPerTick = 300;
		class_3218 world = start.server.method_30002();
		start.use(BigBangMod.FINAL_EXPLOSION);
		start.tick(2);
		assertNotNull(FinalExplosionClient.local(), "the client took START");
		// Moved during the charge; the next assert shows he is put back at (0.5, 1, 0.5).
		start.player.method_30634(3, 1, 3);
		start.tick(FinalExplosionMath.CHARGE - 3);
		assertEquals(new class_243(0.5, 1, 0.5), start.player.method_19538(), "the caster is held while charging");
		assertEquals(0, world.blockChanges, "nothing breaks before CHARGE");
		assertEquals(20, start.mob.method_6032());
		int most = 0;
		// After 2 + (CHARGE - 3) = CHARGE - 1 ticks, this END - CHARGE + 1 tick loop runs to END,
		// so the whole expansion falls inside it.
		for (int i = 0; i < FinalExplosionMath.END - FinalExplosionMath.CHARGE + 1; i++) {
			int last = world.blockChanges;
			start.tick();
			most = Math.max(most, world.blockChanges - last);
			// The front passes the zombie at 8 blocks before age 120; later it falls into the void.
			if (i == 20) assertEquals(15, start.mob.method_6032(), "the zombie takes finalExplosionDamage once");
		}
		assertTrue(most > 0 && most <= 300, "blocks break, at most blocksPerTick a tick");
		// Depth is 8 at the centre and falls towards the edge, so near the radius only the top
		// layer is cut.
		assertTrue(world.method_8320(new class_2338(0, -4, 0)).method_26215(), "the centre goes 8 deep");
		assertTrue(world.method_8320(new class_2338(20, 0, 20)).method_26215(), "28.3 from the centre is inside the radius of 32");
		assertFalse(world.method_8320(new class_2338(20, -4, 20)).method_26215(), "but only 1 deep there");
		assertFalse(world.method_8320(new class_2338(24, 0, 24)).method_26215(), "33.9 from the centre is outside it");
		assertEquals(0, FinalExplosionManager.activeCount());
		assertTrue(start.player.method_5805(), "without self-sacrifice he lives");
		// He lives with exactly 1 left.
		assertEquals(1, start.player.method_6032());
		assertNull(FinalExplosionClient.local(), "the client took END");
		// This cast sends no update packets, only START and END.
		assertEquals(List.of("final_explosion_start", "final_explosion_end"), received());
		assertTrue(start.player.method_7357().method_7904(BigBangMod.FINAL_EXPLOSION));
	}

	@Test void withSelfSacrificeTheCasterDiesAtTheEndButAStoppedCastCostsNothing() {
		start = new Start();
		BigBangMod.CONFIG.finalExplosionSelfSacrifice = true;
		start.use(BigBangMod.FINAL_EXPLOSION);
		// END + 1 ticks goes past the end, where the sacrifice is applied.
		start.tick(FinalExplosionMath.END + 1);
		assertFalse(start.player.method_5805());
		// A second Start in the same test checks the stopped case on a fresh server.
		start.stop();
		start = new Start();
		BigBangMod.CONFIG.finalExplosionSelfSacrifice = true;
		start.use(BigBangMod.FINAL_EXPLOSION);
		// CHARGE + 10 is early in the expansion, while terrain jobs are still queued.
		start.tick(FinalExplosionMath.CHARGE + 10);
		start.server.stop();
		// Stopping the server drops the jobs and skips the sacrifice, so the caster keeps all 20.
		assertEquals(0, FinalExplosionManager.jobs(), "server stop ends the cast and its terrain");
		assertTrue(start.player.method_5805());
		assertEquals(20, start.player.method_6032());
		start.client.disconnect();
		start = null;
	}

	@Test void theFrontEasesOutToTheRadiusAndTheDepthFallsToTheEdge() {
		assertEquals(0, FinalExplosionMath.front(FinalExplosionMath.CHARGE, 20), 1e-9);
		assertEquals(20, FinalExplosionMath.front(FinalExplosionMath.CHARGE + FinalExplosionMath.EXPAND, 20), 1e-9);
		// Halfway through EXPAND the front is already at 77.5% of the radius, so it slows as it
		// nears the edge.
		assertEquals(0.775 * 20, FinalExplosionMath.front(FinalExplosionMath.CHARGE + FinalExplosionMath.EXPAND / 2.0, 20), 0.01);
		for (double d : new double[] {0.5, 7, 19.5})
			assertEquals(d, FinalExplosionMath.front(FinalExplosionMath.contactAge(d, 20), 20), 1e-9, "contactAge inverts front");
		assertEquals(8, FinalExplosionMath.depth(0, 20));
		// Depth falls by 2 over the first half of the radius and by 6 over the second, so it drops
		// fastest near the edge.
		assertEquals(6, FinalExplosionMath.depth(10, 20));
		assertEquals(0, FinalExplosionMath.depth(20, 20));
		// Fade stays at 1 ten ticks after the expansion and reaches 0 at END.
		assertEquals(1, FinalExplosionMath.fade(FinalExplosionMath.CHARGE + FinalExplosionMath.EXPAND + 10), 1e-9);
		assertEquals(0, FinalExplosionMath.fade(FinalExplosionMath.END), 1e-9);
	}

	@Test void theRingsCoverTheDiscOnceAndTheCursorScansEachColumnDownToItsDepth() {
		Set<FinalExplosionTerrain.Offset> disc = new HashSet<>(List.of(new FinalExplosionTerrain.Offset(0, 0, 0)));
		int points = 1;
		// points counts every offset the rings give, while the set keeps each only once. Every
		// point with x² + z² ≤ 81 must be in the set, so points equal to inside means no
		// duplicates and no offsets outside the disc.
		for (int r = 1; r <= 9; r++) { disc.addAll(FinalExplosionTerrain.annulus(r)); points += FinalExplosionTerrain.annulus(r).size(); }
		int inside = 0;
		for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) if (x * x + z * z <= 81) { inside++; assertTrue(disc.contains(new FinalExplosionTerrain.Offset(x, 0, z))); }
		assertEquals(inside, points, "no point twice");
		assertEquals(4, FinalExplosionTerrain.annulus(1).size());
		// Radius 2: ring 0 is the centre column from 2 down to -8, ring 1 four columns down to -6,
		// ring 2 eight columns down to 0.
		FinalExplosionTerrain.Cursor cursor = new FinalExplosionTerrain.Cursor(2);
		// The first offset is the top of the centre column, at y 2 for radius 2.
		assertEquals(new FinalExplosionTerrain.Offset(0, 2, 0), cursor.next(0));
		int count = 1;
		while (cursor.next(0) != null) count++;
		// The argument is the ring the front has reached. With 0, only the centre column's 11
		// blocks, y 2 to -8, come out, and then next returns null.
		assertEquals(11, count, "the front holds the cursor at ring 0");
		while (cursor.next(2) != null) count++;
		// Letting the front reach ring 2 adds 4 columns of 9 blocks (y 2 to -6) and 8 columns of 3
		// (y 2 to 0).
		assertEquals(11 + 4 * 9 + 8 * 3, count);
		// Once every ring is scanned, next returns null even for a far front, and ring() stands
		// one past the last ring.
		assertNull(cursor.next(48));
		assertEquals(3, cursor.ring());
		// A radius of 100 would start scans at 100 up, but the start height is capped at 28.
		assertEquals(28, new FinalExplosionTerrain.Cursor(100).next(0).y(), "scans start at most 28 up");
	}
}
