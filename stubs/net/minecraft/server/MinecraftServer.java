// Stand-in for Minecraft's MinecraftServer: its registries.
package net.minecraft.server;

import java.util.Map;

import net.minecraft.core.*;
import net.minecraft.resources.ResourceKey;

public record MinecraftServer(Map<ResourceKey<?>, Registry<?>> registries) {
    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return new RegistryAccess.Frozen() {
            @SuppressWarnings("unchecked")
            public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
                return (Registry<E>) registries.get(key);
            }
        };
    }
}
