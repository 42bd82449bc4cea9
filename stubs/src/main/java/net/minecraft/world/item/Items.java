/* Part of the stand-in (stubs/) of the game: the game's items that the mods and their data name. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air");
    public static final Item BOW = register("bow");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item IRON_AXE = register("iron_axe");
    public static final Item LEATHER_HELMET = register("leather_helmet");
    public static final Item GOLDEN_HELMET = register("golden_helmet");
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate");
    public static final Item WRITTEN_BOOK = register("written_book");
    public static final Item FIRE_CHARGE = register("fire_charge");
    public static final Item BREAD = register("bread");
    public static final Item APPLE = register("apple");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item STICK = register("stick");
    public static final Item PAPER = register("paper");

    /**
     * Every item here is a plain Item; in the game, items such as the bow and the swords are
     * subclasses with their own behaviour.
     */
    private static Item register(String path) {
        Identifier id = Identifier.parse(path);
        Item item = new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)));
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }
}
