/*
 * Runs the Spirit Bomb end to end, then its helper math. The live tests hold or use the item and
 * tick the start. They read the spirit_ ids the client received, in order, together with the
 * client's BOMBS list, the mob's health and the world's blockChanges counter. The math test pins
 * the layer order of the crater, the closest-point rule, the wobble of the edge and the growth of
 * the radius.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.bigbang.client.SpiritBombClient;
import host.Start;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Spirit Bomb: gathered by holding, thrown, and breaking a crater where it lands. */
class SpiritBombTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	/**
	 * Repeats are kept and order is preserved, so the list shows exactly how many ids of each kind
	 * arrived and when.
	 */
	private List<String> spirit() {
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith("spirit_")).toList();
	}

	private boolean air(int x, int y, int z) { return start.server.method_30002().method_8320(new class_2338(x, y, z)).method_26215(); }

	@Test void heldForTheChargeTheBombIsThrownAndItsImpactHurtsAndBreaksACrater() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		// Radius 8 and a budget of 100, with a bedrock block at (1, -1, 8) inside the crater. The
		// counter is reset so that only the bomb's writes are counted.
		BigBangMod.CONFIG.spiritCraterRadius = 8;
		BigBangMod.CONFIG.blocksPerTick = 100;
		world.method_8652(new class_2338(1, -1, 8), class_2246.field_9987.method_9564(), 3);
		world.blockChanges = 0;
		// A zombie at z -20.5, behind the player and out of the blast's reach; it has to keep its
		// 20 health.
		class_1308 far = class_1299.ZOMBIE.method_5883(world);
		far.method_5808(0.5, 1, -20.5, 0, 0);
		world.method_8649(far);
		// BOMBS can still hold entries from earlier tests, so the checks are made relative to this
		// size.
		int bombs = SpiritBombClient.BOMBS.size();
		start.use(Start.item("spirit_bomb"));
		// After exactly spiritChargeTicks only the charge id has been sent; the next tick throws.
		start.tick(BigBangMod.CONFIG.spiritChargeTicks);
		assertEquals(List.of("spirit_charge"), spirit(), "not thrown before spiritChargeTicks");
		start.tick();
		assertEquals(List.of("spirit_charge", "spirit_throw"), spirit());
		assertTrue(start.player.method_7357().method_7904(BigBangMod.SPIRIT_BOMB));
		// Ten ticks are enough for the bomb to reach the mob ahead.
		start.tick(10);
		assertEquals(List.of("spirit_charge", "spirit_throw", "spirit_impact"), spirit());
		assertEquals(bombs + 1, SpiritBombClient.BOMBS.size());
		assertTrue(SpiritBombClient.BOMBS.get(bombs).impacted >= 0, "the client shows the bomb and its impact");
		assertFalse(start.mob.method_5805(), "the zombie it was thrown at is killed");
		assertEquals(20, far.method_6032(), "one past spiritCraterRadius + 8 is not hurt");
		// Each single tick of crater work writes no more than the budget of 100.
		for (int i = 0; i < 40; i++) {
			int before = world.blockChanges;
			start.tick();
			assertTrue(world.blockChanges - before <= 100, "the crater keeps within its budget");
		}
		assertTrue(world.blockChanges > 100);
		// (0, 0, 8), (0, -3, 8) and (6, 0, 8) lie inside the crater round the impact; (0, 0, -8)
		// and (0, 0, 24) are 16 away and lie outside it.
		assertTrue(air(0, 0, 8) && air(0, -3, 8) && air(6, 0, 8), "the crater is broken round the impact");
		assertFalse(air(1, -1, 8), "a protected block stays");
		assertFalse(air(0, 0, -8) || air(0, 0, 24), "the floor past the crater's edge stays");
		// With these 50 ticks, more than 90 ticks have passed since the impact, so the client has
		// dropped the bomb.
		start.tick(50);
		assertEquals(bombs, SpiritBombClient.BOMBS.size(), "the client lets the bomb go 90 ticks after its impact");
	}

	@Test void leavingAWorldEndsItsChargesOnTheServerAndTheClient() {
		start = new Start();
		// The charge is started thirty ticks in and the world is stopped three ticks later; no
		// operation survives the stop.
		start.tick(30);
		start.use(BigBangMod.SPIRIT_BOMB);
		start.tick(3);
		start.stop();
		assertEquals(0, SpiritBombManager.activeOperations());
		// In the next world the clock starts again, earlier than the charge the client last saw.
		start = new Start();
		// The client's charge reads a start tick of 0, so the earlier charge with its later start
		// tick does not linger.
		start.use(BigBangMod.SPIRIT_BOMB);
		start.tick();
		assertEquals(0, SpiritBombClient.localCharge().started());
	}

	@Test void thrownIntoTheOpenItFliesAtSpiritSpeedAndBurstsAtSpiritRange() {
		start = new Start();
		// Speed 8 and range 64 with the player looking straight up, so the bomb bursts after 64 /
		// 8 = 8 ticks of flight.
		BigBangMod.CONFIG.spiritSpeed = 8;
		BigBangMod.CONFIG.spiritRange = 64;
		start.player.method_36457(-90);
		start.use(BigBangMod.SPIRIT_BOMB);
		start.tick(BigBangMod.CONFIG.spiritChargeTicks + 1);
		assertEquals(List.of("spirit_charge", "spirit_throw"), spirit());
		// Six ticks after the throw there are still only two ids; one more tick brings the burst.
		start.tick(6);
		assertEquals(2, spirit().size(), "still in flight before 64 / 8 ticks");
		start.tick();
		assertEquals(List.of("spirit_charge", "spirit_throw", "spirit_impact"), spirit());
		// There is nothing above the player, so not a single block is written.
		assertEquals(0, start.server.method_30002().blockChanges, "nothing up there to break");
	}

	@Test void letGoEarlyTheChargeIsCancelledAndNothingIsThrown() {
		start = new Start();
		// Held 20 ticks, too short for the charge, the item sends charge then cancel, leaving no
		// operation and no cooldown.
		start.hold(BigBangMod.SPIRIT_BOMB, 20);
		assertEquals(List.of("spirit_charge", "spirit_cancel"), spirit());
		assertEquals(0, SpiritBombManager.activeOperations());
		assertFalse(start.player.method_7357().method_7904(BigBangMod.SPIRIT_BOMB), "a cancel sets no cooldown");
		// The manager keeps a charge released too early.
		assertTrue(SpiritBombManager.begin(start.player));
		// Called directly, begin followed by an early release keeps the operation without a throw;
		// the cancel clears it before the next checks.
		SpiritBombManager.release(start.player);
		assertEquals(1, SpiritBombManager.activeOperations());
		assertFalse(spirit().contains("spirit_throw"));
		SpiritBombManager.cancel(start.player.method_5667());
		// On cooldown, or with maxConcurrentBlasts taken, the item does nothing.
		start.player.method_7357().method_7906(BigBangMod.SPIRIT_BOMB, 1000);
		// While the long cooldown runs, holding the item sends nothing.
		start.hold(BigBangMod.SPIRIT_BOMB, 20);
		start.player.method_7357().method_7906(BigBangMod.SPIRIT_BOMB, 0);
		// With the cooldown cleared, one BlastManager.fire fills the single allowed slot. The hold
		// again adds nothing, so the two pairs in the list come from the first hold and the direct
		// begin and cancel.
		BigBangMod.CONFIG.maxConcurrentBlasts = 1;
		BlastManager.fire(start.player);
		start.hold(BigBangMod.SPIRIT_BOMB, 20);
		assertEquals(List.of("spirit_charge", "spirit_cancel", "spirit_charge", "spirit_cancel"), spirit());
	}

	@Test void spiritBombMath() {
		// Crater layers run from the contact height down, then up; a contact outside is clamped.
		assertArrayEquals(new int[] {62, 61, 60, 63, 64}, SpiritBombMath.contactFirstLayers(60, 64, 62));
		// A top of 64 and a contact of 90 clamp the start to 64, and a contact of 0 clamps it to
		// 60. A bottom above the top gives no layers.
		assertArrayEquals(new int[] {64, 63, 62, 61, 60}, SpiritBombMath.contactFirstLayers(60, 64, 90));
		assertArrayEquals(new int[] {60, 61, 62, 63, 64}, SpiritBombMath.contactFirstLayers(60, 64, 0));
		assertArrayEquals(new int[0], SpiritBombMath.contactFirstLayers(5, 4, 4));
		// The nearest point of a segment, clamped to its ends; a zero segment gives its start.
		assertEquals(0.25, SpiritBombMath.closest(1, 5, 0, 4, 0, 0));
		// The point is measured against a segment from the origin to (4, 0, 0): x 1 gives 0.25,
		// points beyond either end clamp to 1 or 0, and a zero-length segment gives 0.
		assertEquals(1, SpiritBombMath.closest(9, 0, 0, 4, 0, 0));
		assertEquals(0, SpiritBombMath.closest(-3, 0, 0, 4, 0, 0));
		assertEquals(0, SpiritBombMath.closest(1, 1, 1, 0, 0, 0));
		// The crater's edge wobbles between radius and radius + 4.
		for (int i = 0; i < 200; i++) {
			// 200 directions spread over the sphere: every point at 9.99 is inside a crater of
			// radius 10, and every point at 14.01 is outside it.
			double a = i * 0.7, b = i * 1.3, x = Math.cos(a) * Math.cos(b), y = Math.sin(b), z = Math.sin(a) * Math.cos(b);
			assertTrue(SpiritBombMath.crater(x * 9.99, y * 9.99, z * 9.99, 10));
			assertFalse(SpiritBombMath.crater(x * 14.01, y * 14.01, z * 14.01, 10));
		}
		// radius grows from 0.45 at 0 to the full 12 at 1.
		assertEquals(0.45, SpiritBombMath.radius(0, 12));
		assertEquals(12, SpiritBombMath.radius(1, 12));
	}
}
