// Stand-in for Minecraft's StructurePoolElement.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

public abstract class StructurePoolElement {
    /** single */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> m_210531_(
            String location, Holder<StructureProcessorList> processors) {
        return projection -> new SinglePoolElement(location);
    }
}
