// Stand-in for Lithostitched's jigsaw generator: it places a pool's first candidate.
package dev.worldgen.lithostitched.worldgen.structure;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.*;

public class AlternateJigsawGenerator {
    public static class StructurePoolGenerator {
        private final List<? super PoolElementStructurePiece> pieces;
        private final RandomSource random;

        public StructurePoolGenerator(List<? super PoolElementStructurePiece> pieces, RandomSource random) {
            this.pieces = pieces;
            this.random = random;
        }

        public void findValidChildPiece(StructureTemplatePool pool) {
            List<StructurePoolElement> candidates = pool.getLithostitchedTemplates().shuffle(random);
            if (!candidates.isEmpty()) pieces.add(new PoolElementStructurePiece(candidates.get(0)));
        }
    }
}
