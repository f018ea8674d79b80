// Stand-in for Minecraft's Registry: a map from identifier to entry; an identifier is registered once.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<Identifier, T> entries = new HashMap<>();

    public static <T, V extends T> V register(Registry<T> registry, ResourceKey<T> key, V value) {
        if (registry.entries.putIfAbsent(key.location(), value) != null) {
            throw new IllegalStateException("Duplicate registration: " + key.location());
        }

        return value;
    }

    public T getValue(Identifier id) {
        return entries.get(id);
    }
}
