/*
 * Geometry helpers for casts that target a dragon. The dragon's hit area is built from its
 * body-part boxes, which feed both a ray intersection used when picking targets and a
 * line-of-sight test used while a cast runs. hold moves the dragon through PrecisionSupport and
 * then shifts each part by the same displacement so the boxes follow the body. captured hands the
 * dragon to the world's dragon fight when it is the dragon that fight tracks.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2881;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

final class ArcaneDragonSupport {
    private ArcaneDragonSupport() {}

    /**
     * Keeps only part boxes whose position lies within 32 blocks (1024 is 32 squared) of the
     * dragon. If no part qualifies, the dragon's own box is used, so callers never get an empty
     * list.
     */
    static List<class_238> boxes(class_1510 dragon) {
        ArrayList<class_238> boxes = new ArrayList<>();
        for (class_1508 part : dragon.method_5690()) {
            if (part.method_19538().method_1025(dragon.method_19538()) < 1024.0) boxes.add(part.method_5829());
        }
        if (boxes.isEmpty()) boxes.add(dragon.method_5829());
        return boxes;
    }

    static Optional<class_243> aimed(class_1510 dragon, class_243 eye, class_243 aim, double distance) {
        return intersect(boxes(dragon), eye, aim, distance);
    }

    /**
     * Returns the hit nearest the eye on the segment from eye to eye + aim * distance, or empty
     * when no box is crossed. A box that already contains the eye counts as a hit at the eye
     * itself, at distance zero.
     */
    static Optional<class_243> intersect(List<class_238> boxes, class_243 eye, class_243 aim, double distance) {
        class_243 end = eye.method_1019(aim.method_1021(distance));
        class_243 closest = null;
        double score = Double.POSITIVE_INFINITY;
        for (class_238 box : boxes) {
            class_243 hit = box.method_1006(eye) ? eye : box.method_992(eye, end).orElse(null);
            if (hit != null && eye.method_1025(hit) < score) {
                score = eye.method_1025(hit);
                closest = hit;
            }
        }
        return Optional.ofNullable(closest);
    }

    static boolean visible(class_3222 player, class_1510 dragon) {
        class_243 eye = player.method_33571();
        for (class_238 box : boxes(dragon)) {
            // Clamping each eye coordinate into the box gives the point of the box nearest the
            // eye.
            class_243 nearest = new class_243(
                    class_3532.method_15350(eye.field_1352, box.field_1323, box.field_1320),
                    class_3532.method_15350(eye.field_1351, box.field_1322, box.field_1325),
                    class_3532.method_15350(eye.field_1350, box.field_1321, box.field_1324));
            if (eye.method_1025(nearest) > 54.0 * 54.0) continue;
            class_3965 hit = player.method_37908().method_17742(new class_3959(eye, nearest,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
            // A box is visible when the block ray misses entirely, or stops within 0.01 blocks of
            // the target point (1.0E-4 is that distance squared), so a ray ending on a surface
            // right at the box still counts.
            if (hit.method_17783() == class_239.class_240.field_1333 || hit.method_17784().method_1025(nearest) < 1.0E-4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the position before and after PrecisionSupport.hold and applies only a nonzero
     * displacement to the parts, keeping them aligned with the body.
     */
    static void hold(class_1510 dragon, class_243 position, class_3218 world) {
        class_243 prior = dragon.method_19538();
        PrecisionSupport.hold(dragon, position, world);
        class_243 delta = dragon.method_19538().method_1020(prior);
        if (delta.method_1027() > 0.0) {
            for (class_1508 part : dragon.method_5690()) {
                part.method_30634(part.method_23317() + delta.field_1352, part.method_23318() + delta.field_1351, part.method_23321() + delta.field_1350);
            }
        }
    }

    static void captured(class_1510 dragon) {
        // Runs only on a server world. The fight is taken from the dragon first and from the world
        // as a fallback; it is told only when its tracked UUID equals this dragon's and the flag
        // is false, so any other dragon leaves the fight untouched.
        if (!(dragon.method_37908() instanceof class_3218 world)) return;
        class_2881 fight = dragon.method_6829();
        if (fight == null) fight = world.method_29198();
        if (fight != null && dragon.method_5667().equals(fight.method_52179()) && !fight.method_12530().comp_1541()) {
            fight.method_12528(dragon);
        }
    }
}
