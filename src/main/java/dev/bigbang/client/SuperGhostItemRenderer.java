/*
 * Draws the vessel with RefinedRelicMaterial and then the ghost mesh with the pearl shader under a
 * nested matrix. It does nothing until both shaders have been set by their loaders.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_277;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

/** Item renderer: draws the relic vessel with a small bobbing ghost above it. */
public final class SuperGhostItemRenderer {
  private static final class_277 RESET=new class_277();
  public static void render(class_811 mode,class_4587 m,class_4597 v){
    if(RefinedRelicMaterial.shader==null||SuperGhostRenderer.pearlShader==null)return;
    // Flushes draws already batched in the immediate consumer so they do not mix with the direct
    // render-state changes below.
    if(v instanceof class_4597.class_4598 b)b.method_22993();
    // Animation time in seconds: world ticks plus partial tick, divided by 20.
    class_310 c=class_310.method_1551();float a=c.field_1687==null?0:(c.field_1687.method_8510()+c.method_1488())/20;
    m.method_22903();m.method_22904(0.5,0.26,0.5);if(mode==class_811.field_4317)m.method_22905(0.82f,0.82f,0.82f);
    RenderSystem.enableDepthTest();RenderSystem.depthMask(true);RenderSystem.disableCull();RenderSystem.disableBlend();
    // The ghost hovers 0.32 above the vessel, bobbing by 0.018 and swaying up to 0.22 radians, at
    // 0.3 scale. Each push has its pop in a finally block, and the outer finally restores depth,
    // cull, blend and shader state even if a draw throws.
    try{RefinedRelicMaterial.draw("super_ghost_vessel",m,a);m.method_22903();try{m.method_22904(0,0.32+Math.sin(a*1.8)*0.018,0);m.method_22905(0.3f,0.3f,0.3f);m.method_22907(class_7833.field_40716.rotation(0.22f*(float)Math.sin(a*0.45)));RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.setShader(()->SuperGhostRenderer.pearlShader);BlenderMesh.get("super_ghost").drawGhost(m.method_23760().method_23761(),a,0,1,false);}finally{m.method_22909();}
    }finally{m.method_22909();RESET.method_1244();RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.defaultBlendFunc();RenderSystem.disableBlend();RenderSystem.setShader(class_757::method_34541);}
  }
}
