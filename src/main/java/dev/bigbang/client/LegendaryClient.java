/*
 * Reports two client-side states by polling the per-move client classes in a fixed priority order:
 * whether an entity is currently held in place by a move, and whether a player's arm, head and
 * body model parts have been posed by one. Each check stops at the first class that claims the
 * entity, so earlier classes win when moves overlap. DragonFist, FinalExplosion and SuperGhost are
 * handled inline: their effects are looked up through casting and timed through age(0.0F).
 */
package dev.bigbang.client;

import dev.bigbang.CinematicTimeline;

import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_630;

public final class LegendaryClient {
   /**
    * Returns false for null, and otherwise true when any move holds the entity, either as its
    * target or as its caster.
    */
   public static boolean locked(class_1297 entity) {
      if (entity == null) {
         return false;
      } else if (SupernovaClient.locked(entity)) {
         return true;
      } else if (ArcaneClient.locked(entity)) {
         return true;
      } else if (PrecisionClient.locked(entity)) {
         return true;
      } else if (!StardustBreakerClient.locked(entity) && !TimeSkipClient.locked(entity) && !HellzoneGrenadeClient.locked(entity)) {
         // A DragonFist target is held only while entity.method_5805() is true and its effect's
         // age is in the window 50 <= age < 108; at age 49.5 the target can still move, and at 50
         // it is held.
         if (entity.method_5805()) {
            for (DragonFistClient.Effect effect : DragonFistClient.EFFECTS.values()) {
               if (effect.target == entity.method_5628() && effect.age(0.0F) >= 50.0F && effect.age(0.0F) < 108.0F) {
                  return true;
               }
            }
         }

         // A DragonFist caster is held from the start until age 108, a FinalExplosion caster for
         // as long as casting returns an effect, and a SuperGhost caster only for its first 60 age
         // units.
         DragonFistClient.Effect caster = DragonFistClient.casting(entity.method_5667());
         if (caster != null && caster.age(0.0F) < 108.0F) {
            return true;
         } else if (FinalExplosionClient.casting(entity.method_5667()) != null) {
            return true;
         } else {
            SuperGhostClient.Effect ghost = SuperGhostClient.casting(entity.method_5667());
            return ghost != null && ghost.age(0.0F) < 60.0F;
         }
      } else {
         return true;
      }
   }

   /**
    * Writes rotations into the given model parts and returns true when a move owns the pose, which
    * tells the caller the parts were set; on false, no part has been written here.
    */
   public static boolean pose(class_1657 player, class_630 right, class_630 left, class_630 head, class_630 body) {
      if (PrecisionClient.pose(player, right, left, head, body)) {
         return true;
      } else if (!StardustBreakerClient.pose(player, right, left, head, body) && !TimeSkipClient.pose(player, right, left, head, body) && !HellzoneGrenadeClient.pose(player, right, left, head, body)) {
         DragonFistClient.Effect dragonEffect = DragonFistClient.casting(player.method_5667());
         if (dragonEffect != null) {
            float age = dragonEffect.age(0.0F);
            // charge ramps over the first 50 age units and punch over the 7 after that, both fed
            // through CinematicTimeline.smooth.
            float charge = CinematicTimeline.smooth(age / 50.0F);
            float punch = CinematicTimeline.smooth((age - 50.0F) / 7.0F);
            // The striking arm follows the player's main-arm setting, tested as method_6068()
            // against field_6183; the other arm takes the guard pose.
            class_630 strike = player.method_6068() == class_1306.field_6183 ? right : left;
            class_630 guard = strike == right ? left : right;
            strike.field_3654 = -0.4F - 0.5F * charge - 1.1F * punch + head.field_3654 * 0.45F;
            // As punch grows, the strike arm's yaw moves from a fixed outward angle toward the
            // head's yaw, so the finished blow lines up with the head.
            strike.field_3675 = (strike == right ? -0.65F : 0.65F) * (1.0F - punch) + head.field_3675 * punch;
            strike.field_3674 = 0.0F;
            guard.field_3654 = -0.95F;
            guard.field_3675 = guard == left ? 0.45F : -0.45F;
            body.field_3675 = (strike == right ? -0.3F : 0.3F) * (1.0F - punch);
            return true;
         } else {
            FinalExplosionClient.Effect ex = FinalExplosionClient.casting(player.method_5667());
            if (ex != null) {
               float age = ex.age(0.0F);
               // raise eases over the first 30 age units and thrust over ages 82 to 100. The left
               // arm's field_3674 is the negative of the right arm's, so the two arms mirror each
               // other.
               float raise = CinematicTimeline.smooth(age / 30.0F);
               float thrust = CinematicTimeline.smooth((age - 82.0F) / 18.0F);
               right.field_3654 = left.field_3654 = -0.45F * raise;
               right.field_3674 = -0.22F * raise - 1.1F * thrust;
               left.field_3674 = -right.field_3674;
               right.field_3675 = -0.2F;
               left.field_3675 = 0.2F;
               body.field_3675 = 0.0F;
               return true;
            } else {
               SuperGhostClient.Effect ghost = SuperGhostClient.casting(player.method_5667());
               // SuperGhost poses the caster only during its first 75 age units, 15 longer than
               // locked holds that caster.
               if (ghost != null && ghost.age(0.0F) < 75.0F) {
                  float raise = CinematicTimeline.smooth(ghost.age(0.0F) / 20.0F);
                  right.field_3654 = -0.8F * raise;
                  left.field_3654 = -1.0F * raise;
                  right.field_3675 = -0.35F;
                  left.field_3675 = 0.35F;
                  right.field_3674 = -0.2F;
                  left.field_3674 = 0.2F;
                  body.field_3675 = 0.0F;
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         return true;
      }
   }
}
