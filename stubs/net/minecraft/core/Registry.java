// Stand-in for Minecraft's Registry.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.*;

public interface Registry<T> {
    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** get */
    T m_7745_(ResourceLocation id);

    /** getHolderOrThrow */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);
}
