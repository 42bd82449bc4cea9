/* Part of the stand-in (stubs/) of the game's libraries: a two-way conversion of values. */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    /**
     * This stub takes the decoder first, whereas the library's Codec.of takes the encoder first.
     */
    static <A> Codec<A> of(Decoder<A> decoder, Encoder<A> encoder) {
        return new Codec<>() {
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return encoder.encode(ops, value); }
        };
    }

    interface Decoder<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }
    interface Encoder<A> { <T> DataResult<T> encode(DynamicOps<T> ops, A value); }

    Codec<String> STRING = of(new Decoder<>() {
        @Override public <T> DataResult<String> decode(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    }, new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
    });
    Codec<Integer> INT = of(new Decoder<>() {
        @Override public <T> DataResult<Integer> decode(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    }, new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Integer value) { return DataResult.success(ops.createNumeric(value)); }
    });
    Codec<Float> FLOAT = of(new Decoder<>() {
        @Override public <T> DataResult<Float> decode(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    }, new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Float value) { return DataResult.success(ops.createNumeric(value)); }
    });
    Codec<Boolean> BOOL = of(new Decoder<>() {
        @Override public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    }, new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Boolean value) { return DataResult.success(ops.createBoolean(value)); }
    });

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error("Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return of(new Decoder<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(check); }
        }, new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, A value) { return check.apply(value).flatMap(valid -> self.encodeStart(ops, valid)); }
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(new Decoder<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        }, new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, S value) { return self.encodeStart(ops, from.apply(value)); }
        });
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Decoder<>() {
            @Override public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                DataResult<List<T>> list = ops.getList(input);
                if (!list.isSuccess()) return DataResult.error(list.error().orElseThrow());
                List<A> result = new ArrayList<>();
                for (T element : list.getOrThrow()) {
                    DataResult<A> value = self.parse(ops, element);
                    if (!value.isSuccess()) return DataResult.error(value.error().orElseThrow());
                    result.add(value.getOrThrow());
                }
                return DataResult.success(List.copyOf(result));
            }
        }, new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, List<A> value) {
                List<T> result = new ArrayList<>();
                for (A element : value) {
                    DataResult<T> encoded = self.encodeStart(ops, element);
                    if (!encoded.isSuccess()) return encoded;
                    result.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(result));
            }
        });
    }

    /**
     * A codec for values of many kinds: the object holds its kind under typeKey, read with this
     * codec, and its other fields as that kind's codec reads them.
     */
    default <V> Codec<V> dispatch(String typeKey, Function<? super V, ? extends A> type, Function<? super A, ? extends MapCodec<? extends V>> codec) {
        Codec<A> self = this;
        return of(new Decoder<>() {
            @Override public <T> DataResult<V> decode(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> map = ops.getMap(input);
                if (!map.isSuccess()) return DataResult.error(map.error().orElseThrow());
                T kind = map.getOrThrow().get(typeKey);
                if (kind == null) return DataResult.error("Missing " + typeKey + " in " + input);
                DataResult<A> parsed = self.parse(ops, kind);
                if (!parsed.isSuccess()) return DataResult.error(parsed.error().orElseThrow());
                Map<String, T> fields = new java.util.LinkedHashMap<>(map.getOrThrow());
                fields.remove(typeKey);
                return codec.apply(parsed.getOrThrow()).decode(ops, fields).map(value -> (V) value);
            }
        }, new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, V value) {
                DataResult<T> kind = self.encodeStart(ops, type.apply(value));
                if (!kind.isSuccess()) return kind;
                @SuppressWarnings("unchecked") MapCodec<V> own = (MapCodec<V>) codec.apply(type.apply(value));
                Map<String, T> fields = new java.util.LinkedHashMap<>();
                fields.put(typeKey, kind.getOrThrow());
                return own.encode(value, ops, fields).map(ops::createMap);
            }
        });
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error("No key " + name + " in " + input.keySet()) : self.parse(ops, value);
            }
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).map(encoded -> { out.put(name, encoded); return out; });
            }
        };
    }

    default MapCodec<java.util.Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<java.util.Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(java.util.Optional.empty()) : self.parse(ops, value).map(java.util.Optional::of);
            }
            @Override public <T> DataResult<Map<String, T>> encode(java.util.Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                if (value.isEmpty()) return DataResult.success(out);
                return self.encodeStart(ops, value.get()).map(encoded -> { out.put(name, encoded); return out; });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        // On encoding, this stub always writes the field, even when the value equals the fallback;
        // the library's version leaves the field out in that case.
        return optionalFieldOf(name).xmap(value -> value.orElse(fallback), java.util.Optional::of);
    }
}
