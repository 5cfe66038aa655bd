/*
 * Builds a third-person camera pose for the local player while they charge a disc or have one in
 * flight, and returns null once neither applies. The pose sits behind, beside and above the eye,
 * pulls back further for large discs and for later charge progress, and looks toward the charge or
 * along the throw. Static fields keep the last pose, the object it belonged to and its wall-clock
 * time, so each call eases from the previous frame's pose. clear() resets that memory so a later
 * disc starts fresh.
 */
package dev.bigbang.client;

import dev.bigbang.DiscMath;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;

public final class DiscCamera {
  /**
   * The Charge or Shot whose pose is stored; smoothing carries over only while this matches, or
   * across a charge-to-shot handoff.
   */
  private static Object tracked;
  private static class_243 previous, previousTarget;
  /**
   * Holds System.nanoTime of the last pose, not a game tick; a gap of 0.5 s or more disables
   * smoothing for one frame.
   */
  private static long frame;

  public static void clear() { tracked = null; previousTarget = null; previous = null; frame = 0L; }
  public static boolean active() { return DiscClient.localCharge() != null || DiscClient.localShot() != null; }

  public static CinematicController.View view(class_243 vanilla, float delta) {
    var mc=class_310.method_1551();
    var charge=DiscClient.localCharge();
    var shot=DiscClient.localShot();
    // Clearing here means a new disc never eases in from a stale pose.
    if(mc.field_1724==null||mc.field_1687==null||(charge==null&&shot==null)){clear();return null;}
    var eye=mc.field_1724.method_5836(delta);
    // While charging, the camera follows the live look direction; after the throw it stays fixed
    // on the shot's aim.
    var aim=charge==null?shot.aim:mc.field_1724.method_5828(delta);
    var frame=DiscMath.frame(aim);
    double progress=charge==null?1:charge.progress(delta);
    double radius=charge==null?shot.radius:charge.radius();
    var target=eye.method_1031(0,.62,0).method_1019(frame.side().method_1021(-.18));
    // In flight the target eases over 16 ticks of shot age toward a point 5 blocks ahead along the
    // aim; while charging it sits 60% of the way from the eye to the charge centre.
    if(charge==null)target=target.method_35590(eye.method_1019(aim.method_1021(5)),DiscMath.smooth(shot.age(delta)/16));
    else target=eye.method_35590(charge.centre(delta),.6);
    // The scale is 1 for a radius of 3 or less. Example: radius 6 gives scale 2, so at progress 1
    // the offsets are 14.1 back, 7.4 sideways and 6.1 up.
    double scale=Math.max(1,radius/3);
    var position=eye.method_1020(aim.method_1021(5+progress*(5+4.1*(scale-1))))
      .method_1019(frame.side().method_1021(3+progress*(2+2.4*(scale-1))))
      .method_1031(0,2+progress*(2+2.1*(scale-1)),0);
    if(CinematicVisibility.underground(mc)) position=new class_243(position.field_1352,eye.field_1351-.65,position.field_1350);
    // A ray cast from the eye to the camera; on a hit, the camera moves to 0.4 short of the hit
    // point, toward the eye.
    var clip=mc.field_1687.method_17742(new class_3959(eye,position,class_3959.class_3960.field_17558,class_3959.class_242.field_1348,mc.field_1724));
    if(clip.method_17783()!= class_239.class_240.field_1333) position=clip.method_17784().method_1019(eye.method_1020(position).method_1029().method_1021(.4));
    // Eases away from the vanilla camera over the first 16 ticks of a charge; during flight the
    // input is fixed at 1.
    double alpha=DiscMath.smooth(charge==null?1:(DiscClient.now()-charge.start()+delta)/16);
    position=vanilla.method_35590(position,alpha);
    long nanos=System.nanoTime();
    var identity=charge==null?shot:(Object)charge;
    boolean handoff=DiscCamera.tracked instanceof DiscClient.Charge&&identity instanceof DiscClient.Shot;
    // Frame-rate independent smoothing toward the previous camera pose
    if((DiscCamera.tracked==identity||handoff)&&DiscCamera.previous!=null&&nanos-DiscCamera.frame<500_000_000){
      // dt is clamped to 1–75 ms. At 60 fps, dt is about 0.0167 and amount is about 0.15; a long
      // stall moves at most about 0.53 of the way.
      double dt=Math.max(.001,Math.min(.075,(nanos-DiscCamera.frame)/1_000_000_000d));
      double amount=1-Math.exp(-dt*10);
      position=DiscCamera.previous.method_35590(position,amount);
      target=DiscCamera.previousTarget.method_35590(target,amount);
    }
    // Repeats the clip because smoothing toward the old pose can pull the camera back into a
    // block.
    clip=mc.field_1687.method_17742(new class_3959(eye,position,class_3959.class_3960.field_17558,class_3959.class_242.field_1348,mc.field_1724));
    if(clip.method_17783()!= class_239.class_240.field_1333) position=clip.method_17784().method_1019(eye.method_1020(position).method_1029().method_1021(.4));
    // Stored after clipping, so the next frame eases from the pose that was actually shown.
    DiscCamera.tracked=identity;DiscCamera.previous=position;DiscCamera.previousTarget=target;DiscCamera.frame=nanos;
    return CinematicController.lookAt(position,target);
  }
}
