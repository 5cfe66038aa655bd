/*
 * Loads triangle meshes from binary resources into a per-name cache, checking the header, the
 * count, the group ids and every float, and fails on any bad file. A resource reload listener
 * closes each cached mesh's GPU buffer and empties the cache, so meshes are read again on their
 * next use. gauntlet writes the triangles into the caller's builder on every call, while drawGhost
 * uploads them once to a lazily built buffer and redraws that buffer with the pearl shader's
 * uniforms.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_5944;

import org.joml.Matrix4f;

/**
 * Triangle meshes loaded from .bbm resources, cached per name and dropped on resource reload.
 */
public final class BlenderMesh {
    private static final Map<String, BlenderMesh> CACHE = new HashMap<>();

    /**
     * Eleven floats per vertex, three vertices per triangle; the builder calls read offsets 0-2
     * first, then 6-8, 9-10 and 3-5.
     */
    private final float[] data;
    /**
     * Group number 0 to 5 for each vertex; drawGhost sends it as the first texture coordinate.
     */
    private final int[] parts;
    /**
     * Built on the first drawGhost call and released by close.
     */
    private class_291 ghostBuffer;

    private BlenderMesh(float[] data, int[] parts) {
        this.data = data;
        this.parts = parts;
    }

    public static void initialize() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return BigBangMod.id("blender_meshes");
            }

            @Override
            public void method_14491(class_3300 resources) {
                // Buffers are closed before the cache is emptied, so none is dropped while still
                // open.
                for (BlenderMesh mesh : CACHE.values()) mesh.close();
                CACHE.clear();
            }
        });
    }

    public static BlenderMesh get(String name) {
        // computeIfAbsent stores only successful loads: a failure escapes as
        // IllegalStateException, and the next call for that name tries again.
        return CACHE.computeIfAbsent(name, meshName -> {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(class_310.method_1551().method_1478()
                    .method_14486(BigBangMod.id("models/mesh/" + meshName + ".bbm")).orElseThrow().method_14482(), 65536))) {
                if (input.readInt() != 0x42424D31) throw new IOException("Invalid mesh signature");
                int count = input.readInt();
                // The count is of vertices, so it must be a positive multiple of 3 no greater than
                // 300000, which allows at most 100000 triangles and 3.3 million floats.
                if (count <= 0 || count > 300_000 || count % 3 != 0) throw new IOException("Invalid triangle count");
                int[] parts = new int[count];
                float[] vertices = new float[count * 11];
                for (int i = 0; i < count; i++) {
                    parts[i] = input.readInt();
                    if (parts[i] < 0 || parts[i] > 5) throw new IOException("Invalid deformation group");
                    for (int j = 0; j < 11; j++) {
                        float f = input.readFloat();
                        if (!Float.isFinite(f)) throw new IOException("Non-finite mesh coordinate");
                        vertices[i * 11 + j] = f;
                    }
                }
                // Any byte after the last vertex fails the load, so the file length and the count
                // must agree exactly.
                if (input.read() != -1) throw new IOException("Unexpected mesh trailer");
                BigBangMod.LOGGER.info("BLENDER MESH LOADED: {} {} triangles", meshName, count / 3);
                return new BlenderMesh(vertices, parts);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load original Blender mesh " + meshName, e);
            }
        });
    }

    /** Emits each triangle as a quad by repeating its last corner. */
    public void gauntlet(class_287 builder, Matrix4f matrix) {
        // Each triangle becomes four corners, 0, 1, 2 and 2, through min(corner, 2); for tri 3,
        // the corners start at floats 33, 44, 55 and 55.
        for (int tri = 0; tri < parts.length; tri += 3) for (int corner = 0; corner < 4; corner++) {
            int k = (tri + Math.min(corner, 2)) * 11;
            builder.method_22918(matrix, data[k], data[k + 1], data[k + 2])
                    .method_22915(data[k + 6], data[k + 7], data[k + 8], 1.0f)
                    .method_22913(data[k + 9], data[k + 10])
                    .method_22916(15728880)
                    .method_22914(data[k + 3], data[k + 4], data[k + 5])
                    .method_1344();
        }
    }

    public void drawGhost(Matrix4f matrix, double time, int index, float alpha, boolean flying) {
        class_5944 shader = SuperGhostRenderer.pearlShader;
        if (shader == null) return;
        // The mesh data never changes after loading, so the buffer is built once and reused until
        // a reload closes it.
        if (ghostBuffer == null) {
            class_287 builder = new class_287(parts.length * 32);
            builder.method_1328(class_293.class_5596.field_27379, class_290.field_1590);
            for (int i = 0; i < parts.length; i++) {
                int k = i * 11;
                builder.method_22912(data[k], data[k + 1], data[k + 2])
                        .method_22915(data[k + 6], data[k + 7], data[k + 8], 1f)
                        .method_22913(parts[i], 0f)
                        .method_22916(15728880)
                        .method_22914(data[k + 3], data[k + 4], data[k + 5])
                        .method_1344();
            }
            ghostBuffer = new class_291(class_291.class_8555.field_44793);
            ghostBuffer.method_1353();
            ghostBuffer.method_1352(builder.method_1326());
            class_291.method_1354();
            class_286.method_43436();
        }
        shader.method_34582("Time").method_1251((float) time);
        shader.method_34582("GhostIndex").method_1251(index);
        shader.method_34582("Flying").method_1251(flying ? 1f : 0f);
        shader.method_34582("Alpha").method_1251(alpha);
        ghostBuffer.method_1353();
        // The finally block runs both static calls even when the draw throws.
        try { ghostBuffer.method_34427(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(matrix), RenderSystem.getProjectionMatrix(), shader); }
        finally { class_291.method_1354(); class_286.method_43436(); }
    }

    private void close() {
        class_291 buffer = ghostBuffer;
        ghostBuffer = null;
        if (buffer != null) {
            // Outside the render thread, the close is queued with recordRenderCall instead of
            // running at once.
            if (RenderSystem.isOnRenderThread()) buffer.close();
            else RenderSystem.recordRenderCall(buffer::close);
        }
    }
}
