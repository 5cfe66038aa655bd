/*
 * Draws screen-space streaks for the falling impactors between 3 and 10 seconds of elapsed time. A
 * pinhole camera is built from the pose's eye and target, and each visible impactor is projected
 * now and 0.30 seconds earlier. Each pair becomes one quad, thin and transparent at the tail and
 * wider and brighter at the head, all sent in a single batch.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.SupernovaCataclysm;
import dev.bigbang.SupernovaOrbitalPose;

import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_757;

public final class SupernovaOrbitalTrails {
    private SupernovaOrbitalTrails() {
    }

    private static class_243 vector(SupernovaOrbitalPose.Vector vector) {
        return new class_243(vector.x(), vector.y(), vector.z());
    }

    private static double[] project(class_243 point, class_243 eye, class_243 forward, class_243 right, class_243 up,
                                    int width, int height) {
        class_243 relative = point.method_1020(eye);
        double depth = relative.method_1026(forward);
        // Points less than 0.1 in front of the eye return null so division by depth stays bounded
        // and nothing behind the eye is drawn.
        if (depth < 0.1D) return null;
        return new double[]{
                width * 0.5D + relative.method_1026(right) / depth * height / 1.16D,
                height * 0.5D - relative.method_1026(up) / depth * height / 1.16D
        };
    }

    public static void draw(int width, int height, double elapsed, SupernovaOrbitalPose.Pose pose) {
        if (elapsed < 3.0D || elapsed > 10.0D) return;
        class_243 eye = vector(pose.eye());
        class_243 forward = vector(pose.target()).method_1020(eye).method_1029();
        class_243 right = forward.method_1036(new class_243(0D, 1D, 0D)).method_1029();
        class_243 up = right.method_1036(forward);
        try (CinematicScreenPass ignored = new CinematicScreenPass()) {
            RenderSystem.setShader(class_757::method_34540);
            class_287 buffer = class_289.method_1348().method_1349();
            buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
            // Indices 0 to 7; a streak is skipped if either end is behind the eye or it spans
            // under 0.1 pixel.
            for (int index = 0; index < 8; index++) {
                if (!SupernovaCataclysm.impactorVisible(index, elapsed)) continue;
                double[] head = project(vector(SupernovaCataclysm.impactorPosition(index, elapsed)),
                        eye, forward, right, up, width, height);
                double[] tail = project(vector(SupernovaCataclysm.impactorPosition(index, elapsed - 0.30)),
                        eye, forward, right, up, width, height);
                if (head == null || tail == null) continue;
                double sx = head[0] - tail[0];
                double sy = head[1] - tail[1];
                double length = Math.hypot(sx, sy);
                if (length < 0.1D) continue;
                // Half width in pixels, e.g. 1.62 at height 1080, never below 0.6; px and py are
                // that length at a right angle to the streak.
                double half = Math.max(0.6D, height * 0.0015D);
                double px = -sy / length * half;
                double py = sx / length * half;
                // Tail vertices use a tenth of the head width and zero alpha so the streak fades
                // toward its past position.
                buffer.method_22912(tail[0] + px * 0.1D, tail[1] + py * 0.1D, 0D)
                        .method_22915(0.55F, 0.12F, 0.02F, 0F).method_1344();
                buffer.method_22912(tail[0] - px * 0.1D, tail[1] - py * 0.1D, 0D)
                        .method_22915(0.55F, 0.12F, 0.02F, 0F).method_1344();
                buffer.method_22912(head[0] - px, head[1] - py, 0D)
                        .method_22915(1F, 0.46F, 0.08F, 0.55F).method_1344();
                buffer.method_22912(head[0] + px, head[1] + py, 0D)
                        .method_22915(1F, 0.46F, 0.08F, 0.55F).method_1344();
            }
            class_286.method_43433(buffer.method_1326());
        }
    }
}
