/* Part of the stand-in (stubs/) of the game: the item components that the mods set. */
package net.minecraft.core.component;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name", Component.CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = new DataComponentType<>("minecraft:written_book_content", WrittenBookContent.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments", ItemEnchantments.CODEC);

    private static final Map<String, DataComponentType<?>> BY_ID = Map.of(CUSTOM_NAME.id(), CUSTOM_NAME,
            WRITTEN_BOOK_CONTENT.id(), WRITTEN_BOOK_CONTENT, ENCHANTMENTS.id(), ENCHANTMENTS);

    /** The type of that id, or null. */
    public static DataComponentType<?> byId(String id) { return BY_ID.get(id); }
}
