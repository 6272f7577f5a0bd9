// Stand-in for Minecraft's Registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.*;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

public final class Registries {
    /** TEMPLATE_POOL */
    public static final ResourceKey<Registry<StructureTemplatePool>> f_256948_ =
            new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "worldgen/template_pool"));
    /** PROCESSOR_LIST */
    public static final ResourceKey<Registry<StructureProcessorList>> f_257011_ =
            new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "worldgen/processor_list"));
}
