/*
 * A per-effect cache keyed by owner UUID lives in a static map. It is emptied when the client
 * world changes and, on each new world tick, loses entries whose effect is gone from
 * SupernovaClient.EFFECTS. The probe budget is shared by every effect and refilled once per tick.
 * render first advances the scan with that budget, then draws each cached face as a flat
 * EnergyRenderer quad, fading with squared distance from the shell. clear resets all shared state.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_287;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_638;

import org.joml.Matrix4f;

/**
 * Paints the energy shell's heat onto the ground under the shell.
 *
 * <p>A 9×9 column footprint around the shell is scanned for top surfaces that
 * the source can see; at most 16 columns are probed per tick across all
 * effects. The found faces are cached per effect and rescanned when the shell
 * moves away or the cache grows old.</p>
 */
final class SupernovaSurfaceLighting {
    private static final int SIDE = 9;
    /**
     * Radius 4 makes column offsets run from -4 to +4 around the centre.
     */
    private static final int RADIUS = SIDE / 2;
    private static final int PROBES_PER_TICK = 16;
    private static final long REFRESH_TICKS = 35;

    /**
     * The cursor indexes the next of the 81 cells, so a scan resumes where the budget ran out on
     * the previous tick.
     */
    private static final class Cache {
        class_2338 anchor;
        long refreshed;
        int cursor;
        final List<Face> faces = new ArrayList<>();
    }

    private record Face(class_2338 block, class_238 top) {}

    private static final Map<UUID, Cache> CACHES = new HashMap<>();
    private static class_638 world;
    private static long scannedTick;
    private static int probes;

    static void clear() {
        CACHES.clear();
        world = null;
        // Long.MIN_VALUE guarantees the next tick counts as new and refills the budget.
        scannedTick = Long.MIN_VALUE;
        probes = 0;
    }

    /** Scans a few more columns for this effect and draws the lit faces with a distance fall-off. */
    static void render(WorldRenderContext context, Matrix4f view, UUID owner,
                       class_243 origin, class_243 shell, double radius, float opacity, float time) {
        var client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        // Compared by reference: cached block positions belong to the old world.
        if (world != client.field_1687) {
            world = client.field_1687;
            CACHES.clear();
        }
        long tick = world.method_8510();
        if (tick != scannedTick) {
            scannedTick = tick;
            probes = PROBES_PER_TICK;
            CACHES.keySet().removeIf(key -> !SupernovaClient.EFFECTS.containsKey(key));
        }
        Cache cache = CACHES.computeIfAbsent(owner, key -> new Cache());
        class_2338 center = class_2338.method_49638(shell);
        // Rescans from scratch when the shell's block drifts past 9 by method_10262 from the
        // anchor, or when the cache is more than 35 ticks old.
        if (cache.anchor == null || cache.anchor.method_10262(center) > 9
                || tick - cache.refreshed > REFRESH_TICKS) {
            cache.anchor = center;
            cache.refreshed = tick;
            cache.cursor = 0;
            cache.faces.clear();
        }
        // Stops when the budget is spent, all 81 cells are done, or 72 faces are found; with one
        // effect, 81 cells take 6 ticks (five of 16, then one).
        while (probes > 0 && cache.cursor < SIDE * SIDE && cache.faces.size() < 72) {
            // Cells run row by row; cell 40 gives dx 4 and dz 4, the centre column.
            int cell = cache.cursor++, dx = cell % SIDE, dz = cell / SIDE;
            int across = center.method_10263() + dx - RADIUS, along = center.method_10260() + dz - RADIUS;
            // Charged before any check, so rejected columns also use up budget.
            --probes;
            class_2338 surfaceProbe = new class_2338(across,
                    world.method_8624(class_2902.class_2903.field_13197, across, along) - 1, along);
            if (!world.method_22340(surfaceProbe)) continue;
            class_265 adjacentShape = world.method_8320(surfaceProbe).method_26220(world, surfaceProbe);
            if (adjacentShape.method_1110()) continue;
            class_238 adjacentBox = adjacentShape.method_1107().method_996(surfaceProbe);
            // The ray target sits 0.025 above the centre of the shape's top, so the ray ends just
            // outside the block itself.
            class_243 top = new class_243(adjacentBox.method_1005().field_1352, adjacentBox.field_1325 + .025,
                    adjacentBox.method_1005().field_1350);
            // Only faces in unobstructed line of sight from the source are lit.
            var adjacentRay = world.method_17742(new class_3959(
                    origin, top, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, client.field_1724));
            // A miss result means nothing blocked the path from the source to the face.
            if (adjacentRay.method_17783() != class_239.class_240.field_1333) continue;
            cache.faces.add(new Face(surfaceProbe, adjacentBox));
        }

        RenderSystem.setShader(() -> EnergyRenderer.shader);
        class_287 buffer = EnergyRenderer.begin(time, 23);
        double scale = Math.min(radius, 4.5);
        for (Face face : cache.faces) {
            // Faces cached earlier are checked against the current block state before drawing.
            if (world.method_8320(face.block).method_26215()) continue;
            class_238 t = face.top;
            double surface = t.field_1325 + .015;
            double d2 = t.method_1005().method_1025(shell);
            // Falloff is 1 minus squared distance over the squared capped radius; with scale 4.5
            // and d2 10.125 it is 0.5, so strength is opacity times 0.25.
            double falloff = Math.max(0, 1 - d2 / (scale * scale));
            float strength = opacity * (float) (falloff * falloff);
            if (strength < .002) continue;
            EnergyRenderer.quad(buffer, view,
                    new class_243(t.field_1323, surface, t.field_1321), new class_243(t.field_1320, surface, t.field_1321),
                    new class_243(t.field_1320, surface, t.field_1324), new class_243(t.field_1323, surface, t.field_1324),
                    new float[]{1, .28f, .028f}, strength, 0, 0, 1, 1);
        }
        EnergyRenderer.finish(buffer);
    }
}
