/*
 * Draws a full-screen shader cutaway of the big-bang shot over the HUD and then letterboxes it.
 * render does nothing unless the public shader field has been set, both config flags are on, the
 * controller's cutaway is BIG_BANG and a shot exists. The cinematic age then drives every uniform
 * and the overlay alpha. A null shader disables drawing.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.CinematicTimeline;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_5944;
import net.minecraft.class_757;

public final class OrbitalRenderer {
   public static class_5944 shader;

   public static void render(class_332 g, float delta) {
      if (shader != null && BigBangMod.CONFIG.cinematicCamera && BigBangMod.CONFIG.orbitalCutaway && CinematicController.cutaway() == CinematicController.Cutaway.BIG_BANG) {
         ClientBlast shot = CinematicController.shot();
         if (shot == null) {
            return;
         } else {
            float age = CinematicController.age(delta);
            float alpha = CinematicTimeline.orbitAlpha(age);
            // Alpha at or below zero means the orbital view has faded out, so nothing is drawn,
            // not even the bars.
            if (alpha <= 0.0F) {
               return;
            } else {
               // Flushes what the draw context has queued, so the raw buffer below is drawn after
               // it and lands on top.
               g.method_51452();
               int width = g.method_51421();
               int height = g.method_51443();

               try (CinematicScreenPass pass = new CinematicScreenPass()) {
                  // Depth testing and depth writes are off, so the quad covers the whole frame
                  // whatever is already in the depth buffer.
                  RenderSystem.disableDepthTest();
                  RenderSystem.depthMask(false);
                  RenderSystem.enableBlend();
                  RenderSystem.defaultBlendFunc();
                  RenderSystem.setShader(() -> {
                     return shader;
                  });
                  shader.method_34582("Resolution").method_1255((float)width, (float)height);
                  shader.method_34582("Time").method_1251(age / 20.0F);
                  shader.method_34582("Progress").method_1251(CinematicTimeline.orbitProgress(age));
                  shader.method_34582("Opacity").method_1251(alpha);
                  shader.method_34582("Direction").method_1249((float)shot.direction.field_1352, (float)shot.direction.field_1351, (float)shot.direction.field_1350);
                  shader.method_34582("MoonBore").method_1251(CinematicTimeline.moonBore(age));
                  shader.method_34582("BeamReach").method_1251(CinematicTimeline.beamReach(age));
                  // ImpactAge packs two clocks that start at ages 140 and 155 and are divided by
                  // 20. Age 150 gives (0.5, -0.25), so each component is negative until its start
                  // age.
                  shader.method_34582("ImpactAge").method_1255((age - 140.0F) / 20.0F, (age - 155.0F) / 20.0F);
                  // The slot numbers 0 to 3 tie the moon color, moon height, earth color and earth
                  // cloud textures to sampler indices, so the order must match the shader.
                  RenderSystem.setShaderTexture(0, BigBangMod.id("textures/cinematic/moon_color.png"));
                  RenderSystem.setShaderTexture(1, BigBangMod.id("textures/cinematic/moon_height.png"));
                  RenderSystem.setShaderTexture(2, BigBangMod.id("textures/cinematic/earth_color.png"));
                  RenderSystem.setShaderTexture(3, BigBangMod.id("textures/cinematic/earth_clouds.png"));
                  class_287 buffer = class_289.method_1348().method_1349();
                  // Texture V is 0 at the bottom edge (y = height) and 1 at the top, which flips
                  // screen-space y for the shader's UVs.
                  buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
                  buffer.method_22912(0.0D, (double)height, 0.0D).method_22913(0.0F, 0.0F).method_1344();
                  buffer.method_22912((double)width, (double)height, 0.0D).method_22913(1.0F, 0.0F).method_1344();
                  buffer.method_22912((double)width, 0.0D, 0.0D).method_22913(1.0F, 1.0F).method_1344();
                  buffer.method_22912(0.0D, 0.0D, 0.0D).method_22913(0.0F, 1.0F).method_1344();
                  class_286.method_43433(buffer.method_1326());
                  // Restores depth, blending and the default shader so that later HUD drawing
                  // starts from the usual state.
                  RenderSystem.depthMask(true);
                  RenderSystem.enableDepthTest();
                  RenderSystem.disableBlend();
                  RenderSystem.setShader(class_757::method_34542);
               }

               // Each bar grows with alpha up to 6% of the screen height. Height 1080 at alpha 0.5
               // gives (int)32.4 = 32 pixels at the top and bottom.
               int bar = (int)((double)height * 0.06D * (double)alpha);
               g.method_25294(0, 0, width, bar, -16777216);
               g.method_25294(0, height - bar, width, height, -16777216);
            }
         }
      }
   }
}
