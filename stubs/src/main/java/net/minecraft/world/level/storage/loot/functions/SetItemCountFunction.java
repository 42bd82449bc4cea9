/* Part of the stand-in (stubs/) of the game: minecraft:set_count. */
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.NumberProvider;

public record SetItemCountFunction(NumberProvider count) implements LootItemFunction {
    /**
     * Ignores the game's "add" flag, so counts are always set, never added.
     */
    public static final MapCodec<SetItemCountFunction> CODEC = NumberProvider.CODEC.fieldOf("count").xmap(SetItemCountFunction::new, SetItemCountFunction::count);

    @Override public ItemStack apply(ItemStack stack, LootContext context) { stack.setCount(count.getInt(context.getRandom())); return stack; }
    @Override public MapCodec<SetItemCountFunction> codec() { return CODEC; }
}
