/*
 * Loads the mod as a dedicated server and checks, by identifier, that the feature codec, the
 * pirate entity type and two ticket types are registered. It also checks that the pirate gets its
 * default maximum health, that rose quartz resolves to the biomesoplenty block, and that quark's
 * three queue kinds can't be registered again.
 */
package hu.taldenex.quark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** The loader constructs QuarkNative and fills the registries. */
class QuarkLoadTest {
    /**
     * A handler that always refuses and writes nothing; it serves only as the second registration,
     * which must throw for each of quark's kinds.
     */
    private static final QuarkPending.Handler SECOND = new QuarkPending.Handler() {
        @Override public boolean validate(ServerLevel level, QuarkPending.Request request) { return false; }
        @Override public int commit(ServerLevel level, QuarkPending.Request request) { return 0; }
    };

    @Test
    void loadRegistersEveryEntryAndTheQueueKinds() {
        ModLoader.load(Dist.DEDICATED_SERVER);
        assertSame(QuarkWorldFeature.CODEC, BuiltInRegistries.FEATURE_TYPE.getValue(Identifier.parse("quark:retained_world")));
        assertSame(QuarkNative.PIRATE.get(), BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("quark:pirate")));
        // The pending-generation ticket has timeout 0, and the actor-readiness ticket has timeout
        // 200.
        assertEquals(0L, BuiltInRegistries.TICKET_TYPE.getValue(Identifier.parse("quark:pending_generation")).timeout());
        assertEquals(200L, BuiltInRegistries.TICKET_TYPE.getValue(Identifier.parse("quark:bootstrap_actor_readiness")).timeout());
        // The attributes come from QuarkEvents.attributes, found through its subscriber registration.
        assertEquals(20.0, DefaultAttributes.getSupplier(QuarkNative.PIRATE.get()).getBaseValue(Attributes.MAX_HEALTH));
        // The rose quartz of crystal caves comes from the mod quark needs.
        assertSame(BuiltInRegistries.BLOCK.getValue(Identifier.parse("biomesoplenty:rose_quartz_block")), QuarkWorldFeature.roseQuartz().getBlock());
        for (String kind : new String[] {"quark:dungeon", "quark:crystal", "quark:ship"}) {
            // The kind is the assertion message, so a failure names the kind that was accepted
            // twice.
            assertThrows(IllegalStateException.class, () -> QuarkPending.registerKind(kind, SECOND), kind);
        }
    }
}
