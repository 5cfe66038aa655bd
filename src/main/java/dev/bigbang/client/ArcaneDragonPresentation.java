/*
 * Supplies sizes for effect presentation, measuring a class_1510 target by rendering it once into
 * a vertex consumer that only records coordinate bounds. The measured radius, height, bottom and
 * XZ centre are cached on effect.dragonGeometry, so each effect is measured at most once; a
 * failure caches FALLBACK and logs a warning. The other methods derive the radius, height, centre
 * and funnel size from that geometry, or from the effect's own width and height when the target is
 * not a class_1510. Static counters record successes, failures and material draws.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;

import net.minecraft.class_1510;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

public final class ArcaneDragonPresentation {
	/**
	 * radius is the half-diagonal of the measured XZ box, so it bounds the footprint from its
	 * centre in every horizontal direction.
	 */
	public record Geometry(double radius, double height, double x, double bottom, double z) {}
	/**
	 * A shared sink for layers whose format is not tracked; its accumulated bounds are never read.
	 */
	private static final Bounds IGNORED = new Bounds();
	private static final Geometry FALLBACK = new Geometry(10, 5, 0, -.35, 0);
	public static int measured, failures, materialDraws;

	private ArcaneDragonPresentation() {}

	/**
	 * A cached geometry alone counts as a match, so the answer stays true after the world or
	 * entity is gone.
	 */
	public static boolean dragon(ArcaneClient.Effect effect) { if(effect.dragonGeometry!=null) return true; var world=class_310.method_1551().field_1687; return world!=null && world.method_8469(effect.target) instanceof class_1510; }
	public static Geometry geometry(ArcaneClient.Effect effect, float delta) {
		if(effect.dragonGeometry!=null) return effect.dragonGeometry; var mc=class_310.method_1551(); if(mc.field_1687==null||!(mc.field_1687.method_8469(effect.target) instanceof class_1510 dragon)) return FALLBACK;
		// field_7024 is set to null for the measuring pass and restored in finally, even when the
		// render throws.
		var crystal=dragon.field_7024; var bounds=new Bounds();
		// Only layers whose method_23031 equals class_290.field_1580 feed the real bounds; any
		// other layer goes to IGNORED.
		try { dragon.field_7024=null; mc.method_1561().method_3953(dragon).method_3936(dragon,dragon.method_36454(),delta,new class_4587(),layer->layer.method_23031()==class_290.field_1580?bounds:IGNORED,15728880);
			// Example: x from -3 to 5 and z from -4 to 4 give a centre of (1, 0) and a radius of
			// hypot(4, 4), about 5.66.
			if(!bounds.valid()) throw new IllegalStateException("No finite dragon geometry"); double cx=(bounds.x0+bounds.x1)*.5, cz=(bounds.z0+bounds.z1)*.5; effect.dragonGeometry=new Geometry(Math.hypot((bounds.x1-bounds.x0)*.5,(bounds.z1-bounds.z0)*.5),bounds.y1-bounds.y0,cx,bounds.y0,cz); measured++;
			BigBangMod.LOGGER.info("ARCANE DRAGON GEOMETRY: kind={} radius={} height={} bottom={} centreXZ=({}, {})",effect.kind,effect.dragonGeometry.radius(),effect.dragonGeometry.height(),bounds.y0,cx,cz);
		} catch(RuntimeException error) { failures++; effect.dragonGeometry=FALLBACK; BigBangMod.LOGGER.warn("Arcane dragon geometry measurement failed; using conservative bounds",error); }
		finally { dragon.field_7024=crystal; }
		return effect.dragonGeometry;
	}
	/**
	 * Targets that are not class_1510 use 60 percent of the effect width, so a width of 2 gives
	 * 1.2.
	 */
	public static double radius(ArcaneClient.Effect effect, float delta) { return dragon(effect) ? geometry(effect,delta).radius() : effect.width*.6; }
	public static double height(ArcaneClient.Effect effect, float delta) { return dragon(effect) ? geometry(effect,delta).height() : effect.height; }
	/**
	 * The anchor is raised by half the height times the visual scale, giving the vertical midpoint
	 * of the scaled shape.
	 */
	public static class_243 centre(ArcaneClient.Effect effect, float delta) { return effect.anchor(delta).method_1031(0,height(effect,delta)*.5*ArcaneClient.visualScale(effect,delta),0); }
	/**
	 * Example: a measured radius of 5 gives max(4.4, 3.6 + 2.25) = 5.85, while a non-matching
	 * width of 1 gives 3.25, inside its 2.9 to 4.4 clamp.
	 */
	public static double funnelRadius(ArcaneClient.Effect effect, float delta) { return dragon(effect)?Math.max(4.4,geometry(effect,delta).radius()*.72+2.25):Math.max(2.9,Math.min(4.4,effect.width*.65+2.6)); }
	/**
	 * The same split applies: measured height plus 5.5 with a floor of 9, or effect height plus
	 * 4.7 clamped to 5.7 through 9.
	 */
	public static double funnelHeight(ArcaneClient.Effect effect, float delta) { return dragon(effect)?Math.max(9.0,geometry(effect,delta).height()+5.5):Math.max(5.7,Math.min(9.0,effect.height+4.7)); }

	private static final class Bounds implements class_4588 {
		/**
		 * The minimums start at positive infinity and the maximums at negative infinity, so the
		 * first finite vertex sets both ends of each axis.
		 */
		double x0=Double.POSITIVE_INFINITY,y0=Double.POSITIVE_INFINITY,z0=Double.POSITIVE_INFINITY,x1=Double.NEGATIVE_INFINITY,y1=Double.NEGATIVE_INFINITY,z1=Double.NEGATIVE_INFINITY;
		/**
		 * A vertex with any non-finite coordinate is skipped entirely rather than widening the
		 * box.
		 */
		@Override public class_4588 method_22912(double x,double y,double z) { if(Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)) { x0=Math.min(x0,x); x1=Math.max(x1,x); y0=Math.min(y0,y); y1=Math.max(y1,y); z0=Math.min(z0,z); z1=Math.max(z1,z);} return this; }
		@Override public class_4588 method_1336(int r,int g,int b,int a) { return this; }
		@Override public class_4588 method_22913(float u,float v) { return this; }
		@Override public class_4588 method_22917(int u,int v) { return this; }
		@Override public class_4588 method_22921(int u,int v) { return this; }
		@Override public class_4588 method_22914(float x,float y,float z) { return this; }
		@Override public void method_1344() {}
		@Override public void method_22901(int r,int g,int b,int a) {}
		@Override public void method_35666() {}
		/**
		 * An empty box keeps infinite minimums and fails; a box must also have positive extent
		 * below 100 on every axis to be accepted.
		 */
		boolean valid() { return Double.isFinite(x0)&&Double.isFinite(y0)&&Double.isFinite(z0)&&x1>x0&&y1>y0&&z1>z0&&x1-x0<100&&y1-y0<100&&z1-z0<100; }
	}
}
