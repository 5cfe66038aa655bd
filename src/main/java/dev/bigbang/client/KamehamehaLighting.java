/*
 * Draws a soft blue glow on the surfaces found below a source point. render scans a square of
 * block columns under the source's block position and caches the patches it finds for that
 * position for five world ticks. It then emits one four-vertex quad per patch, and each vertex's
 * alpha falls off as a Gaussian of its horizontal distance from the source. The cache is shared
 * static state, emptied when the client world changes or when it already holds more than eight
 * entries.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;

/** Samples the terrain below a source every few ticks and draws a soft glow on the surfaces found. */
final class KamehamehaLighting {
    /**
     * x and z are the block column, and y is the height at which the glow quad is drawn.
     */
    private record Patch(int x, int z, double y) {}
    private record Cache(long tick, List<Patch> patches) {}

    /**
     * Keyed by the source's block position. world records which world the entries belong to.
     */
    private static final Map<class_2338, Cache> CACHE = new HashMap<>();
    private static class_638 world;

    private KamehamehaLighting() {}

    static void render(WorldRenderContext ctx, class_243 source, double radius, float gain, float time) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn when there is no world, when gain is not positive, or when the options
        // value checked here is below 2.
        if (mc.field_1687 == null || gain <= 0.0F
                || mc.field_1690.method_42503().method_41753() < 2) return;
        if (world != mc.field_1687) {
            CACHE.clear();
            world = mc.field_1687;
        }

        class_2338 key = class_2338.method_49638(source);
        Cache cached = CACHE.get(key);
        long tick = world.method_8510();
        if (cached == null || tick - cached.tick >= 5L) {
            List<Patch> patches = new ArrayList<>();
            // extent 4 scans a 9 by 9 grid of columns, and extent 7 scans a 15 by 15 grid. Each
            // column is searched from the key's height down at most 10 blocks.
            int extent = BigBangMod.CONFIG.visualQuality == 0 ? 4 : 7;
            for (int x = key.method_10263() - extent; x <= key.method_10263() + extent; x++) {
                for (int z = key.method_10260() - extent; z <= key.method_10260() + extent; z++) {
                    for (int y = key.method_10264(); y >= key.method_10264() - 10; y--) {
                        class_2338 pos = new class_2338(x, y, z);
                        // Stops the column at the first position that fails this world check.
                        if (!world.method_22340(pos)) break;
                        class_2680 state = world.method_8320(pos);
                        class_265 shape = state.method_26220(world, pos);
                        if (shape.method_1110()) continue;
                        class_238 box = shape.method_1107();
                        // Only the first non-empty shape in a column is considered. It becomes a
                        // patch if both of its checked box extents exceed 0.8, and in either case
                        // the column ends at the break below.
                        if (box.field_1320 - box.field_1323 > 0.8
                                && box.field_1324 - box.field_1321 > 0.8) {
                            // The 0.006 added to the height keeps the quad slightly off the block
                            // surface.
                            patches.add(new Patch(x, z, y + shape.method_1107().field_1325 + 0.006));
                        }
                        break;
                    }
                }
            }
            // Clearing before the put bounds the cache at nine entries.
            if (CACHE.size() > 8) CACHE.clear();
            cached = new Cache(tick, patches);
            CACHE.put(key, cached);
        }

        class_243 camera = ctx.camera().method_19326();
        Matrix4f m = ctx.matrixStack().method_23760().method_23761();
        net.minecraft.class_287 b = EnergyRenderer.begin(time, 23);
        for (Patch p : cached.patches) {
            double dx = p.x + 0.5 - source.field_1352;
            double dz = p.z + 0.5 - source.field_1350;
            // Uses a Gaussian over 0.34·radius². With radius 4, a patch whose centre lies more
            // than about 4.8 blocks away falls below the 0.015 cutoff and is skipped.
            float falloff = (float) Math.exp(-(dx * dx + dz * dz) / (radius * radius * 0.34));
            if (falloff < 0.015) continue;
            int[] xs = {p.x, p.x + 1, p.x + 1, p.x};
            int[] zs = {p.z, p.z, p.z + 1, p.z + 1};
            for (int i = 0; i < 4; i++) {
                double vx = xs[i] - source.field_1352;
                double vz = zs[i] - source.field_1350;
                // Alpha is computed per corner rather than per patch, so the glow fades smoothly
                // across each quad.
                float alpha = gain * (float) Math.exp(-(vx * vx + vz * vz)
                        / (radius * radius * 0.34));
                // Corners are emitted in the order (x,z), (x+1,z), (x+1,z+1), (x,z+1), with UVs
                // (0,0), (1,0), (1,1) and (0,1).
                b.method_22918(m, (float) (xs[i] - camera.field_1352), (float) (p.y - camera.field_1351),
                                (float) (zs[i] - camera.field_1350))
                        .method_22915(0.035F, 0.38F, 0.72F, alpha)
                        .method_22913(i == 0 || i == 3 ? 0.0F : 1.0F, i < 2 ? 0.0F : 1.0F)
                        .method_1344();
            }
        }
        EnergyRenderer.finish(b);
    }
}
