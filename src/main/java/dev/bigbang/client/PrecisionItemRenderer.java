/*
 * Draws three items with a custom shader from binary mesh files, uploading each mesh into a cached
 * GPU buffer the first time it is drawn. initialize registers one builtin renderer per item, and
 * each renderer passes a fixed mesh name to render. It also registers a reload listener that
 * closes every cached buffer and empties the cache, so the next draw reads the new resources
 * again. render sets up the pose and render state, draw binds the cached buffer and sets the
 * shader uniforms, and upload parses and validates the file. Nothing is drawn while
 * RefinedRelicMaterial.shader is null.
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
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PrecisionItemRenderer {

    /**
     * Maps a mesh name to its uploaded buffer. draw fills it lazily and the reload listener
     * empties it; it is a plain HashMap with no locking.
     */
    private static final Map<String, class_291> GPU_MESHES = new HashMap<>();

    public static void initialize() {
        // Each lambda ignores the stack, light and overlay arguments, so every stack of an item
        // draws the same mesh the same way.
        BuiltinItemRendererRegistry.INSTANCE.register(
                BigBangMod.SPIRIT_SWORD,
                (stack, mode, matrices, consumers, light, overlay) -> render("spirit_sword", mode, matrices, consumers));

        BuiltinItemRendererRegistry.INSTANCE.register(
                BigBangMod.SPECIAL_BEAM_CANNON,
                (stack, mode, matrices, consumers, light, overlay) -> render("special_beam_cannon", mode, matrices, consumers));

        BuiltinItemRendererRegistry.INSTANCE.register(
                BigBangMod.NEO_TRI_BEAM,
                (stack, mode, matrices, consumers, light, overlay) -> render("neo_tri_beam", mode, matrices, consumers));

        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return BigBangMod.id("precision_gpu_meshes");
                    }

                    @Override
                    public void method_14491(class_3300 resources) {
                        // GPU buffers may only be freed on the render thread
                        for (class_291 buffer : GPU_MESHES.values()) {
                            // Off the render thread the close is queued through recordRenderCall
                            // instead. The map is cleared straight away in both cases, so draw can
                            // no longer reach a queued buffer.
                            if (RenderSystem.isOnRenderThread()) {
                                buffer.close();
                            } else {
                                RenderSystem.recordRenderCall(buffer::close);
                            }
                        }
                        GPU_MESHES.clear();
                    }
                });
    }

    private static final class_277 RESET = new class_277();

    /**
     * The pose pushed by method_22903 is popped in the finally block, and the render state changed
     * here is reset there too. A failed upload or draw therefore still leaves the matrix stack
     * balanced.
     */
    public static void render(String mesh, class_811 mode,
                              class_4587 matrices, class_4597 consumers) {
        if (RefinedRelicMaterial.shader == null) return;

        // Immediate consumers get method_22993 called first, before this method swaps the shader
        // and changes depth, blend and cull state.
        if (consumers instanceof class_4597.class_4598 immediate) {
            immediate.method_22993();
        }

        class_310 client = class_310.method_1551();
        // Time is the sum of the two client values divided by 20, or 0 with no world. For example,
        // a sum of 40 gives 2.0, and the sway two lines down is then sin(0.9) × 3, about 2.35
        // degrees.
        float time = client.field_1687 == null ? 0.0f
                : (client.field_1687.method_8510() + client.method_1488()) / 20.0f;

        matrices.method_22903();
        matrices.method_22904(0.5, 0.5, 0.5);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-9.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees((float) Math.sin(time * 0.45) * 3.0f));
        // The scale is 0.95 for spirit_sword, 1.03 for special_beam_cannon and 1.0 otherwise.
        // Modes field_4322 and field_4321 multiply it by 0.86, so spirit_sword in those modes
        // becomes 0.817.
        float fit = mesh.equals("spirit_sword") ? 0.95f : mesh.equals("special_beam_cannon") ? 1.03f : 1.0f;
        if (mode == class_811.field_4322 || mode == class_811.field_4321) {
            fit *= 0.86f;
        }
        matrices.method_22905(fit, fit, fit);

        // Depth test and depth writes are on, while blending and culling are off, so both faces of
        // every triangle are drawn. Culling is turned back on in the finally block.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        try {
            draw(mesh, matrices, time);
        } finally {
            matrices.method_22909();
            RESET.method_1244();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * The model matrix is the model-view matrix times the current pose. NormalMat gets the
     * inverse-transpose of its 3x3 part, which keeps normals perpendicular to surfaces under
     * scaling.
     */
    private static void draw(String mesh, class_4587 matrices, float time) {
        if (RefinedRelicMaterial.shader == null) return;
        RenderSystem.setShader(() -> RefinedRelicMaterial.shader);
        RefinedRelicMaterial.shader.method_34582("Time").method_1251(time);
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(matrices.method_23760().method_23761());
        RefinedRelicMaterial.shader.method_34582("NormalMat")
                .method_39978(new Matrix3f(matrix).invert().transpose());
        // A cache miss uploads synchronously. If upload throws, computeIfAbsent stores nothing, so
        // the next frame tries again.
        class_291 buffer = GPU_MESHES.computeIfAbsent(mesh, PrecisionItemRenderer::upload);
        buffer.method_1353();
        try {
            buffer.method_34427(matrix, RenderSystem.getProjectionMatrix(), RefinedRelicMaterial.shader);
        } finally {
            // Unbinding in finally, the same way upload does, means no buffer stays bound after a
            // failed draw.
            class_291.method_1354();
            class_286.method_43436();
        }
    }

    /**
     * Validates the whole file before building any geometry. A missing resource throws
     * NoSuchElementException from orElseThrow, which is not wrapped, while format and read errors
     * become IllegalStateException.
     */
    private static class_291 upload(String name) {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                class_310.method_1551().method_1478()
                        .method_14486(BigBangMod.id("models/precision/" + name + ".bbm"))
                        .orElseThrow()
                        .method_14482(),
                65536))) {
            // File layout: signature, vertex count, then per vertex a part id and 11 floats
            if (input.readInt() != 0x42424D31) {
                throw new IOException("Invalid mesh signature");
            }
            int count = input.readInt();
            // count is a vertex count, so it must be a positive multiple of 3 no larger than
            // 300000. A valid 3-vertex file is exactly 4 + 4 + 3 × (4 + 44) = 152 bytes.
            if (count <= 0 || count > 300000 || count % 3 != 0) {
                throw new IOException("Invalid triangle count");
            }
            float[] vertices = new float[count * 11];
            for (int i = 0; i < count; i++) {
                // The part id is range-checked to 0..5 but never stored; only the 11 floats reach
                // the buffer.
                int part = input.readInt();
                if (part < 0 || part > 5) {
                    throw new IOException("Invalid part group");
                }
                for (int j = 0; j < 11; j++) {
                    float value = input.readFloat();
                    if (!Float.isFinite(value)) {
                        throw new IOException("Non-finite mesh vertex");
                    }
                    vertices[i * 11 + j] = value;
                }
            }
            // Requiring end of stream rejects extra bytes, so a file whose count is smaller than
            // its data cannot pass.
            if (input.read() != -1) {
                throw new IOException("Unexpected mesh trailer");
            }

            // Floats 0-2, 6-8 (with alpha 1.0), 9-10 and 3-5 feed the builder calls in that order,
            // and the constant 15728880 is used for every vertex.
            class_287 builder = new class_287(count * class_290.field_1590.method_1362());
            builder.method_1328(class_293.class_5596.field_27379, class_290.field_1590);
            for (int i = 0; i < count; i++) {
                int base = i * 11;
                builder.method_22912(vertices[base], vertices[base + 1], vertices[base + 2])
                        .method_22915(vertices[base + 6], vertices[base + 7], vertices[base + 8], 1.0f)
                        .method_22913(vertices[base + 9], vertices[base + 10])
                        .method_22916(15728880)
                        .method_22914(vertices[base + 3], vertices[base + 4], vertices[base + 5])
                        .method_1344();
            }

            class_287.class_7433 built = builder.method_1326();
            // If method_1352 throws, the new buffer is closed before the exception is rethrown, so
            // it is not left open. The finally block unbinds in both cases.
            class_291 buffer = new class_291(class_291.class_8555.field_44793);
            buffer.method_1353();
            try {
                buffer.method_1352(built);
            } catch (RuntimeException exception) {
                buffer.close();
                throw exception;
            } finally {
                class_291.method_1354();
                class_286.method_43436();
            }
            BigBangMod.LOGGER.info("PRECISION GPU MESH LOADED: {} {} triangles",
                    name, count / 3);
            return buffer;
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Cannot load original ornate mesh " + name, e);
        }
    }

    private PrecisionItemRenderer() {
    }
}
