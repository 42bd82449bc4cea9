package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** R2, first half: FullWorldFeature queues natural prefabs in the Overworld and in the Nether. */
class NaturalPrefabQueueTest {
    @TempDir Path world;

    static long count(String name) { LongAdder adder = PrefabPlacement.COUNTS.get(name); return adder == null ? 0 : adder.sum(); }

    @Test
    void generationQueuesNaturalPrefabsInTheOverworldAndTheNether() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, 42L);
        long before = count("natural_v2_enqueued");
        server.start(3);
        try {
            long overworld = count("natural_v2_enqueued");
            assertTrue(overworld > before);
            server.getLevel(Level.NETHER).getChunkSource().addTicketAndLoadWithRadius(new TicketType(0L, 0), new ChunkPos(0, 0), 3);
            assertTrue(count("natural_v2_enqueued") > overworld);
        } finally {
            server.stop();
        }
    }
}
