// Stand-in for Minecraft's MappedRegistry.
package net.minecraft.core;

import java.util.*;

import net.minecraft.resources.*;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public void register(ResourceLocation id, T value) { entries.put(id, value); }
    public Set<ResourceLocation> m_6566_() { return entries.keySet(); }
    public T m_7745_(ResourceLocation id) { return entries.get(id); }

    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        if (!entries.containsKey(key.m_135782_())) throw new IllegalStateException("Missing key " + key.m_135782_());
        return new Holder.Reference<>();
    }
}
