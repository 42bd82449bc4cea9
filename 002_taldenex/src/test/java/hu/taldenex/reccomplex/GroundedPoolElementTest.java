/*
 * Decodes a JSON template pool element of type reccomplex:grounded_single through
 * StructurePoolElement.CODEC. It checks that the element gets the mod's registered GROUNDED type
 * and keeps ground_level_delta up to 128, and that 129 fails to decode.
 */
package hu.taldenex.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

/** A template pool element of type reccomplex:grounded_single, decoded by its element_type. */
class GroundedPoolElementTest {
    /**
     * Every field but ground_level_delta is fixed, so a failure can only come from the delta.
     */
    static DataResult<StructurePoolElement> decode(int delta) {
        return StructurePoolElement.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"element_type\": \"reccomplex:grounded_single\", "
                + "\"location\": \"reccomplex:ruins/stone_hut\", \"processors\": {\"processors\": []}, \"projection\": \"rigid\", \"ground_level_delta\": " + delta + "}"));
    }

    @Test
    void decodesItsGroundLevelDeltaUpTo128() {
        // Loading the mod registers the element type, which must happen before the codec can
        // decode it.
        ModLoader.load(Dist.DEDICATED_SERVER);
        StructurePoolElement element = decode(128).getOrThrow();
        assertSame(VillageContent.GROUNDED.get(), element.getType());
        assertEquals(128, ((SinglePoolElement) element).getGroundLevelDelta());
        // 129 fails while 128 decodes, so 128 is the largest accepted delta.
        assertFalse(decode(129).isSuccess());
    }
}
