/*
 * Builds the cinematic camera view for the local player's precision move, in its sword, cannon or
 * tribeam form, and smooths it from frame to frame. view composes a per-kind framing from the
 * effect's age and picks a yaw offset once per effect through establish. It keeps the camera out
 * of terrain with ray casts, blends it in and out with the player's own eye, and adds a decaying
 * shake on each hit. The static fields carry state between frames for one tracked effect: a new
 * effect triggers a fresh yaw choice, and clear resets all of it.
 */
package dev.bigbang.client;

import dev.bigbang.NeoTriBeamMath;
import dev.bigbang.SpiritSwordMath;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class PrecisionCamera {
   /**
    * tracked, previous, previousFocus and frameStamp keep the last frame's result so that the next
    * call to view can ease toward its new target.
    */
   private static PrecisionClient.Effect tracked;
   private static class_243 previous;
   private static class_243 previousFocus;
   private static long frameStamp;
   /**
    * Chosen once per tracked effect by establish; it stays zero when the effect starts
    * underground.
    */
   private static double establishmentYaw;
   private static boolean interior;

   public static boolean active() {
      return PrecisionClient.local() != null;
   }

   public static void clear() {
      tracked = null;
      previousFocus = null;
      previous = null;
      frameStamp = 0L;
      establishmentYaw = 0.0D;
      interior = false;
   }

   /**
    * Multiplies an ease-in over the first 18 age units by an ease-out over the 22 units that end
    * at effect.end(), the same curves view uses for headBlend.
    */
   public static double lensBlend(float delta) {
      PrecisionClient.Effect effect = PrecisionClient.local();
      if (effect == null) {
         return 0.0D;
      } else {
         double enter = PrecisionClient.smooth((double)(effect.age(delta) / 18.0F));
         double leave = 1.0D - PrecisionClient.smooth((double)((effect.age(delta) - (float)effect.end() + 22.0F) / 22.0F));
         return enter * leave;
      }
   }

   public static CinematicController.View view(class_243 baseEye, float tickDelta) {
      class_310 client = class_310.method_1551();
      PrecisionClient.Effect effect = PrecisionClient.local();
      if (effect != null && client.field_1687 != null && client.field_1724 != null) {
         double age = (double)effect.age(tickDelta);
         double enter = PrecisionClient.smooth(age / 18.0D);
         double leave = PrecisionClient.smooth((age - (double)effect.end() + 22.0D) / 22.0D);
         class_243 eye = effect.eye(tickDelta);
         // The aim is flattened to the horizontal plane. If it is nearly vertical (squared length
         // under 0.01), the player's yaw supplies the direction instead, so the direction is never
         // built from a near-zero vector.
         class_243 flatAim = (new class_243(effect.aim.field_1352, 0.0D, effect.aim.field_1350)).method_1029();
         if (flatAim.method_1027() < 0.01D) {
            flatAim = class_243.method_1030(0.0F, client.field_1724.method_36454());
         }

         class_243 right = SpiritSwordMath.side(flatAim);
         CameraComposition shot = compose(effect, eye, age);
         class_243 focus = shot.focus;
         // Runs once per new effect. Underground the yaw search is skipped and the offset stays
         // zero.
         if (tracked != effect) {
            interior = CinematicVisibility.underground(client);
            establishmentYaw = interior ? 0.0D : establish(client, effect, eye, flatAim, right, shot);
         }

         // The camera sits shot.lateral to the side of the focus and shot.back behind it, rotated
         // about the vertical axis by the chosen yaw plus the composition's orbit.
         class_243 placement = right.method_1021(shot.lateral).method_1020(flatAim.method_1021(shot.back)).method_1024((float)(establishmentYaw + shot.orbit));
         // Underground the height above the focus is capped at 0.65; outdoors
         // SpiritBombCamera.aboveGround adjusts the position instead.
         double interiorHeadroom = Math.min(0.65D, shot.height);
         class_243 desiredPosition = focus.method_1019(placement).method_1031(0.0D, interior ? interiorHeadroom : shot.height, 0.0D);
         if (!interior) {
            desiredPosition = SpiritBombCamera.aboveGround(client, desiredPosition);
         }

         desiredPosition = clipTerrain(client, eye, desiredPosition);
         // headBlend is enter * (1 - leave). At 0, at the start and end, the camera sits at
         // baseEye and looks 7 units along the player's view direction; at 1, in between, it uses
         // the composed shot.
         double headBlend = enter * (1.0D - leave);
         class_243 targetPosition = baseEye.method_35590(desiredPosition, headBlend);
         class_243 targetFocus = client.field_1724.method_5836(tickDelta).method_1019(client.field_1724.method_5828(tickDelta).method_1021(7.0D)).method_35590(focus, headBlend);
         long now = System.nanoTime();
         // Exponential smoothing applies only when the same effect was drawn less than 0.5 s ago.
         // The frame time is clamped to 1 to 75 ms, so a 50 ms frame gives follow = 1 - exp(-0.4)
         // ≈ 0.33 of the way to the target.
         if (tracked == effect && previous != null && now - frameStamp < 500000000L) {
            double seconds = Math.max(0.001D, Math.min(0.075D, (double)(now - frameStamp) / 1.0E9D));
            double follow = 1.0D - Math.exp(-seconds * 8.0D);
            targetPosition = previous.method_35590(targetPosition, follow);
            targetFocus = previousFocus.method_35590(targetFocus, follow);
         }

         // Clipped again because blending with the previous position can pull the camera back
         // through terrain that the first clip avoided.
         targetPosition = clipTerrain(client, eye, targetPosition);
         tracked = effect;
         previous = targetPosition;
         previousFocus = targetFocus;
         frameStamp = now;
         // The shake amplitude is the strongest decaying pulse among the kind's hits: tribeam uses
         // 9 pulse ticks, cannon a single shock at age 48, and sword 8 stroke ends, the last one
         // stronger. A tribeam pulse 2 units old gives 0.095 * exp(-0.74) ≈ 0.045.
         double recoil = 0.0D;
         if (effect.kind == PrecisionClient.Kind.TRIBEAM) {
            for(int i = 0; i < 9; ++i) {
               double pulse = age - (double)NeoTriBeamMath.pulseTick(i);
               if (pulse >= 0.0D && pulse < 8.0D) {
                  recoil = Math.max(recoil, 0.095D * Math.exp(-pulse * 0.37D));
               }
            }
         } else if (effect.kind == PrecisionClient.Kind.CANNON) {
            double shock = age - 48.0D;
            if (shock >= 0.0D && shock < 15.0D) {
               recoil = 0.035D * Math.exp(-shock * 0.2D);
            }
         } else {
            for(int i = 0; i < 8; ++i) {
               double stroke = age - (double)SpiritSwordMath.strokeEnd(i);
               if (stroke >= 0.0D && stroke < 8.0D) {
                  recoil = Math.max(recoil, (i == 7 ? 0.075D : 0.038D) * Math.exp(-stroke * 0.4D));
               }
            }
         }

         // Each axis uses a different frequency, so the offset wanders instead of moving along a
         // single line.
         targetPosition = targetPosition.method_1031(Math.sin(age * 2.35D) * recoil, Math.sin(age * 2.91D) * recoil * 0.7D, Math.cos(age * 2.63D) * recoil * 0.5D);
         return CinematicController.lookAt(targetPosition, targetFocus);
      } else {
         return null;
      }
   }

   /**
    * For each kind, returns a focus plus side, back and height offsets that ease between stages
    * through smooth. The distance to the contact point widens the shot for far targets: sword caps
    * that distance at 32, and tribeam caps its distance term at 16.
    */
   private static CameraComposition compose(PrecisionClient.Effect effect, class_243 eye, double age) {
      double lateral;
      double back;
      double height;
      double orbit;
      class_243 focus;
      if (effect.kind == PrecisionClient.Kind.SWORD) {
         // rise's input goes from 0 to 1 over ages 14 to 36, and lift's over ages 106 to 126.
         double rise = PrecisionClient.smooth((age - 22.0D + 8.0D) / 22.0D);
         double lift = PrecisionClient.smooth((age - 118.0D + 12.0D) / 20.0D);
         double distance = Math.min(32.0D, eye.method_1022(effect.contact));
         focus = eye.method_1031(0.0D, -0.3D, 0.0D).method_35590(effect.contact, 0.44D * rise + 0.08D * lift);
         lateral = 5.6D + (3.4D + distance * 0.23D) * rise - 2.0D * lift;
         back = 3.2D + distance * 0.1D * rise;
         height = 2.0D + 1.5D * rise - 0.7D * lift;
         orbit = PrecisionClient.smooth(age / 122.0D) * 0.35D;
      } else if (effect.kind == PrecisionClient.Kind.CANNON) {
         // discharge's input spans ages 38 to 56, widening and raising the shot around age 48,
         // which is also where view starts the cannon shake.
         double discharge = PrecisionClient.smooth((age - 48.0D + 10.0D) / 18.0D);
         focus = eye.method_1019(effect.initialAim.method_1021(0.4D + 11.0D * discharge));
         lateral = 4.5D + 14.0D * discharge;
         back = 3.1D + 3.5D * discharge;
         height = 1.65D + 5.2D * discharge;
         orbit = PrecisionClient.smooth(age / 90.0D) * 0.2D;
      } else {
         double rise = PrecisionClient.smooth(age / 38.0D);
         // outburst's input spans ages 22 to 48. travel moves the focus from 8% to 60% of the way
         // toward the contact.
         double outburst = PrecisionClient.smooth((age - 34.0D + 12.0D) / 26.0D);
         double travel = PrecisionClient.smooth((age - 12.0D) / 38.0D);
         focus = eye.method_1031(0.0D, -0.22D, 0.0D).method_35590(effect.contact, 0.08D + 0.52D * travel);
         double distance = eye.method_1022(effect.contact);
         lateral = 5.5D + Math.min(16.0D, distance * 0.36D) * rise + 13.0D * outburst;
         back = 3.0D + 9.0D * outburst;
         height = 2.0D + 4.6D * rise + 7.0D * outburst;
         orbit = PrecisionClient.smooth(age / 138.0D) * 0.4D;
      }

      return new CameraComposition(focus, lateral, back, height, orbit);
   }

   /**
    * Uses the same placement as view, but without the interior cap or terrain clipping; establish
    * uses it to score a yaw.
    */
   private static class_243 candidate(class_310 client, CameraComposition shot, class_243 forward, class_243 right, double orbit) {
      class_243 placement = right.method_1021(shot.lateral).method_1020(forward.method_1021(shot.back)).method_1024((float)(orbit + shot.orbit));
      return SpiritBombCamera.aboveGround(client, shot.focus.method_1019(placement).method_1031(0.0D, shot.height, 0.0D));
   }

   // Picks the yaw offset whose camera positions keep the clearest view of the effect over its lifetime.
   private static double establish(class_310 client, PrecisionClient.Effect effect, class_243 launchEye, class_243 forward, class_243 right, CameraComposition entry) {
      // Scores each yaw at three moments: entry, a per-kind mature age and a later age. For
      // tribeam, the mature and late eye is placed 8 units above the initial origin instead of the
      // launch eye.
      class_243 matureEye = effect.kind == PrecisionClient.Kind.TRIBEAM ? effect.initialOrigin.method_1031(0.0D, 8.0D, 0.0D) : launchEye;
      double matureAge = effect.kind == PrecisionClient.Kind.SWORD ? 64.0D : (effect.kind == PrecisionClient.Kind.CANNON ? 66.0D : 68.0D);
      double lateAge = effect.kind == PrecisionClient.Kind.SWORD ? 112.0D : (effect.kind == PrecisionClient.Kind.CANNON ? 86.0D : 118.0D);
      CameraComposition mature = compose(effect, matureEye, matureAge);
      CameraComposition late = compose(effect, matureEye, lateAge);
      // subject is the point whose line of sight is tested: 12 units along the aim for cannon,
      // otherwise 0.45 above the contact.
      class_243 subject = effect.kind == PrecisionClient.Kind.CANNON ? launchEye.method_1019(effect.aim.method_1021(12.0D)) : effect.contact.method_1031(0.0D, 0.45D, 0.0D);
      // Eight steps of 45 degrees are tried nearest-first. Because the comparison is a strict >
      // and there is a small penalty per step, ties go to the smaller offset.
      int[] alternatives = new int[]{0, 1, -1, 2, -2, 3, -3, 4};
      double bestYaw = 0.0D;
      double bestScore = -1.0D;

      for (int offset : alternatives) {
         double yaw = (double)offset * Math.PI / 4.0D;
         class_243 beginPosition = candidate(client, entry, forward, right, yaw);
         class_243 maturePosition = candidate(client, mature, forward, right, yaw);
         class_243 latePosition = candidate(client, late, forward, right, yaw);
         double beginVisibility = clearance(client, launchEye, beginPosition);
         double matureVisibility = clearance(client, matureEye, maturePosition);
         double matureLineOfSight = clearance(client, subject, maturePosition);
         double endVisibility = clearance(client, matureEye, latePosition);
         double verticalRevelation = Math.max(0.0D, maturePosition.field_1351 - mature.focus.field_1351 - mature.height);
         class_243 axis = (new class_243(subject.field_1352 - matureEye.field_1352, 0.0D, subject.field_1350 - matureEye.field_1350)).method_1029();
         class_243 cameraAxis = (new class_243(maturePosition.field_1352 - mature.focus.field_1352, 0.0D, maturePosition.field_1350 - mature.focus.field_1350)).method_1029();
         // separation is the size of the 2D cross product of the horizontal subject axis and the
         // camera axis: 1 for a side-on view, 0 when looking along the axis.
         double separation = Math.abs(axis.field_1352 * cameraAxis.field_1350 - axis.field_1350 * cameraAxis.field_1352);
         boolean complete = beginVisibility >= 0.999D && matureVisibility >= 0.999D && matureLineOfSight >= 0.999D && endVisibility >= 0.999D;
         double minimumVisibility = Math.min(Math.min(beginVisibility, matureVisibility), Math.min(matureLineOfSight, endVisibility));
         // A clear path at all four samples adds 1, which outweighs most other terms. Offset 2
         // with every clearance at 1, separation 1 and no vertical revelation scores 1 + 0.8 + 0.2
         // + 0.28 - 0.004 = 2.276.
         double score = (complete ? 1.0D : 0.0D) + 0.8D * minimumVisibility + 0.05D * (beginVisibility + matureVisibility + matureLineOfSight + endVisibility) + 0.28D * separation - Math.min(0.3D, verticalRevelation * 0.025D) - 0.002D * (double)Math.abs(offset);
         if (score > bestScore) {
            bestScore = score;
            bestYaw = yaw;
         }
      }

      return bestYaw;
   }

   /**
    * Returns the unobstructed fraction of the segment: 1 when the ray misses, otherwise the hit
    * distance over the segment length. The length is floored at 0.001 so a zero-length segment
    * cannot divide by zero.
    */
   private static double clearance(class_310 client, class_243 from, class_243 to) {
      class_3965 blocked = client.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
      return blocked.method_17783() == class_239.class_240.field_1333 ? 1.0D : Math.min(1.0D, blocked.method_17784().method_1022(from) / Math.max(0.001D, to.method_1022(from)));
   }

   private static class_243 clipTerrain(class_310 client, class_243 from, class_243 to) {
      // Skips the ray cast for near-zero segments. On a hit, the camera is placed 0.38 back from
      // the hit point toward from, so it never rests on the blocking surface.
      if (from.method_1025(to) < 1.0E-6D) {
         return to;
      } else {
         class_3965 hit = client.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
         return hit.method_17783() == class_239.class_240.field_1333 ? to : hit.method_17784().method_1019(from.method_1020(to).method_1029().method_1021(0.38D));
      }
   }

   private record CameraComposition(class_243 focus, double lateral, double back, double height, double orbit) {
   }
}
