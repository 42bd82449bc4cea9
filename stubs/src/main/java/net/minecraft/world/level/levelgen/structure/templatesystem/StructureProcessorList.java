/* Part of the stand-in (stubs/) of the game: processors applied in order; given inline or by the id of data/NS/worldgen/processor_list/PATH.json. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record StructureProcessorList(List<StructureProcessor> list) {
    public static final Codec<StructureProcessor> PROCESSOR_CODEC = BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec().dispatch("processor_type", StructureProcessor::codec, codec -> codec);
    public static final Codec<StructureProcessorList> DIRECT_CODEC = PROCESSOR_CODEC.listOf().fieldOf("processors").xmap(StructureProcessorList::new, StructureProcessorList::list).codec();

    public static final Codec<Holder<StructureProcessorList>> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<Holder<StructureProcessorList>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> id = ops.getStringValue(input);
            if (!id.isSuccess()) return DIRECT_CODEC.parse(ops, input).map(Holder::direct);
            Identifier key = Identifier.parse(id.getOrThrow());
            // Each id is read afresh from the class path on every decode, where the game looks it
            // up among loaded processor lists.
            try (InputStream stream = StructureProcessorList.class.getClassLoader().getResourceAsStream("data/" + key.namespace() + "/worldgen/processor_list/" + key.path() + ".json")) {
                if (stream == null) return DataResult.error("Unknown processor list " + key);
                return DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
                        .map(list -> new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.parse("worldgen/processor_list")), key), list));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Holder<StructureProcessorList> value) {
            return value.unwrapKey().map(key -> DataResult.success(ops.createString(key.identifier().toString()))).orElseGet(() -> DIRECT_CODEC.encodeStart(ops, value.value()));
        }
    });
}
