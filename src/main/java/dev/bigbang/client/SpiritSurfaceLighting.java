/*
 * Builds short-lived quads on the block faces around an anchor that face a source point, and draws
 * them faded by distance. Each cast UUID owns a cache that scans a 13x13 grid of columns
 * nearest-first, a few cells per call. A sample budget is shared by every cache and refilled once
 * per world tick. A cache restarts when its anchor moves, when it is more than 40 ticks old, or
 * when the world instance changes. Each call then sends up to its share of the cached patches
 * through EnergyRenderer.begin and finish.
 */
package dev.bigbang.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

import org.joml.Matrix4f;

final class SpiritSurfaceLighting {
    /**
     * One candidate quad: four corners in drawing order, its centre, and the block it rests on,
     * which is checked again before each draw.
     */
    private record Patch(class_243 corner1, class_243 corner2, class_243 corner3,
                         class_243 corner4, class_243 middle, class_2338 block) {
    }

    /**
     * Scan state for one UUID; cursor indexes OFFSETS and persists across calls, so a scan resumes
     * where the last budget ran out.
     */
    private static final class Cache {
        class_2338 anchor;
        int cursor;
        long began;
        final List<Patch> patches = new ArrayList<>();
    }

    /**
     * Keyed by the cast UUID passed to render; the whole map is cleared when it holds more than 16
     * entries or the world instance changes.
     */
    private static final Map<UUID, Cache> CACHES = new HashMap<>();
    // Cells of a 13x13 grid around the anchor, nearest first.
    private static final int[] OFFSETS = IntStream.range(0, 13 * 13)
            .boxed()
            .sorted(Comparator.comparingInt(n -> {
                // Index n maps to x = n % 13 - 6 and z = n / 13 - 6, so n = 84 is the centre (0,
                // 0) and sorts first; the stream sort is stable, so equal distances keep ascending
                // index order.
                int x = n % 13 - 6;
                int z = n / 13 - 6;
                return x * x + z * z;
            }))
            .mapToInt(Integer::intValue)
            .toArray();
    /**
     * The last world seen, compared by identity so that caches built for another world are
     * dropped.
     */
    private static class_638 world;
    private static long tick = -1L;
    /**
     * Cells still to scan in the current tick; because it is static, every cast and every frame
     * within one tick draws on the same budget of 24.
     */
    private static int samples;

    static void render(
            WorldRenderContext ctx,
            Matrix4f m,
            UUID cast,
            class_243 source,
            class_243 anchor,
            double radius,
            float gain,
            float seconds
    ) {
        class_310 mc = class_310.method_1551();
        // Without a world, or with a gain of zero or less, nothing is drawn and neither the budget
        // nor the caches change.
        if (mc.field_1687 == null || gain <= 0f) return;
        if (world != mc.field_1687) {
            CACHES.clear();
            world = mc.field_1687;
        }
        // The budget refills only when the world tick number changes, so extra frames cannot speed
        // up scanning; with one cast the 169 cells take at least 8 ticks.
        if (tick != world.method_8510()) {
            tick = world.method_8510();
            samples = 24;
        }
        if (CACHES.size() > 16) CACHES.clear();
        Cache cache = CACHES.computeIfAbsent(cast, id -> new Cache());
        class_2338 centre = class_2338.method_49638(anchor);
        // The scan restarts when method_10262 between the old and new anchor exceeds 16, or when
        // 40 ticks have passed since it began, so block changes are picked up again.
        if (cache.anchor == null
                || cache.anchor.method_10262(centre) > 16
                || tick - cache.began > 40L) {
            cache.anchor = centre;
            cache.cursor = 0;
            cache.began = tick;
            cache.patches.clear();
        }
        boolean cave = CinematicVisibility.underground(mc);
        // Stops on an empty budget, at the end of the grid, or at 128 stored patches; a cell costs
        // one sample even when it is skipped.
        while (samples > 0 && cache.cursor < OFFSETS.length && cache.patches.size() < 128) {
            samples--;
            int index = OFFSETS[cache.cursor++];
            int dx = index % 13 - 6;
            int dz = index / 13 - 6;
            int x = centre.method_10263() + dx;
            int z = centre.method_10260() + dz;
            class_2338 pos = new class_2338(x, centre.method_10264(), z);
            if (!world.method_22340(pos)) continue;
            // Underground, the column is searched from 3 above the anchor down through 12 blocks;
            // otherwise it starts one below the method_8624 height and checks 2 blocks.
            int y = cave
                    ? centre.method_10264() + 3
                    : world.method_8624(class_2902.class_2903.field_13197, x, z);
            for (int down = 0; down < (cave ? 12 : 2); down++) {
                pos = new class_2338(x, y - 1 - down, z);
                class_2680 state = world.method_8320(pos);
                class_265 shape = state.method_26220(world, pos);
                // Blocks with an empty shape are stepped through; the first block that has a shape
                // either yields a patch or ends the column.
                if (shape.method_1110()) continue;
                class_238 box = shape.method_1107().method_996(pos);
                class_243 mid = box.method_1005();
                class_243 diff = source.method_1020(mid);
                // The lit face lies on the axis where the offset from box middle to source is
                // largest in magnitude, and the sign of that offset picks the side; ties fall
                // through to the later comparisons.
                class_2350 face = Math.abs(diff.field_1351)
                        > Math.max(Math.abs(diff.field_1352), Math.abs(diff.field_1350))
                        ? diff.field_1351 > 0 ? class_2350.field_11036 : class_2350.field_11033
                        : Math.abs(diff.field_1352) > Math.abs(diff.field_1350)
                        ? diff.field_1352 > 0 ? class_2350.field_11034 : class_2350.field_11039
                        : diff.field_1350 > 0 ? class_2350.field_11035 : class_2350.field_11043;
                class_243 normal = class_243.method_24954(face.method_10163());
                // Moves the centre out by half the box size along the face axis to reach the face;
                // only the third axis branch adds another 0.008.
                class_243 surface = mid.method_1019(normal.method_1021(
                        face.method_10166() == class_2350.class_2351.field_11052
                                ? (box.field_1325 - box.field_1322) * 0.5
                                : face.method_10166() == class_2350.class_2351.field_11048
                                ? (box.field_1320 - box.field_1323) * 0.5
                                : (box.field_1324 - box.field_1321) * 0.5 + 0.008
                ));
                // Casts from the source to a point 0.03 past the face; a hit on any other block
                // means the face is shadowed, and break drops the whole column.
                class_3965 hit = world.method_17742(new class_3959(
                        source,
                        surface.method_1019(normal.method_1021(0.03)),
                        class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348,
                        mc.field_1724
                ));
                if (hit.method_17783() != class_239.class_240.field_1333 && !hit.method_17777().equals(pos)) break;
                // Half-unit axes that span the face plane, so every patch is a 1x1 quad whatever
                // the shape's size.
                class_243 uAxis = face.method_10166() == class_2350.class_2351.field_11052
                        ? new class_243(0.5, 0, 0)
                        : face.method_10166() == class_2350.class_2351.field_11048
                        ? new class_243(0, 0, 0.5)
                        : new class_243(0.5, 0, 0);
                class_243 vAxis = face.method_10166() == class_2350.class_2351.field_11052
                        ? new class_243(0, 0, 0.5)
                        : new class_243(0, 0.5, 0);
                // Lifts the quad 0.012 off the face so it sits above the block's own surface.
                surface = surface.method_1019(normal.method_1021(0.012));
                cache.patches.add(new Patch(
                        surface.method_1020(uAxis).method_1020(vAxis),
                        surface.method_1019(uAxis).method_1020(vAxis),
                        surface.method_1019(uAxis).method_1019(vAxis),
                        surface.method_1020(uAxis).method_1019(vAxis),
                        surface,
                        pos
                ));
                // Each column gives at most one patch.
                break;
            }
        }
        class_287 buffer = EnergyRenderer.begin(seconds, 23);
        // 96 patches are shared among all active charges and bombs; with 3 of them active, each
        // call draws at most 32.
        int max = 96 / Math.max(
                1,
                SpiritBombClient.CHARGES.size() + SpiritBombClient.BOMBS.size()
        );
        int count = 0;
        // extent caps the fade radius at 6; with extent 6 and a vertex 3 away, fade is (1 -
        // 9/36)^2 = 0.5625 times gain, and vertices at or beyond extent get 0.
        double extent = Math.min(radius, 6.0);
        for (Patch p : cache.patches) {
            if (count++ >= max) break;
            // Patches whose block has become unloaded, or for which method_26215 holds, are
            // skipped without a rescan, but they still count toward max.
            if (!world.method_22340(p.block) || world.method_8320(p.block).method_26215()) continue;
            class_243[] vertices = {p.corner1, p.corner2, p.corner3, p.corner4};
            for (int i = 0; i < 4; i++) {
                class_243 vertex = vertices[i];
                float fade = gain * (float) Math.pow(
                        Math.max(0.0, 1.0 - vertex.method_1025(anchor) / (extent * extent)),
                        2.0
                );
                // The colour is fixed; uv maps corners 0 to 3 to (0,0), (1,0), (1,1) and (0,1).
                buffer.method_22918(
                                m,
                                (float) vertex.field_1352,
                                (float) vertex.field_1351,
                                (float) vertex.field_1350
                        )
                        .method_22915(0.025F, 0.26F, 0.58F, fade)
                        .method_22913(i == 0 || i == 3 ? 0F : 1F, i < 2 ? 0F : 1F)
                        .method_1344();
            }
        }
        EnergyRenderer.finish(buffer);
    }

}
