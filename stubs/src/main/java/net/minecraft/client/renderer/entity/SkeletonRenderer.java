/* Part of the stand-in (stubs/) of the game's client: the skeleton's renderer. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

public class SkeletonRenderer extends EntityRenderer<AbstractSkeleton, SkeletonRenderState> {
    public SkeletonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The baked layer is dropped here, whereas the game's renderer draws with it.
        context.getModelSet().bakeLayer(ModelLayers.SKELETON);
    }

    @Override public Identifier getTextureLocation(SkeletonRenderState state) { return Identifier.parse("textures/entity/skeleton/skeleton.png"); }
    @Override public SkeletonRenderState createRenderState() { return new SkeletonRenderState(); }
}
