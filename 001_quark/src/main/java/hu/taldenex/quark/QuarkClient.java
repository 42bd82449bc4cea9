/*
 * Client-only renderer setup for the pirate mob. When entity renderers are registered, the pirate
 * type gets a skeleton renderer that always uses the mod's own body texture and draws a second
 * clothing layer over it.
 */
package hu.taldenex.quark;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.layers.SkeletonClothingLayer;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = QuarkNative.MOD_ID, value = Dist.CLIENT)
public final class QuarkClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(QuarkNative.PIRATE.get(), PirateRenderer::new);
    }

    private static final class PirateRenderer extends SkeletonRenderer {
        PirateRenderer(EntityRendererProvider.Context context) {
            super(context);
            // The stray's outer model layer is drawn with the mod's overlay texture, so the
            // clothing becomes a slightly larger shell around the skeleton body.
            addLayer(new SkeletonClothingLayer(this, context.getModelSet(),
                    ModelLayers.STRAY_OUTER_LAYER, QuarkNative.id("textures/entity/pirate_overlay.png")));
        }

        @Override
        public Identifier getTextureLocation(SkeletonRenderState state) {
            // The render state is ignored, so every pirate looks the same whatever its pose or
            // condition.
            return QuarkNative.id("textures/entity/pirate.png");
        }
    }
}
