/*
 * Loads the mod for the client side, builds the renderer registered for QuarkNative.PIRATE and
 * checks the textures it reports for a fresh and an aggressive skeleton state, then checks that
 * its first layer is the skeleton clothing layer.
 */
package hu.taldenex.quark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.layers.SkeletonClothingLayer;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** On a client the loader registers QuarkClient's pirate renderer, and its textures load. */
class QuarkClientTest {
    @Test
    @SuppressWarnings("unchecked")
    void pirateRendererDrawsTheModsBodyAndClothingTextures() {
        ModLoader.load(Dist.CLIENT);
        // EntityRenderers.create gives a wildcard-typed renderer, so the unchecked cast is what
        // lets the test create and pass SkeletonRenderState values.
        EntityRenderer<?, SkeletonRenderState> renderer = (EntityRenderer<?, SkeletonRenderState>) EntityRenderers.create(QuarkNative.PIRATE.get());
        SkeletonRenderState aggressive = renderer.createRenderState();
        // Setting isAggressive makes this state differ from a fresh one, so the two asserts below
        // compare unlike states.
        aggressive.isAggressive = true;
        List<Identifier> textures = List.of(Identifier.parse("quark:textures/entity/pirate.png"), Identifier.parse("quark:textures/entity/pirate_overlay.png"));
        // texturesFor loads each texture and fails on a missing one; the state changes nothing.
        assertEquals(textures, renderer.texturesFor(renderer.createRenderState()));
        assertEquals(textures, renderer.texturesFor(aggressive));
        // The clothing layer must come first in the layer list, not merely be present.
        assertEquals(SkeletonClothingLayer.class, renderer.layers().getFirst().getClass());
    }
}
