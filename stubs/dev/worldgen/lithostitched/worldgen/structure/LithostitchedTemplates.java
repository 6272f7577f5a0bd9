// Stand-in for Lithostitched's compiled templates of a pool.
package dev.worldgen.lithostitched.worldgen.structure;

import com.mojang.datafixers.util.Pair;

import java.util.*;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class LithostitchedTemplates implements Iterable<StructurePoolElement> {
    private final List<Pair<StructurePoolElement, Integer>> templates = new ArrayList<>();

    public LithostitchedTemplates(List<Pair<StructurePoolElement, Integer>> rawTemplates) { templates.addAll(rawTemplates); }
    public void add(StructurePoolElement element, int weight) { templates.add(Pair.of(element, weight)); }

    public Iterator<StructurePoolElement> iterator() { return templates.stream().map(Pair::getFirst).iterator(); }

    /** Each element once, earlier the more weight it has. */
    public List<StructurePoolElement> shuffle(RandomSource random) {
        List<StructurePoolElement> weighted = new ArrayList<>();
        for (Pair<StructurePoolElement, Integer> template : templates)
            weighted.addAll(Collections.nCopies(template.getSecond(), template.getFirst()));
        Collections.shuffle(weighted, new Random(random.m_188505_()));
        return weighted.stream().distinct().toList();
    }
}
