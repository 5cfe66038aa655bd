/*
 * Draws five animated held-item models, built from shapes, with the custom shader from
 * FusionCoreRenderer, chosen by an integer kind. render flushes queued geometry, sets depth, cull,
 * blend and the shader's Time uniform, centres the model and dispatches to one builder; its
 * finally block restores render state afterward. Builders combine spheres, torus arcs, Bézier
 * tubes and faceted crystals, all streaming vertices through begin, vertex and finish. Transforms
 * stay local through matched method_22903/method_22909 pairs on the shared stack, and halo is
 * called after a model's opaque parts because it turns depth writes off.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;

/** Custom held-item models. */
public final class AbilityItemModels {
    private static final double TAU = Math.PI * 2.0d;
    private static final float[] GOLD = {0.94f, 0.64f, 0.22f};
    private static final float[] BLACK = {0.065f, 0.075f, 0.105f};
    private static final float[] SILVER = {0.67f, 0.76f, 0.87f};
    private static final float[] BLUE = {0.035f, 0.72f, 1.0f};
    private static final float[] PURPLE = {0.66f, 0.045f, 1.0f};
    private static final float[] RED = {1.0f, 0.025f, 0.055f};

    /**
     * Flags, indexed by kind and by display-mode ordinal, that render has drawn that combination;
     * render sets entries to true and nothing in this class clears them.
     */
    static final boolean[][] rendered = new boolean[5][class_811.values().length];

    public static void render(int kind, class_811 mode, class_4587 m, class_4597 consumers) {
        // Without a loaded shader nothing is drawn and no rendered flag is set.
        if (FusionCoreRenderer.shader == null) return;
        // Queued geometry in an immediate consumer is handled here, before the global shader,
        // depth and blend state below changes under it.
        if (consumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
        class_310 mc = class_310.method_1551();
        // Time in seconds from the day-wrapped tick plus method_1488; e.g. tick 12000 with 0.5
        // gives 12000.5 / 20 = 600.025. It is 0 with no world loaded.
        float time = mc.field_1687 == null ? 0.0f : (mc.field_1687.method_8510() % 24000L + mc.method_1488()) / 20.0f;
        rendered[kind][mode.ordinal()] = true;
        m.method_22903();
        // Moves the origin to the centre of the unit item box, so builders place parts around
        // (0,0,0).
        m.method_22904(0.5d, 0.5d, 0.5d);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(() -> FusionCoreRenderer.shader);
        FusionCoreRenderer.shader.method_34582("Time").method_1251(time);
        try {
            switch (kind) {
                case 0 -> bigBang(m, time);
                case 1 -> spirit(m, time);
                case 2 -> hakai(m, time);
                case 3 -> death(m, time);
                case 4 -> disc(m, time);
                default -> throw new IllegalArgumentException();
            }
        } finally {
            m.method_22909();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    private static void bigBang(class_4587 m, float t) {
        grip(m, GOLD, 0.12, -0.29, -0.43);
        sphere(m, 0, 0, 0, 0.175, BLUE);
        // Spins all six arms together; each arm is then rotated a further 60 degrees times its
        // index.
        m.method_22903(); m.method_22907(class_7833.field_40716.rotation(t * 0.24f));
        for (int i = 0; i < 6; i++) {
            m.method_22903(); m.method_22907(class_7833.field_40716.rotationDegrees(i * 60));
            tube(m, new class_243(0.07,-0.27,0), new class_243(0.35,-0.22,0), new class_243(0.35,0.22,0), new class_243(0.075,0.30,0), 0.022, BLACK);
            tube(m, new class_243(0.08,-0.25,0.013), new class_243(0.365,-0.22,0.013), new class_243(0.365,0.22,0.013), new class_243(0.080,0.29,0.013), 0.008, GOLD);
            crystalAt(m, 0.235,0.03,0,0.032,0.065, GOLD, 0);
            m.method_22909();
        }
        m.method_22909();
        for (int i = 0; i < 2; i++) {
            m.method_22903(); m.method_22907(class_7833.field_40716.rotation(t * (i == 0 ? 0.35f : -0.27f)));
            m.method_22907(class_7833.field_40718.rotationDegrees(i == 0 ? 28 : -42));
            // Three gold arcs, each 1.43 radians long and starting a third of a turn apart, leave
            // gaps of about 0.66 radians.
            for (int j = 0; j < 3; j++) arc(m, 0.315, 0.014, j * TAU / 3 + 0.12, j * TAU / 3 + 1.55, GOLD);
            // The blue ring runs from 0.10 to TAU - 0.30, leaving a 0.40-radian opening.
            arc(m, 0.337, 0.005, 0.10, TAU - 0.30, BLUE);
            m.method_22909();
        }
        crystalAt(m, 0,0.295,0,0.045,0.07, GOLD, t * 0.2f);
        // Drawn last so the transparent shell blends over opaque parts already in the depth
        // buffer.
        halo(m, 0.212, BLUE, 0.085f);
    }

    private static void spirit(class_4587 m, float t) {
        grip(m, SILVER, 0.105,-0.31,-0.43);
        sphere(m,0,0.06,0,0.21,BLUE);
        for (int i = 0; i < 3; i++) {
            m.method_22903(); m.method_22907(class_7833.field_40716.rotationDegrees(i * 120));
            tube(m,new class_243(0.035,-0.30,0),new class_243(0.350,-0.30,0),new class_243(0.370,0.13,0),new class_243(0.250,0.29,0),0.026,SILVER);
            tube(m,new class_243(0.035,-0.285,0.018),new class_243(0.325,-0.26,0.018),new class_243(0.350,0.12,0.018),new class_243(0.250,0.28,0.018),0.008,BLUE);
            crystalAt(m,0.245,0.300,0,0.030,0.060,SILVER,-0.4f);
            m.method_22909();
        }
        m.method_22903(); m.method_22904(0,0.06,0); m.method_22907(class_7833.field_40716.rotation(t * 0.4f)); m.method_22907(class_7833.field_40718.rotationDegrees(23));
        arc(m,0.315,0.009,0,TAU,SILVER);
        for (int i = 0; i < 4; i++) {
            double a = i * TAU / 4.0d;
            // Four beads at quarter turns around the ring, each bobbing by up to 0.024 with its
            // own phase offset.
            sphere(m,Math.cos(a)*0.315,Math.sin(t+i)*0.024,Math.sin(a)*0.315,0.026,BLUE);
        }
        m.method_22909();
        halo(m,0.252,BLUE,0.10f);
    }

    private static void hakai(class_4587 m, float t) {
        grip(m, GOLD, 0.12,-0.245,-0.43);
        // The core crystal bobs 0.012 around a height of 0.055 while spinning.
        m.method_22903(); m.method_22904(0,0.055+Math.sin(t*1.4)*0.012,0); m.method_22907(class_7833.field_40716.rotation(t*0.22f));
        crystal(m,0.125,0.275,PURPLE,6);
        m.method_22909();
        arc(m,0.180,0.020,0,TAU,BLACK);
        arc(m,0.205,0.007,0,TAU,GOLD);
        for (int i = 0; i < 6; i++) {
            m.method_22903(); m.method_22907(class_7833.field_40716.rotationDegrees(i * 60));
            tube(m,new class_243(0.105,-0.24,0),new class_243(0.25,-0.15,0),new class_243(0.23,0,0),new class_243(0.27,0.10,0),0.016,BLACK);
            crystalAt(m,0.250,0.070,0,0.036,0.090,GOLD,-0.23f);
            m.method_22909();
        }
        m.method_22903(); m.method_22907(class_7833.field_40716.rotation(-t*0.28f));
        for (int i = 0; i < 3; i++) {
            double a = i * TAU / 3.0d;
            // Three crystals orbit the opposite way, each bobbing 0.035 with a phase shifted by
            // its index.
            crystalAt(m,Math.cos(a)*0.270,0.180+Math.sin(t*1.8+i)*0.035,Math.sin(a)*0.270,0.042,0.085,PURPLE,t*0.3f+i);
        }
        m.method_22909();
        m.method_22903(); m.method_22907(class_7833.field_40718.rotationDegrees(75)); m.method_22907(class_7833.field_40716.rotation(t*0.16f));
        for (int i = 0; i < 6; i++) arc(m,0.327,0.007,i*TAU/6,i*TAU/6+0.51,PURPLE);
        m.method_22909();
        halo(m,0.195,PURPLE,0.055f);
    }

    private static void death(class_4587 m, float t) {
        sphere(m,0,0,0,0.210,RED);
        m.method_22903(); m.method_22907(class_7833.field_40714.rotationDegrees(90)); m.method_22907(class_7833.field_40716.rotation(t*0.22f));
        arc(m,0.295,0.014,0,TAU,BLACK);
        arc(m,0.311,0.005,0,TAU,GOLD);
        // Ten beads every 36 degrees, each with a short red arc from a + 0.07 to a + 0.38 just
        // outside the ring.
        for (int i = 0; i < 10; i++) {
            double a = i * TAU / 10.0d;
            double x = Math.cos(a)*0.295, z = Math.sin(a)*0.295;
            sphere(m,x,0,z,0.024,GOLD);
            sphere(m,x,0.014,z,0.019,RED);
            arc(m,0.332,0.004,a+0.07,a+0.38,RED);
        }
        m.method_22909();
        m.method_22903(); m.method_22907(class_7833.field_40718.rotationDegrees(37)); m.method_22907(class_7833.field_40716.rotation(-t*0.32f));
        arc(m,0.260,0.004,0.20,2.40,RED);
        arc(m,0.260,0.004,3.34,5.54,RED);
        m.method_22909();
        halo(m,0.270,RED,0.14f);
    }

    private static void disc(class_4587 m, float t) {
        float[] energy = {1.0f,0.86f,0.08f};
        m.method_22903(); m.method_22907(class_7833.field_40714.rotationDegrees(25)); m.method_22907(class_7833.field_40716.rotation(t*0.8f));
        // Squashes a 0.28-radius sphere to a flat disc about 0.036 thick.
        m.method_22903(); m.method_22905(1.0f,0.065f,1.0f); FusionCoreRenderer.drawSphere(m,0.28,energy,56); m.method_22909();
        arc(m,0.290,0.009,0,TAU,GOLD); arc(m,0.317,0.005,0,TAU,energy);
        for (int i = 0; i < 8; i++) {
            double a = i * TAU / 8.0d;
            crystalAt(m,Math.cos(a)*0.300,0,Math.sin(a)*0.300,0.013,0.018,energy,t);
        }
        m.method_22909();
        // Called after the tilt is popped, so the handle stays upright while the disc tilts and
        // spins.
        grip(m, GOLD, 0.110,-0.31,-0.43);
    }

    /**
     * Draws a handle: a black knob at top, a metal ring at each end and a stretched black shaft
     * between. With top -0.29 and bottom -0.43 the shaft centres at -0.36 and spans ±0.0798,
     * overlapping both ends slightly.
     */
    private static void grip(class_4587 m,float[] metal,double radius,double top,double bottom) {
        sphere(m,0,top,0,radius,BLACK);
        m.method_22903(); m.method_22904(0,top,0); arc(m,radius*0.93,0.013,0,TAU,metal); m.method_22909();
        m.method_22903(); m.method_22904(0,(top+bottom)*0.5,0); m.method_22905(0.055f,(float)((top-bottom)*0.57),0.055f); FusionCoreRenderer.drawSphere(m,1,BLACK,32); m.method_22909();
        m.method_22903(); m.method_22904(0,bottom,0); arc(m,0.048,0.012,0,TAU,metal); m.method_22909();
    }

    /**
     * Picks 48 subdivisions above radius 0.10 and 20 otherwise; e.g. 0.175 gets 48 and 0.026 gets
     * 20.
     */
    private static void sphere(class_4587 m,double x,double y,double z,double radius,float[] color) { m.method_22903(); m.method_22904(x,y,z); FusionCoreRenderer.drawSphere(m,radius,color,radius > 0.10 ? 48 : 20); m.method_22909(); }
    /**
     * Turns on blending and the shader's Halo uniform, then sets Halo back to 0 and restores depth
     * writes so later draws are opaque again.
     */
    private static void halo(class_4587 m,double radius,float[] color,float alpha) { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(false); FusionCoreRenderer.shader.method_34582("Halo").method_1251(alpha); FusionCoreRenderer.drawSphere(m,radius,color,48); FusionCoreRenderer.shader.method_34582("Halo").method_1251(0.0f); RenderSystem.depthMask(true); RenderSystem.disableBlend(); }
    private static void crystalAt(class_4587 m,double x,double y,double z,double r,double h,float[] c,float s) { m.method_22903(); m.method_22904(x,y,z); m.method_22907(class_7833.field_40716.rotation(s)); crystal(m,r,h,c,6); m.method_22909(); }

    /**
     * Builds a faceted gem: a lower ring of radius r at -0.34h, an upper ring of 0.82r at 0.46h, a
     * tip at h and a bottom point at -0.8h, four triangles per side; six sides give 24 triangles.
     */
    private static void crystal(class_4587 m,double r,double h,float[] c,int sides) {
        class_287 b = begin(m,class_293.class_5596.field_27379); Matrix4f mat = m.method_23760().method_23761();
        for (int i = 0; i < sides; i++) {
            double a=i*TAU/sides,d=(i+1)*TAU/sides;
            class_243 a0=new class_243(Math.cos(a)*r,-h*0.34,Math.sin(a)*r), a1=new class_243(Math.cos(d)*r,-h*0.34,Math.sin(d)*r);
            class_243 b0=new class_243(Math.cos(a)*r*0.82,h*0.46,Math.sin(a)*r*0.82), b1=new class_243(Math.cos(d)*r*0.82,h*0.46,Math.sin(d)*r*0.82);
            tri(b,mat,a0,b0,b1,c); tri(b,mat,a0,b1,a1,c); tri(b,mat,b0,new class_243(0,h,0),b1,c); tri(b,mat,a1,new class_243(0,-h*0.80,0),a0,c);
        }
        finish(b);
    }

    /**
     * Flat shading: the normal is the normalized cross product of two edges, so the vertex order
     * decides which way a face points.
     */
    private static void tri(class_287 b,Matrix4f m,class_243 p0,class_243 p1,class_243 p2,float[] c) { class_243 n=p1.method_1020(p0).method_1036(p2.method_1020(p0)).method_1029(); vertex(b,m,p0,n,c,0,0); vertex(b,m,p1,n,c,1,0); vertex(b,m,p2,n,c,0.5f,1); }

    /**
     * Draws part of a torus: the centre line is a circle of radius r in the local XZ plane, from
     * angle start to end, with a tube of radius thick.
     */
    private static void arc(class_4587 m,double r,double thick,double start,double end,float[] color) {
        class_287 b=begin(m,class_293.class_5596.field_27382); Matrix4f mat=m.method_23760().method_23761();
        // Segments scale with arc length at 14 per radian, minimum 8; a full turn gives
        // ceil(87.96) = 88, an arc of 0.31 gives 8.
        int seg=Math.max(8,(int)Math.ceil((end-start)*14)),tube=10;
        for(int y=0;y<seg;y++)for(int z=0;z<tube;z++){
            int[] ys={y,y,y+1,y+1},zs={z,z+1,z+1,z};
            for(int i=0;i<4;i++){double a=start+(end-start)*ys[i]/seg,t=zs[i]*TAU/tube;class_243 n=new class_243(Math.cos(a)*Math.cos(t),Math.sin(t),Math.sin(a)*Math.cos(t));vertex(b,mat,new class_243(Math.cos(a)*r,0,Math.sin(a)*r).method_1019(n.method_1021(thick)),n,color,(float)ys[i]/seg,(float)zs[i]/tube);}
        }
        finish(b);
    }

    /**
     * Cubic Bézier in Bernstein form; t = 0 returns p0 and t = 1 returns p3.
     */
    private static class_243 point(class_243 p0,class_243 p1,class_243 p2,class_243 p3,double t){double u=1-t;return p0.method_1021(u*u*u).method_1019(p1.method_1021(3*u*u*t)).method_1019(p2.method_1021(3*u*t*t)).method_1019(p3.method_1021(t*t*t));}

    private static void tube(class_4587 m,class_243 p0,class_243 p1,class_243 p2,class_243 p3,double thick,float[] color) {
        class_287 b=begin(m,class_293.class_5596.field_27382); Matrix4f mat=m.method_23760().method_23761();
        // 24 steps along the curve and 10 around it, each cell one quad.
        int seg=24,tube=10;
        for(int y=0;y<seg;y++)for(int z=0;z<tube;z++){
            int[] ys={y,y,y+1,y+1},zs={z,z+1,z+1,z};
            // The tangent is a central difference clamped to [0, 1]; with every control point
            // sharing one z, as in the calls above, it has no z part, so crossing with the z axis
            // gives a usable frame.
            for(int i=0;i<4;i++){double t=(double)ys[i]/seg,s=zs[i]*TAU/tube;class_243 p=point(p0,p1,p2,p3,t),tan=point(p0,p1,p2,p3,Math.min(1,t+0.001)).method_1020(point(p0,p1,p2,p3,Math.max(0,t-0.001))).method_1029();class_243 u=tan.method_1036(new class_243(0,0,1)).method_1029(),v=tan.method_1036(u).method_1029();class_243 n=u.method_1021(Math.cos(s)).method_1019(v.method_1021(Math.sin(s)));vertex(b,mat,p.method_1019(n.method_1021(thick)),n,color,(float)t,(float)zs[i]/tube);}
        }
        finish(b);
    }

    /**
     * NormalMat is captured from the stack when drawing starts, so a shape must finish before the
     * stack changes.
     */
    private static class_287 begin(class_4587 m,class_293.class_5596 mode){FusionCoreRenderer.shader.method_34582("NormalMat").method_39978(m.method_23760().method_23762());class_287 b=class_289.method_1348().method_1349();b.method_1328(mode,class_290.field_1590);return b;}
    private static void vertex(class_287 b,Matrix4f m,class_243 p,class_243 n,float[] c,float u,float v){b.method_22918(m,(float)p.field_1352,(float)p.field_1351,(float)p.field_1350).method_22915(c[0],c[1],c[2],1).method_22913(u,v).method_22916(15728880).method_22914((float)n.field_1352,(float)n.field_1351,(float)n.field_1350).method_1344();}
    /**
     * Sends the built buffer to the active shader and draws it immediately.
     */
    private static void finish(class_287 b){class_286.method_43433(b.method_1326());}
}
