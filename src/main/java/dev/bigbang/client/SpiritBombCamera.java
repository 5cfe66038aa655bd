/*
 * Computes the cinematic camera pose for the local player's spirit bomb across three phases:
 * charging, in flight and after impact. State persists between frames: the cast id, the horizontal
 * aim frozen at cast start, an eighth-turn rotation chosen once, an indoor flag, and the previous
 * pose and time. A new cast id resets all of it. Outdoors, positions are lifted above terrain, and
 * each frame eases toward the new pose at a rate independent of frame rate. view returns null when
 * there is nothing to frame.
 */
package dev.bigbang.client;

import dev.bigbang.SpiritBombMath;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_746;

public final class SpiritBombCamera {
    private static class_243 previousPosition;
    private static class_243 previousTarget;
    private static long frameTime;
    private static UUID cast;
    private static class_243 castAim;
    private static int turn;
    private static boolean interior;

    static boolean interior() { return interior; }

    /**
     * Also zeroes frameTime, so the next frame cannot blend with a stale pose.
     */
    public static void clear() { previousPosition=null; previousTarget=null; frameTime=0; cast=null; castAim=null; turn=0; interior=false; }
    public static CinematicController.View view(class_243 fallbackPosition, float delta) {
        var client=class_310.method_1551(); class_746 player=client.field_1724; var charge=SpiritBombClient.localCharge(); var bomb=SpiritBombClient.localBomb();
        // Returns null without a player or world, or when neither a charge nor a bomb exists.
        if (player==null || client.field_1687==null || charge==null && bomb==null) return null;
        // Aim is flattened to horizontal. If it is nearly vertical (squared length under 0.01), a
        // direction built from the player's yaw is used instead.
        class_243 aim=player.method_5828(delta), aimSurface=new class_243(aim.field_1352,0,aim.field_1350).method_1029();
        if (aimSurface.method_1027()<0.01) aimSurface=class_243.method_1030(0,player.method_36454());
        // A charge takes precedence over a bomb when both exist.
        UUID currentCast=charge==null ? bomb.id : charge.id();
        // Aim and the indoor flag are captured once per cast, so turning during the cast does not
        // swing the camera.
        if (!currentCast.equals(cast)) { clear(); cast=currentCast; castAim=aimSurface; interior=CinematicVisibility.underground(client); }
        aimSurface=castAim;
        // right is the aim turned a quarter about the vertical: aim (1,0,0) gives (0,0,1).
        class_243 right=new class_243(-aimSurface.field_1350,0,aimSurface.field_1352), position, lookAt;
        class_243 eye=player.method_5836(delta);
        if (charge!=null) {
            double size=charge.radius(delta);
            lookAt=eye.method_35590(charge.centre(delta),0.55);
            // Offsets grow with radius; at size 2 the camera sits 18.6 back, 6.9 to the side and
            // 8.6 up from the eye.
            position=eye.method_1020(aimSurface.method_1021(10+size*4.3)).method_1019(right.method_1021(5+size*0.95)).method_1031(0,4+size*2.3,0);
            // Indoors the camera stays close, at most 25 back and 7 aside, only 0.58 above the
            // eye.
            if (interior) { lookAt=eye.method_35590(charge.centre(delta),0.47); position=eye.method_1020(aimSurface.method_1021(Math.min(25, 10+size*1.1))).method_1019(right.method_1021(Math.min(7, 3+size*0.30))).method_1031(0,0.58,0); }
            // Only on a cast's first outdoor charge frame, establish picks a clear angle and the
            // difference from the plan is rounded to eighth-turns. A wrap near ±2π yields ±8,
            // which is a full turn and harmless.
            if (previousPosition == null && !interior) {
                var settled=establish(client, lookAt, position);
                var plan=position.method_1020(lookAt);
                var actual=settled.method_1020(lookAt);
                double planned=Math.atan2(plan.field_1350,plan.field_1352), actualAngle=Math.atan2(actual.field_1350,actual.field_1352);
                turn=(int) Math.round((actualAngle-planned)/(Math.PI/4));
            }
            // Rotates the planned offset about the target by turn eighth-turns in the horizontal
            // plane, leaving height unchanged, as rotateOffset does.
            var planned=position.method_1020(lookAt); double yaw=turn*Math.PI/4; position=lookAt.method_1031(planned.field_1352*Math.cos(yaw)-planned.field_1350*Math.sin(yaw), planned.field_1351, planned.field_1352*Math.sin(yaw)+planned.field_1350*Math.cos(yaw));
            // Blends from the fallback position into the cinematic one over 18 ticks from the
            // charge start.
            position=fallbackPosition.method_35590(position, SpiritBombMath.smooth((client.field_1687.method_8510()-charge.started()+delta)/18f));
        } else if (bomb.impacted<0) {
            // In flight, progress over 18 ticks moves the target from midway between eye and
            // origin onto the bomb, and the camera from the cast pose to a chase pose behind the
            // bomb's direction.
            double progress=SpiritBombMath.smooth((client.field_1687.method_8510()-bomb.started+delta)/18f);
            lookAt=eye.method_35590(bomb.origin,0.55).method_35590(bomb.centre(delta),progress);
            class_243 chase=lookAt.method_1020(bomb.direction.method_1021(bomb.radius*2.6+12)).method_1019(right.method_1021(bomb.radius*0.8)).method_1031(0,bomb.radius*0.8,0);
            class_243 cast=eye.method_1020(aimSurface.method_1021(10+bomb.radius*4.3)).method_1019(right.method_1021(5+bomb.radius*0.95)).method_1031(0,4+bomb.radius*2.3,0);
            cast=rotateOffset(cast,eye.method_35590(bomb.origin,0.55));
            chase=rotateOffset(chase,lookAt);
            position=cast.method_35590(chase,progress);
            if (interior) { position=eye.method_1020(aimSurface.method_1021(Math.min(25, 10+bomb.radius*1.1))).method_1019(right.method_1021(Math.min(7, 3+bomb.radius*0.30))).method_1031(0,0.58,0); }
        } else {
            // After impact, the target eases from the burst point to 2 blocks above the contact
            // over 8 ticks.
            lookAt=bomb.burst.method_35590(bomb.contact.method_1031(0,2,0),SpiritBombMath.smooth(bomb.impactAge(delta)/8f));
            position=lookAt.method_1020(aimSurface.method_1021(bomb.crater*2.6)).method_1019(right.method_1021(bomb.crater*1.1)).method_1031(0,bomb.crater*1.45,0);
            position=rotateOffset(position,lookAt);
            if (interior) { position=eye.method_1020(aimSurface.method_1021(25)).method_1019(right.method_1021(7)).method_1031(0,0.58,0); }
            // From impact age 48, over 22 ticks, the camera returns to the fallback position and
            // the target to 8 blocks along the player's aim.
            double focus=SpiritBombMath.smooth((bomb.impactAge(delta)-48)/22f);
            position=position.method_35590(fallbackPosition,focus);
            lookAt=lookAt.method_35590(eye.method_1019(aim.method_1021(8)),focus);
        }
        // Indoor poses skip terrain lifting, since the ground height would place them above the
        // ceiling.
        position=interior ? position : aboveGround(client, position);
        long now=System.nanoTime(); double seconds=(now-frameTime)/1e9;
        // Retention is 1 − e^(−7s): at 1/60 s it is about 0.11, so the pose moves 11% of the way
        // per frame. A gap of 0.5 s or more snaps to the new pose. The blended position is lifted
        // again because blending can dip below ground.
        if (previousPosition!=null && seconds < 0.5) { double retention=1-Math.exp(-Math.max(0.001,seconds)*7); position=previousPosition.method_35590(position,retention); if (!interior) position=aboveGround(client, position); lookAt=previousTarget.method_35590(lookAt,retention); }
        previousPosition=position; previousTarget=lookAt; frameTime=now;
        return CinematicController.lookAt(position, lookAt);
    }

    /**
     * Rotates position about pivot by the turn chosen for this cast.
     */
    private static class_243 rotateOffset(class_243 position, class_243 pivot) {
        var offset=position.method_1020(pivot); double yaw=turn*Math.PI/4;
        return pivot.method_1031(offset.field_1352*Math.cos(yaw)-offset.field_1350*Math.sin(yaw), offset.field_1351, offset.field_1352*Math.sin(yaw)+offset.field_1350*Math.cos(yaw));
    }

    static class_243 aboveGround(class_310 client, class_243 position) {
        // Underground, the height is capped at 4.5 above the player's method_23320 value instead
        // of being raised.
        if (CinematicVisibility.underground(client)) return new class_243(position.field_1352, Math.min(position.field_1351, client.field_1724.method_23320()+4.5), position.field_1350);
        // Positions in unloaded chunks are returned unchanged.
        class_2338 block=class_2338.method_49638(position); if (!client.field_1687.method_22340(block)) return position;
        int ground=client.field_1687.method_8624(class_2902.class_2903.field_13197, block.method_10263(), block.method_10260());
        // Otherwise the height is at least 2.4 above the field_13197 heightmap of that column.
        return new class_243(position.field_1352, Math.max(position.field_1351, ground+2.4), position.field_1350);
    }

    /**
     * Returns the first rotated candidate whose ray from the target misses everything. Otherwise
     * it returns the candidate whose hit lies proportionally farthest along the ray.
     */
    static class_243 establish(class_310 client, class_243 lookAt, class_243 desired) {
        class_243 offset=desired.method_1020(lookAt);
        class_243 selected=aboveGround(client,desired);
        double bestClearance=-1;
        // Try eighth-turns around the target, nearest to the planned angle first
        for (int index : new int[]{0,1,-1,2,-2,3,-3,4}) {
            double angle=index*Math.PI/4;
            double cosine=Math.cos(angle), sine=Math.sin(angle);
            class_243 candidate=aboveGround(client, lookAt.method_1031(offset.field_1352*cosine-offset.field_1350*sine, offset.field_1351, offset.field_1352*sine+offset.field_1350*cosine));
            class_3959 context=new class_3959(lookAt, candidate, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724);
            class_239 result=client.field_1687.method_17742(context);
            if (result.method_17783()==class_239.class_240.field_1333) return candidate;
            // The ratio is squared hit distance over squared candidate distance, denominator at
            // least 1: a hit 3 from the target with the candidate 6 away gives 9/36 = 0.25. Strict
            // > keeps the earlier, nearer-angle candidate on ties, and the −1 start means the
            // first candidate always replaces the default.
            double clearance=result.method_17784().method_1025(lookAt)/Math.max(1,candidate.method_1025(lookAt));
            if (clearance > bestClearance) { bestClearance=clearance; selected=candidate; }
        }
        return selected;
    }
}
