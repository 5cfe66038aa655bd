/*
 * Builds one render layer per effect, texture and draw mode, whose setup binds the shared static
 * shader and fills its uniforms from the effect's current state at draw time. Layers are cached by
 * that triple, so repeated lookups reuse one instance, and prune drops those whose effect no
 * longer appears in ArcaneClient.EFFECTS. shader must be assigned before any layer is drawn,
 * because setup reads it directly.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.ArcaneMath;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_277;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;

public final class ArcaneMaterial extends class_1921 {
	public static class_5944 shader;
	private static final Map<String,class_1921> LAYERS=new HashMap<>();
	private static final class_277 RESET=new class_277();
	private ArcaneMaterial(String key, class_2960 texture, ArcaneClient.Effect effect, class_293.class_5596 mode) {
		super(key,class_290.field_1580,mode,256,false,false,()->{
			RenderSystem.setShader(() -> shader); RenderSystem.setShaderTexture(0,texture); RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.disableBlend();
			// CANDY effects take progress from the coating curve of their age; every other kind
			// uses the effect's own progress.
			float delta=class_310.method_1551().method_1488(); float progress=effect.kind==ArcaneClient.Kind.CANDY?(float)ArcaneMath.coating(effect.age(delta)):effect.progress(delta);
			// Progress is scaled by one minus restoration, so a fully restored effect sends zero;
			// Time is the age divided by 20.
			shader.method_34582("Progress").method_1251(progress*(1-effect.restoration(delta))); shader.method_34582("Time").method_1251(effect.age(delta)/20F);
			// Kind goes to the shader as its ordinal, so reordering the Kind constants changes the
			// value the shader receives.
			shader.method_34582("Kind").method_35649(effect.kind.ordinal()); shader.method_34582("Base").method_34413(effect.base); shader.method_34582("Up").method_34413(effect.up);
			// Height is the presentation height times the visual scale, floored at .04.
			shader.method_34582("Height").method_1251(Math.max(.04F,(float)ArcaneDragonPresentation.height(effect,delta)*(float)ArcaneClient.visualScale(effect,delta)));
		},()->{RenderSystem.enableCull(); RESET.method_1244(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();});
	}
	public static class_1921 layer(class_2960 texture, ArcaneClient.Effect effect) { return layer(texture,effect,class_293.class_5596.field_27382); }
	public static class_1921 layer(class_2960 texture, ArcaneClient.Effect effect, class_293.class_5596 mode) {
		// The key begins with the effect id and a colon, which is the prefix prune matches on.
		String key=effect.id+":"+texture+":"+mode; return LAYERS.computeIfAbsent(key,k->new ArcaneMaterial("arcane_"+k,texture,effect,mode));
	}
	/**
	 * Including the colon keeps an effect with id 1 from holding on to layers keyed under id 12,
	 * since "12:" does not start with "1:".
	 */
	public static void prune() { LAYERS.entrySet().removeIf(entry->ArcaneClient.EFFECTS.values().stream().noneMatch(effect->entry.getKey().startsWith(effect.id+":"))); }
	public static void clear() { LAYERS.clear(); }
}
