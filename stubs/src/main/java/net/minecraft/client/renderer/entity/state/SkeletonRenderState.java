/* Part of the stand-in (stubs/) of the game's client: what a skeleton is drawn from. */
package net.minecraft.client.renderer.entity.state;

public class SkeletonRenderState extends EntityRenderState {
    public boolean isAggressive;
}
