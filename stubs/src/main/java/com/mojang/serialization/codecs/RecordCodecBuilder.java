/* Part of the stand-in (stubs/) of the game's libraries: builds an object codec from its fields. */
package com.mojang.serialization.codecs;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;

/** One field of the object O: how it is read and how it is taken from an O. */
public final class RecordCodecBuilder<O, F> {
    final MapCodec<F> codec;
    final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) { this.codec = codec; this.getter = getter; }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /**
     * Only groups of one, four or five fields exist here, whereas the library's Instance has group
     * overloads for one to sixteen fields.
     */
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) { return new P1<>(a); }
        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) { return new P4<>(a, b, c, d); }
        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) { return new P5<>(a, b, c, d, e); }
    }

    public interface Function4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    public interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    public record P1<O, A>(RecordCodecBuilder<O, A> a) {
        public <B, C, D, E> P5<O, A, B, C, D, E> and(P4<O, B, C, D, E> rest) { return new P5<>(a, rest.a(), rest.b(), rest.c(), rest.d()); }
    }
    public record P4<O, A, B, C, D>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<A, B, C, D, O> constructor) {
            return build(values -> constructor.apply((A) values[0], (B) values[1], (C) values[2], (D) values[3]), a, b, c, d);
        }
    }
    public record P5<O, A, B, C, D, E>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<A, B, C, D, E, O> constructor) {
            return build(values -> constructor.apply((A) values[0], (B) values[1], (C) values[2], (D) values[3], (E) values[4]), a, b, c, d, e);
        }
    }

    /** Reads every field, then makes the object of their values; writes each field from the object. */
    private static <O> RecordCodecBuilder<O, O> build(Function<Object[], O> constructor, RecordCodecBuilder<?, ?>... fields) {
        return new RecordCodecBuilder<>(new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    DataResult<?> value = fields[i].codec.decode(ops, input);
                    // Decoding stops at the first failing field and reports only its error,
                    // whereas the library's builder joins the errors of every failing field.
                    if (!value.isSuccess()) return DataResult.error(value.error().orElseThrow());
                    values[i] = value.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }
            @Override public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<?, ?> field : fields) {
                    DataResult<Map<String, T>> written = encodeField(field, value, ops, out);
                    // Encoding likewise stops at the first failing field, whereas the library's
                    // builder encodes the rest and gathers their errors.
                    if (!written.isSuccess()) return written;
                }
                return DataResult.success(out);
            }
        }, Function.identity());
    }

    @SuppressWarnings("unchecked")
    private static <O, F, T> DataResult<Map<String, T>> encodeField(RecordCodecBuilder<?, ?> field, O value, DynamicOps<T> ops, Map<String, T> out) {
        RecordCodecBuilder<O, F> typed = (RecordCodecBuilder<O, F>) field;
        return typed.codec.encode(typed.getter.apply(value), ops, out);
    }
}
