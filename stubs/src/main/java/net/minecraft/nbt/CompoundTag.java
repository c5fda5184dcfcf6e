// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * String-keyed NBT map. Primitive values are kept as boxed Java values (Byte for booleans);
 * nested compounds and lists as Tags. Typed getters answer the default / empty for a missing
 * key or a value of another type.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    // ---- writes ----

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, java.util.Objects.requireNonNull(value, "value"));
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value.clone());
    }

    /** Stores a nested tag; returns the previous nested tag under the key, or null. */
    public Tag put(String key, Tag value) {
        Object prev = values.put(key, java.util.Objects.requireNonNull(value, "value"));
        return prev instanceof Tag t ? t : null;
    }

    // ---- reads with defaults ----

    public int getIntOr(String key, int def) {
        return values.get(key) instanceof Number n ? n.intValue() : def;
    }

    public long getLongOr(String key, long def) {
        return values.get(key) instanceof Number n ? n.longValue() : def;
    }

    public double getDoubleOr(String key, double def) {
        return values.get(key) instanceof Number n ? n.doubleValue() : def;
    }

    public float getFloatOr(String key, float def) {
        return values.get(key) instanceof Number n ? n.floatValue() : def;
    }

    public boolean getBooleanOr(String key, boolean def) {
        return values.get(key) instanceof Number n ? n.byteValue() != 0 : def;
    }

    public String getStringOr(String key, String def) {
        return values.get(key) instanceof String s ? s : def;
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // ---- optional reads ----

    public Optional<Long> getLong(String key) {
        return values.get(key) instanceof Number n ? Optional.of(n.longValue()) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return values.get(key) instanceof long[] a ? Optional.of(a) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    // ---- whole map ----

    public Set<String> keySet() {
        // Read-only here, unlike the game, whose keySet is the map's own live key set, so removing
        // a key through it removes the entry.
        return Collections.unmodifiableSet(values.keySet());
    }

    /** Raw value for the binary writer: a boxed primitive, String, array or Tag. */
    Object rawValue(String key) {
        return values.get(key);
    }

    /** Raw put for the binary reader. */
    void putRaw(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompoundTag other) || other.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!other.values.containsKey(e.getKey())
                    || !Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {other.values.get(e.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return h;
    }

    /**
     * Floats, doubles and shorts come out with no f, d or s suffix, and arrays as plain bracket
     * lists, unlike the game's SNBT text, which marks each kind (a long array reads as [L;1L,2L]).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(valueString(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String valueString(Object v) {
        if (v instanceof String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (v instanceof long[] a) {
            return Arrays.toString(a);
        }
        if (v instanceof int[] a) {
            return Arrays.toString(a);
        }
        if (v instanceof byte[] a) {
            return Arrays.toString(a);
        }
        if (v instanceof Byte b) {
            return b + "b";
        }
        if (v instanceof Long l) {
            return l + "L";
        }
        return String.valueOf(v);
    }
}
