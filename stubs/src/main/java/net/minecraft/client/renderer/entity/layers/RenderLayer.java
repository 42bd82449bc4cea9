/* Part of the stand-in (stubs/) of the game's client: a layer drawn over an entity with a texture of its own. */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

public abstract class RenderLayer<S extends EntityRenderState> {
    public abstract Identifier texture();
}
