/* Part of the stand-in (stubs/) of the game: a piece of plain text. */
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

public record Component(String getString) {
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::new, Component::getString);

    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }
}
