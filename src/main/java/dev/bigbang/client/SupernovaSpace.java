/*
 * Decides each frame whether the local supernova effect may replace the world with a full-screen
 * planet scene, and draws that scene. skipCoveredWorld clears colour and depth in place of the
 * world once opaqueWorldReady passes the orbital render gate. initialize registers render as a HUD
 * callback, and renderHudHidden calls the same render while the HUD is hidden, so the planet shows
 * either way. render fades in a gradient backdrop, fills the space shader's uniforms from the
 * effect, a shared orbital pose and cataclysm timings, draws one screen quad, and after impact
 * adds planet fragments. The public static flags and counters record how often the world was
 * hidden or the hidden-HUD pass drew.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.SupernovaCataclysm;
import dev.bigbang.SupernovaOrbitalPose;
import dev.bigbang.SupernovaOrbitalRenderGate;
import dev.bigbang.SupernovaPresentation;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5944;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** Full-screen opaque planet presentation for the effect's own viewer. */
public final class SupernovaSpace {
    /**
     * Set true by skipCoveredWorld each time it replaces the world; hiddenWorldFrames counts those
     * frames.
     */
    public static boolean hiddenWorldLastFrame;
    public static int hiddenWorldFrames;
    /**
     * Reset to false at the start of every renderHudHidden call and set true only once that pass
     * has drawn; the counter rises with it.
     */
    public static boolean hiddenHudSubmittedLastFrame;
    public static int hiddenHudSubmittedFrames;
    private SupernovaSpace() {}

    /**
     * Uniforms the space shader must expose. shaderReady rejects the shader if any lookup is null,
     * which lets render fetch each one without a null check; Lunar0 to Lunar7 match render's
     * eight-impactor loop.
     */
    private static final String[] REQUIRED = {
            "Resolution", "Time", "Opacity", "SceneMode", "CastAge",
            "ViewDirection", "OrbitalEye", "OrbitalTarget", "OrbitalOrb",
            "ContactSite", "CrackClock", "Seed", "Detail", "Incoming",
            "ContactFrame", "EventClock", "ImpactFrame",
            "WorldEye", "WorldRight", "WorldUp", "WorldLens",
            "Lunar0", "Lunar1", "Lunar2", "Lunar3",
            "Lunar4", "Lunar5", "Lunar6", "Lunar7"
    };

    /**
     * The render-thread test comes first, so GL is never queried from another thread; after it the
     * program id must be positive, known to GL and linked.
     */
    private static boolean shaderReady() {
        if (!RenderSystem.isOnRenderThread()) return false;
        class_5944 shader = SupernovaShaders.space;
        if (shader == null || shader.method_1270() <= 0 || !GL20.glIsProgram(shader.method_1270())
                || GL20.glGetProgrami(shader.method_1270(), GL20.GL_LINK_STATUS) != GL11.GL_TRUE) return false;
        // One missing uniform is enough to keep the world visible.
        for (String name : REQUIRED) if (shader.method_34582(name) == null) return false;
        // The fragment pass must be usable as well before the world is hidden.
        return SupernovaPlanetFragments.shaderReady();
    }

    /** Whether the world may be replaced by the planet for this frame. */
    public static boolean opaqueWorldReady(float delta) {
        var mc = class_310.method_1551();
        var effect = SupernovaClient.local();
        // Cheap exits before the gate: no local effect, no world, or an inactive cinematic camera.
        if (effect == null || mc.field_1687 == null || !effect.local() || !SupernovaCamera.active()) return false;
        // The gate's submission rule gets the HUD-hidden option, two client-state null checks, a
        // non-zero framebuffer size and the GLFW iconified flag.
        if (!SupernovaOrbitalRenderGate.submission(mc.field_1690.field_1842,
                mc.field_1755 != null, mc.method_18506() != null,
                mc.method_22683().method_4489() > 0 && mc.method_22683().method_4506() > 0,
                GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE)) return false;
        // The final verdict also weighs the dimension match, both config switches, shader
        // readiness, ShatteredEarthSky and the current space weight.
        return SupernovaOrbitalRenderGate.hidden(
                effect != null && effect.local() && SupernovaCamera.active(),
                effect != null && mc.field_1687 != null
                        && effect.dimension.equals(mc.field_1687.method_27983().method_29177()),
                BigBangMod.CONFIG.cinematicCamera, BigBangMod.CONFIG.orbitalCutaway,
                shaderReady(), ShatteredEarthSky.inWorld(), SupernovaCamera.spaceWeight(delta));
    }

    /** Clears colour and depth in place of the world when the planet covers it this frame. */
    public static boolean skipCoveredWorld(float delta) {
        // Returning false leaves normal world rendering untouched.
        if (!opaqueWorldReady(delta)) return false;
        class_310 mc = class_310.method_1551();
        mc.field_1687.method_38534();
        mc.field_1687.method_2935().method_12130().method_15516();
        // The world pass is skipped, so the shader game time is set here from the world time and
        // delta for anything drawn later in the frame.
        RenderSystem.setShaderGameTime(mc.field_1687.method_8510(), delta);
        // The current clear colour is saved and put back in finally, so the black used here does
        // not leak into later clears even if clearing throws.
        float[] previous = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, previous);
        try (CinematicScreenPass ignored = new CinematicScreenPass()) {
            // A depth clear honours the depth write mask, so the mask is forced on or depth would
            // stay stale.
            RenderSystem.depthMask(true);
            RenderSystem.clearColor(0, 0, 0, 1);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT,
                    class_310.field_1703);
        } finally {
            RenderSystem.clearColor(previous[0], previous[1], previous[2], previous[3]);
        }
        hiddenWorldLastFrame = true;
        hiddenWorldFrames++;
        return true;
    }

    /**
     * Fragments are initialised before render is registered, because render's shaderReady check
     * also depends on the fragment shader.
     */
    public static void initialize() {
        SupernovaPlanetFragments.initialize();
        HudRenderCallback.EVENT.register(SupernovaSpace::render);
    }

    /** Draws the planet while the HUD is hidden, when the HUD callback does not run. */
    public static void renderHudHidden(float delta, boolean renderingWorld) {
        // Cleared first so every early return below reports that nothing was drawn this frame.
        hiddenHudSubmittedLastFrame = false;
        class_310 mc = class_310.method_1551();
        SupernovaClient.Effect effect = SupernovaClient.local();
        boolean eligible = renderingWorld && mc.field_1690.field_1842
                && mc.field_1687 != null && effect != null;
        if (!eligible) return;
        if (!SupernovaOrbitalRenderGate.hiddenHudSubmission(renderingWorld, mc.field_1690.field_1842,
                mc.field_1755 != null, mc.method_18506() != null,
                mc.method_22683().method_4489() > 0 && mc.method_22683().method_4506() > 0,
                GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(), GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE)) return;
        // Repeats the gate's conditions inline, with the same 0.001 space-weight floor that render
        // uses.
        if (mc.field_1743 || effect == null || !effect.local()
                || mc.field_1687 == null || !effect.dimension.equals(mc.field_1687.method_27983().method_29177())
                || !SupernovaCamera.active() || !BigBangMod.CONFIG.cinematicCamera
                || !BigBangMod.CONFIG.orbitalCutaway
                || !shaderReady() || SupernovaCamera.spaceWeight(delta) <= 0.001
                || ShatteredEarthSky.inWorld()) return;

        // The model-view stack is pushed here and popped in finally, and the matrix is reapplied
        // both times, so the world's model-view survives even if render throws.
        class_4587 matrices = RenderSystem.getModelViewStack();
        matrices.method_22903();
        try (CinematicScreenPass ignored = new CinematicScreenPass()) {
            // Reset the model-view and push the GUI plane back as the HUD pass would.
            matrices.method_34426();
            matrices.method_46416(0, 0, -11000.0F);
            RenderSystem.applyModelViewMatrix();
            // A fresh draw context over the client's buffer source stands in for the one the HUD
            // callback would supply.
            class_332 context = new class_332(mc, mc.method_22940().method_23000());
            render(context, delta);
            context.method_51452();
            hiddenHudSubmittedLastFrame = true;
            hiddenHudSubmittedFrames++;
        } finally {
            matrices.method_22909();
            RenderSystem.applyModelViewMatrix();
        }
    }

    public static boolean hidesLocalWorldBody(SupernovaClient.Effect effect, float delta) {
        // Only a local effect still in phase 0 and at least 190 into its age qualifies.
        if (!effect.local() || effect.phase != 0 || effect.age(delta) < 190) return false;
        var mc = class_310.method_1551();
        return SupernovaCamera.active() && BigBangMod.CONFIG.cinematicCamera
                && BigBangMod.CONFIG.orbitalCutaway
                && mc.field_1755 == null && mc.method_18506() == null && shaderReady();
    }

    public static void render(class_332 context, float delta) {
        var mc = class_310.method_1551();
        var effect = SupernovaClient.local();
        // Space weight drives both fades below; at 0.001 or less nothing is drawn.
        float opacity = (float) SupernovaCamera.spaceWeight(delta);
        if (effect == null || mc.field_1687 == null || !shaderReady()
                || !BigBangMod.CONFIG.orbitalCutaway || opacity <= .001f) return;
        context.method_51452();
        int width = context.method_51421(), height = context.method_51443();
        // Dark backdrop that fades in ahead of the planet scene.
        int glow = (int) (255 * SupernovaPresentation.ease(opacity / .18));
        // The eased alpha goes in the top byte of both gradient colours; glow 255 gives 0xFF071522
        // and 0xFF301B10.
        context.method_25296(0, 0, width, height, (glow << 24) | 0x071522,
                (glow << 24) | 0x301B10);
        context.method_51452();
        float sceneOpacity = (float) SupernovaPresentation.ease(opacity / .33);
        try (CinematicScreenPass pass = new CinematicScreenPass()) {
        RenderSystem.setShader(() -> SupernovaShaders.space);
        var space = SupernovaShaders.space;
        // Phase 0 and 1 count as the charge scene (SceneMode 1); from phase 2 the confirmed impact
        // has happened.
        boolean charge = effect.phase < 2;
        // Flight age is 0 before any launch, frozen at impacted minus launched after impact, and
        // otherwise grows; e.g. started 100, age 40, launched 120 gives 20.
        double flightAge = effect.launched < 0L ? 0.0
                : effect.phase >= 2 ? effect.impacted - effect.launched
                : effect.started + effect.age(delta) - effect.launched;
        // Sampled once per frame and passed on to the fragment pass, so the screen quad and the
        // fragments share one eye, target and orb.
        var sharedPose = SupernovaOrbitalPose.sample(
                effect.age(delta), effect.phase, flightAge,
                SupernovaPresentation.confirmedImpactAge(effect.phase, effect.impactAge(delta)), effect.contact.field_1350);
        space.method_34582("Resolution").method_1255(width, height);
        // Impact age is clamped at 0 and divided by 20 to give seconds.
        space.method_34582("Time").method_1251(Math.max(0, effect.impactAge(delta)) / 20f);
        space.method_34582("Opacity").method_1251(sceneOpacity);
        space.method_34582("SceneMode").method_1251(charge ? 1f : 0f);
        space.method_34582("CastAge").method_1251(effect.age(delta));
        space.method_34582("ViewDirection").method_1249(0, 0, 1);
        space.method_34582("OrbitalEye").method_1249((float) sharedPose.eye().x(),
                (float) sharedPose.eye().y(), (float) sharedPose.eye().z());
        space.method_34582("OrbitalTarget").method_1249((float) sharedPose.target().x(),
                (float) sharedPose.target().y(), (float) sharedPose.target().z());
        // The orb centre fills xyz and its radius the fourth component.
        space.method_34582("OrbitalOrb").method_35657((float) sharedPose.orb().x(),
                (float) sharedPose.orb().y(), (float) sharedPose.orb().z(), (float) sharedPose.radius());
        space.method_34582("ContactSite").method_1249((float) sharedPose.site().x(),
                (float) sharedPose.site().y(), (float) sharedPose.site().z());
        space.method_34582("CrackClock").method_1251((float) sharedPose.crackClock());
        // Seconds since the confirmed impact, or -1 before it.
        double eventTime = effect.phase >= 2
                ? SupernovaPresentation.confirmedImpactAge(effect.phase, effect.impactAge(delta)) / 20.0 : -1.0;
        // Before impact, the atmosphere pressure builds as the orb closes in during phase 1.
        double atmosphere = eventTime >= 0.0 ? SupernovaCataclysm.atmosphere(eventTime)
                : effect.phase == 1 ? SupernovaPresentation.ease(
                        (2.4 - sharedPose.orb().length()) / .55) : 0.0;
        space.method_34582("ImpactFrame").method_1251(SupernovaCataclysm.impactFrame(eventTime));
        // Packs event time, atmosphere, core clock and burst into one vector.
        space.method_34582("EventClock").method_35657((float) eventTime,
                (float) atmosphere, (float) SupernovaCataclysm.coreClock(eventTime),
                (float) SupernovaCataclysm.burst(eventTime));
        // The fourth component of each impactor is -1 before impact and its own impact age after.
        for (int i = 0; i < 8; i++) {
            var site = SupernovaCataclysm.impactorImpactPoint(i);
            space.method_34582("Lunar" + i).method_35657((float) site.x(),
                    (float) site.y(), (float) site.z(),
                    eventTime < 0.0 ? -1f
                            : (float) SupernovaCataclysm.impactorImpactAge(i, eventTime));
        }

        // Pixel count as the load estimate: 1920×1080 (2,073,600) keeps the configured quality,
        // 2560×1440 (3,686,400) caps it at 1, and 3840×2160 (8,294,400) drops it to 0.
        long frameWork = (long) mc.method_22683().method_4489()
                * mc.method_22683().method_4506();
        int active = PresentationBudget.active();
        int quality = BigBangMod.CONFIG.visualQuality;
        // Lower the detail level when several presentations run or the framebuffer is large.
        if (active > 1 || frameWork > 2_600_000L) quality = Math.min(quality, 1);
        if (active > 2 || frameWork > 5_000_000L) quality = 0;
        // Only the low 16 bits are kept, which a float holds exactly.
        space.method_34582("Seed").method_1251(effect.seed & 0xFFFF);
        space.method_34582("Detail").method_1251(quality);
        class_243 direction = effect.direction();
        space.method_34582("Incoming").method_1249(
                (float) direction.field_1352, (float) direction.field_1351, (float) direction.field_1350);
        // Contact x and z are scaled by 3e-5 to keep them small in the shader.
        space.method_34582("ContactFrame").method_35657(effect.yaw, effect.pitch,
                (float) (effect.contact.field_1352 * 3e-5), (float) (effect.contact.field_1350 * 3e-5));

        // Samplers 0 to 3 carry moon height, moon colour, earth colour and earth clouds.
        RenderSystem.setShaderTexture(0, BigBangMod.id("textures/cinematic/moon_height.png"));
        RenderSystem.setShaderTexture(1, BigBangMod.id("textures/cinematic/moon_color.png"));
        RenderSystem.setShaderTexture(2, BigBangMod.id("textures/cinematic/earth_color.png"));
        RenderSystem.setShaderTexture(3, BigBangMod.id("textures/cinematic/earth_clouds.png"));
        // One quad over the whole GUI area; v is flipped, so the top edge (y 0) gets v 1.
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        buffer.method_22912(0, height, 0).method_22913(0, 0).method_1344();
        buffer.method_22912(width, height, 0).method_22913(1, 0).method_1344();
        buffer.method_22912(width, 0, 0).method_22913(1, 1).method_1344();
        buffer.method_22912(0, 0, 0).method_22913(0, 1).method_1344();
        class_286.method_43433(buffer.method_1326());

        // Planet fragments only after impact, outside the impact flash frames.
        if (!charge && SupernovaCataclysm.impactFrame(eventTime) == 0)
            SupernovaPlanetFragments.draw(width, height, effect.impactAge(delta) / 20.0,
                    sceneOpacity, quality, false,
                    class_243.field_1353,
                    effect.yaw * Math.PI / 180.0 * .18 + effect.contact.field_1352 * 3.0e-5, sharedPose, effect.age(delta));
        }
    }
}
