/* Part of the stand-in (stubs/) of the game: enchanting by level from the few enchantments that suit an item. */
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Enchantments by the ending of the item ids that they suit, with their highest level. */
    private static final Map<String, Map<String, Integer>> SUITED = Map.of(
            "_sword", Map.of("minecraft:sharpness", 5, "minecraft:unbreaking", 3),
            "_axe", Map.of("minecraft:efficiency", 5, "minecraft:sharpness", 5, "minecraft:unbreaking", 3),
            "bow", Map.of("minecraft:power", 5, "minecraft:unbreaking", 3),
            "_helmet", Map.of("minecraft:protection", 4, "minecraft:unbreaking", 3),
            "_chestplate", Map.of("minecraft:protection", 4, "minecraft:unbreaking", 3));

    /**
     * Adds one enchantment, plus one more for each ten levels, at strengths that grow with the level
     * (0 to 30); an item that no enchantment suits stays as it is.
     */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, RegistryAccess registries, Optional<?> provider) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        List<Map.Entry<String, Integer>> suited = new ArrayList<>();
        SUITED.forEach((ending, enchantments) -> { if (id.endsWith(ending)) suited.addAll(enchantments.entrySet()); });
        suited.sort(Map.Entry.comparingByKey());
        if (suited.isEmpty()) return stack;
        Map<String, Integer> levels = new LinkedHashMap<>(getEnchantmentsForCrafting(stack).levels());
        for (int picks = 1 + random.nextInt(1 + level / 10); picks > 0 && !suited.isEmpty(); picks--) {
            Map.Entry<String, Integer> chosen = suited.remove(random.nextInt(suited.size()));
            levels.put(chosen.getKey(), Math.max(1, Math.min(chosen.getValue(), 1 + level * chosen.getValue() / 30)));
        }
        ItemStack result = stack.copy();
        setEnchantments(result, new ItemEnchantments(levels));
        return result;
    }

    public static boolean hasAnyEnchantments(ItemStack stack) { return !getEnchantmentsForCrafting(stack).isEmpty(); }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        return enchantments == null ? ItemEnchantments.EMPTY : enchantments;
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) { stack.set(DataComponents.ENCHANTMENTS, enchantments); }
}
