/* Part of the stand-in (stubs/) of the game's libraries: reads and builds one serialized format. */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createString(String value);
    T createNumeric(Number value);
    T createBoolean(boolean value);
    T createList(List<T> values);
    T createMap(Map<String, T> values);
    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<List<T>> getList(T input);
    /** Keys in the input's order. */
    DataResult<Map<String, T>> getMap(T input);
    /** The same value as raw input, for codecs that keep their input whole. */
    default <U> U convertTo(DynamicOps<U> target, T input) {
        // This stub gives convertTo a default body that tries map, list, boolean, number and then
        // string in turn, falling back to empty(); the library leaves convertTo to each ops
        // implementation.
        if (target == this) { @SuppressWarnings("unchecked") U same = (U) input; return same; }
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            java.util.LinkedHashMap<String, U> out = new java.util.LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> out.put(key, convertTo(target, value)));
            return target.createMap(out);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) return target.createList(list.getOrThrow().stream().map(value -> convertTo(target, value)).toList());
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) return target.createBoolean(bool.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return target.createNumeric(number.getOrThrow());
        DataResult<String> string = getStringValue(input);
        return string.isSuccess() ? target.createString(string.getOrThrow()) : target.empty();
    }
}
