/* Part of the stand-in (stubs/) of the game's libraries: a codec for the fields of one object. */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * Fields arrive as a plain Map and results come wrapped in DataResult, whereas the library's
     * MapCodec decodes a MapLike and encodes into a RecordBuilder that it returns.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value.get()); }
            @Override public <T> DataResult<Map<String, T>> encode(A ignored, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) { return self.decode(ops, input).map(to); }
            @Override public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> out) { return self.encode(from.apply(value), ops, out); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }

    /** The object as a whole value: a map of its fields. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(new Codec.Decoder<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> map = ops.getMap(input);
                return map.isSuccess() ? self.decode(ops, map.getOrThrow()) : DataResult.error(map.error().orElseThrow());
            }
        }, new Codec.Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        });
    }
}
