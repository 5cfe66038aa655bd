/*
 * Draws three items as custom 3D meshes with a registered core shader instead of their normal item
 * models. initialize registers the shader, a resource reload listener and one built-in item
 * renderer per item. Each renderer calls render with a mesh name, and render returns early until
 * the shader callback has filled in the shader field. Meshes are read from binary resource files
 * by upload on first use, kept in GPU_MESHES, and dropped by the reload listener so the next
 * render reads them again from the reloaded resources.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class CelestialItemRenderer {
    /**
     * Set by the shader registration callback in initialize; while it is still null, render draws
     * nothing.
     */
    public static class_5944 shader;
    /**
     * After every draw, render's outer finally block calls method_1244 on this one shared
     * instance.
     */
    private static final class_277 RESET = new class_277();
    /**
     * Mesh name to uploaded buffer. render fills it lazily through computeIfAbsent and the reload
     * listener empties it. It is a plain HashMap with no locking.
     */
    private static final Map<String, class_291> GPU_MESHES = new HashMap<>();

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(c -> c.register(
                BigBangMod.id("celestial_relic"),
                class_290.field_1590,
                s -> shader = s
        ));
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return BigBangMod.id("celestial_gpu_meshes");
            }

            @Override
            public void method_14491(class_3300 resources) {
                // A buffer is closed at once when this runs on the render thread, otherwise the
                // close is queued for it. The map is cleared either way, so queued buffers are no
                // longer reachable and the next render uploads fresh meshes.
                for (class_291 buffer : GPU_MESHES.values()) {
                    if (RenderSystem.isOnRenderThread()) {
                        buffer.close();
                    } else {
                        RenderSystem.recordRenderCall(buffer::close);
                    }
                }
                GPU_MESHES.clear();
            }
        });
        // All three renderers ignore the stack, light and overlay arguments and differ only in the
        // mesh name they pass to render.
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.STARDUST_BREAKER,
                (s, mode, m, c, l, o) -> render("stardust_breaker", mode, m, c));
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.TIME_SKIP,
                (s, mode, m, c, l, o) -> render("time_skip", mode, m, c));
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.HELLZONE_GRENADE,
                (s, mode, m, c, l, o) -> render("hellzone_grenade", mode, m, c));
    }

    /**
     * The steps are: flush pending batched drawing, move the pose to the item centre and tilt and
     * scale it, set uniforms, then draw the cached buffer. Every state change is undone in the
     * finally blocks.
     */
    public static void render(String mesh, class_811 mode, class_4587 m, class_4597 c) {
        if (shader == null) return;
        if (c instanceof class_4597.class_4598 immediate) immediate.method_22993();
        class_310 mc = class_310.method_1551();
        // Seconds of world time including the partial tick, for example 100 ticks plus 0.5 gives
        // 100.5 / 20 = 5.025. With no world loaded it is 0.
        float time = mc.field_1687 == null ? 0 : (mc.field_1687.method_8510() + mc.method_1488()) / 20f;
        m.method_22903();
        m.method_22904(.5, .5, .5);
        m.method_22907(class_7833.field_40714.rotationDegrees(-8));
        // stardust_breaker is scaled to 0.86, hellzone_grenade to 0.9, and any other mesh stays at
        // 1.
        float fit = mesh.equals("stardust_breaker") ? .86f : mesh.equals("hellzone_grenade") ? .9f : 1f;
        m.method_22905(fit, fit, fit);
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        try {
            shader.method_34582("Time").method_1251(time);
            shader.method_34582("Halo").method_1251(0f);
            // Combined model-view and pose matrix. The normal matrix is the inverse transpose of
            // its 3x3 part, so normals stay perpendicular to surfaces under non-uniform scaling.
            Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(m.method_23760().method_23761());
            shader.method_34582("NormalMat").method_39978(new Matrix3f(matrix).invert().transpose());
            // The first render of each mesh uploads it. If upload throws, nothing is cached and
            // the exception passes through both finally blocks.
            class_291 buffer = GPU_MESHES.computeIfAbsent(mesh, CelestialItemRenderer::upload);
            buffer.method_1353();
            // The inner finally unbinds the buffer even when the draw throws.
            try {
                buffer.method_34427(matrix, RenderSystem.getProjectionMatrix(), shader);
            } finally {
                class_291.method_1354();
                class_286.method_43436();
            }
        } finally {
            // Pops the pose pushed above and restores culling, depth writes, blending and the
            // default shader, so later rendering is not affected.
            m.method_22909();
            RESET.method_1244();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * The file holds an int signature, an int vertex count, then one record per vertex: an int
     * part group and 11 floats. It must end right after the last record.
     */
    private static class_291 upload(String name) {
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(
                class_310.method_1551().method_1478()
                        .method_14486(BigBangMod.id("models/mesh/" + name + ".bbm")).orElseThrow()
                        .method_14482(), 65536))) {
            if (stream.readInt() != 0x42424D31) throw new IOException("Invalid mesh signature");
            int count = stream.readInt();
            // The count must be positive, at most 300000 and a multiple of 3, because every three
            // vertices make a triangle. For example 3000 vertices are logged as 1000 triangles.
            if (count <= 0 || count > 300_000 || count % 3 != 0) {
                throw new IOException("Invalid triangle count");
            }
            int[] parts = new int[count];
            float[] vertices = new float[count * 11];
            for (int i = 0; i < count; i++) {
                parts[i] = stream.readInt();
                // Part groups outside 0 to 5 and any NaN or infinite float reject the whole file.
                if (parts[i] < 0 || parts[i] > 5) throw new IOException("Invalid part group");
                for (int j = 0; j < 11; j++) {
                    float value = stream.readFloat();
                    if (!Float.isFinite(value)) throw new IOException("Non-finite mesh vertex");
                    vertices[i * 11 + j] = value;
                }
            }
            // Any byte left after the last record means the file is rejected.
            if (stream.read() != -1) throw new IOException("Unexpected mesh trailer");
            class_287 builder = new class_287(count * class_290.field_1590.method_1362());
            builder.method_1328(class_293.class_5596.field_27379, class_290.field_1590);
            // Floats 0 to 2 are written as position, 6 to 8 as colour with alpha 1, 3 to 5 as
            // normal, and the part group and float 10 as the texture coordinate.
            for (int i = 0; i < count; i++) {
                int k = i * 11;
                builder.method_22912(vertices[k], vertices[k + 1], vertices[k + 2])
                        .method_22915(vertices[k + 6], vertices[k + 7], vertices[k + 8], 1)
                        .method_22913(parts[i], vertices[k + 10])
                        .method_22916(15728880)
                        .method_22914(vertices[k + 3], vertices[k + 4], vertices[k + 5])
                        .method_1344();
            }
            class_287.class_7433 built = builder.method_1326();
            // Uploaded once into a static GPU buffer and reused every frame until the
            // next resource reload closes it.
            class_291 buffer = new class_291(class_291.class_8555.field_44793);
            // If the upload throws, the new buffer is closed before rethrowing. The finally block
            // unbinds it either way.
            buffer.method_1353();
            try {
                buffer.method_1352(built);
            } catch (RuntimeException failure) {
                buffer.close();
                throw failure;
            } finally {
                class_291.method_1354();
                class_286.method_43436();
            }
            BigBangMod.LOGGER.info("CELESTIAL GPU MESH LOADED: {} {} triangles", name, count / 3);
            return buffer;
        } catch (IOException e) {
            // Only IOException is wrapped here. A missing resource makes orElseThrow throw
            // NoSuchElementException, which passes through unchanged.
            throw new IllegalStateException("Cannot load original celestial mesh " + name, e);
        }
    }
}
