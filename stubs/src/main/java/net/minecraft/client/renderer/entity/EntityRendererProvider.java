/* Part of the stand-in (stubs/) of the game's client: makes the renderer of a kind of entity. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<? super T, ?> create(Context context);

    final class Context {
        private final EntityModelSet modelSet = new EntityModelSet();

        public EntityModelSet getModelSet() { return modelSet; }
    }
}
