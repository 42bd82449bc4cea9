/* Part of the stand-in (stubs/) of the game's client: the model layers that the mods draw with. */
package net.minecraft.client.model.geom;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    private ModelLayers() {}

    public static final ModelLayerLocation SKELETON = new ModelLayerLocation(Identifier.parse("skeleton"), "main");
    public static final ModelLayerLocation STRAY_OUTER_LAYER = new ModelLayerLocation(Identifier.parse("stray"), "outer");

    static final Set<ModelLayerLocation> ALL = Set.of(SKELETON, STRAY_OUTER_LAYER);
}
