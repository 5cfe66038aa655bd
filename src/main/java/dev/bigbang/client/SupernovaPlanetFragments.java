/*
 * Builds three fixed sets of fractured sphere cells once, then each frame places, culls,
 * depth-sorts and projects them on the CPU and submits them as coloured triangles through a custom
 * shader. initialize builds the caches and reserves one cell per impactor for each level. It
 * checks the interior triangles and registers the shader, so it must run before any draw. Every
 * public draw overload ends in the private draw. That method fills the shared DRAW list through
 * addPlaced, which culls against the view, the Earth and the Moon, then sorts the list and writes
 * per-vertex colour, UV and a face-space sun direction into one buffer. The public counters
 * describe only the most recent draw call.
 */
package dev.bigbang.client;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.ShatteredEarthProjection;
import dev.bigbang.SupernovaCataclysm;
import dev.bigbang.SupernovaCollision;
import dev.bigbang.SupernovaInteriorUv;
import dev.bigbang.SupernovaOrbitalPose;
import dev.bigbang.SupernovaPresentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_5944;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Renders solid-geometry Voronoi fracture cells, with bevel faces and curved outer skins. */
public final class SupernovaPlanetFragments {
    /**
     * True only when a loaded program has a positive id, is linked according to GL, and exposes
     * all seven uniforms that draw sets; draw returns before touching any uniform otherwise.
     */
    public static boolean shaderReady() {
        return shader != null && shader.method_1270() > 0
                && GL20.glIsProgram(shader.method_1270())
                && GL20.glGetProgrami(shader.method_1270(),
                GL20.GL_LINK_STATUS) == GL11.GL_TRUE
                && Set.of("Resolution", "Time", "Opacity", "EarthTurn", "ContactSite", "CrackClock", "CastAge")
                .stream().allMatch(name -> shader.method_34582(name) != null);
    }
    /**
     * Vertex layout for the batch: position, colour, UV0, normal and padding; draw fills the
     * normal slot with the sun direction in face space, not with a geometric normal.
     */
    private static final class_293 FORMAT = new class_293(ImmutableMap.of("Position", class_290.field_1587,
            "Color", class_290.field_1581, "UV0", class_290.field_1591, "Normal", class_290.field_1579,
            "Padding", class_290.field_1578));
    /**
     * Assigned by the callback registered in initialize; stays null until that callback runs,
     * which shaderReady checks.
     */
    private static class_5944 shader;
    /**
     * A 2D point in a cell's tangent plane, used only while clipping the cell outline.
     */
    private record Point(double x, double y) {}
    /**
     * Vertices are relative to pivot: index 0 is the outer centre, 1..edges the outer ring,
     * edges+1 the inner centre, and edges+2 onward the inner ring; normals, centroids and exterior
     * run parallel to faces, and radial and spin are unit vectors.
     */
    private record Fragment(class_243 radial, class_243 tangent, class_243 spin, class_243 pivot,
                            class_243[] vertices, float[] u, float[] v, int[][] faces, class_243[] normals,
                            class_243[] centroids, boolean[] exterior,
                             double speed, double turn, double scatter) {}
    /**
     * One instance for a frame: the world position of the cell's pivot, its rotation about spin,
     * its depth along forward for sorting, a size multiplier and whether it is a Moon chip.
     */
    private record Placed(Fragment fragment, class_243 centre, double angle, double depth, double scale, boolean lunar) {}
    /**
     * Indexed by detail level 0 to 2; RESERVED has the same indexing and holds eight cell indices
     * per level.
     */
    private static final Fragment[][] CACHE = new Fragment[3][];
    private static final int[][] RESERVED = new int[3][];
    /**
     * Reset on each private draw call; submittedFragments is the DRAW size after culling.
     */
    public static int submittedFragments;
    public static int lunarChips;
    public static int earthImpactors;
    /**
     * Shared by every draw call, which clears it first; it is never thread-local, so all drawing
     * must happen on one thread.
     */
    private static final ArrayList<Placed> DRAW = new ArrayList<>(384);
    /**
     * Fixed unit sun direction used for face and skin lighting in the fragments' local frames.
     */
    private static final class_243 SUN = new class_243(-0.80, 0.22, 0.57).method_1029();
    /**
     * Fixed unit contact direction used instead of the pose's site in persistent mode.
     */
    private static final class_243 SITE = new class_243(-0.16, 0.26, 0.95).method_1029();
    /**
     * Starts at infinity so the first audited triangle lowers it; it stays infinite if no interior
     * faces exist.
     */
    public static double minimumInteriorUvArea = Double.POSITIVE_INFINITY;
    public static int auditedInteriorTriangles;
    public static int degenerateInteriorTriangles;
    public static int invalidCachedNormals;

    private SupernovaPlanetFragments() {}

    public static void initialize() {
        // Each level is deterministic because build seeds its generator from the cell count.
        CACHE[0] = build(160);
        CACHE[1] = build(256);
        CACHE[2] = build(384);
        // Greedy reservation per level: impactor i takes the unused cell whose radial best matches
        // its origin direction, so earlier impactors choose first and no two share a cell; closest
        // starts at -2, below any dot of unit vectors, so the first unused cell is always
        // accepted.
        for (int lod = 0; lod < CACHE.length; lod++) {
            Fragment[] cells = CACHE[lod];
            int[] reserved = new int[8];
            Arrays.fill(reserved, -1);
            for (int i = 0; i < reserved.length; i++) {
                class_243 direction = vector(SupernovaCataclysm.impactor(i).origin()).method_1029();
                double closest = -2.0;
                for (int j = 0; j < cells.length; j++) {
                    boolean used = false;
                    // Scans the earlier picks so that a cell already taken is skipped.
                    for (int k = 0; k < i; k++) used |= reserved[k] == j;
                    if (!used && cells[j].radial.method_1026(direction) > closest) {
                        closest = cells[j].radial.method_1026(direction);
                        reserved[i] = j;
                    }
                }
            }
            RESERVED[lod] = reserved;
        }
        minimumInteriorUvArea = Double.POSITIVE_INFINITY;
        auditedInteriorTriangles = 0;
        degenerateInteriorTriangles = 0;
        invalidCachedNormals = 0;
        // Audits each interior face: edge vectors b and c are projected onto the planar axis
        // chosen from the normal, and |u_b v_c - v_b u_c| is twice the triangle's UV area, for
        // example b=(1,0) and c=(0,1) gives 1.
        for (Fragment[] cells : CACHE) for (Fragment cell : cells) {
            for (int k = 0; k < cell.faces.length; k++) {
                if (cell.exterior[k]) continue;
                class_243 n = cell.normals[k];
                int axis = SupernovaInteriorUv.axis(n.field_1352, n.field_1351, n.field_1350);
                int[] face = cell.faces[k];
                class_243 a = cell.vertices[face[0]];
                class_243 b = cell.vertices[face[1]].method_1020(a);
                class_243 c = cell.vertices[face[2]].method_1020(a);
                double area = Math.abs(
                        SupernovaInteriorUv.u(axis, b.field_1352, b.field_1351, b.field_1350)
                                * SupernovaInteriorUv.v(axis, c.field_1352, c.field_1351, c.field_1350)
                                - SupernovaInteriorUv.v(axis, b.field_1352, b.field_1351, b.field_1350)
                                * SupernovaInteriorUv.u(axis, c.field_1352, c.field_1351, c.field_1350));
                minimumInteriorUvArea = Math.min(minimumInteriorUvArea, area);
                auditedInteriorTriangles++;
                // Counts faces whose UV projection collapses, and those whose cached normal is not
                // unit length, which includes the zero normal build stores for near-zero
                // triangles.
                if (!Double.isFinite(area) || area <= 1e-12) degenerateInteriorTriangles++;
                if (!Double.isFinite(n.method_1027()) || Math.abs(n.method_1027() - 1.0) > 1e-6)
                    invalidCachedNormals++;
            }
        }
        // The shader is delivered when core shaders load, so shader stays null before then and is
        // replaced on each later load.
        CoreShaderRegistrationCallback.EVENT.register(registrar ->
                registrar.register(BigBangMod.id("supernova_fragments"), FORMAT, loaded -> shader = loaded));
    }

    /**
     * Empties the shared placement list; draw also clears it on entry.
     */
    public static void clear() {
        DRAW.clear();
    }

    /**
     * Rotates p about a unit axis by p·cos + (axis×p)·sin + axis·(axis·p)(1−cos); draw passes
     * −angle to carry world directions into a fragment's unrotated frame.
     */
    private static class_243 rotate(class_243 p, class_243 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return p.method_1021(c).method_1019(axis.method_1036(p).method_1021(s))
                .method_1019(axis.method_1021(axis.method_1026(p) * (1 - c)));
    }

    /**
     * One clipping pass that keeps the half-plane a·x + b·y ≤ limit. Each edge from last to next
     * adds the crossing point when its ends lie on opposite sides, then adds next if next is
     * inside. For example, with a=1, b=0 and limit 0.2, the edge from (-0.6,-0.6) to (0.6,-0.6)
     * has ld=-0.8 and nd=0.4, so t=2/3 and the crossing is at x=0.2. Empty input, or a polygon
     * wholly outside, yields an empty list.
     */
    private static List<Point> clip(List<Point> poly, double a, double b, double limit) {
        ArrayList<Point> out = new ArrayList<>(8);
        if (poly.isEmpty()) return out;
        Point last = poly.get(poly.size() - 1);
        double ld = a * last.x + b * last.y - limit;
        for (Point next : poly) {
            double nd = a * next.x + b * next.y - limit;
            if ((ld <= 0.0) != (nd <= 0.0)) {
                double t = ld / (ld - nd);
                out.add(new Point(last.x + (next.x - last.x) * t, last.y + (next.y - last.y) * t));
            }
            if (nd <= 0.0) out.add(next);
            last = next;
            ld = nd;
        }
        return out;
    }

    /**
     * Sites are spread down the sphere with y stepping evenly from near 1 to near -1 and longitude
     * advancing by a fixed step per index. Each site is jittered by up to ±0.025 along two
     * tangents and renormalised; for count 160 and i=0, y=1-1/160=0.99375.
     */
    private static Fragment[] build(int count) {
        Random rng = new Random(1051662107L + count);
        class_243[] sites = new class_243[count];
        for (int i = 0; i < count; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / count;
            double a = i * 2.3999632297;
            double r = Math.sqrt(1.0 - y * y);
            class_243 n = new class_243(Math.cos(a) * r, y, Math.sin(a) * r);
            class_243 t = n.method_1036(new class_243(0.31, 0.89, 0.16)).method_1029();
            class_243 v = n.method_1036(t).method_1029();
            sites[i] = n.method_1019(t.method_1021((rng.nextDouble() - 0.5) * 0.05))
                    .method_1019(v.method_1021((rng.nextDouble() - 0.5) * 0.05)).method_1029();
        }
        Fragment[] cells = new Fragment[count];
        for (int i = 0; i < count; i++) {
            class_243 n = sites[i];
            class_243 t = n.method_1036(new class_243(0.31, 0.89, 0.16)).method_1029();
            class_243 v = n.method_1036(t).method_1029();
            // Keeps the 12 sites with the largest dot product with n, which are the angularly
            // nearest, in descending order by shifting the arrays down on insertion; with count ≤
            // 12 some slots keep -1 and are skipped.
            int[] neighbors = new int[12];
            double[] scores = new double[12];
            Arrays.fill(neighbors, -1);
            Arrays.fill(scores, -Double.MAX_VALUE);
            for (int j = 0; j < count; j++) if (j != i) {
                double score = n.method_1026(sites[j]);
                for (int k = 0; k < scores.length; k++) if (score > scores[k]) {
                    for (int z = scores.length - 1; z > k; z--) {
                        scores[z] = scores[z - 1];
                        neighbors[z] = neighbors[z - 1];
                    }
                    scores[k] = score;
                    neighbors[k] = j;
                    break;
                }
            }

            // Starts from a ±0.6 square in n's tangent plane and cuts it by each neighbour's
            // bisector. For unit sites, a point p is at least as close to n as to site j when
            // p·(sites[j]−n) ≤ 0. With p = n + x·t + y·v, that gives x(d·t) + y(d·v) ≤ −(d·n),
            // which is what the clip arguments encode.
            List<Point> poly = new ArrayList<>(List.of(new Point(-0.6, -0.6), new Point(0.6, -0.6),
                    new Point(0.6, 0.6), new Point(-0.6, 0.6)));
            for (int j : neighbors) if (j >= 0) {
                class_243 plane = sites[j].method_1020(n);
                poly = clip(poly, plane.method_1026(t), plane.method_1026(v), -plane.method_1026(n));
            }
            int edges = poly.size();
            // A polygon with fewer than three corners cannot form a cell, and the exception
            // surfaces during initialize.
            if (edges < 3) throw new IllegalStateException("Invalid original spherical fracture cell");
            // The cell rotates about this point at radius 0.88 and is moved by it; every stored
            // vertex is taken relative to it after UVs are computed.
            class_243 pivot = n.method_1021(0.88);
            class_243 axis = new class_243(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5,
                    rng.nextDouble() - 0.5).method_1029();
            class_243[] points = new class_243[edges * 2 + 2];
            float[] us = new float[points.length];
            float[] vs = new float[points.length];
            // innerRadius lies in [0.64, 0.84). It sets how deep the wedge goes, and the inner
            // centre is pulled a further 0.095 ± 0.03 inward and nudged sideways so the inner face
            // is uneven.
            double innerRadius = 0.64 + rng.nextDouble() * 0.20;
            points[0] = n;
            points[edges + 1] = n.method_1021(innerRadius - 0.095 - 0.030 * Math.sin(i * 1.7))
                    .method_1019(t.method_1021(0.035 * Math.sin(i * 2.9)))
                    .method_1019(v.method_1021(0.025 * Math.cos(i * 1.3)));
            for (int k = 0; k < edges; k++) {
                Point p = poly.get(k);
                // Projects each tangent-plane corner back onto the unit sphere, so the outer skin
                // follows the sphere's curvature.
                class_243 outer = n.method_1019(t.method_1021(p.x)).method_1019(v.method_1021(p.y)).method_1029();
                points[1 + k] = outer;
                // Corner roughness stays within ±0.064 of innerRadius, so inner corners remain
                // inside the sphere.
                double rough = 0.042 * Math.sin(i * 2.7 + k * 1.9)
                        + 0.022 * Math.sin(k * 3.1 + i);
                points[edges + 2 + k] = outer.method_1021(innerRadius + rough)
                        .method_1019(t.method_1021(0.037 * Math.sin(i * 1.31 + k * 2.7)))
                        .method_1019(v.method_1021(0.032 * Math.cos(i * 2.1 + k * 1.9)));
            }
            // u comes from longitude as atan2(z,x)/2π+0.5 and v from the polar angle as acos(y)/π.
            // Each u is unwrapped to within 0.5 of the cell centre's u, so a cell on the seam does
            // not span the texture: with centreU 0.98, a vertex at 0.02 becomes 1.02.
            float centreU = (float) (Math.atan2(n.field_1350, n.field_1352) / (Math.PI * 2.0) + 0.5);
            for (int k = 0; k < points.length; k++) {
                class_243 direction = points[k].method_1029();
                float u = (float) (Math.atan2(direction.field_1350, direction.field_1352) / (Math.PI * 2.0) + 0.5);
                while (u - centreU > 0.5) u -= 1.0F;
                while (u - centreU < -0.5) u += 1.0F;
                us[k] = u;
                // y is clamped to [-1,1] before acos, so rounding past unit length cannot produce
                // NaN.
                vs[k] = (float) (Math.acos(Math.max(-1, Math.min(1, direction.field_1351))) / Math.PI);
                // The subtraction must follow the UV step, which needs directions from the sphere
                // centre.
                points[k] = points[k].method_1020(pivot);
            }
            ArrayList<int[]> faces = new ArrayList<>(edges * 4);
            ArrayList<Boolean> outside = new ArrayList<>(edges * 4);
            // Each polygon edge adds four triangles: an outer fan triangle marked exterior, an
            // inner fan triangle with reversed winding, and two side triangles forming the quad
            // between outer edge a–b and inner edge ia–ib.
            for (int k = 0; k < edges; k++) {
                int a = 1 + k, b = 1 + (k + 1) % edges, ia = edges + 2 + k, ib = edges + 2 + (k + 1) % edges;
                faces.add(new int[]{0, a, b});
                outside.add(true);
                faces.add(new int[]{edges + 1, ib, ia});
                outside.add(false);
                faces.add(new int[]{a, ia, ib});
                outside.add(false);
                faces.add(new int[]{a, ib, b});
                outside.add(false);
            }
            boolean[] exterior = new boolean[outside.size()];
            for (int k = 0; k < exterior.length; k++) exterior[k] = outside.get(k);
            int[][] triangles = faces.toArray(int[][]::new);
            class_243[] normals = new class_243[triangles.length];
            class_243[] centroids = new class_243[triangles.length];
            // Normals are the normalised (p1−p0)×(p2−p0), or the zero vector when that length is
            // not finite or ≤ 1e-12. Centroids average the three corners, and both live in the
            // pivot-relative frame used for back-face tests.
            for (int k = 0; k < triangles.length; k++) {
                int[] face = triangles[k];
                class_243 cross = points[face[1]].method_1020(points[face[0]])
                        .method_1036(points[face[2]].method_1020(points[face[0]]));
                double magnitude = cross.method_1033();
                class_243 normal = Double.isFinite(magnitude) && magnitude > 1e-12
                        ? cross.method_1021(1.0 / magnitude) : class_243.field_1353;
                class_243 centroid = points[face[0]].method_1019(points[face[1]]).method_1019(points[face[2]])
                        .method_1021(1.0 / 3.0);
                normals[k] = normal;
                centroids[k] = centroid;
            }
            // speed falls in [0.14, 0.45), turn in [0.10, 0.44) and scatter in [-0.5, 0.5); the
            // generator is drawn from in a fixed order, so adding a draw earlier changes every
            // later cell.
            cells[i] = new Fragment(n, t, axis, pivot, points, us, vs, triangles, normals, centroids,
                    exterior, 0.14 + rng.nextDouble() * 0.31, 0.10 + rng.nextDouble() * 0.34,
                    rng.nextDouble() - 0.5);
        }
        return cells;
    }

    /**
     * Animated-path overload that samples the orbital pose from time*20 and uses castAge 0.
     */
    public static void draw(int w, int h, double time, float opacity, int detail, boolean persistent,
                            class_243 view, double earthTurn) {
        draw(w, h, time, opacity, detail, persistent, view, earthTurn,
                SupernovaOrbitalPose.sample(360.0, 2, 20.0, time * 20.0, 0.0), 0.0);
    }
    /**
     * Skips a fragment unless it is deeper than its bound 0.42·scale plus 0.12 and lies inside the
     * lens tangents widened by that bound. Earth is a unit sphere at the origin and the Moon a
     * sphere of radius 0.32 (0.1024 squared) at MOON. For each, along is the ray distance to the
     * centre, off is the squared miss distance, and the fragment is hidden when its near side lies
     * past the first hit. For example, along 5 and off 0.0624 give a hit at 4.8, so a fragment 5.3
     * away with bound 0.42 is dropped. The Moon test always runs, the Earth test only when
     * earthOccludes is set.
     */
    private static void addPlaced(Fragment fragment, class_243 centre, double angle, double scale, boolean lunar,
                                  class_243 eye, class_243 forward, class_243 right, class_243 up,
                                  int w, int h, double lensX, double lensY, boolean earthOccludes) {
        class_243 relative = centre.method_1020(eye);
        double depth = relative.method_1026(forward), size = 0.42 * scale;
        if (depth < size + 0.12 || Math.abs(relative.method_1026(right)) > depth * lensX + size
                || Math.abs(relative.method_1026(up)) > depth * lensY + size) return;
        if (earthOccludes) {
            class_243 ray = relative.method_1029();
            double along = eye.method_22882().method_1026(ray);
            double off = eye.method_22882().method_1020(ray.method_1021(along)).method_1027();
            if (along > 0.0 && off < 1.0 && relative.method_1033() - size > along - Math.sqrt(1.0 - off)) return;
        }
        class_243 moon = vector(SupernovaCataclysm.MOON).method_1020(eye);
        class_243 ray = relative.method_1029();
        double along = moon.method_1026(ray);
        double off = moon.method_1020(ray.method_1021(along)).method_1027();
        if (along > 0.0 && off < 0.1024) {
            double near = along - Math.sqrt(0.1024 - off);
            if (relative.method_1033() - size > near) return;
        }
        DRAW.add(new Placed(fragment, centre, angle, depth, scale, lunar));
    }

    /**
     * Converts a pose vector into the vector type used for all geometry here.
     */
    private static class_243 vector(SupernovaOrbitalPose.Vector p) {
        return new class_243(p.x(), p.y(), p.z());
    }

    /**
     * Overload that keeps castAge at 0 and has no anchored frame.
     */
    public static void draw(int w, int h, double time, float opacity, int detail, boolean persistent,
                             class_243 view, double earthTurn, SupernovaOrbitalPose.Pose pose) {
        draw(w, h, time, opacity, detail, persistent, view, earthTurn, pose, 0.0);
    }

    /**
     * Persistent view driven by a projection frame: its eye, right, up and lens tangents replace
     * the derived ones, opacity is 1 and the pose is a fixed sample at 360.
     */
    public static void drawAnchored(int w, int h, double time, int detail,
                                     ShatteredEarthProjection.Frame view) {
        draw(w, h, time, 1.0F, detail, true, vector(view.forward()), 0.0,
                SupernovaOrbitalPose.sample(360.0, 2, 20.0, 360.0, 0.0), 0.0, view);
    }

    /**
     * Public entry with an explicit cast age; passes no anchored frame.
     */
    public static void draw(int w, int h, double time, float opacity, int detail, boolean persistent,
                            class_243 view, double earthTurn, SupernovaOrbitalPose.Pose pose, double castAge) {
        draw(w, h, time, opacity, detail, persistent, view, earthTurn, pose, castAge, null);
    }

    private static void draw(int w, int h, double time, float opacity, int detail, boolean persistent,
                             class_243 view, double earthTurn, SupernovaOrbitalPose.Pose pose, double castAge,
                             ShatteredEarthProjection.Frame anchored) {
        // Nothing is drawn without a usable shader, at near-zero opacity, or during the first 0.4
        // s of the animated sequence.
        if (!shaderReady() || opacity <= 0.001F || (!persistent && time < 0.4)) return;
        double reveal = 1.0;
        // Persistent mode uses the fixed SITE, with the eye at the origin unless an anchored frame
        // supplies it; the animated path takes site, eye and target from the pose.
        class_243 site = persistent ? SITE : vector(pose.site());
        class_243 eye = persistent
                ? anchored == null ? class_243.field_1353 : vector(anchored.eye())
                : vector(pose.eye());
        class_243 forward = persistent
                ? view.method_1029() : vector(pose.target()).method_1020(eye).method_1029();
        // A vertical forward gives a near-zero cross product with world up, so right falls back to
        // the x axis.
        class_243 right = forward.method_1036(new class_243(0, 1, 0)).method_1029();
        if (right.method_1027() < 0.01) right = new class_243(1, 0, 0);
        class_243 up = right.method_1036(forward);
        if (anchored != null) {
            right = vector(anchored.right());
            up = vector(anchored.up());
        }
        // Without an anchored frame the vertical half-angle tangent is 0.58 and the horizontal one
        // scales by aspect, so 1920×1080 gives 0.58×1920/1080 ≈ 1.031.
        double lensX = anchored == null ? 0.58 * w / h : anchored.horizontalTan();
        double lensY = anchored == null ? 0.58 : anchored.verticalTan();
        DRAW.clear();
        // Out-of-range detail values clamp to the nearest built level.
        Fragment[] cells = CACHE[Math.max(0, Math.min(2, detail))];
        int[] reserved = RESERVED[Math.max(0, Math.min(2, detail))];
        earthImpactors = 0;
        lunarChips = 0;
        submittedFragments = 0;
        // The animated path places no shell cells before 2.95 s. From 3.0 s the reserved cells
        // leave the shell because the impactor loop below draws them in flight.
        for (int index = 0; index < cells.length && (persistent || !(time < 2.95)); index++) {
            Fragment f = cells[index];
            boolean projectile = false;
            if (!persistent) for (int i = 0; i < reserved.length; i++)
                if (reserved[i] == index && time >= 3.0)
                    projectile = true;
            if (projectile) continue;
            // Persistent mode fixes age at 12 and places the pivot at radius 6.5 + 13·speed, so
            // speed 0.3 gives 10.4; impulse and direction affect only the animated path.
            double age = persistent ? 12.0
                    : SupernovaCataclysm.departureAge(time, f.radial.method_1026(site));
            double impulse = persistent
                    ? f.speed * (age * 0.75 + 0.85 * age * age / (1.0 + 0.35 * age))
                    : SupernovaCataclysm.fragmentDistance(time, f.radial.method_1026(site), f.speed);
            class_243 direction = f.radial.method_1019(site.method_1021(0.13))
                    .method_1019(f.tangent.method_1021(f.scatter * 0.18)).method_1029();
            class_243 centre = persistent
                    ? f.radial.method_1021(6.5 + f.speed * 13.0)
                    : f.pivot.method_1019(direction.method_1021(impulse));
            // Persistent cells hold a base rotation of 12·turn and drift by 0.006·turn per second.
            double angle = persistent ? 12.0 * f.turn + time * 0.006 * f.turn
                    : age * f.turn * (0.90 + SupernovaPresentation.ease(age / 0.35));
            // Earth hides shell cells only on the animated path and only before 3.26 s.
            addPlaced(f, centre, angle, 1.0, false, eye, forward, right, up, w, h, lensX, lensY,
                    !persistent && time < 3.26);
        }

        // Ejecta reuse cached shapes chosen by (37i + 11) mod count, scaled so that an ejecta
        // radius of 0.18 matches a full cell.
        if (!persistent) {
            for (int i = 0; i < SupernovaCollision.ejectaCount(detail); i++) {
                if (!SupernovaCollision.ejectaVisible(i, time)) continue;
                Fragment f = cells[Math.floorMod(i * 37 + 11, cells.length)];
                class_243 centre = vector(SupernovaCollision.ejectaPosition(i, time, pose.site()));
                double age = time - SupernovaCollision.ejectaBirth(i);
                double scale = SupernovaCollision.ejectaRadius(i) / 0.18;
                addPlaced(f, centre, age * f.turn * 7.0, scale, false, eye, forward, right, up, w, h, lensX, lensY,
                        time < 3.26);
            }
        }
        // For each of the eight impactors, the reserved cell flies from 3.0 s until its hit time,
        // scaled by radius/0.18 but never below 0.45.
        if (!persistent) for (int i = 0; i < 8; i++) {
            Fragment f = cells[reserved[i]];
            if (time >= 3.0
                    && time < SupernovaCataclysm.impactorHitTime(i)) {
                double flight = Math.max(0.0, time - SupernovaCataclysm.impactor(i).launchSeconds());
                earthImpactors++;
                addPlaced(f, vector(SupernovaCataclysm.impactorPosition(i, time)), flight * f.turn * 2.7,
                        Math.max(0.45, SupernovaCataclysm.impactor(i).radius() / 0.18), false,
                        eye, forward, right, up, w, h, lensX, lensY,
                        time < 3.26);
            }

            // Moon chips appear only while the impact age is within [0, 6]; continue skips chips
            // for this impactor alone.
            double lunarAge = SupernovaCataclysm.impactorImpactAge(i, time);
            if (lunarAge < 0.0 || lunarAge > 6.0) continue;
            // Chip counts are 3, 5 or 8 by detail, and scales cycle through 0.12, 0.22 and 0.32 by
            // (chip + i) mod 3.
            int count = detail == 0 ? 3 : detail == 1 ? 5 : 8;
            for (int chip = 0; chip < count; chip++) {
                Fragment lunar = cells[Math.floorMod(i * 43 + chip * 17 + 3, cells.length)];
                double scale = 0.12 + 0.10 * Math.floorMod(chip + i, 3);
                lunarChips++;
                addPlaced(lunar, vector(SupernovaCataclysm.moonChipPosition(i, chip, time)),
                        lunarAge * lunar.turn * 5.1, scale, true,
                        eye, forward, right, up, w, h, lensX, lensY,
                        time < 3.26);
            }
        }
        // Counted after every culling step, so this is what the batch actually contains.
        submittedFragments = DRAW.size();
        // Painter-sort far to near so nearer cells are drawn over farther ones.
        DRAW.sort(Comparator.comparingDouble(Placed::depth).reversed());
        // Orbital trails are drawn before the fragment batch and only on the animated path.
        if (!persistent) {
            SupernovaOrbitalTrails.draw(w, h, time, pose);
        }
        try (var ignored = new CinematicScreenPass()) {
            RenderSystem.setShader(() -> shader);
            shader.method_34582("Resolution").method_1255(w, h);
            // Persistent mode pins Time and CrackClock at 18 so the shader shows a settled state.
            shader.method_34582("Time").method_1251((float) (persistent ? 18.0 : time));
            shader.method_34582("Opacity").method_1251(opacity * (float) reveal);
            shader.method_34582("EarthTurn").method_1251((float) earthTurn);
            shader.method_34582("CastAge").method_1251((float) castAge);
            shader.method_34582("ContactSite").method_1249((float) site.field_1352,
                    (float) site.field_1351, (float) site.field_1350);
            shader.method_34582("CrackClock").method_1251((float) (persistent ? 18.0 : pose.crackClock()));
            // Earth colour, clouds and Moon colour are bound to units 0 to 2 for every face in the
            // batch.
            RenderSystem.setShaderTexture(0, BigBangMod.id("textures/cinematic/earth_color.png"));
            RenderSystem.setShaderTexture(1, BigBangMod.id("textures/cinematic/earth_clouds.png"));
            RenderSystem.setShaderTexture(2, BigBangMod.id("textures/cinematic/moon_color.png"));
            class_287 buffer = class_289.method_1348().method_1349();
            // Starts a single triangle batch in FORMAT; each face below emits exactly three
            // vertices.
            buffer.method_1328(class_293.class_5596.field_27379, FORMAT);
            // The core glow ramps in from 2.6 s (ease input reaches 1 at 3.2 s), scales between
            // 0.18 and 1 with burst, and fades over 8.0 to 11.5 s; it is zero in persistent mode.
            double erupt = persistent ? 0.0 : SupernovaPresentation.ease((time - 2.6) / 0.6)
                    * (0.18 + 0.82 * SupernovaCataclysm.burst(time))
                    * (1.0 - SupernovaPresentation.ease((time - 8.0) / 3.5));
            for (Placed placed : DRAW) {
                Fragment f = placed.fragment;
                // This matrix is the same rotation as rotate(p, spin, angle). Eye, sun and
                // Earth-centre directions are instead turned by −angle into the cell's frame, so
                // the cached normals and centroids can be used without rotating them; the eye
                // offset is also divided by scale to match the unscaled vertices.
                double c = Math.cos(placed.angle), sin = Math.sin(placed.angle), one = 1.0 - c;
                double ax = f.spin.field_1352, ay = f.spin.field_1351, az = f.spin.field_1350;
                double m00 = c + ax * ax * one, m01 = ax * ay * one - az * sin, m02 = ax * az * one + ay * sin;
                double m10 = ay * ax * one + az * sin, m11 = c + ay * ay * one, m12 = ay * az * one - ax * sin;
                double m20 = az * ax * one - ay * sin, m21 = az * ay * one + ax * sin, m22 = c + az * az * one;
                class_243 viewLocal = rotate(eye.method_1020(placed.centre).method_1021(1.0 / placed.scale), f.spin, -placed.angle);
                class_243 sunLocal = rotate(SUN, f.spin, -placed.angle);
                class_243 coreLocal = rotate(placed.centre.method_22882().method_1029(), f.spin, -placed.angle);
                // Each scaled, rotated vertex is offset by centre − eye and projected with depth
                // clamped to 0.05. Screen x is w/2 + right/depth · w/(2·lensX) and y is flipped,
                // so with lensX 1.031 and w 1920, a point 0.5 right at depth 1 lands near x
                // 1425.6.
                double[] projected = new double[f.vertices.length * 2];
                for (int j = 0; j < f.vertices.length; j++) {
                    class_243 p = f.vertices[j].method_1021(placed.scale);
                    double x = m00 * p.field_1352 + m01 * p.field_1351 + m02 * p.field_1350 + placed.centre.field_1352 - eye.field_1352;
                    double y = m10 * p.field_1352 + m11 * p.field_1351 + m12 * p.field_1350 + placed.centre.field_1351 - eye.field_1351;
                    double z = m20 * p.field_1352 + m21 * p.field_1351 + m22 * p.field_1350 + placed.centre.field_1350 - eye.field_1350;
                    double depth = Math.max(0.05, x * forward.field_1352 + y * forward.field_1351 + z * forward.field_1350);
                    projected[j * 2] = w * 0.5 + (x * right.field_1352 + y * right.field_1351 + z * right.field_1350) / depth * w / (2 * lensX);
                    projected[j * 2 + 1] = h * 0.5 - (x * up.field_1352 + y * up.field_1351 + z * up.field_1350) / depth * h / (2 * lensY);
                }

                for (int k = 0; k < f.faces.length; k++) {
                    int[] face = f.faces[k];
                    class_243 normal = f.normals[k];
                    class_243 centre = f.centroids[k];
                    // Skips faces whose plane does not face the eye in local space; zero normals
                    // give 0 here and are always skipped.
                    if (normal.field_1352 * (viewLocal.field_1352 - centre.field_1352)
                            + normal.field_1351 * (viewLocal.field_1351 - centre.field_1351)
                            + normal.field_1350 * (viewLocal.field_1350 - centre.field_1350) <= 0.0) continue;
                    // Flat face colour is a base tint plus Lambert sun light plus the core glow on
                    // faces turned toward Earth's centre, weighted most in red and clamped to 1;
                    // Moon chips get no glow.
                    double light = Math.max(0.0, normal.method_1026(sunLocal));
                    double core = placed.lunar ? 0.0 : Math.max(0.0, normal.method_1026(coreLocal)) * erupt;
                    float red = (float) Math.min(1.0, 0.19 + light * 0.74 + core * 0.67);
                    float green = (float) Math.min(1.0, 0.20 + light * 0.71 + core * 0.32);
                    float blue = (float) Math.min(1.0, 0.24 + light * 0.65 + core * 0.10);
                    // Builds a face basis by projecting reference axes onto the face plane, then
                    // expresses the sun direction in (tu, tv, normal), which is written into the
                    // normal attribute.
                    int uvAxis = SupernovaInteriorUv.axis(normal.field_1352, normal.field_1351, normal.field_1350);
                    class_243 uAxis = uvAxis == 0 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
                    class_243 vAxis = uvAxis == 2 ? new class_243(0, 1, 0) : new class_243(0, 0, 1);
                    class_243 tu = uAxis.method_1020(normal.method_1021(uAxis.method_1026(normal))).method_1029();
                    class_243 tv = vAxis.method_1020(normal.method_1021(vAxis.method_1026(normal))).method_1029();
                    class_243 faceLight = new class_243(sunLocal.method_1026(tu), sunLocal.method_1026(tv),
                            sunLocal.method_1026(normal)).method_1029();

                    for (int index : face) {
                        class_243 vertex = f.vertices[index];
                        // Exterior faces use the sphere UVs from build, while other faces use a
                        // planar projection scaled by 6 and offset per cell by scatter.
                        float u = f.exterior[k] ? f.u[index]
                                : (float) (SupernovaInteriorUv.u(uvAxis, vertex.field_1352, vertex.field_1351,
                                        vertex.field_1350) * 6.0 + f.scatter * 3.0);
                        float v = f.exterior[k] ? f.v[index]
                                : (float) (SupernovaInteriorUv.v(uvAxis, vertex.field_1352, vertex.field_1351,
                                        vertex.field_1350) * 6.0 + f.scatter);
                        float r = red, g = green, bl = blue;
                        // Exterior faces are shaded per vertex from the direction out of the
                        // sphere centre (vertex + pivot), so the skin reads as curved, with a
                        // darker base than the flat faces.
                        if (f.exterior[k]) {
                            class_243 curved = f.vertices[index].method_1019(f.pivot).method_1029();
                            double sun = Math.max(0.0, curved.method_1026(sunLocal));
                            double fill = placed.lunar ? 0.0
                                    : Math.max(0.0, curved.method_1026(coreLocal)) * erupt;
                            r = (float) Math.min(1.0, 0.10 + sun * 0.86 + fill * 0.67);
                            g = (float) Math.min(1.0, 0.12 + sun * 0.83 + fill * 0.32);
                            bl = (float) Math.min(1.0, 0.16 + sun * 0.77 + fill * 0.10);
                        }
                        // Alpha is chosen by face kind: shell exterior 1, shell interior 0,
                        // Moon-chip exterior 0.5 and interior 0.25; overall opacity is passed
                        // separately as a uniform.
                        buffer.method_22912(projected[index * 2], projected[index * 2 + 1], 0.0)
                                .method_22915(r, g, bl,
                                        placed.lunar ? f.exterior[k] ? 0.50F : 0.25F
                                                : (f.exterior[k] ? 1.0F : 0.0F))
                                .method_22913(u, v)
                                .method_22914((float) faceLight.field_1352, (float) faceLight.field_1351,
                                        (float) faceLight.field_1350)
                                .method_1344();
                    }
                }
            }
            // The whole sorted batch is submitted once, after every placed fragment has been
            // written.
            class_286.method_43433(buffer.method_1326());
        }
    }
}
