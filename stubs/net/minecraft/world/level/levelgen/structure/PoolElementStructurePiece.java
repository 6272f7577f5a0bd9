// Stand-in for Minecraft's PoolElementStructurePiece: m_209918_ is getElement.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public record PoolElementStructurePiece(StructurePoolElement m_209918_) {
}
