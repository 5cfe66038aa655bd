/*
 * Clears the local player's movement input after the input tick when a legendary lock, a hakai
 * freeze, or a black-hole effect past phase 0 applies. Otherwise it returns early and leaves input
 * alone. Clearing at TAIL overwrites whatever the tick has just set.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.HakaiClient;

import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class HakaiInputMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void bigbang$castingInput(boolean slowDown, float factor, CallbackInfo ci) {
        var mine = dev.bigbang.client.PrettyBlackHoleClient.local();
        // Returns early only when none of the three conditions hold, so a local effect still in
        // phase 0 doesn't block input.
        if (!dev.bigbang.client.LegendaryClient.locked(class_310.method_1551().field_1724)
                && !HakaiClient.frozen(class_310.method_1551().field_1724)
                && (mine == null || mine.phase == 0)) return;
        class_744 input = (class_744)(Object)this;
        // Both numeric fields are zeroed and all six boolean flags are set to false.
        input.field_3907 = 0;
        input.field_3905 = 0;
        input.field_3903 = input.field_3904 = input.field_3906 = input.field_3908
                = input.field_3909 = input.field_3910 = false;
    }
}
