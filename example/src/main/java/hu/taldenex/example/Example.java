/*
 * The README's example: does the host's part and no more. It loads the mods through the stand-in
 * loader and prints what each registered.
 */
package hu.taldenex.example;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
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
    }
}
