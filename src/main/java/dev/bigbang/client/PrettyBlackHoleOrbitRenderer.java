/*
 * Draws a full-screen shader overlay on the HUD while the local player's black hole cinematic is
 * in phase 1. A second mode, the bridge, keeps the overlay fixed at time 14 and full opacity while
 * the player moves between dimensions. It stays until the player is settled in the pretty_void
 * dimension, then fades out over 1.2 seconds. The packet handler starts the bridge with
 * awaitTransfer, transferred marks the arrival, and clearForDimensionChange ends it on any other
 * destination.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_286;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_5944;
import net.minecraft.class_757;

/**
 * The three timestamps are System.nanoTime values, with -1 meaning not yet set.
 */
public final class PrettyBlackHoleOrbitRenderer {private PrettyBlackHoleOrbitRenderer(){} public static class_5944 shader; private static long transitionStarted=-1,bridgeUntil=-1,readySince=-1; private static String originDimension; private static boolean transferArrived;
  // The bridge keeps the overlay up for at most ten seconds while the player changes dimension.
  public static void transferred(){awaitTransfer(); transferArrived=true;}
  /**
   * Only the first call arms the bridge; later calls keep the original deadline and origin
   * dimension.
   */
  public static void awaitTransfer(){if(bridgeUntil<0){bridgeUntil=System.nanoTime()+10_000_000_000L;var world=class_310.method_1551().field_1687;originDimension=world==null?null:world.method_27983().method_29177().toString();}}
  public static void clearTransition(){transitionStarted=-1;bridgeUntil=-1;readySince=-1;originDimension=null;transferArrived=false;}
  /**
   * An unarmed or expired bridge is cleared; otherwise it survives only a change to the origin
   * dimension or to pretty_void.
   */
  public static void clearForDimensionChange(){var world=class_310.method_1551().field_1687;if(bridgeUntil<0||System.nanoTime()>bridgeUntil){clearTransition();return;}if(world!=null){var key=world.method_27983().method_29177().toString();if(!key.equals(originDimension)&&!key.equals(BigBangMod.id("pretty_void").toString()))clearTransition();}}
  private static boolean transientLoading(class_437 screen){return screen instanceof class_434||screen instanceof class_435;}
  public static void initialize(){CoreShaderRegistrationCallback.EVENT.register(c->c.register(BigBangMod.id("black_hole_orbit"),class_290.field_1585,p->shader=p)); HudRenderCallback.EVENT.register(PrettyBlackHoleOrbitRenderer::render);
    // Loading screens hide the HUD, so the bridge is also drawn after them.
    ScreenEvents.AFTER_INIT.register((client,screen,w,h)->{if(transientLoading(screen))ScreenEvents.afterRender(screen).register((s,ctx,mx,my,delta)->{if(bridgeUntil>=0)render(ctx,delta);});});}
  public static void render(class_332 context, float frameDelta){var client=class_310.method_1551(); var effect=PrettyBlackHoleClient.local();
    if(shader==null) return; float time; float opacity;
    // The bridge ends on timeout or when a screen other than a loading screen opens. Once the
    // player has arrived in pretty_void with no screen, it waits 100 ms and then fades opacity to
    // zero over 1.2 s; losing readiness restarts that wait.
    if(bridgeUntil>=0){long now=System.nanoTime(); if(now>bridgeUntil||(client.field_1755!=null&&!transientLoading(client.field_1755))){clearTransition();return;} boolean padready=transferArrived&&client.field_1687!=null&&client.field_1724!=null&&client.field_1755==null&&client.field_1687.method_27983().method_29177().equals(BigBangMod.id("pretty_void")); time=14; opacity=1; if(!padready){readySince=-1; transitionStarted=-1;} else { if(readySince<0)readySince=now; if(transitionStarted<0&&now-readySince>=100_000_000L)transitionStarted=now; if(transitionStarted>=0){double t=(now-transitionStarted)/1_000_000_000D; if(t>=1.2){clearTransition();return;} opacity=(float)(1-PrettyBlackHoleClient.smooth(t/1.2));} }
    } else {
    if(client.field_1687==null||effect==null||effect.skipped||effect.phase!=1||effect.cinematicStarted<0||CinematicController.cutaway()!=CinematicController.Cutaway.BLACK_HOLE) return;
    // Shader time is in seconds of phase age, capped at 14, and the overlay is skipped when that
    // age is negative.
    time=Math.min(14,effect.phaseAge(frameDelta)/20); if(time<0) return;
    // Fades in over 0.4 s; at 0.2 s opacity is smooth(0.5) = 0.5.
    opacity=(float)PrettyBlackHoleClient.smooth(time/.4);
    }
    if(opacity<=0) return;
    context.method_51452(); int w=context.method_51421(),h=context.method_51443();
    try(var pass=new CinematicScreenPass()){ RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShader(()->shader); shader.method_34582("Resolution").method_1255(w,h); shader.method_34582("Time").method_1251(time); shader.method_34582("Opacity").method_1251(opacity); RenderSystem.setShaderTexture(2,BigBangMod.id("textures/cinematic/earth_color.png")); RenderSystem.setShaderTexture(3,BigBangMod.id("textures/cinematic/earth_clouds.png"));
      // One quad covers the screen with v running from 0 at the bottom to 1 at the top. Depth
      // testing, depth writes and blending are restored afterwards.
      var b=class_289.method_1348().method_1349(); b.method_1328(class_293.class_5596.field_27382,class_290.field_1585); b.method_22912(0,h,0).method_22913(0,0).method_1344(); b.method_22912(w,h,0).method_22913(1,0).method_1344(); b.method_22912(w,0,0).method_22913(1,1).method_1344(); b.method_22912(0,0,0).method_22913(0,1).method_1344(); class_286.method_43433(b.method_1326()); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.disableBlend(); RenderSystem.setShader(class_757::method_34542); }}
}
