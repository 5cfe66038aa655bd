/*
 * Drives the three precision abilities through a full start: each test uses an item, advances
 * ticks one at a time, and checks the mob's health, the world's blockChanges counter, the client's
 * casting view and the ids the client received. The helpers all work on the Start held in the
 * field start, which each live test builds first and the after-each hook stops. The later tests
 * call the Math classes and PrecisionSupport directly. They pin the timelines, the steering, the
 * lead prediction, the targeting and the terrain budget that the live casts depend on.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import dev.bigbang.client.PrecisionClient;
import host.Start;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Spirit Sword, Special Beam Cannon and Neo Tri-Beam, run as the start joins them, and the rules they rest on. */
class PrecisionAbilitiesTest {
	/**
	 * JUnit builds a fresh instance for each test, and the math-only tests never assign this
	 * field, so it stays null there and stop skips it.
	 */
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	/**
	 * Maps each received channel id to its path, keeps those with the prefix and drops repeats. A
	 * long run of update packets therefore appears once, and the list shows the order in which
	 * each kind first arrived.
	 */
	private List<String> received(String prefix) {
		return start.client.received.stream().map(class_2960::method_12832).filter(c -> c.startsWith(prefix)).distinct().toList();
	}

	/** The item as the start command names it, with its renderer; then it is used. */
	private class_1792 use(String id) {
		class_1792 item = Start.item(id);
		// Fails before the use if no builtin renderer is registered, so each live test also checks
		// the client registration.
		assertNotNull(BuiltinItemRendererRegistry.INSTANCE.get(item), id + " has a renderer");
		start.use(item);
		return item;
	}

	/** Ticks one at a time and fails if a tick writes more blocks than the budget. */
	private void tickWithin(int ticks, int budget) {
		// The difference in the world's blockChanges counter across a single tick is what that
		// tick wrote. Each test passes a budget equal to the CONFIG.blocksPerTick it set.
		class_3218 world = start.server.method_30002();
		for (int i = 0; i < ticks; i++) {
			int before = world.blockChanges;
			start.tick();
			assertTrue(world.blockChanges - before <= budget, "terrain stays within blocksPerTick");
		}
	}

	/**
	 * Adds a second zombie at (x, 1, z) with angles 180 and 0, used as a body behind, beside or
	 * past the start's own mob.
	 */
	private class_1308 zombie(double x, double z) {
		class_1308 mob = class_1299.ZOMBIE.method_5883(start.server.method_30002());
		mob.method_5808(x, 1, z, 180, 0);
		start.server.method_30002().method_8649(mob);
		return mob;
	}

	@Test void spiritSwordSlashesTheTargetStrokeByStrokeAndCutsTerrain() {
		start = new Start();
		// Set before the use so the budget that tickWithin checks matches the one the cast spends.
		BigBangMod.CONFIG.blocksPerTick = 20;
		UUID me = start.player.method_5667();
		class_1792 item = use("spirit_sword");
		// The cooldown is already running once the cast starts, not only when it ends.
		assertTrue(start.player.method_7357().method_7904(item));
		// CHARGE - 1 ticks leave the cast one tick short of its first stroke, so the mob still has
		// its full 20.
		tickWithin(SpiritSwordMath.CHARGE - 1, 20);
		assertEquals(20, start.mob.method_6032(), "no slash before the charge ends");
		assertNotNull(PrecisionClient.casting(me), "the client shows the cast");
		// The next tick lands the first stroke once. For example, a spiritSwordDamage of 16 would
		// leave 20 - 16 / 8 = 18.
		tickWithin(1, 20);
		assertEquals(20 - BigBangMod.CONFIG.spiritSwordDamage / 8, start.mob.method_6032(), 1e-4, "each of the eight strokes deals an eighth");
		// END further ticks run well past the whole timeline, so every stroke, the terrain cut and
		// the stop have happened.
		tickWithin(SpiritSwordMath.END, 20);
		assertFalse(start.mob.method_5805());
		assertTrue(start.server.method_30002().blockChanges > 0);
		assertFalse(SpiritSwordManager.casting(me));
		assertNull(PrecisionClient.casting(me));
		// The expected order is start, then update, then stop; the repeated update ids collapse to
		// one.
		assertEquals(List.of("spirit_sword_start", "spirit_sword_update", "spirit_sword_stop"), received("spirit_sword"));
	}

	@Test void specialBeamCannonChargesThenPiercesEverythingInLineToItsRange() {
		start = new Start();
		BigBangMod.CONFIG.blocksPerTick = 20;
		UUID me = start.player.method_5667();
		// Placed at z 20.5, straight past the start's mob along the player's aim, so only a beam
		// that carries on after its target can reach it.
		class_1308 behind = zombie(0.5, 20.5);
		use("special_beam_cannon");
		// FIRE ticks bring the cast up to its firing point without a hit.
		tickWithin(SpecialBeamCannonMath.FIRE, 20);
		assertEquals(20, start.mob.method_6032(), "nothing is hit during the charge");
		assertNotNull(PrecisionClient.casting(me));
		// Forty more ticks give the beam time to run its range through both bodies.
		tickWithin(40, 20);
		assertFalse(start.mob.method_5805(), "the target is hit");
		assertFalse(behind.method_5805(), "the beam goes on through its dead target");
		// The cast is still active after the kill, and its traveled distance equals range within
		// 1e-3.
		SpecialBeamCannonManager.Cast cast = SpecialBeamCannonManager.active(me);
		assertNotNull(cast, "killing the target does not end the cast");
		assertEquals(cast.range, cast.traveled, 1e-3, "the beam reaches its range");
		assertTrue(start.server.method_30002().blockChanges > 0);
		// Counted on from the ticks already spent, these ticks carry the cast through its end so
		// that the stop has been sent.
		tickWithin(SpecialBeamCannonMath.END - 80 + 2, 20);
		assertFalse(SpecialBeamCannonManager.casting(me));
		assertEquals(List.of("special_beam_cannon_start", "special_beam_cannon_update", "special_beam_cannon_stop"), received("special_beam_cannon"));
	}

	@Test void neoTriBeamLiftsTheCasterAndPulsesDigACraterAboutTheTarget() {
		start = new Start();
		// The larger budget lets the crater be dug within the ticks. A damage of 5 means one pulse
		// leaves 20 - 5 = 15 instead of killing.
		BigBangMod.CONFIG.blocksPerTick = 100;
		BigBangMod.CONFIG.neoTriBeamDamage = 5;
		UUID me = start.player.method_5667();
		use("neo_tri_beam");
		// One tick before FIRST_PULSE the caster is already above y 5, but nothing has been hit.
		tickWithin(NeoTriBeamMath.FIRST_PULSE - 1, 100);
		assertTrue(start.player.method_23318() > 5, "the caster is lifted");
		assertEquals(20, start.mob.method_6032());
		tickWithin(1, 100);
		assertEquals(15, start.mob.method_6032(), 1e-4, "one pulse deals neoTriBeamDamage");
		// The remaining pulses up to END, plus two ticks, finish the crater and the set-down.
		tickWithin(NeoTriBeamMath.END - NeoTriBeamMath.FIRST_PULSE + 2, 100);
		assertFalse(start.mob.method_5805());
		class_3218 world = start.server.method_30002();
		// (0, 0, 8) is the floor under the target and must be emptied, while (0, 0, 0) under the
		// caster must be left.
		assertTrue(world.method_8320(new class_2338(0, 0, 8)).method_26215(), "the ground under the target is dug");
		assertFalse(world.method_8320(new class_2338(0, 0, 0)).method_26215(), "the caster's own column is kept");
		// The caster returns to y 1, the height he stood at before the lift.
		assertEquals(1, start.player.method_23318(), 1e-6, "he is set down where he began");
		assertFalse(NeoTriBeamManager.casting(me));
		assertEquals(List.of("neo_tri_beam_start", "neo_tri_beam_update", "neo_tri_beam_stop"), received("neo_tri_beam"));
	}

	@Test void withoutATargetSwordAndTriBeamTellTheMissButTheCannonFiresAlongTheAim() {
		start = new Start();
		// Removes the start's mob so that no target exists.
		start.mob.method_31472();
		start.use(BigBangMod.SPIRIT_SWORD);
		start.use(BigBangMod.NEO_TRI_BEAM);
		// The two misses arrive as translation keys in the order the items were used.
		assertEquals(List.of("message.bigbang100x.spirit_sword_miss", "message.bigbang100x.neo_tri_beam_miss"), start.player.messages);
		assertFalse(start.player.method_7357().method_7904(BigBangMod.SPIRIT_SWORD), "a miss costs no cooldown");
		assertFalse(start.player.method_7357().method_7904(BigBangMod.NEO_TRI_BEAM));
		start.use(BigBangMod.SPECIAL_BEAM_CANNON);
		// Just past BEAM_END the beam has gone its full length.
		start.tick(SpecialBeamCannonMath.BEAM_END + 1);
		SpecialBeamCannonManager.Cast cast = SpecialBeamCannonManager.active(start.player.method_5667());
		// targetId -1 marks a cast with no target. The beam's last point keeps the muzzle's x and
		// lies range further along z, the player's unturned aim.
		assertEquals(-1, cast.targetId);
		assertEquals(cast.muzzle.field_1352, cast.previous.field_1352, 1e-6, "straight along the aim");
		assertEquals(cast.muzzle.field_1350 + cast.range, cast.previous.field_1350, 1e-3);
	}

	@Test void admissionRefusesABusyCasterACoolingItemAndAFullServer() {
		start = new Start();
		UUID me = start.player.method_5667();
		// The sword starts. The cannon and the tri-beam are then refused because the caster is
		// busy.
		start.use(BigBangMod.SPIRIT_SWORD);
		start.use(BigBangMod.SPECIAL_BEAM_CANNON);
		start.use(BigBangMod.NEO_TRI_BEAM);
		assertTrue(SpiritSwordManager.casting(me));
		assertFalse(SpecialBeamCannonManager.casting(me) || NeoTriBeamManager.casting(me), "a busy caster starts nothing else");
		assertFalse(start.player.method_7357().method_7904(BigBangMod.NEO_TRI_BEAM));
		// Past the sword's END the caster is free again, but the sword's own cooldown is still
		// running.
		start.tick(SpiritSwordMath.END + 2);
		assertFalse(SpiritSwordManager.casting(me));
		// A fresh target at z 6.5 means the refusals below come from admission, not from a miss;
		// the empty message list at the end confirms that no miss was reported.
		zombie(0.5, 6.5);
		assertFalse(SpiritSwordManager.cast(start.player), "the sword is still cooling down");
		assertFalse(SpiritSwordManager.casting(me));
		// With maxConcurrentBlasts at 0 there is no room. Restoring it to 4 lets the same call
		// succeed, so the limit alone caused the refusal.
		BigBangMod.CONFIG.maxConcurrentBlasts = 0;
		assertFalse(SpecialBeamCannonManager.cast(start.player), "no room for another cast");
		BigBangMod.CONFIG.maxConcurrentBlasts = 4;
		assertTrue(SpecialBeamCannonManager.cast(start.player));
		assertEquals(List.of(), start.player.messages);
	}

	@Test void theTargetIsTheBestCentredVisibleEntityAheadWithinRange() {
		start = new Start();
		// This zombie at x 1.2, z 5.5 is nearer but off the aim line. The start's mob is further
		// away and better centred, and it wins.
		class_1308 aside = zombie(1.2, 5.5);
		assertSame(start.mob, PrecisionSupport.target(start.player, 32), "centring outweighs distance");
		// A range of 5 reaches neither zombie.
		assertNull(PrecisionSupport.target(start.player, 5), "out of range");
		// Yaw 180 turns the player to face away from both.
		start.player.method_36456(180);
		assertNull(PrecisionSupport.target(start.player, 32), "nothing behind him");
		start.player.method_36456(0);
		start.mob.method_31472();
		assertSame(aside, PrecisionSupport.target(start.player, 32));
		// Once aside is removed, the only candidate is at x 2.6, which is outside the allowed
		// offset from the aim.
		zombie(2.6, 5.5);
		aside.method_31472();
		assertNull(PrecisionSupport.target(start.player, 32), "too far off the aim line");
		// This zombie is straight ahead at z 8.5, but the 5 by 3 stone wall at z 4 hides it.
		zombie(0.5, 8.5);
		for (int x = -2; x <= 2; x++) for (int y = 1; y <= 3; y++) start.server.method_30002().method_8652(new class_2338(x, y, 4), class_2246.field_10340.method_9564(), 3);
		assertNull(PrecisionSupport.target(start.player, 32), "not through a wall");
	}

	@Test void terrainSkipsProtectedAndOutOfBoundsCellsAndSpendsTheBudgetOnThem() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		// A border of size 99 reaches 49.5 each way from the origin. Block 48 (48 to 49) fits
		// whole, while block 49 (49 to 50) crosses the edge.
		world.method_8621().setSize(99);
		assertTrue(PrecisionSupport.accessible(world, new class_2338(48, 0, -49)));
		assertFalse(PrecisionSupport.accessible(world, new class_2338(49, 0, 0)), "the whole cell must lie inside the border");
		// Cells just outside the vertical bounds are refused at both the bottom and the top.
		assertFalse(PrecisionSupport.accessible(world, new class_2338(0, world.method_31607() - 1, 0)));
		assertFalse(PrecisionSupport.accessible(world, new class_2338(0, world.method_31600(), 0)));
		// A very large border, so the rest of the test is not limited by it.
		world.method_8621().setSize(5.9999968E7);

		// With a budget of 2 over bedrock, first and second, the bedrock is skipped but still
		// spends one unit. Only first is cleared, and second stays in the queue.
		class_2338 bedrock = new class_2338(0, -1, 0), first = new class_2338(1, -1, 0), second = new class_2338(2, -1, 0);
		world.method_8652(bedrock, class_2246.field_9987.method_9564(), 3);
		ArrayDeque<class_2338> queue = new ArrayDeque<>(List.of(bedrock, first, second));
		PrecisionSupport.terrain(world, start.player, queue, 2);
		assertTrue(world.method_8320(bedrock).method_27852(class_2246.field_9987));
		assertTrue(world.method_8320(first).method_26215());
		assertFalse(world.method_8320(second).method_26215(), "the skipped bedrock used up budget");
		// With destroyTerrain off, even a budget of 5 writes nothing, and second stays.
		BigBangMod.CONFIG.destroyTerrain = false;
		PrecisionSupport.terrain(world, start.player, queue, 5);
		assertFalse(world.method_8320(second).method_26215(), "destroyTerrain off writes nothing");

		// A vertical ray from y 3 to y -3. With terrain the blade's hit height falls in [0, 1);
		// without terrain it stops at y 1 or above.
		class_243 above = new class_243(0.5, 3, 0.5), below = new class_243(0.5, -3, 0.5);
		double cut = PrecisionSupport.clip(world, start.player, above, below, true).field_1351;
		assertTrue(cut >= 0 && cut < 1, "a blade goes through grass and stops at bedrock");
		assertTrue(PrecisionSupport.clip(world, start.player, above, below, false).field_1351 >= 1, "without terrain it stops at the ground");
	}

	@Test void spiritSwordTimeline() {
		// stroke is -1 before CHARGE and after FINISH, 0 at CHARGE, 1 at THRUST, and 7 at FINISH
		// itself.
		assertEquals(-1, SpiritSwordMath.stroke(SpiritSwordMath.CHARGE - 0.01));
		assertEquals(0, SpiritSwordMath.stroke(SpiritSwordMath.CHARGE));
		assertEquals(1, SpiritSwordMath.stroke(SpiritSwordMath.THRUST));
		assertEquals(7, SpiritSwordMath.stroke(SpiritSwordMath.FINISH), "capped to the last stroke");
		assertEquals(-1, SpiritSwordMath.stroke(SpiritSwordMath.FINISH + 0.01));
		// COUNT is one past the last valid stroke index.
		assertThrows(IllegalArgumentException.class, () -> SpiritSwordMath.strokeStart(SpiritSwordMath.COUNT));
		// The eye is at height 2.62, aiming along +z at a contact 10 ahead. There is no blade at
		// age 14; at 26 it reaches 2 past the contact; 16 ticks after FINISH it is withdrawn; and
		// against a contact 80 away it is capped at 44.
		class_243 eye = new class_243(0, 2.62, 0), aim = new class_243(0, 0, 1), contact = new class_243(0, 2, 10);
		assertEquals(0, SpiritSwordMath.length(eye, contact, aim, 14), 1e-9, "no blade before it grows");
		double full = SpiritSwordMath.bladeStart(eye, aim, 26).method_1022(contact) + 2;
		assertEquals(full, SpiritSwordMath.length(eye, contact, aim, 26), 1e-9, "reaches past the target");
		assertEquals(0, SpiritSwordMath.length(eye, contact, aim, SpiritSwordMath.FINISH + 16), 1e-9, "withdrawn");
		assertEquals(44, SpiritSwordMath.length(eye, new class_243(0, 2, 80), aim, 60), 1e-9, "at most 44 blocks");
		// Steps of 0.05 across the whole swing; the yaw may change by less than 0.05 per step.
		for (double age = SpiritSwordMath.CHARGE; age < SpiritSwordMath.END; age += 0.05)
			assertTrue(Math.abs(SpiritSwordMath.yaw(age + 0.05) - SpiritSwordMath.yaw(age)) < 0.05, "the swing never jumps at " + age);
	}

	@Test void specialBeamCannonSteeringAndLead() {
		class_243 z = new class_243(0, 0, 1);
		// Turning +z toward +x by MAX_TURN gives (sin 0.32, 0, cos 0.32), so each turn is limited
		// to 0.32 radians.
		class_243 turned = SpecialBeamCannonMath.steer(z, new class_243(1, 0, 0), SpecialBeamCannonMath.MAX_TURN);
		assertEquals(Math.sin(0.32), turned.field_1352, 1e-9, "turns toward the wanted heading by at most MAX_TURN");
		assertEquals(Math.cos(0.32), turned.field_1350, 1e-9);
		// A wanted heading straight behind still gets exactly 0.32 of turn.
		assertEquals(0.32, Math.acos(SpecialBeamCannonMath.steer(z, new class_243(0, 0, -1), 0.32).method_1026(z)), 1e-9, "even when opposite");
		class_243 near = new class_243(0.1, 0, 1).method_1029();
		// A heading inside the limit is reached exactly, with a dot product of 1.
		assertEquals(1, SpecialBeamCannonMath.steer(z, near, 0.32).method_1026(near), 1e-12, "a small turn is taken whole");
		// A target at z 20 moving 3 per step, with a lead of 5: the motion is capped to 1.5 and
		// the lead to 3 steps, so 20 + 1.5 × 3 = 24.5.
		assertEquals(new class_243(0, 0, 24.5), SpecialBeamCannonMath.predict(class_243.field_1353, new class_243(0, 0, 20), new class_243(0, 0, 3), 5),
				"lead capped at 3 steps and motion at 1.5");
		// Here the prediction adds exactly one step of motion, 0.5 along x.
		assertEquals(new class_243(0.5, 0, 5), SpecialBeamCannonMath.predict(class_243.field_1353, new class_243(0, 0, 5), new class_243(0.5, 0, 0), 5));
		// distance is 45 of a range of 90 at tick 57, 0 one tick before FIRE, and the full 90 by
		// tick 200.
		assertEquals(45, SpecialBeamCannonMath.distance(57, 90), 1e-9);
		assertEquals(0, SpecialBeamCannonMath.distance(SpecialBeamCannonMath.FIRE - 1, 90));
		assertEquals(90, SpecialBeamCannonMath.distance(200, 90));
	}

	@Test void neoTriBeamPulsesDepthAndFootprint() {
		// pulsesThrough counts the pulses at or before an age: none before FIRST_PULSE, 2 by age
		// 54, and all 9 by END.
		assertEquals(0, NeoTriBeamMath.pulsesThrough(NeoTriBeamMath.FIRST_PULSE - 0.01));
		assertEquals(1, NeoTriBeamMath.pulsesThrough(NeoTriBeamMath.FIRST_PULSE));
		assertEquals(2, NeoTriBeamMath.pulsesThrough(54));
		assertEquals(9, NeoTriBeamMath.pulsesThrough(NeoTriBeamMath.END));
		// COUNT is outside the valid pulse indexes.
		assertThrows(IllegalArgumentException.class, () -> NeoTriBeamMath.pulseTick(NeoTriBeamMath.COUNT));
		// depth gives 0 for index -1, 2 for pulse 0 and 18 for index 20.
		assertEquals(0, NeoTriBeamMath.depth(-1));
		assertEquals(2, NeoTriBeamMath.depth(0));
		assertEquals(18, NeoTriBeamMath.depth(20));
		// At depth index 0, contactHeight accepts offsets from 4 above to 5 below; at index 8, 21
		// below still counts.
		assertTrue(NeoTriBeamMath.contactHeight(4, 0) && NeoTriBeamMath.contactHeight(-5, 0));
		assertFalse(NeoTriBeamMath.contactHeight(4.01, 0) || NeoTriBeamMath.contactHeight(-5.01, 0));
		assertTrue(NeoTriBeamMath.contactHeight(-21, 8), "deeper pulses reach lower");
		// (10, 10) lies inside the square aimed north but not in the square turned 45°, where (14,
		// 0) lies inside instead. A straight-down aim still rejects (0, 11).
		class_243 north = new class_243(0, 0, 1), diagonal = new class_243(1, 0, 1).method_1029();
		assertTrue(NeoTriBeamMath.footprint(10, 10, north));
		assertFalse(NeoTriBeamMath.footprint(10, 10, diagonal), "the square turns with the aim");
		assertTrue(NeoTriBeamMath.footprint(14, 0, diagonal));
		assertFalse(NeoTriBeamMath.footprint(0, 11, new class_243(0, -1, 0)), "a straight down aim still has a bounded square");
		// lift goes from 0 up to 8 by LIFT, holds through one interval after LAST_PULSE, and is
		// back to 0 at END.
		assertEquals(0, NeoTriBeamMath.lift(0, 8), 1e-9);
		assertEquals(8, NeoTriBeamMath.lift(NeoTriBeamMath.LIFT, 8), 1e-9);
		assertEquals(8, NeoTriBeamMath.lift(NeoTriBeamMath.LAST_PULSE + NeoTriBeamMath.PULSE_INTERVAL, 8), 1e-9);
		assertEquals(0, NeoTriBeamMath.lift(NeoTriBeamMath.END, 8), 1e-9);
	}
}
