/* Part of the stand-in (stubs/) of the game: a loot table, read from data/NS/loot_table/PATH.json on the class path. */
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public final class LootTable implements Validatable {
    public static final LootTable EMPTY = new LootTable(List.of(), Optional.empty());
    private static final Map<Identifier, LootTable> LOADED = new ConcurrentHashMap<>();

    /**
     * type and random_sequence are read and discarded here; the game keeps both on the table.
     */
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.<LootTable>mapCodec(instance -> instance.group(
            LootPool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(table -> table.pools),
            LootItemFunction.ROOT_CODEC.optionalFieldOf("functions").forGetter(table -> table.functions),
            Codec.STRING.optionalFieldOf("type", "minecraft:generic").forGetter(table -> "minecraft:generic"),
            Codec.STRING.optionalFieldOf("random_sequence", "").forGetter(table -> "")
    ).apply(instance, (pools, functions, type, sequence) -> new LootTable(pools, functions))).codec();

    /** A table by its id, or one given inline. */
    public static final Codec<Holder<LootTable>> CODEC = Codec.of(new Codec.Decoder<>() {
        @Override public <T> DataResult<Holder<LootTable>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> id = ops.getStringValue(input);
            // An id loads the class path file, or the empty table, at decode, not the game's loot
            // table registry.
            if (id.isSuccess()) return DataResult.success(new Holder.Reference<>(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(id.getOrThrow())), byId(Identifier.parse(id.getOrThrow()))));
            return DIRECT_CODEC.parse(ops, input).map(Holder::direct);
        }
    }, new Codec.Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Holder<LootTable> value) {
            return value.unwrapKey().map(key -> DataResult.success(ops.createString(key.identifier().toString()))).orElseGet(() -> DIRECT_CODEC.encodeStart(ops, value.value()));
        }
    });

    private final List<LootPool> pools;
    private final Optional<Holder<LootItemFunction>> functions;

    private LootTable(List<LootPool> pools, Optional<Holder<LootItemFunction>> functions) { this.pools = pools; this.functions = functions; }

    /** The table of that id, read once; the empty table when there is no such file. */
    public static LootTable byId(Identifier id) {
        return LOADED.computeIfAbsent(id, key -> {
            try (InputStream input = LootTable.class.getClassLoader().getResourceAsStream("data/" + key.namespace() + "/loot_table/" + key.path() + ".json")) {
                if (input == null) return EMPTY;
                return DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))).getOrThrow();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) { return getRandomItems(params, RandomSource.create(seed)); }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        LootContext context = new LootContext(params, random);
        ObjectArrayList<ItemStack> result = new ObjectArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(stack -> {
            ItemStack finished = functions.isPresent() ? functions.get().value().apply(stack, context) : stack;
            // Stacks go in whole here; the game splits any stack above its item's maximum stack
            // size into several.
            if (!finished.isEmpty()) result.add(finished);
        }, context);
        return result;
    }

    @Override public void validate(ValidationContext context) {
        // Only pool entries are validated; the game also validates pool rolls, conditions and
        // functions and the table's functions.
        for (int i = 0; i < pools.size(); i++) for (var entry : pools.get(i).entries()) entry.validate(context.forChild("pools[" + i + "]"));
    }
}
