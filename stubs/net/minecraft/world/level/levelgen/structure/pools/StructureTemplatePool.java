// Stand-in for Minecraft's StructureTemplatePool, with Lithostitched's templates.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import dev.worldgen.lithostitched.worldgen.structure.LithostitchedTemplates;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.*;

import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    /** One entry per unit of weight of the raw pairs. */
    private final ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();
    private final LithostitchedTemplates lithostitchedTemplates;

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
        for (Pair<StructurePoolElement, Integer> pair : rawTemplates)
            for (int i = 0; i < pair.getSecond(); i++) templates.add(pair.getFirst());
        lithostitchedTemplates = new LithostitchedTemplates(rawTemplates);
    }

    /** getShuffledTemplates */
    public List<StructurePoolElement> m_227362_(RandomSource random) {
        List<StructurePoolElement> shuffled = new ObjectArrayList<>(templates);
        Collections.shuffle(shuffled, new Random(random.m_188505_()));
        return shuffled;
    }

    public LithostitchedTemplates getLithostitchedTemplates() { return lithostitchedTemplates; }

    public enum Projection { TERRAIN_MATCHING, RIGID }
}
