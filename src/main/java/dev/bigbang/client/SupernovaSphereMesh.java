/*
 * Precomputes unit-sphere quads at three detail levels and writes them into a vertex buffer,
 * scaled, placed and stretched along one axis. The tables are built during class initialisation,
 * so calling the empty warm method only forces that work to happen early.
 */
package dev.bigbang.client;

import net.minecraft.class_243;
import net.minecraft.class_287;

import org.joml.Matrix4f;

final class SupernovaSphereMesh {
    /**
     * Detail 0, 1 and 2 use 24, 44 and 64 slices; 24 slices give 12 stacks, 288 quads and 5,760
     * floats.
     */
    private static final float[][] TABLES = {bake(24), bake(44), bake(64)};

    static void warm() {}

    private static float[] bake(int slices) {
        int stacks = slices / 2;
        int position = 0;
        // Each cell stores four corners of five floats each: x, y, z, u, v.
        float[] values = new float[slices * stacks * 20];
        int[] du = {0, 1, 1, 0}, dv = {0, 0, 1, 1};
        for (int v = 0; v < stacks; v++) for (int u = 0; u < slices; u++) for (int i = 0; i < 4; i++) {
            double tu = (u + du[i]) / (double) slices, tv = (v + dv[i]) / (double) stacks;
            double longitude = tu * Math.PI * 2, latitude = tv * Math.PI;
            values[position++] = (float) (Math.sin(latitude) * Math.cos(longitude));
            // Latitude is measured from +Y, so v 0 is the top pole.
            values[position++] = (float) Math.cos(latitude);
            values[position++] = (float) (Math.sin(latitude) * Math.sin(longitude));
            values[position++] = (float) tu; values[position++] = (float) tv;
        }
        return values;
    }

    static void draw(class_287 buffer, Matrix4f matrix, class_243 center, double radius, class_243 side, double stretch, int detail, float alpha) {
        // Out-of-range detail is clamped to the nearest table.
        float[] values = TABLES[Math.max(0, Math.min(2, detail))];
        double inverse = 1 / Math.sqrt(stretch);
        for (int i = 0; i < values.length; i += 5) {
            double axial = values[i] * side.field_1352 + values[i + 1] * side.field_1351 + values[i + 2] * side.field_1350;
            // For a unit side vector, the component along side scales by stretch and the rest by
            // 1/sqrt(stretch), keeping volume; e.g. stretch 4 gives ×4 along the axis and ×0.5
            // across.
            buffer.method_22918(matrix,
                            (float) (center.field_1352 + radius * (values[i] * inverse + side.field_1352 * axial * (stretch - inverse))),
                            (float) (center.field_1351 + radius * (values[i + 1] * inverse + side.field_1351 * axial * (stretch - inverse))),
                            (float) (center.field_1350 + radius * (values[i + 2] * inverse + side.field_1350 * axial * (stretch - inverse))))
                    .method_22915(1, 1, 1, alpha).method_22913(values[i + 3], values[i + 4]).method_1344();
        }
    }
}
