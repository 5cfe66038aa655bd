/*
 * Tests for the arcane casts, run through a Start harness that holds a server, a client, a player
 * and a zombie target. Most tests build a fresh Start, use an item, tick a set number of phase
 * ticks, and then check the world, the capture ledger, the ids the client received and the
 * cooldowns. The @AfterEach hook stops whatever Start is left. The pure tests call ArcaneMath,
 * ArcanePlacement and ArcaneDragonSupport directly and never set start. BigBangMod.CONFIG is a
 * shared static that some tests change inline.
 */
package dev.bigbang;

import static dev.bigbang.ArcaneManager.Kind.CANDY;
import static dev.bigbang.ArcaneManager.Kind.DONUTS;
import static dev.bigbang.ArcaneManager.Kind.MAFUBA;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.bigbang.client.ArcaneClient;
import host.Start;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2881;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The arcane items run from the start, and the rules they rest on. */
class ArcaneTest {
	/**
	 * Stays null in tests that only call the math helpers, which is why stop() checks it first.
	 */
	private Start start;

	/**
	 * Shuts down the harness after each test, so no cast, job or world carries over into the next
	 * test.
	 */
	@AfterEach void stop() { if (start != null) start.stop(); }

	/**
	 * Every world-based helper goes through this method, so a test must assign start before
	 * calling any of them.
	 */
	private class_3218 world() { return start.server.method_30002(); }

	/**
	 * Reduces each id the client received to the bare string the tests compare against, such as
	 * "arcane_start", keeping the order of receipt.
	 */
	private List<String> received() { return start.client.received.stream().map(class_2960::method_12832).toList(); }

	/** The one stack lying on the ground. */
	private class_1799 dropped() {
		// Keeps only class_1542 entities that fail method_31481, then demands exactly one of them.
		// A cast that dropped nothing, or dropped several stacks, fails here instead of passing on
		// the wrong stack.
		List<class_1542> drops = world().entities().stream().filter(e -> e instanceof class_1542 && !e.method_31481()).map(e -> (class_1542) e).toList();
		assertEquals(1, drops.size());
		return drops.get(0).getStack();
	}

	private List<class_1308> zombies() {
		// Counts only ZOMBIE-type entities that pass method_5805. The release tests capture the
		// start's own zombie first, so each zombie counted here came out of a jar.
		return world().entities().stream().filter(e -> e instanceof class_1308 && e.method_5864() == class_1299.ZOMBIE && e.method_5805()).map(e -> (class_1308) e).toList();
	}

	/**
	 * Puts the jar's payload, via method_10553, under the "Arcane" key of another stack and
	 * returns that stack. The tests use it to forge copies and wrong-item carriers that hold the
	 * same capture token.
	 */
	private static class_1799 jarLike(class_1799 jar, class_1799 into) { into.method_7959("Arcane", CapturedMobItem.payload(jar).method_10553()); return into; }

	/**
	 * Passes if every arcane item's builtin renderer draws without throwing. The captured-mob
	 * renderer is given a real jar of the start's zombie rather than a bare stack.
	 */
	@Test void theArcaneItemsAreDrawn() {
		start = new Start();
		List<class_1792> items = List.of(ArcaneItems.GALACTIC_DONUTS, ArcaneItems.MAFUBA, ArcaneItems.CANDY_BEAM, ArcaneItems.CAPTURED_MOB, ArcaneItems.CHOCOLATE_FIGURE);
		class_1799 jar = CapturedMobItem.figure(start.mob, false);
		for (class_1792 item : items) {
			class_1799 stack = item == ArcaneItems.CAPTURED_MOB ? jar : new class_1799(item);
			BuiltinItemRendererRegistry.INSTANCE.get(item).render(stack, class_811.field_4322, new class_4587(), start.client.method_22940().method_23000(), 0xF000F0, 0);
		}
	}

	@Test void galacticDonutsBindTheTargetForTheCastAndReleaseIt() {
		start = new Start();
		// A zombie that outlives the rings' 80 damage stands where the start's zombie stood.
		start.mob.method_31472();
		// Overriding getMaxHealth to 100 is what lets the zombie still be alive for the health
		// check once the cast ends.
		class_1308 mob = new class_1308(class_1299.ZOMBIE, world()) { @Override public float getMaxHealth() { return 100; } };
		mob.method_5808(0.5, 1, 8.5, 180, 0);
		world().method_8649(mob);
		class_243 feet = mob.method_19538();
		start.use(Start.item("galactic_donuts"));
		start.tick(55);
		assertTrue(ArcaneManager.frozen(mob));
		// The 0.8 rise at tick 55 matches the peak that the math test checks for DONUTS at the
		// same tick.
		assertEquals(feet.field_1351 + 0.8, mob.method_23318(), 1e-6, "held at the top of the rings' rise");
		assertNotNull(ArcaneClient.casting(start.player.method_5667()), "the client shows the cast");
		// Together with the first 55 ticks, this brings the total to exactly end(DONUTS).
		start.tick(ArcaneMath.end(DONUTS) - 55);
		// The 100 maximum less the rings' 80 damage leaves 20.
		assertEquals(20, mob.method_6032(), 1e-6);
		assertFalse(ArcaneManager.frozen(mob));
		assertEquals(0, ArcaneManager.activeCount());
		assertTrue(mob.method_19538().method_1022(feet) < 1e-6, "let go where it stood");
		assertTrue(received().containsAll(List.of("arcane_start", "arcane_update", "arcane_end")));
		assertNull(ArcaneClient.casting(start.player.method_5667()));
		// The cooldown is checked only after the cast has ended and been released.
		assertTrue(start.player.method_7357().method_7904(ArcaneItems.GALACTIC_DONUTS));
	}

	@Test void mafubaSealsTheTargetInAJarThatIsRecordedAndPickedUp() {
		start = new Start();
		String name = start.mob.method_5477().getString();
		start.use(Start.item("mafuba"));
		// After transform - 1 ticks, plus the transform - 1 ticks below, the total comes to
		// exactly end(MAFUBA) ticks. That lets the test see the target still present one tick
		// before the seal.
		start.tick(ArcaneMath.transform(MAFUBA) - 1);
		assertFalse(start.mob.method_31481(), "sealed only at transform");
		start.tick(ArcaneMath.end(MAFUBA) - ArcaneMath.transform(MAFUBA) + 1);
		assertTrue(start.mob.method_31481());
		class_1799 jar = dropped();
		assertTrue(jar.method_31574(ArcaneItems.CAPTURED_MOB));
		// The jar's name is the mob's name followed by " — Sealed Jar".
		assertEquals(name + " — Sealed Jar", jar.getName().getString());
		UUID token = CapturedMobItem.payload(jar).method_25926("CaptureToken");
		// The ledger is keyed by the jar's CaptureToken, so the record can be found from the item
		// alone.
		assertTrue(CapturedMobItem.ledger(world()).entries.containsKey(token));
		// Moving the player onto the drop and ticking once lets pickup run. The main inventory
		// must then hold exactly that stack and nothing else.
		start.player.method_5808(0.5, 1, 8, 0, 0);
		start.tick();
		assertEquals(List.of(jar), start.player.method_31548().main, "the player walks over it and takes it");
	}

	@Test void candyBeamTurnsTheTargetIntoAChocolateFigureNamedAfterIt() {
		start = new Start();
		String name = start.mob.method_5477().getString();
		// The record count is taken before the cast, so the check after it shows that a chocolate
		// figure adds no ledger entry.
		int records = CapturedMobItem.ledger(world()).entries.size();
		start.use(Start.item("candy_beam"));
		start.tick(ArcaneMath.end(CANDY));
		assertTrue(start.mob.method_31481());
		class_1799 figure = dropped();
		assertTrue(figure.method_31574(ArcaneItems.CHOCOLATE_FIGURE));
		assertEquals("Chocolate " + name, figure.getName().getString());
		assertEquals(records, CapturedMobItem.ledger(world()).entries.size(), "nothing is kept to release");
	}

	@Test void aSealedJarReleasesItsMobInFrontOfThePlayerOnceAndAPlayerTrophyOnlyAnswers() {
		start = new Start();
		// capture with false yields a sealed jar directly, without running a cast. The same call
		// with true, in the eating test, yields a chocolate figure.
		class_1799 jar = CapturedMobItem.capture(world(), start.mob, start.mob.method_19538(), false).getStack();
		// The copy is made before the release, so it carries a token that the first release then
		// consumes.
		class_1799 copy = jarLike(jar, new class_1799(ArcaneItems.CAPTURED_MOB));
		assertTrue(zombies().isEmpty());
		start.player.setStackInHand(class_1268.field_5808, jar);
		start.use(Start.item("captured_mob"));
		assertEquals(1, zombies().size());
		assertTrue(zombies().get(0).method_19538().method_1022(new class_243(0.5, 1, 2.5)) < 1e-6, "two blocks ahead of him");
		assertTrue(jar.method_7960(), "the jar is used up");
		start.player.setStackInHand(class_1268.field_5808, copy);
		// The copy's token is no longer in the ledger after the first release. Using the copy
		// therefore spawns nothing and does not use it up.
		start.use(ArcaneItems.CAPTURED_MOB);
		assertEquals(1, zombies().size(), "a copy of the jar finds nothing left to release");
		assertFalse(copy.method_7960());

		class_3222 other = start.server.join(new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes(StandardCharsets.UTF_8)), "Other"));
		// A player trophy's payload has Kind "player" and no Entity or CaptureToken, as the schema
		// test shows. Using it only sends a message.
		class_1799 trophy = CapturedMobItem.figure(other, false);
		start.player.setStackInHand(class_1268.field_5808, trophy);
		start.use(ArcaneItems.CAPTURED_MOB);
		assertEquals(List.of("A sealed player-head trophy."), start.player.messages);
		assertEquals(1, zombies().size());
		assertFalse(trophy.method_7960());
	}

	@Test void aChocolateFigureIsEatenToFeedAndHealThePlayer() {
		start = new Start();
		class_1799 figure = CapturedMobItem.capture(world(), start.mob, start.mob.method_19538(), true).getStack();
		start.player.setStackInHand(class_1268.field_5808, figure);
		start.player.method_6033(10);
		start.player.method_7344().foodLevel = 10;
		// Eating over 40 ticks takes health from 10 to 12 and raises food above 10.
		start.hold(Start.item("chocolate_figure"), 40);
		assertEquals(12, start.player.method_6032(), 1e-6);
		assertTrue(start.player.method_7344().foodLevel > 10);
		assertTrue(figure.method_7960());
	}

	@Test void aCastNeedsALivingTargetInSightAndAPlayerOnlyWhenAllowedAndUnguarded() {
		start = new Start();
		// Facing away from the zombie leaves nothing in sight, so the cast is refused with the
		// 48-block message.
		start.player.method_36456(180);
		start.use(ArcaneItems.MAFUBA);
		assertEquals(List.of("Look at a living target within 48 blocks."), start.player.messages);
		start.player.method_36456(0);
		// With the zombie removed, the joined player is the only possible target.
		start.mob.method_31472();
		class_3222 other = start.server.join(new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes(StandardCharsets.UTF_8)), "Other"));
		other.method_5808(0.5, 1, 8.5, 180, 0);
		BigBangMod.CONFIG.arcaneAllowPlayers = false;
		start.use(ArcaneItems.MAFUBA);
		// While players are disallowed, the cast adds a second message instead of starting.
		assertEquals(2, start.player.messages.size(), "a player is sealed only when allowed");
		BigBangMod.CONFIG.arcaneAllowPlayers = true;
		// Ki armor, and later an active Ki Guard, each refuse the cast with the same message.
		// Neither of them starts a cast.
		other.method_5673(class_1304.field_6169, new class_1799(KiItems.HELMET));
		start.use(ArcaneItems.MAFUBA);
		other.method_5673(class_1304.field_6169, class_1799.field_8037);
		KiManager.state(other).guard = true;
		start.use(ArcaneItems.CANDY_BEAM);
		assertEquals(List.of("Ki armor or active Ki Guard blocks this transformation.", "Ki armor or active Ki Guard blocks this transformation."),
				start.player.messages.subList(2, 4));
		assertEquals(0, ArcaneManager.activeCount());
		KiManager.state(other).guard = false;
		// Once both are cleared, the same Mafuba cast is accepted and becomes the one active cast.
		start.use(ArcaneItems.MAFUBA);
		assertEquals(1, ArcaneManager.activeCount());
	}

	@Test void eachKindBindsThenTransformsThenEndsAlongItsPath() {
		class_243 feet = new class_243(3, 64, -2);
		for (ArcaneManager.Kind k : ArcaneManager.Kind.values()) {
			// Every kind must keep its phases in the order charge, contact, transform, end.
			assertTrue(ArcaneMath.charge(k) < ArcaneMath.contact(k) && ArcaneMath.contact(k) < ArcaneMath.transform(k)
					&& ArcaneMath.transform(k) < ArcaneMath.end(k), k.name());
			// Before contact the path holds at the feet. Progress runs from 0 at contact to 1 once
			// transform is passed.
			assertEquals(feet, ArcaneMath.target(k, feet, ArcaneMath.contact(k) - 1), k.name());
			assertEquals(0, ArcaneMath.progress(k, ArcaneMath.contact(k)));
			assertEquals(1, ArcaneMath.progress(k, ArcaneMath.transform(k) + 10));
		}
		// The value fits 3t² − 2t³ at t = 0.25, which is 0.1875 − 0.03125 = 0.15625.
		assertEquals(0.15625, ArcaneMath.smooth(0.25));
		assertEquals(0.8, ArcaneMath.target(DONUTS, feet, 55).field_1351 - 64, 1e-9, "the rings peak half way");
		assertTrue(ArcaneMath.target(DONUTS, feet, ArcaneMath.transform(DONUTS)).method_1022(feet) < 1e-9);
		// At tick 82 the Mafuba path stands 4.2 above the feet and 2.25 out horizontally.
		class_243 high = ArcaneMath.target(MAFUBA, feet, 82).method_1020(feet);
		assertEquals(4.2, high.field_1351, 1e-9);
		assertEquals(2.25, Math.hypot(high.field_1352, high.field_1350), 1e-9, "the seal circles at full radius");
		assertTrue(ArcaneMath.target(MAFUBA, feet, ArcaneMath.transform(MAFUBA)).method_1022(ArcaneMath.jar(feet)) < 1e-9, "and ends in the jar");
		assertTrue(ArcaneMath.target(CANDY, feet, ArcaneMath.transform(CANDY)).method_1022(feet) < 1e-9);
		assertEquals(Math.PI * 11, ArcaneMath.spiral(168), 1e-9);
	}

	@Test void placementStopsTheBoxShortOfABlockAndKeepsABlockedStart() {
		start = new Start();
		class_3218 w = world();
		// Builds a column of blocks at z 12, from y 1 to 6, across the zombie's line.
		for (int y = 1; y <= 6; y++) w.method_8652(new class_2338(0, y, 12), class_2246.field_10340.method_9564(), 3);
		class_243 feet = start.mob.method_19538();
		class_243 up = feet.method_1031(0, 3, 0);
		// A move with nothing in the way comes back unchanged.
		assertEquals(up, ArcanePlacement.constrain(w, start.mob, feet, up));
		// A move through the wall stops with the centre 0.3 short of the wall face: close to 11.7,
		// and strictly below it.
		class_243 stop = ArcanePlacement.constrain(w, start.mob, feet, new class_243(0.5, 1, 16.5));
		assertEquals(12 - 0.3, stop.field_1350, 0.01, "the zombie's front edge stops at the wall");
		assertTrue(stop.field_1350 < 12 - 0.3);
		class_243 inside = new class_243(0.5, 1, 12.5);
		// A start point that already lies in a block is returned as it is, not pushed anywhere.
		assertEquals(inside, ArcanePlacement.constrain(w, start.mob, inside, up));
	}

	@Test void aJarCarriesItsSchemaAndOpensOnlyFromItsLedgerRecordOnAFreeSpot() {
		start = new Start();
		class_3218 w = world();
		class_3222 other = start.server.join(new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes(StandardCharsets.UTF_8)), "Other"));
		class_2487 head = CapturedMobItem.payload(CapturedMobItem.figure(other, false));
		assertEquals("player", head.method_10558("Kind"));
		assertEquals(other.method_5667(), head.method_25926("Player"));
		// A player trophy carries a SkullOwner but no Entity preview and no ledger token.
		assertTrue(head.method_10545("SkullOwner") && !head.method_10545("Entity") && !head.method_10545("CaptureToken"));

		class_1799 jar = CapturedMobItem.capture(w, start.mob, start.mob.method_19538(), false).getStack();
		class_2487 root = CapturedMobItem.payload(jar);
		assertEquals(1, root.method_10550("Schema"));
		assertEquals("mob", root.method_10558("Kind"));
		assertEquals("minecraft:zombie", root.method_10558("EntityType"));
		assertEquals(start.mob.method_5477().getString(), root.method_10558("Name"));
		// Neither the preview nor the ledger record holds a UUID.
		assertFalse(root.method_10562("Entity").method_25928("UUID"), "the preview carries no identity");
		UUID token = root.method_25926("CaptureToken");
		class_2487 record = CapturedMobItem.ledger(w).entries.get(token);
		assertEquals("minecraft:zombie", record.method_10558("id"));
		assertFalse(record.method_25928("UUID"));

		class_243 free = new class_243(0.5, 1, 3.5);
		class_1799 chocolate = jarLike(jar, new class_1799(ArcaneItems.CHOCOLATE_FIGURE));
		class_1799 schema2 = jarLike(jar, new class_1799(ArcaneItems.CAPTURED_MOB));
		CapturedMobItem.payload(schema2).method_10569("Schema", 2);
		class_1799 tokenless = jarLike(jar, new class_1799(ArcaneItems.CAPTURED_MOB));
		CapturedMobItem.payload(tokenless).method_10551("CaptureToken");
		// A wrong item, an unknown schema and a missing token are each refused before any spawn.
		for (class_1799 wrong : List.of(chocolate, schema2, tokenless)) assertFalse(CapturedMobItem.release(w, start.player, wrong, free));
		w.method_8652(new class_2338(0, 1, 5), class_2246.field_10340.method_9564(), 3);
		// A spot inside a block, or below the world, is also refused.
		assertFalse(CapturedMobItem.release(w, start.player, jar, new class_243(0.5, 1, 5.5)), "not into a block");
		assertFalse(CapturedMobItem.release(w, start.player, jar, new class_243(0.5, -300, 3.5)), "not below the world");
		assertTrue(zombies().isEmpty());
		// After every refusal the jar is still whole and its ledger record is kept.
		assertEquals(1, jar.getCount());
		assertTrue(CapturedMobItem.ledger(w).entries.containsKey(token), "a refused release keeps the record");
		// A real release removes the record and spawns a zombie at 20 health.
		assertTrue(CapturedMobItem.release(w, start.player, jar, free));
		assertFalse(CapturedMobItem.ledger(w).entries.containsKey(token));
		assertEquals(20, zombies().get(0).method_6032(), 1e-6);
	}

	@Test void aDragonIsAimedByItsPartBoxesAndSealedEndingItsFight() {
		start = new Start();
		// Removing the zombie leaves the dragon as the only target.
		start.mob.method_31472();
		class_1510 dragon = class_1299.ENDER_DRAGON.method_5883(world());
		// The body's centre is off the aim, but its widest part lies across it.
		dragon.method_5808(2.5, 0.5, 20, 0, 0);
		// tickMovement is run before spawning, so the part boxes sit around the body.
		dragon.tickMovement();
		world().method_8649(dragon);
		// The fight is bound to this dragon's UUID, so the seal can be checked against it
		// afterwards.
		class_2881 fight = new class_2881(dragon.method_5667());
		world().setDragonFight(fight);
		// DONUTS aims only at the body, whose centre is off the line, and so finds nothing. MAFUBA
		// tests the part boxes as well and finds the dragon.
		assertNull(ArcaneManager.target(start.player, DONUTS), "the rings aim at the body");
		assertSame(dragon, ArcaneManager.target(start.player, MAFUBA));
		start.use(ArcaneItems.MAFUBA);
		start.tick(ArcaneMath.end(MAFUBA));
		assertTrue(dragon.method_31481());
		assertTrue(dropped().method_31574(ArcaneItems.CAPTURED_MOB));
		assertTrue(fight.method_12530().comp_1541(), "the fight counts the dragon as gone");
	}

	@Test void dragonBoxesAreHitNearestFirstAndMoveWithTheBody() {
		start = new Start();
		class_1510 dragon = class_1299.ENDER_DRAGON.method_5883(world());
		dragon.method_5808(0.5, 10, 0.5, 0, 0);
		dragon.tickMovement();
		class_1508[] parts = dragon.method_5690();
		// Part 4 is moved far past the 32-block limit named in the message, so it is the only box
		// dropped.
		parts[4].method_30634(0.5, 10, 60);
		assertEquals(parts.length - 1, ArcaneDragonSupport.boxes(dragon).size(), "a part 32 blocks off is left out");
		// With every part moved away, only the body's own box is left.
		for (class_1508 part : parts) part.method_30634(0.5, 10, 60);
		assertEquals(List.of(dragon.method_5829()), ArcaneDragonSupport.boxes(dragon));

		class_243 eye = new class_243(0, 0, 0), aim = new class_243(0, 0, 1);
		List<class_238> boxes = List.of(new class_238(-1, -1, 10, 1, 1, 12), new class_238(-1, -1, 4, 1, 1, 6));
		// Along +z the box starting at z 4 is met before the box at z 10, even though it is listed
		// second.
		assertEquals(new class_243(0, 0, 4), ArcaneDragonSupport.intersect(boxes, eye, aim, 20).orElseThrow());
		// A reach of 3 ends before z 4, so nothing is hit.
		assertTrue(ArcaneDragonSupport.intersect(boxes, eye, aim, 3).isEmpty(), "out of reach");
		// When the eye is inside a box, the hit point is the eye itself.
		assertEquals(eye, ArcaneDragonSupport.intersect(List.of(new class_238(-1, -1, -1, 1, 1, 1)), eye, aim, 20).orElseThrow(), "from inside");

		dragon.method_5808(0.5, 10, 0.5, 0, 0);
		dragon.tickMovement();
		class_243 part = parts[2].method_19538();
		// Holding the body at (3.5, 12, 0.5) shifts it by (3, 2, 0), and part 2 moves by the same
		// offset.
		ArcaneDragonSupport.hold(dragon, new class_243(3.5, 12, 0.5), world());
		assertEquals(new class_243(3.5, 12, 0.5), dragon.method_19538());
		assertEquals(part.method_1031(3, 2, 0), parts[2].method_19538());
	}
}
