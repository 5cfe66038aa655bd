/*
 * Exposes class_3215's getChunkFuture through a Mixin invoker. Callers can cast a class_3215 to
 * this interface and request a chunk future by chunk coordinates, class_2806 status and a create
 * flag.
 */
package dev.bigbang.mixin;

import com.mojang.datafixers.util.Either;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3215.class)
public interface SupernovaChunkManagerAccess {
    @Invoker("getChunkFuture")
    CompletableFuture<Either<class_2791, class_3193.class_3724>> dbs$getChunkFuture(int chunkX, int chunkZ, class_2806 status, boolean create);
}
