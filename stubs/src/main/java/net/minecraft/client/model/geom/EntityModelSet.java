/* Part of the stand-in (stubs/) of the game's client: the entity model layers the client knows. */
package net.minecraft.client.model.geom;

public final class EntityModelSet {
    /** The layer, once it is known to exist; the stand-in draws nothing, so a model is its layer's name. */
    public ModelLayerLocation bakeLayer(ModelLayerLocation layer) {
        if (!ModelLayers.ALL.contains(layer)) throw new IllegalArgumentException("No model for layer " + layer);
        return layer;
    }
}
