/*
 * Checks the island dimension through a live start and then its pure rules. The start tests
 * request preparation and tick until Observation reports ready, comparing its counts with the
 * world's block writes and with the files under world/data. The return test records a player on
 * entering and brings him back with /dbs_return. The later tests call ShatteredEarthMath,
 * ShatteredEarthProjection and ShatteredEarthReturnStore directly. freshData has to run before
 * each start so that no old layout marker is taken as proof that islands were placed.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.Start;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Shattered Earth as the start joins it: the islands, the return store and /dbs_return; then its rules. */
class ShatteredEarthTest {
	/**
	 * The game directory's world/data, where the ready marker and the return store are written;
	 * the tests read and delete files here.
	 */
	private static final Path DATA = FabricLoader.getInstance().getGameDir().resolve("world/data");
	private Start start;

	/** The stand-in keeps no blocks between starts, so a layout marker left by a former start would be false. */
	@BeforeEach void freshData() throws IOException {
		// Deletes only files matching bigbang_shattered_earth_*, and only if the directory already
		// exists.
		if (Files.isDirectory(DATA)) try (DirectoryStream<Path> files = Files.newDirectoryStream(DATA, "bigbang_shattered_earth_*")) {
			for (Path file : files) Files.delete(file);
		}
	}

	@AfterEach void stop() { if (start != null) start.stop(); }

	/**
	 * Ticks at most 600 times until observation reports ready, then also requires ready(server).
	 */
	private void prepared() {
		ShatteredEarthDimension.requestPreparation(start.server);
		for (int i = 0; i < 600 && !ShatteredEarthDimension.observation().ready(); i++) start.tick();
		assertTrue(ShatteredEarthDimension.ready(start.server));
	}

	@Test void requestedIslandsArePlacedWhileObservationReportsProgress() {
		start = new Start();
		class_3218 world = start.server.method_3847(ShatteredEarthDimension.WORLD);
		assertNotNull(world, "the server has the dimension");
		ShatteredEarthDimension.requestPreparation(start.server);
		ShatteredEarthDimension.Observation seen = ShatteredEarthDimension.observation();
		// Straight after the request, the observation reports preparing but not ready.
		assertTrue(seen.preparing() && !seen.ready());
		int ticks = 0;
		// On every tick the counters never go back, and placed equals the blocks the world has
		// really written.
		while (!ShatteredEarthDimension.observation().ready() && ticks++ < 600) {
			start.tick();
			ShatteredEarthDimension.Observation now = ShatteredEarthDimension.observation();
			assertTrue(now.islandsFinished() >= seen.islandsFinished() && now.placed() >= seen.placed());
			assertEquals(world.blockChanges, now.placed());
			seen = now;
		}
		// More than 10 ticks shows the placement is spread over many ticks.
		assertTrue(ticks > 10, "placed over many ticks");
		// The final record equals one built from true, false, 289 for both island counts, placed
		// equal to the world's writes, and 0.
		assertEquals(new ShatteredEarthDimension.Observation(true, false, 289, 289, world.blockChanges, 0), ShatteredEarthDimension.observation());
		assertTrue(world.method_8320(new class_2338(0, ShatteredEarthMath.HOME_Y, 0)).method_27852(class_2246.field_10219), "the home island stands");
		// The layout_v2.ready marker exists once the islands stand; freshData removes it before
		// each test.
		assertTrue(Files.exists(DATA.resolve("bigbang_shattered_earth_layout_v2.ready")));
	}

	@Test void aPlayerWhoEntersIsRecordedAndDbsReturnTakesHimBack() throws IOException {
		start = new Start();
		prepared();
		// Before entering there is no recorded point, so the command returns 0 and tells the
		// player why.
		assertEquals(0, start.command("/dbs_return"));
		assertEquals(List.of("A safe return position is not currently available."), start.player.messages);
		// Entering records where he stood, the overworld at (0.5, 1, 0.5) with both angles 0, in
		// the returns file.
		assertTrue(ShatteredEarthDimension.enter(start.player));
		assertTrue(ShatteredEarthDimension.contains(start.player));
		Path store = DATA.resolve("bigbang_shattered_earth_returns.json");
		assertEquals(Map.of(start.player.method_5667(), new ShatteredEarthReturnStore.Point("minecraft:overworld", 0.5, 1, 0.5, 0, 0)),
				ShatteredEarthReturnStore.read(store));
		// After five ticks the command returns 1 and puts him back in the overworld in block (0,
		// 1, 0).
		start.tick(5);
		assertEquals(1, start.command("/dbs_return"));
		assertEquals(start.server.method_30002(), start.player.method_37908());
		assertEquals(new class_2338(0, 1, 0), start.player.method_24515());
		assertEquals(Map.of(), ShatteredEarthReturnStore.read(store), "the used point is dropped");
	}

	// The rules the jobs rest on.

	@Test void islandsAreTheSameEachTimeApartAndLayeredGrassDirtStone() {
		// islands() is deterministic: two calls return equal lists of 289.
		List<ShatteredEarthMath.Island> islands = ShatteredEarthMath.islands();
		assertEquals(islands, ShatteredEarthMath.islands());
		assertEquals(289, islands.size());
		// Island 0 is the home island at the origin at HOME_Y, with radius 12 and thickness 10
		// (both checked below), and SEED.
		assertEquals(new ShatteredEarthMath.Island(0, ShatteredEarthMath.HOME_Y, 0, 12, 10, ShatteredEarthMath.SEED), islands.get(0));
		// Every pair of islands leaves a gap of at least 3 beyond the sum of their radii.
		for (int i = 0; i < islands.size(); i++) for (int j = 0; j < i; j++) {
			ShatteredEarthMath.Island a = islands.get(i), b = islands.get(j);
			assertTrue(Math.hypot(a.x() - b.x(), a.z() - b.z()) >= a.radius() + b.radius() + 3);
		}
		List<ShatteredEarthMath.Cell> cells = ShatteredEarthMath.cells(islands.get(0));
		// Each column is keyed by x in the high 32 bits and z in the low 32 bits, and the highest
		// y seen in it is kept.
		Map<Long, Integer> top = new LinkedHashMap<>();
		for (ShatteredEarthMath.Cell c : cells) {
			assertTrue(Math.hypot(c.x(), c.z()) <= 12);
			top.merge(((long) c.x() << 32) | (c.z() & 0xffffffffL), c.y(), Math::max);
		}
		// Material follows depth below the column top: 0 at the top, 1 for the next two cells, 2
		// below that. For example, a cell 3 under the top gets 2.
		for (ShatteredEarthMath.Cell c : cells) {
			int below = top.get(((long) c.x() << 32) | (c.z() & 0xffffffffL)) - c.y();
			assertEquals(below == 0 ? 0 : below < 3 ? 1 : 2, c.material());
		}
		assertEquals(10, cells.stream().filter(c -> c.x() == 0 && c.z() == 0).count(), "full thickness at the centre");
		// validReturn accepts y 4096 and x -29,999,984, and refuses y 4097, x 30,000,000 or a NaN
		// angle.
		assertTrue(ShatteredEarthMath.validReturn(0, 4096, -29_999_984, 0, 0));
		assertFalse(ShatteredEarthMath.validReturn(0, 4097, 0, 0, 0));
		assertFalse(ShatteredEarthMath.validReturn(30_000_000, 0, 0, 0, 0));
		assertFalse(ShatteredEarthMath.validReturn(0, 0, 0, Float.NaN, 0));
		// With -64 as the second argument, -41 needs rescue and -40 does not; NaN needs rescue as
		// well.
		assertTrue(ShatteredEarthMath.needsRescue(-41, -64));
		assertFalse(ShatteredEarthMath.needsRescue(-40, -64));
		assertTrue(ShatteredEarthMath.needsRescue(Double.NaN, -64));
	}

	@Test void projectionScalesTheEyeAndProjectsWhatItsRaysSee() {
		// eye(192, -96, 0) divides each coordinate by 96, giving (2, -1, 0).
		SupernovaOrbitalPose.Vector eye = ShatteredEarthProjection.eye(192, -96, 0);
		assertEquals(new SupernovaOrbitalPose.Vector(2, -1, 0), eye);
		// With these vectors and the values 2 and -4, the frame has a horizontal tangent of 0.5
		// and a vertical tangent of 0.25.
		ShatteredEarthProjection.Frame frame = ShatteredEarthProjection.frame(eye, new SupernovaOrbitalPose.Vector(0, 0, 3),
				new SupernovaOrbitalPose.Vector(2, 0, 0), new SupernovaOrbitalPose.Vector(0, 1, 0), 2, -4);
		assertEquals(0.5, frame.horizontalTan(), 1e-12);
		assertEquals(0.25, frame.verticalTan(), 1e-12);
		// A ray through screen point (0.6, -0.4), followed 7 units out, projects back to that same
		// point with a positive depth.
		SupernovaOrbitalPose.Vector ray = frame.ray(0.6, -0.4);
		ShatteredEarthProjection.Screen screen = frame.project(eye.add(ray.times(7)));
		assertEquals(0.6, screen.x(), 1e-9);
		assertEquals(-0.4, screen.y(), 1e-9);
		assertTrue(screen.depth() > 0);
		assertTrue(frame.project(eye.add(new SupernovaOrbitalPose.Vector(0, 0, -1))).depth() < 0, "behind the eye");
		// Degenerate axes, or NaN as the last argument, are refused.
		assertThrows(IllegalArgumentException.class, () -> ShatteredEarthProjection.frame(eye, eye, eye, eye, 0, 1));
		assertThrows(IllegalArgumentException.class, () -> ShatteredEarthProjection.frame(eye, eye, eye, eye, 1, Double.NaN));
	}

	@Test void returnStoreIsReadAndWrittenBackAndKeepsItsFileOnEveryFailure(@TempDir Path dir) throws IOException {
		// The data folder does not exist yet; reading a missing file gives an empty map.
		Path file = dir.resolve("data/returns.json");
		assertEquals(Map.of(), ShatteredEarthReturnStore.read(file));
		UUID id = UUID.randomUUID();
		Map<UUID, ShatteredEarthReturnStore.Point> points = Map.of(id, new ShatteredEarthReturnStore.Point("minecraft:overworld", 1.5, 64, -3.5, 90, 10));
		ShatteredEarthReturnStore.write(file, points);
		assertEquals(points, ShatteredEarthReturnStore.read(file));
		String kept = Files.readString(file);
		// Both refused writes leave the earlier file unchanged: one is a point inside the
		// dimension itself, the other a move step, given as a lambda, that throws.
		assertThrows(IOException.class, () -> ShatteredEarthReturnStore.write(file,
				Map.of(id, new ShatteredEarthReturnStore.Point("bigbang100x:shattered_earth", 0, 0, 0, 0, 0))), "no return into the dimension itself");
		assertThrows(IOException.class, () -> ShatteredEarthReturnStore.write(file, points, (from, to) -> { throw new IOException("disk full"); }));
		assertEquals(kept, Files.readString(file));
		// Empty text, cut-off JSON, and a point with a bare dimension name and no angles all fail
		// to read and stay on disk exactly as written.
		for (String broken : List.of("", "{", "{\"" + id + "\":{\"dimension\":\"Overworld\",\"x\":0,\"y\":0,\"z\":0}}")) {
			Files.writeString(file, broken);
			assertThrows(IOException.class, () -> ShatteredEarthReturnStore.read(file), broken);
			assertEquals(broken, Files.readString(file), "a bad file is retained, never read as empty");
		}
	}
}
