/* Part of the stand-in (stubs/) of the game's client: a skeleton's clothing, an outer model layer with its texture. */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;

public class SkeletonClothingLayer<S extends SkeletonRenderState> extends RenderLayer<S> {
    private final ModelLayerLocation model;
    private final Identifier texture;

    public SkeletonClothingLayer(EntityRenderer<?, S> parent, EntityModelSet models, ModelLayerLocation layer, Identifier texture) {
        this.model = models.bakeLayer(layer);
        this.texture = texture;
    }

    public ModelLayerLocation model() { return model; }
    @Override public Identifier texture() { return texture; }
}
