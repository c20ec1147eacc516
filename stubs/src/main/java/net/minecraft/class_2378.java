// Stand-in for Minecraft's registry (class_2378): values under their ids, in the order registered.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2378<T> {

    private final Map<class_2960, T> entries = new LinkedHashMap<>();

    void register(class_2960 id, T value) {
        entries.put(id, value);
    }

    /** The ids. */
    public Set<class_2960> method_10235() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** The id of a value, or null. */
    public class_2960 method_10221(T value) {
        return entries.entrySet().stream().filter(entry -> entry.getValue() == value)
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The value under an id, or null. */
    public T method_10223(class_2960 id) {
        // Null here; the game's entity registry returns pig.
        return entries.get(id);
    }
}
