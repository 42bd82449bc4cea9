/*
 * Loads the mods for a dedicated server through ModLoader and then checks the global registries.
 * reccomplex's natural_floor block must be the very object VillageContent holds, with no item of
 * the same name, and each codec entry must be the instance its class exposes. The three queue
 * kinds must already be taken, so registering any of them again fails.
 */
package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.taldenex.quark.QuarkPending;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** The loader constructs VillageContent, which loads FullContent. */
class ReccomplexLoadTest {
    /**
     * A handler that rejects every request and commits nothing; it is only used as the second
     * handler offered for each kind, so its behaviour never matters.
     */
    private static final QuarkPending.Handler SECOND = new QuarkPending.Handler() {
        @Override public boolean validate(ServerLevel level, QuarkPending.Request request) { return false; }
        @Override public int commit(ServerLevel level, QuarkPending.Request request) { return 0; }
    };

    @Test
    void loadRegistersEveryEntryAndTheQueueKinds() {
        // The list of mods it returns is ignored; the call must come first because every check
        // below reads registries that loading fills.
        ModLoader.load(Dist.DEDICATED_SERVER);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.parse("reccomplex:natural_floor")));
        assertSame(VillageContent.blocks.get("natural_floor").get(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("reccomplex:natural_floor")));
        assertFalse(BuiltInRegistries.ITEM.containsKey(Identifier.parse("reccomplex:natural_floor")));
        assertSame(VillageProcessor.CODEC, BuiltInRegistries.STRUCTURE_PROCESSOR.getValue(Identifier.parse("reccomplex:village")));
        // The pool element registry holds a type rather than a codec, so its codec() is what gets
        // compared.
        assertSame(GroundedPoolElement.CODEC, BuiltInRegistries.STRUCTURE_POOL_ELEMENT.getValue(Identifier.parse("reccomplex:grounded_single")).codec());
        assertSame(FullWorldFeature.CODEC, BuiltInRegistries.FEATURE_TYPE.getValue(Identifier.parse("reccomplex:original_prefabs")));
        assertSame(OriginalLoot.CODEC, BuiltInRegistries.LOOT_FUNCTION_TYPE.getValue(Identifier.parse("reccomplex:original_generator")));
        assertSame(OriginalVanillaLoot.CODEC, BuiltInRegistries.LOOT_POOL_ENTRY_TYPE.getValue(Identifier.parse("reccomplex:original_vanilla_first")));
        for (String kind : new String[] {"reccomplex:prefab", "reccomplex:natural_prefab_v2", "reccomplex:vanilla_decoration_v1"}) {
            // The test expects a kind that is already registered to make registerKind throw
            // IllegalStateException; the kind string is also the failure message, naming which
            // kind did not throw.
            assertThrows(IllegalStateException.class, () -> QuarkPending.registerKind(kind, SECOND), kind);
        }
    }
}
