/*
 * Gives the fusion core three item-model entry points, which pass AbilityItemModels index 2, 1 or
 * 0, plus immediate-mode mesh builders. Each builder opens a quad batch with begin and emits four
 * vertices per quad through vertex. finish then draws the batch. begin writes the pose's normal
 * matrix into the NormalMat uniform of whatever shader is already bound, so such a shader must be
 * set before any mesh is drawn.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_811;

import org.joml.Matrix4f;

/** Built-in item renderers and mesh primitives for the fusion core. */
public final class FusionCoreRenderer {
    public static class_5944 shader;
    private static final float[] GOLD = {.85f, .58f, .20f};
    private static final float[] DARK = {.065f, .085f, .115f};
    private static final float[] CYAN = {.03f, .75f, 1f};
    private static final double TAU = Math.PI * 2.0;

    /** Built-in item-model entrypoints for the three appearance states. */
    public static void renderHakai(class_811 mode, class_4587 m, class_4597 c) {
        AbilityItemModels.render(2, mode, m, c);
    }

    public static void renderSpirit(class_811 mode, class_4587 m, class_4597 c) {
        AbilityItemModels.render(1, mode, m, c);
    }

    public static void render(class_811 mode, class_4587 m, class_4597 c) {
        AbilityItemModels.render(0, mode, m, c);
    }

    /** Begin a quad batch and upload the normal matrix to the current shader. */
    private static class_287 begin(class_4587 matrices) {
        RenderSystem.getShader().method_34582("NormalMat").method_39978(
                matrices.method_23760().method_23762());
        var b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_1590);
        return b;
    }

    /**
     * Position goes through the pose matrix, while the normal is written as given. Colour is
     * opaque, and the light value is the same constant for every vertex.
     */
    private static void vertex(class_287 b, Matrix4f m, double x, double y, double z,
                               double nx, double ny, double nz, float[] c, float u, float v) {
        b.method_22918(m, (float) x, (float) y, (float) z)
                .method_22915(c[0], c[1], c[2], 1f).method_22913(u, v)
                .method_22916(15_728_880).method_22914((float) nx, (float) ny, (float) nz)
                .method_1344();
    }

    private static void finish(class_287 b) { class_286.method_43433(b.method_1326()); }

    /** UV sphere built from latitude/longitude quads. */
    static void drawSphere(class_4587 matrices, double r, float[] color, int segments) {
        var b = begin(matrices); var m = matrices.method_23760().method_23761();
        // The sphere uses segments/2 latitude bands by segments longitude steps, e.g. 16 gives
        // 8×16 = 128 quads. With an odd count, integer division still spans pole to pole, and a
        // count below 2 emits no quads.
        for (int lat = 0; lat < segments / 2; lat++) for (int lon = 0; lon < segments; lon++) {
            int[] x = {lon, lon + 1, lon + 1, lon}, y = {lat, lat, lat + 1, lat + 1};
            for (int i = 0; i < 4; i++) {
                double lo = x[i] * TAU / segments, la = y[i] * Math.PI / (segments / 2);
                // The unit normal doubles as the direction of the position (scaled by r). Latitude
                // 0 is the +y pole.
                double nx = Math.sin(la) * Math.cos(lo), ny = Math.cos(la), nz = Math.sin(la) * Math.sin(lo);
                vertex(b, m, nx*r, ny*r, nz*r, nx, ny, nz, color, (float)x[i]/segments, (float)y[i]/(segments/2));
            }
        }
        finish(b);
    }

    static void drawTorus(class_4587 matrices, double major, double minor, float[] color,
                          int ringSegments, int tubeSegments) {
        var b = begin(matrices); var m = matrices.method_23760().method_23761();
        for (int ring = 0; ring < ringSegments; ring++) for (int tube = 0; tube < tubeSegments; tube++) {
            int[] x = {ring, ring, ring + 1, ring + 1}, y = {tube, tube + 1, tube + 1, tube};
            for (int i = 0; i < 4; i++) {
                double a = x[i] * TAU / ringSegments, t = y[i] * TAU / tubeSegments;
                // The normal points from the tube's centre circle outward, so it ignores the major
                // radius.
                double nx = Math.cos(a) * Math.cos(t), ny = Math.sin(t), nz = Math.sin(a) * Math.cos(t);
                // Standard torus placement: the major circle lies in the xz plane and the tube
                // circle sweeps through y.
                vertex(b, m, (major+minor*Math.cos(t))*Math.cos(a), minor*Math.sin(t),
                        (major+minor*Math.cos(t))*Math.sin(a), nx, ny, nz, color,
                        (float)x[i]/ringSegments, (float)y[i]/tubeSegments);
            }
        }
        finish(b);
    }

    /** Curved arm: a tube of varying thickness with an elliptical cross-section. */
    private static void drawArm(class_4587 matrices, float[] c) {
        var b = begin(matrices); var m = matrices.method_23760().method_23761();
        for (int along = 0; along < 12; along++) for (int ring = 0; ring < 12; ring++) {
            int[] h = {along, along + 1, along + 1, along}, a = {ring, ring, ring + 1, ring + 1};
            for (int i = 0; i < 4; i++) {
                double t = h[i] / 12.0, rad = a[i] * TAU / 12.0;
                // The centre line bows from x=0.13 at the ends to 0.33 midway while y climbs from
                // -0.31 to 0.30. The radius swells from 0.015 to 0.039 in the middle.
                double cx = .13 + .20 * Math.sin(t * Math.PI), cy = -.31 + t * .61;
                double r = .015 + .024 * Math.sin(t * Math.PI);
                // z is stretched by 1.4 for the elliptical cross-section, but the normal ignores
                // both that stretch and the curve.
                vertex(b, m, cx + Math.cos(rad) * r, cy, Math.sin(rad) * r * 1.4,
                        Math.cos(rad), 0, Math.sin(rad), c, (float) t, a[i] / 12f);
            }
        }
        finish(b);
    }

    /** Thin trim strips along the arm's outer edge, one per side. */
    private static void drawArmTrim(class_4587 matrices, float[] c) {
        var b = begin(matrices); var m = matrices.method_23760().method_23761();
        for (int along = 0; along < 20; along++) for (int side = 0; side < 2; side++) {
            double t1 = along / 20.0, t2 = (along + 1) / 20.0;
            double y1 = -.31 + t1 * .61, y2 = -.31 + t2 * .61;
            // Each strip sits 0.037 outward in x from the arm's centre line, following the same
            // curve in 20 steps.
            double x1 = .13 + .20 * Math.sin(t1 * Math.PI) + .037, x2 = .13 + .20 * Math.sin(t2 * Math.PI) + .037;
            // Sides sit at z = ±0.016, each strip 0.008 wide, and all normals point along +x.
            double z = side == 0 ? -.016 : .016;
            vertex(b, m, x1, y1, z - .004, 1, 0, 0, c, 0, 0); vertex(b, m, x2, y2, z - .004, 1, 0, 0, c, 1, 0);
            vertex(b, m, x2, y2, z + .004, 1, 0, 0, c, 1, 1); vertex(b, m, x1, y1, z + .004, 1, 0, 0, c, 0, 1);
        }
        finish(b);
    }

}
