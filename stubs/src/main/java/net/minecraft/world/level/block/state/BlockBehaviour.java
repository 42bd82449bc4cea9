/* Part of the stand-in (stubs/) of the game: how a block behaves. */
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * Holds a few flags and a destroy speed for each block. Unlike the game, where a new Properties
 * starts with destroy time 0 and strength also sets explosion resistance, here the default speed
 * is 1.5 and strength sets the speed alone.
 */
public final class BlockBehaviour {
    private BlockBehaviour() {}

    public static final class Properties {
        float destroySpeed = 1.5F;
        boolean air, replaceable, solid = true, water;
        ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        /** Everything of that block's properties but its id. */
        public static Properties ofFullCopy(Block base) {
            Properties from = base.properties(), copy = new Properties();
            copy.destroySpeed = from.destroySpeed; copy.air = from.air; copy.replaceable = from.replaceable;
            copy.solid = from.solid; copy.water = from.water;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties strength(float destroySpeed) { this.destroySpeed = destroySpeed; return this; }
        /** Not a full solid cube, like plants, vines and torches. */
        public Properties noCollision() { solid = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; replaceable = true; solid = false; destroySpeed = 0; return this; }
        public Properties water() { water = true; replaceable = true; solid = false; destroySpeed = 100; return this; }

        public float destroySpeed() { return destroySpeed; }
        public boolean isAir() { return air; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isSolid() { return solid; }
        public boolean isWater() { return water; }
        public ResourceKey<Block> id() { return id; }
    }
}
