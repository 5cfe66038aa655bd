/*
 * Runs Supernova end to end through Start, then checks the pure pieces its jobs use:
 * SupernovaJournal, SupernovaRegionMath, SupernovaTerrainBudget and SupernovaMath. The BeforeEach
 * hook shrinks the cast with three system properties. It also deletes bigbang_* files from the
 * game's world/data directory, so a journal from an earlier run is not found as an unfinished
 * cast. The live tests admit a cast through admitted(), tick it, and compare the world's
 * blockChanges counter with what SupernovaJournal.read reports from the .wal file. That comparison
 * checks that each change is journaled before it is made. AfterEach stops the Start and clears the
 * properties.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import dev.bigbang.client.SupernovaClient;
import host.Start;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Supernova as the start joins it: the cast, its journal and the recovery of an unfinished one; then its rules. */
class SupernovaTest {
	/**
	 * The operations-per-tick value given to the cast. It is also the bound on how many blocks the
	 * first live test lets change in one tick.
	 */
	private static final int OPERATIONS = 512;
	private Start start;

	/** A small, quick cast: the smallest depth, a small radius and the least operations per tick. */
	@BeforeEach void small() throws IOException {
		// These are set before every test body, so they are in place when the test creates its
		// Start.
		System.setProperty("bigbang.supernovaRadius", "16");
		System.setProperty("bigbang.supernovaDepth", "4");
		System.setProperty("bigbang.supernovaOperationsPerTick", String.valueOf(OPERATIONS));
		// The stand-in keeps no blocks between starts, so the files a former start left behind go too.
		Path data = FabricLoader.getInstance().getGameDir().resolve("world/data");
		// The directory may not exist on a first run, which the isDirectory check covers. Only
		// names matching bigbang_* are deleted.
		if (Files.isDirectory(data)) try (DirectoryStream<Path> files = Files.newDirectoryStream(data, "bigbang_*")) {
			for (Path file : files) Files.delete(file);
		}
	}

	@AfterEach void stop() {
		if (start != null) start.stop();
		System.clearProperty("bigbang.supernovaRadius");
		System.clearProperty("bigbang.supernovaDepth");
		System.clearProperty("bigbang.supernovaOperationsPerTick");
	}

	/**
	 * Drops ids whose method_12832 starts with ki_ and keeps order and repeats, so the count and
	 * the last packet can be checked.
	 */
	private List<String> received() { return start.client.received.stream().map(class_2960::method_12832).filter(c -> !c.startsWith("ki_")).toList(); }

	/**
	 * Returns the first bigbang_supernova_*.wal in the data folder under
	 * method_27050(field_24188). It is empty when the folder or the file is missing. If several
	 * files match, the one the directory stream yields first wins.
	 */
	private Optional<Path> journal() throws IOException {
		Path data = start.server.method_27050(class_5218.field_24188).resolve("data");
		if (!Files.isDirectory(data)) return Optional.empty();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(data, "bigbang_supernova_*.wal")) {
			for (Path file : files) return Optional.of(file);
		}
		return Optional.empty();
	}

	/**
	 * Returns the first observation, or null when there is none. Callers poll it until it is
	 * non-null.
	 */
	private SupernovaManager.Observation cast() { return SupernovaManager.observations().isEmpty() ? null : SupernovaManager.observations().get(0); }

	/**
	 * Gives the numeric state id, the same kind of int the journal stores as original and
	 * expected, so the two can be compared directly.
	 */
	private static int id(class_2680 state) { return class_2248.method_9507(state); }

	/** Ticks until the cast is admitted and returns it. */
	private SupernovaManager.Observation admitted() {
		start.use(Start.item("supernova"));
		// One use must queue exactly one preparation. The loop allows 400 ticks for it to become
		// an observation, after which assertNotNull fails instead of the test hanging.
		assertEquals(1, SupernovaManager.pendingPreparationCount(), "the item queues a preparation");
		for (int i = 0; i < 400 && cast() == null; i++) start.tick();
		assertNotNull(cast(), "admitted once its region and the Shattered Earth are ready");
		return cast();
	}

	@Test void castChargesLaunchesAndReshapesTheGroundThroughItsJournalThenSendsThePlayerToTheShatteredEarth() throws IOException {
		start = new Start();
		class_3218 world = start.server.method_30002();
		SupernovaManager.Observation charge = admitted();
		assertEquals(0, charge.phase());
		start.tick(4);
		assertTrue(SupernovaClient.EFFECTS.containsKey(charge.id()), "its state reaches the client");
		// While phase is 0 the caster stays frozen at block (0, 1, 0). Phase 1 must begin exactly
		// chargeTicks after started.
		while (cast().phase() == 0) {
			assertTrue(LegendaryAbilities.frozen(start.player), "the caster is held while charging");
			assertEquals(new class_2338(0, 1, 0), start.player.method_24515());
			start.tick();
		}
		assertEquals(charge.started() + SupernovaManager.chargeTicks(), cast().launched());
		assertFalse(LegendaryAbilities.frozen(start.player));
		// Through phase 1 the mob keeps 20, and it reads 0 once that phase ends.
		while (cast().phase() == 1) { assertEquals(20, start.mob.method_6032()); start.tick(); }
		assertEquals(0, start.mob.method_6032(), "the mob caught at impact is hurt");
		// At impact and after, every changed block was journaled first, within the operations per tick.
		Path wal = journal().orElseThrow();
		// changed holds blockChanges from the previous pass, so each difference is one tick's
		// writes. The journal is read before the world is compared. Every journaled cell must read
		// as its original or its expected id, never a third.
		int changed = 0;
		while (cast().progress() < 1) {
			SupernovaJournal.State state = SupernovaJournal.read(wal);
			assertTrue(world.blockChanges - changed <= OPERATIONS);
			changed = world.blockChanges;
			assertTrue(state.cellCount() >= changed, "no change reaches the world before its journal");
			state.forEachChange((position, original, expected) -> {
				int now = id(world.method_8320(class_2338.method_10092(position)));
				assertTrue(now == original || now == expected);
			});
			start.tick();
		}
		assertTrue(changed > 0 && !world.method_8320(new class_2338(0, 0, 8)).method_27852(class_2246.field_10219));
		// Once progress reaches 1 the player is moved within 400 ticks. Sixty more ticks let the
		// cast close, delete its journal and leave over 50 packets, all supernova_state.
		for (int i = 0; i < 400 && !ShatteredEarthDimension.contains(start.player); i++) start.tick();
		assertTrue(ShatteredEarthDimension.contains(start.player), "the caster is moved to the Shattered Earth");
		start.tick(60);
		assertTrue(SupernovaManager.observations().isEmpty());
		assertTrue(journal().isEmpty(), "the finished cast retires its journal");
		assertTrue(received().size() > 50 && received().stream().allMatch("supernova_state"::equals));
		assertEquals(ShatteredEarthDimension.WORLD, start.client.field_1687.method_27983());
		assertFalse(SupernovaClient.EFFECTS.containsKey(charge.id()), "the client dropped the cast when its player left the world");
	}

	@Test void aJournalLeftByAnUnfinishedCastIsFoundOnTheNextStartAndItsRegionRecovered() throws IOException {
		start = new Start();
		UUID id = admitted().id();
		// Ticks until a journal exists and holds at least one cell, capped at 600, so the server
		// stops mid-cast with changes on disk.
		for (int i = 0; i < 600 && (journal().isEmpty() || SupernovaJournal.read(journal().get()).cellCount() == 0); i++) start.tick();
		Path wal = journal().get();
		// Stopping sends supernova_end last. The client drops the effect on its next tick, and the
		// journal left behind is not marked complete.
		start.server.stop();
		assertEquals("supernova_end", received().get(received().size() - 1), "stopping ends the cast at the client");
		start.client.tick();
		assertFalse(SupernovaClient.EFFECTS.containsKey(id));
		start.client.disconnect();
		SupernovaJournal.State left = SupernovaJournal.read(wal);
		assertFalse(left.complete);

		// The second Start finds the journal as one job at startup. While that job runs, a use
		// queues no preparation.
		start = new Start();
		class_3218 world = start.server.method_30002();
		assertEquals(1, SupernovaManager.jobs(), "the next start found the journal");
		start.use(BigBangMod.SUPERNOVA);
		assertEquals(0, SupernovaManager.pendingPreparationCount(), "no new cast while a region is being recovered");
		// The stand-in keeps no blocks, so this world is given the changes a saved one would hold.
		left.forEachChange((position, original, expected) -> world.method_8652(class_2338.method_10092(position), class_2248.method_9531(expected), 18));
		// Resetting the counter after seeding makes the check below exact: each journaled cell is
		// written back once, to its original id.
		world.blockChanges = 0;
		// blocksPerTick 100 is the recovery budget. The loop ends when the journal is deleted, or
		// after 200 ticks.
		BigBangMod.CONFIG.blocksPerTick = 100;
		for (int i = 0; i < 200 && Files.exists(wal); i++) {
			int before = world.blockChanges;
			start.tick();
			assertTrue(world.blockChanges - before <= 100, "restored within the recovery budget");
		}
		assertFalse(Files.exists(wal), "the recovered journal is retired");
		assertEquals(left.cellCount(), world.blockChanges);
		left.forEachChange((position, original, expected) -> assertEquals(original, id(world.method_8320(class_2338.method_10092(position)))));
		assertEquals(0, SupernovaManager.jobs());
	}

	// The rules the jobs rest on.

	@Test void admissionNeedsOpenSkyAndHoldsOnePreparationUntilTheAimChanges() {
		start = new Start();
		class_3218 world = start.server.method_30002();
		// A block above the player at (0, 20, 0) refuses the cast with a message and queues
		// nothing. Once it is cleared, the first use queues a preparation, and a second use while
		// pending adds neither a preparation nor a message.
		world.method_8652(new class_2338(0, 20, 0), class_2246.field_10340.method_9564(), 3);
		start.use(BigBangMod.SUPERNOVA);
		assertEquals(0, SupernovaManager.pendingPreparationCount());
		assertEquals(List.of("Supernova needs open sky above you."), start.player.messages);
		world.method_8652(new class_2338(0, 20, 0), class_2246.field_10124.method_9564(), 3);
		start.use(BigBangMod.SUPERNOVA);
		start.use(BigBangMod.SUPERNOVA);
		assertEquals(1, SupernovaManager.pendingPreparationCount());
		assertEquals(2, start.player.messages.size(), "a repeat while pending says nothing");
		// method_36456(90) changes the aim, so the next tick drops the preparation and adds a
		// cancellation message as the third message.
		start.player.method_36456(90);
		start.tick();
		assertEquals(0, SupernovaManager.pendingPreparationCount());
		assertTrue(start.player.messages.get(2).startsWith("Supernova preparation cancelled"));
	}

	private static SupernovaJournal.Meta meta() {
		// Only its equality after a write and read matters here.
		return new SupernovaJournal.Meta(UUID.randomUUID(), "minecraft:overworld", UUID.randomUUID(), false, 0.5, 1, 0.5, 42);
	}

	@Test void journalReplaysWhatWasWrittenAndRetiresOnCompletion(@TempDir Path dir) throws IOException {
		Path path = dir.resolve("a.wal");
		SupernovaJournal.Meta meta = meta();
		SupernovaJournal journal = new SupernovaJournal(path, meta);
		// A batch with a negative original is refused with IllegalArgumentException. read later
		// shows it left nothing: original(3L, -1) returns the -1 default.
		journal.batch(List.of(new SupernovaJournal.Change(1L, 5, 0), new SupernovaJournal.Change(2L, 6, 7)));
		assertThrows(IllegalArgumentException.class, () -> journal.batch(List.of(new SupernovaJournal.Change(3L, -1, 0))));
		journal.actorDone();
		// The file starts with the MAGIC int. This header is what the foreign case in the next
		// test breaks.
		assertEquals(SupernovaJournal.MAGIC, ByteBuffer.wrap(Files.readAllBytes(path)).getInt());
		SupernovaJournal.State read = SupernovaJournal.read(path);
		assertEquals(meta, read.meta);
		assertEquals(2, read.cellCount());
		assertEquals(5, read.original(1L, -1));
		assertEquals(7, read.expected(2L, -1));
		assertEquals(-1, read.original(3L, -1), "a refused batch leaves no trace");
		assertTrue(read.actorDone);
		assertFalse(read.complete || read.tornTail);
		// Creating a journal over an existing path throws IOException. complete() deletes the
		// file.
		assertThrows(IOException.class, () -> new SupernovaJournal(path, meta), "an existing journal is never reopened");
		journal.complete();
		assertFalse(Files.exists(path));
	}

	@Test void tornForeignOrCorruptJournalsAreToldApart(@TempDir Path dir) throws IOException {
		Path path = dir.resolve("b.wal");
		// Two batches give two frames. The cases below rewrite the file from copies of these
		// bytes.
		SupernovaJournal journal = new SupernovaJournal(path, meta());
		journal.batch(List.of(new SupernovaJournal.Change(1L, 5, 0)));
		journal.batch(List.of(new SupernovaJournal.Change(2L, 6, 0)));
		journal.close();
		byte[] bytes = Files.readAllBytes(path);
		// A frame cut short by a crash: its batch is dropped, the ones before replay.
		Files.write(path, java.util.Arrays.copyOf(bytes, bytes.length - 3));
		// Cutting 3 bytes damages only the last frame, so tornTail is set and only the first
		// batch's single cell remains.
		SupernovaJournal.State torn = SupernovaJournal.read(path);
		assertTrue(torn.tornTail);
		assertEquals(1, torn.cellCount());
		// A whole frame whose checksum does not match is not a torn tail.
		byte[] corrupt = bytes.clone();
		// Flipping a bit 6 bytes from the end keeps the last frame's full length but spoils its
		// checksum, so read throws instead of reporting a torn tail.
		corrupt[corrupt.length - 6] ^= 1;
		Files.write(path, corrupt);
		assertThrows(IOException.class, () -> SupernovaJournal.read(path));
		byte[] foreign = bytes.clone();
		// A changed first byte breaks the MAGIC header, and read throws here too.
		foreign[0] = 'X';
		Files.write(path, foreign);
		assertThrows(IOException.class, () -> SupernovaJournal.read(path));
	}

	@Test void regionMathCoversTheCorridorAndBoundsColumns() {
		// corridor(0, 0, 100, 0, 280) yields Bounds(-21, 26, -21, 20). The point (100, 0, 280)
		// lies inside it and (150, 0, 280) does not. A NaN input and an end at 2000 are refused.
		SupernovaRegionMath.Bounds corridor = SupernovaRegionMath.corridor(0, 0, 100, 0, 280);
		assertEquals(new SupernovaRegionMath.Bounds(-21, 26, -21, 20), corridor);
		assertTrue(corridor.contains(100, 0, 280));
		assertFalse(corridor.contains(150, 0, 280));
		assertThrows(IllegalArgumentException.class, () -> SupernovaRegionMath.corridor(Double.NaN, 0, 0, 0, 8));
		assertThrows(IllegalArgumentException.class, () -> SupernovaRegionMath.corridor(0, 0, 2000, 0, 320), "past the chunk lease");
		// The results (-1, 0, 2, 2) match floor division of each input by 16. An input of 16
		// before 0 is refused.
		assertEquals(new SupernovaRegionMath.Bounds(-1, 0, 2, 2), SupernovaRegionMath.cells(-1, 15, 32, 47));
		assertThrows(IllegalArgumentException.class, () -> SupernovaRegionMath.cells(16, 0, 0, 0));
		// With the same heights, the last flag true drops the result from 77 to 1, and a third
		// argument of 20 in place of -70 gives 0.
		assertEquals(77, SupernovaRegionMath.verticalCeiling(70, 64, -70, -64, 320, false));
		assertEquals(1, SupernovaRegionMath.verticalCeiling(70, 64, -70, -64, 320, true));
		assertEquals(0, SupernovaRegionMath.verticalCeiling(70, 64, 20, -64, 320, false));
	}

	@Test void terrainBudgetClampsAndSizesEachTransactionToTheTimeLeft() {
		// operations raises 0 to 512 and caps a million at MAX_OPERATIONS.
		assertEquals(512, SupernovaTerrainBudget.operations(0));
		assertEquals(SupernovaTerrainBudget.MAX_OPERATIONS, SupernovaTerrainBudget.operations(1_000_000));
		// A start at 1_000 gets 500_000 more. A start at 30_000_000 is cut to 35_000_000, 35 ms in
		// nanoseconds.
		assertEquals(1_000 + 500_000, SupernovaTerrainBudget.deadline(1_000, 0, 10));
		assertEquals(35_000_000, SupernovaTerrainBudget.deadline(30_000_000, 0, 35_000), "never past 35 ms into the tick");
		// Before the second argument the result is 100 + 300. At or past it, 2_000 comes back
		// unchanged.
		assertEquals(100 + 300, SupernovaTerrainBudget.shareDeadline(100, 1_000, 3));
		assertEquals(2_000, SupernovaTerrainBudget.shareDeadline(2_000, 1_000, 3));
		// With the last argument 100 the limit is 50, since each cell takes two operations. With
		// 900_000 against 650_000 it is 0. A NaN estimate returns the fourth argument, 1_024.
		assertEquals(2_732, SupernovaTerrainBudget.window(10_000_000, 650_000, 2_200, 4_096, 100_000).limit());
		assertEquals(50, SupernovaTerrainBudget.window(10_000_000, 650_000, 2_200, 4_096, 100).limit(), "each cell costs a scan and a write");
		assertEquals(0, SupernovaTerrainBudget.window(900_000, 650_000, 2_200, 4_096, 100).limit(), "too little time left");
		assertEquals(1_024, SupernovaTerrainBudget.window(50_000_000, Double.NaN, 2_200, 1_024, 100_000).limit(), "a broken estimate falls back");
	}

	@Test void mathOfTheFrontFlightContactAndRestore() {
		// The front is capped at the second argument: 50 gives 140 and 500 gives 280.
		assertEquals(140, SupernovaMath.front(50, 280), 1e-9);
		assertEquals(280, SupernovaMath.front(500, 280), 1e-9);
		assertEquals(4.46, SupernovaMath.speed(33), 1e-9);
		assertEquals(4.5, SupernovaMath.speed(90), 1e-9);
		// The first argument must be at least 300 and the flags true. Here 299, or a false first
		// flag, refuses.
		assertTrue(SupernovaMath.canTransfer(300, true, true, true));
		assertFalse(SupernovaMath.canTransfer(299, true, true, true));
		assertFalse(SupernovaMath.canTransfer(300, false, true, true));
		// 17 is not outside but 17.01 is, and NaN counts as not outside.
		assertFalse(SupernovaMath.outside(17, 0, 0, 10));
		assertTrue(SupernovaMath.outside(17.01, 0, 0, 10));
		assertFalse(SupernovaMath.outside(Double.NaN, 0, 0, 10));
		// Only (1, 0, 0) restores. A third value differing from the second means something else
		// changed the block since.
		assertTrue(SupernovaMath.restore(1, 0, 0));
		assertFalse(SupernovaMath.restore(1, 0, 2), "something else changed it since");
		assertFalse(SupernovaMath.restore(1, 1, 1));
		assertFalse(SupernovaMath.chargeBodyMatches(true, true, true, 6, 0, 0));
		assertTrue(SupernovaMath.chargeBodyMatches(true, true, true, 5.9, 0, 0));
		// A sphere of radius 2 moving along +x meets a unit box at x 10..11 when its centre reaches 8.
		SupernovaMath.SphereContact hit = SupernovaMath.sweepSphereBox(0, 0.5, 0.5, 20, 0.5, 0.5, 2, 10, 0, 0, 11, 1, 1).orElseThrow();
		// The centre moves from x 0 to 20 and touches the face at x 10 when it reaches 8, so the
		// fraction is 8 / 20 = 0.4. The normal is -1 along x.
		assertEquals(0.4, hit.fraction(), 1e-9);
		assertEquals(10, hit.x(), 1e-9);
		assertEquals(-1, hit.nx(), 1e-9);
		// At y 5 with radius 2 the sphere spans y 3 to 7, wholly above the box top at 1.
		assertTrue(SupernovaMath.sweepSphereBox(0, 5, 0.5, 20, 5, 0.5, 2, 10, 0, 0, 11, 1, 1).isEmpty(), "passes above it");
		List<SupernovaMath.Column> columns = SupernovaMath.columns(16, 8, 3);
		// The same call returns an equal list, sorted nearest first. Every column lies within 16 +
		// 4.5. Rim columns have floor 0 and no lava, and the others have floor -1 or lower.
		assertEquals(columns, SupernovaMath.columns(16, 8, 3));
		List<Double> distances = new ArrayList<>(columns.stream().map(SupernovaMath.Column::distance).toList());
		assertEquals(distances.stream().sorted().toList(), distances, "nearest columns first");
		assertTrue(columns.stream().allMatch(c -> c.distance() <= 16 + 4.5 && (c.rim() ? c.floor() == 0 && !c.lava() : c.floor() <= -1)));
	}
}
