/*
 * Emits coloured quads for a dragon head into a buffer, four vertices per quad. Each instance
 * fixes a frame from a forward vector, and p maps local coordinates, times scale, into that frame.
 * ellipsoid, cone and limb all build on p and vertex, and head composes many ellipsoids and
 * tapered cones, swaying the whiskers with time.
 */
package dev.bigbang.client;

import dev.bigbang.DragonFistMath;

import net.minecraft.class_243;
import net.minecraft.class_287;

import org.joml.Matrix4f;

/** Builds simple shapes in a local frame aligned to a direction. */
final class DragonFistMesh {
    static final float[] GOLD = {1.0F, 0.63F, 0.115F};
    static final float[] LIGHT = {1.0F, 0.79F, 0.28F};
    static final float[] DARK = {0.35F, 0.115F, 0.018F};
    static final float[] IVORY = {1.0F, 0.93F, 0.69F};
    static final float[] EYE = {1.0F, 0.02F, 0.015F};

    final class_287 b; final Matrix4f m; final class_243 origin, x, y, z; final double scale;
    DragonFistMesh(class_287 b, Matrix4f m, class_243 origin, class_243 forward, double scale) {
        // z is the unit forward vector, x comes from DragonFistMath.side(z), and y is their
        // normalized cross product.
        this.b = b; this.m = m; this.origin = origin; z = forward.method_1029(); x = DragonFistMath.side(z); y = x.method_1036(z).method_1029(); this.scale = scale;
    }
    /**
     * Local point to world: origin plus rx, dy and fz times scale along x, y and z.
     */
    class_243 p(double rx, double dy, double fz) { return origin.method_1019(x.method_1021(rx * scale)).method_1019(y.method_1021(dy * scale)).method_1019(z.method_1021(fz * scale)); }
    void vertex(class_243 p, class_243 n, float[] c, float u, float v) { b.method_22918(m, (float)p.field_1352, (float)p.field_1351, (float)p.field_1350).method_22915(c[0], c[1], c[2], 1f).method_22913(u, v).method_22916(15728880).method_22914((float)n.field_1352, (float)n.field_1351, (float)n.field_1350).method_1344(); }
    /**
     * Latitude grid of seg/2 rows by seg columns, one quad per cell: seg 24 gives 288 quads.
     * Normals divide the sphere direction by each radius, the gradient of the ellipsoid surface.
     */
    void ellipsoid(double cx, double cy, double cz, double rx, double ry, double rz, float[] c, int seg) {
        for (int row = 0; row < seg / 2; row++) for (int col = 0; col < seg; col++) {
            int[] cols = {col, col + 1, col + 1, col}; int[] rows = {row, row, row + 1, row + 1};
            for (int k = 0; k < 4; k++) {
                // a sweeps the full circle and t runs from 0 at one pole to pi at the other.
                double a = cols[k] * Math.PI * 2.0 / seg, t = rows[k] * Math.PI / (seg / 2);
                double sx = Math.sin(t) * Math.cos(a), sy = Math.cos(t), sz = Math.sin(t) * Math.sin(a);
                class_243 n = x.method_1021(sx / rx).method_1019(y.method_1021(sy / ry)).method_1019(z.method_1021(sz / rz)).method_1029();
                vertex(p(cx + sx * rx, cy + sy * ry, cz + sz * rz), n, c, (float)cols[k] / seg, (float)rows[k] / (seg / 2));
            }
        }
    }
    /**
     * Side wall of a tapered tube with seg quads and no end caps; radii are in output units, so
     * callers pass already-scaled values. Normals are purely radial and ignore the taper.
     */
    void cone(class_243 from, class_243 to, double fromR, double toR, float[] c, int seg) {
        class_243 up = to.method_1020(from).method_1029(), nx = DragonFistMath.side(up), ny = up.method_1036(nx).method_1029();
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2 / seg, c2 = (i + 1) * Math.PI * 2 / seg;
            class_243 n1 = nx.method_1021(Math.cos(a)).method_1019(ny.method_1021(Math.sin(a))), n2 = nx.method_1021(Math.cos(c2)).method_1019(ny.method_1021(Math.sin(c2)));
            vertex(from.method_1019(n1.method_1021(fromR)), n1, c, 0, (float)i / seg); vertex(to.method_1019(n1.method_1021(toR)), n1, c, 1, (float)i / seg);
            vertex(to.method_1019(n2.method_1021(toR)), n2, c, 1, (float)(i + 1) / seg); vertex(from.method_1019(n2.method_1021(fromR)), n2, c, 0, (float)(i + 1) / seg);
        }
    }
    /**
     * Takes the local endpoints through p and scales both radii, with 10 sides.
     */
    void limb(double ax, double ay, double az, double bx, double by, double bz, double ra, double rb, float[] c) { cone(p(ax, ay, az), p(bx, by, bz), ra * scale, rb * scale, c, 10); }

    void head(float time) {
        // Skull, snout, jaws and mouth.
        ellipsoid(0, .1, -.2, 1.05, .7, 1.1, GOLD, 24); ellipsoid(0, .32, .85, .72, .45, 1.2, LIGHT, 24);
        ellipsoid(0, .48, 1.65, .85, .23, .42, GOLD, 20); ellipsoid(0, -.38, .75, .66, .22, 1.15, DARK, 20);
        ellipsoid(0, -.48, 1.0, .7, .12, .94, GOLD, 20); ellipsoid(0, -.08, 1.0, .63, .12, .9, DARK, 20);
        for (int side : new int[]{-1, 1}) {
            // Eye socket, eye, brow ridge and nostril.
            ellipsoid(side * .75, .45, .12, .42, .14, .62, DARK, 16); ellipsoid(side * .76, .48, .3, .29, .085, .35, EYE, 16);
            limb(side * .98, .37, -.65, side * .74, .62, .65, .17, .08, LIGHT);
            ellipsoid(side * .39, .54, 1.9, .11, .075, .04, DARK, 12);
            // Upper and lower teeth.
            for (int tooth = 0; tooth < 5; tooth++) {
                // Five teeth per row, z from .3 to 1.54 in steps of .31.
                double z = .3 + tooth * .31;
                limb(side * .62, .15, z, side * .52, -.19, z + .08, .095, .004, IVORY);
                limb(side * .52, -.34, z, side * .46, -.17, z, .075, .002, IVORY);
            }
            // Branching horns.
            limb(side * .68, .66, -.65, side * .94, 1.34, -1.3, .19, .12, IVORY);
            limb(side * .94, 1.34, -1.3, side * .94, 1.72, -2.2, .12, .002, IVORY);
            limb(side * .9, 1.23, -1.2, side * 1.38, 1.65, -1.47, .095, .003, IVORY);
            limb(side * .95, 1.5, -1.63, side * .54, 1.86, -1.92, .07, .002, IVORY);
            // Whisker swaying over time.
            class_243 last = p(side * .62, .3, 1.68);
            // 20 segments spread 2.9 sideways and 3.1 toward lower z; the vertical sway grows with
            // t up to .8 and shifts phase with time, while the radius tapers to about .15 of .047
            // at the tip.
            for (int i = 1; i <= 20; i++) { double t = i / 20.0; class_243 q = p(side * (.62 + t * 2.9), .3 + Math.sin(t * Math.PI * 1.7 + time * .6) * t * .8, 1.68 - t * 3.1); cone(last, q, .047 * (1.0 - t * .82) * scale, .047 * (1.0 - t * .85) * scale, IVORY, 6); last = q; }
            limb(side * .8, -.05, -.55, side * 1.3, .03, -1.4, .2, .004, GOLD);
        }
        // Spines along the top of the head.
        for (int i = 0; i < 5; i++) { double z = -1.1 + i * .28; limb(0, .6, z, 0, .92 + (4 - i) * .07, z - .18, .18, .002, LIGHT); }
        // Beard under the jaw.
        for (int i = -2; i <= 2; i++) limb(i * .17, -.5, .22, i * .19, -1.18 + Math.abs(i) * .09, -.6, .1, .002, IVORY);
    }
}
