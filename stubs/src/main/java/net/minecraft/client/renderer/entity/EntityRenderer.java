/* Part of the stand-in (stubs/) of the game's client: draws a kind of entity; the stand-in draws nothing but loads each texture. */
package net.minecraft.client.renderer.entity;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final List<RenderLayer<S>> layers = new ArrayList<>();

    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract Identifier getTextureLocation(S state);
    public abstract S createRenderState();

    protected boolean addLayer(RenderLayer<S> layer) { return layers.add(layer); }

    public List<RenderLayer<S>> layers() { return List.copyOf(layers); }

    /** The body texture and each layer's texture for that state, each loaded as it would be for drawing. */
    public List<Identifier> texturesFor(S state) {
        List<Identifier> textures = new ArrayList<>();
        textures.add(getTextureLocation(state));
        for (RenderLayer<S> layer : layers) textures.add(layer.texture());
        for (Identifier texture : textures) loadTexture(texture);
        return textures;
    }

    /** Reads assets/NS/PATH from the class path; a missing or unreadable image is an error. */
    public static BufferedImage loadTexture(Identifier texture) {
        String path = "assets/" + texture.namespace() + "/" + texture.path();
        try (InputStream input = EntityRenderer.class.getClassLoader().getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing texture " + texture);
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IllegalStateException("Unreadable texture " + texture);
            return image;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
