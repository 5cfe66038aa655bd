/*
 * Tests for the server jobs BigBangMod runs: the fusion-core beam, Hakai, the Pretty Black Hole,
 * the config file and the registry. Each test builds a Start harness, uses an item and ticks, then
 * checks block changes, the ids the client received, the messages and the cooldowns. The shared
 * block budget and server shutdown are checked across several jobs at once. The config test
 * deletes and rewrites the real config file between starts, because each start reads it again.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Start;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The jobs that BigBangMod joins to the server, run as the start joins them. */
class BigBangModTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	/**
	 * Each received id is reduced to its bare string, such as "blast", keeping the order it
	 * arrived in.
	 */
	private List<String> received() { return start.client.received.stream().map(class_2960::method_12832).toList(); }

	@Test void fusionCoreChargesThenFiresABeamThatBreaksBlocksAndHurts() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		start.use(BigBangMod.FUSION_CORE);
		// After chargeTicks - 2 ticks no block has changed yet. The three ticks that follow cross
		// the charge point.
		start.tick(BigBangMod.CONFIG.chargeTicks - 2);
		assertEquals(0, world.blockChanges, "nothing fires before chargeTicks");
		start.tick(3);
		assertTrue(world.blockChanges > 0 && world.blockChanges <= BigBangMod.CONFIG.blocksPerTick, "the first tick stays within the budget");
		start.tick(40);
		assertTrue(start.mob.method_6032() < 20 || start.mob.method_31481(), "the mob in the beam is hurt");
		// Ignoring the ki_ ids, the client sees exactly charge and then blast.
		assertEquals(List.of("charge", "blast"), received().stream().filter(c -> !c.startsWith("ki_")).toList());
		assertTrue(start.player.method_7357().method_7904(BigBangMod.FUSION_CORE));
	}

	@Test void fusionCoreLetGoEarlyIsCancelledAndCoolingDownDoesNothing() {
		start = new Start();
		// Letting go after 10 ticks cancels the charge. Then, with a 100-tick cooldown set,
		// holding for 120 ticks fires nothing.
		start.hold(BigBangMod.FUSION_CORE, 10);
		assertEquals(List.of("message.bigbang100x.cancelled"), start.player.messages);
		start.player.method_7357().method_7906(BigBangMod.FUSION_CORE, 100);
		start.hold(BigBangMod.FUSION_CORE, 120);
		assertEquals(0, start.server.method_30002().blockChanges);
		assertFalse(received().contains("blast"));
	}

	@Test void castIsRefusedWhileBusy() {
		start = new Start();
		start.use(BigBangMod.HAKAI);
		// Either check passing shows that the Hakai cast holds the caster.
		assertTrue(LegendaryAbilities.busy(start.player) || HakaiManager.activeCount() == 1);
		start.use(BigBangMod.PRETTY_BLACK_HOLE);
		start.tick(5);
		assertNull(PrettyBlackHoleManager.active(start.player.method_5667()), "a locked caster cannot begin a black hole");
	}

	@Test void prettyBlackHolePullsBlocksAndSendsThePlayerToTheVoidAndBack() {
		start = new Start();
		start.use(Start.item("pretty_black_hole"));
		// After 1500 ticks the black hole has moved blocks and sent the player to VOID.
		start.tick(1500);
		assertTrue(start.server.method_30002().blockChanges > 0);
		assertEquals(PrettyBlackHoleManager.VOID, start.player.method_37908().method_27983());
		assertTrue(received().containsAll(List.of("pbh_start", "pbh_blocks", "pbh_update", "pbh_end")));
		start.tick(2);
		assertEquals(PrettyBlackHoleManager.VOID, start.client.field_1687.method_27983(), "the client follows him");
		// Using the item again while sneaking brings him back to the overworld, at block (0, 1,
		// 0).
		start.player.setSneaking(true);
		start.use(BigBangMod.PRETTY_BLACK_HOLE);
		assertEquals(start.server.method_30002(), start.player.method_37908());
		assertEquals(new class_2338(0, 1, 0), start.player.method_24515());
	}

	@Test void hakaiErasesTheTargetOrTellsTheMiss() {
		start = new Start();
		start.use(Start.item("hakai"));
		start.tick(BigBangMod.CONFIG.hakaiDurationTicks + 5);
		assertTrue(start.mob.method_31481());
		assertTrue(received().containsAll(List.of("hakai_start", "hakai_end")));
		// A second harness without a zombie makes Hakai miss and report it.
		start.stop();
		start = new Start();
		start.mob.method_31472();
		start.use(BigBangMod.HAKAI);
		assertEquals(List.of("message.bigbang100x.hakai_miss"), start.player.messages);
	}

	@Test void configIsWrittenWithDefaultsMigratedClampedAndReadOnEachStart() throws Exception {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("bigbang100x.json");
		Files.deleteIfExists(file);
		start = new Start();
		// A missing file is written fresh, with schemaVersion 11.
		assertEquals(11, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("schemaVersion").getAsInt());
		start.stop();
		// An old file: no schema version, the old defaults, and values out of range.
		Files.writeString(file, "{\"radius\": 6.0, \"blocksPerTick\": 1800, \"hakaiDurationTicks\": 100, \"discSpeed\": 12.0,"
				+ " \"chargeTicks\": 5, \"range\": 9999, \"affectPlayers\": false, \"spiritSwordDamage\": 90.0}");
		start = new Start();
		BlastConfig c = BigBangMod.CONFIG;
		// Each old or out-of-range value comes back as the expected current value, and
		// affectPlayers turns from false to true.
		assertEquals(18.0, c.radius);
		assertEquals(4500, c.blocksPerTick);
		assertEquals(230, c.hakaiDurationTicks, "steps 3 and 4 run in order");
		assertEquals(7.0, c.discSpeed);
		assertEquals(20, c.chargeTicks);
		assertEquals(512, c.range);
		assertTrue(c.affectPlayers);
		assertEquals(130, c.spiritSwordDamage);
		JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		assertEquals(11, saved.get("schemaVersion").getAsInt());
		// A tuned value survives, and each start reads the file again.
		saved.addProperty("cooldownTicks", 777);
		Files.writeString(file, saved.toString());
		start.stop();
		start = new Start();
		assertEquals(777, BigBangMod.CONFIG.cooldownTicks);
		// Deleting the file means later starts write defaults again.
		Files.delete(file);
	}

	@Test void theBudgetIsSplitByJobCountAndStopEndsEveryCast() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		start.use(BigBangMod.PRETTY_BLACK_HOLE);
		start.tick(300);
		assertEquals(1, PrettyBlackHoleManager.jobs());
		// With the budget at 60, the beam and the black hole together stay within 60 block changes
		// in every tick.
		BigBangMod.CONFIG.blocksPerTick = 60;
		BlastManager.fire(start.player);
		for (int i = 0; i < 20; i++) {
			int before = world.blockChanges;
			start.tick();
			assertTrue(world.blockChanges - before <= 60, "beam and black hole share blocksPerTick");
		}
		assertEquals(2, BlastManager.jobs() + PrettyBlackHoleManager.jobs());
		// Stopping the server ends all jobs. start is set to null so the @AfterEach hook does not
		// stop it a second time.
		start.server.stop();
		assertEquals(0, BlastManager.jobs() + PrettyBlackHoleManager.jobs());
		start.client.disconnect();
		start = null;
	}

	@Test void fusionCoreIsRegisteredAndTheAbilitiesTabListsEveryItem() {
		start = new Start();
		assertSame(BigBangMod.FUSION_CORE, class_7923.field_41178.method_10223(BigBangMod.id("fusion_core")));
		// Every item in the bigbang100x namespace must appear in the abilities tab.
		for (class_1792 item : class_7923.field_41178)
			if (class_7923.field_41178.method_10221(item).method_12836().equals("bigbang100x"))
				assertTrue(BigBangMod.ABILITIES.getDisplayItems().contains(item), class_7923.field_41178.method_10221(item) + " is listed");
	}
}
