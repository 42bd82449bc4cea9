/* Part of the stand-in (stubs/) of the game: a kind of item. */
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public class Item {
    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    public ResourceKey<Item> id() { return properties.id; }

    public static class Properties {
        ResourceKey<Item> id;

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
    }
}
