/*
 * An edible item that reads the same "Arcane" payload as a captured jar, through
 * CapturedMobItem.payload. It names itself "Chocolate <Name>" and shows the stored entity type. On
 * the server it adds 2 health after the normal eating result.
 */
package dev.bigbang;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

/** Edible chocolate version of a captured figure. */
public final class ChocolateFigureItem extends class_1792 {
    public ChocolateFigureItem(class_1792.class_1793 settings) { super(settings); }
    @Override public class_2561 method_7864(class_1799 stack) {
        class_2487 d = CapturedMobItem.payload(stack);
        return d == null ? super.method_7864(stack) : class_2561.method_43470("Chocolate " + d.method_10558("Name"));
    }
    @Override public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        class_1799 result = super.method_7861(stack, world, user);
        // The extra healing runs only on the server and happens after the inherited eating logic.
        if (!world.field_9236) user.method_6025(2f);
        return result;
    }
    @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        class_2487 d = CapturedMobItem.payload(stack);
        if (d != null) tooltip.add(class_2561.method_43470(d.method_10558("EntityType")).method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43470("Edible chocolate sculpture • restores hunger and health").method_27692(class_124.field_1076));
    }
}
