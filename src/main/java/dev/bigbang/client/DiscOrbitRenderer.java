/*
 * Draws a full-screen overlay for the local player's disc after it has crossed into space, but
 * only while the disc cutaway is active and the config allows it. The shader comes from
 * DiscClient's registration callback. Each frame it sets resolution, time and opacity uniforms,
 * binds four textures and draws one screen-sized quad, then restores render state.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.DiscMath;

import net.minecraft.class_286;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_5944;
import net.minecraft.class_757;

public final class DiscOrbitRenderer {
  /**
   * Set by the registration callback; render() does nothing while this is null.
   */
  public static class_5944 shader;

  public static void render(class_332 context,float delta){
    // Suppressed while the player is charging a new disc.
    var shot=DiscClient.localCharge()==null?DiscClient.localShot():null;
    if(shader==null||shot==null||shot.orbit<0||!BigBangMod.CONFIG.orbitalCutaway||CinematicController.cutaway()!=CinematicController.Cutaway.DISC)return;
    // Opacity follows the time since orbit; at zero or below, nothing is drawn.
    double age=shot.spaceAge(delta),opacity=DiscMath.spaceOpacity(age);
    if(opacity<=0)return;
    context.method_51452();
    int w=context.method_51421(),h=context.method_51443();
    try(var ignored=new CinematicScreenPass()){
      RenderSystem.disableDepthTest();RenderSystem.depthMask(false);RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();
      RenderSystem.setShader(()->shader);
      shader.method_34582("Resolution").method_1255((float)w,(float)h);shader.method_34582("Time").method_1251((float)age/20f);shader.method_34582("Opacity").method_1251((float)opacity);
      String[] names={"moon_color.png","moon_height.png","earth_color.png","earth_clouds.png"};
      // Bound to samplers 0–3 in this array's order.
      for(int i=0;i<names.length;i++)RenderSystem.setShaderTexture(i,BigBangMod.id("textures/cinematic/"+names[i]));
      var buffer=class_289.method_1348().method_1349();buffer.method_1328(class_293.class_5596.field_27382,class_290.field_1585);
      // v is flipped so that v=1 is the top of the screen.
      buffer.method_22912(0,h,0).method_22913(0,0).method_1344();buffer.method_22912(w,h,0).method_22913(1,0).method_1344();buffer.method_22912(w,0,0).method_22913(1,1).method_1344();buffer.method_22912(0,0,0).method_22913(0,1).method_1344();
      class_286.method_43433(buffer.method_1326());
      // State is restored inside the try, before the screen pass closes.
      RenderSystem.depthMask(true);RenderSystem.enableDepthTest();RenderSystem.disableBlend();RenderSystem.setShader(class_757::method_34542);
    }
  }
}
