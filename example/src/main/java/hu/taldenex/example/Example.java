/*
 * The README's example: does the host's part and no more. It loads the mods through the stand-in
 * loader and prints what each registered, starts the client side once and prints the pirate
 * renderer's textures as loaded; given a world folder, a seed, a spawn radius in chunks
 * and a number of ticks, it then starts a server on that world, generates the spawn area, ticks,
 * prints the counters and the Overworld's queue metrics, and stops.
 */
package hu.taldenex.example;

import hu.taldenex.quark.QuarkNative;
import hu.taldenex.quark.QuarkPending;
import hu.taldenex.quark.QuarkWorldFeature;
import hu.taldenex.reccomplex.PrefabPlacement;
import hu.taldenex.reccomplex.SourceDecoration;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public final class Example {
    private Example() {}

    public static void main(String[] args) {
        for (ModLoader.ModInfo mod : ModLoader.load(Dist.DEDICATED_SERVER)) {
            System.out.println("mod " + mod.modId());
            for (Registry<?> registry : BuiltInRegistries.all())
                for (ResourceKey<?> key : registry.registryKeySet())
                    if (key.identifier().namespace().equals(mod.modId())) System.out.println("  " + registry.key().identifier() + " " + key.identifier());
        }
        ModLoader.load(Dist.CLIENT);
        System.out.println("pirate renderer");
        for (Identifier texture : textures(EntityRenderers.create(QuarkNative.PIRATE.get()))) System.out.println("  loaded " + texture);
        if (args.length < 4) return;
        // The stand-in applies no mixins: the host makes the call that reccomplex's mixin makes
        // where a placed feature places its feature.
        PlacedFeature.redirect = SourceDecoration::place;
        MinecraftServer server = new MinecraftServer(Path.of(args[0]), Long.parseLong(args[1]));
        server.start(Integer.parseInt(args[2]));
        for (int tick = Integer.parseInt(args[3]); tick > 0; tick--) server.tick();
        print("quark counters", QuarkWorldFeature.COUNTS);
        print("reccomplex counters", PrefabPlacement.COUNTS);
        print("overworld queue", QuarkPending.metrics(server.overworld()));
        server.stop();
    }

    /** The renderer's textures for a new render state, each loaded (a missing one is an error). */
    private static <S extends EntityRenderState> List<Identifier> textures(EntityRenderer<?, S> renderer) {
        return renderer.texturesFor(renderer.createRenderState());
    }

    private static void print(String title, Map<String, ?> values) {
        System.out.println(title);
        new TreeMap<>(values).forEach((key, value) -> System.out.println("  " + key + " = " + value));
    }
}
