/* Part of the stand-in (stubs/) of the game: loot data that can be checked. */
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.Holder;

public interface Validatable {
    void validate(ValidationContext context);

    static void validateHolder(ValidationContext context, String name, Holder<? extends Validatable> holder) {
        holder.value().validate(context.forChild(name));
    }
}
