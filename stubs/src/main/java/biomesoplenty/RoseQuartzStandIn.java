/* Part of the stand-in (stubs/) of the other mods: a tiny mod of its own that registers biomesoplenty:rose_quartz_block, a stone-like block. */
package biomesoplenty;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;

@Mod("biomesoplenty")
public final class RoseQuartzStandIn {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "biomesoplenty");

    static {
        BLOCKS.register("rose_quartz_block", () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                .setId(ResourceKey.create(Registries.BLOCK, Identifier.parse("biomesoplenty:rose_quartz_block")))));
    }

    public RoseQuartzStandIn(FMLJavaModLoadingContext context) { BLOCKS.register(context.getModBusGroup()); }
}
