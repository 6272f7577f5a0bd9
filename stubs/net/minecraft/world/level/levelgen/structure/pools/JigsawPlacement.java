// Stand-in for Minecraft's JigsawPlacement: its Placer places the pool's first candidate.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;

public class JigsawPlacement {
    public static final class Placer {
        private final List<? super PoolElementStructurePiece> pieces;
        private final RandomSource random;

        public Placer(List<? super PoolElementStructurePiece> pieces, RandomSource random) {
            this.pieces = pieces;
            this.random = random;
        }

        /** tryPlacingChildren */
        public void m_227264_(StructureTemplatePool pool) {
            List<StructurePoolElement> candidates = pool.m_227362_(random);
            if (!candidates.isEmpty()) pieces.add(new PoolElementStructurePiece(candidates.get(0)));
        }
    }
}
