/* Part of the stand-in (stubs/) of the game: a kind of data an item stack may carry. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(String id, Codec<T> codec) {}
