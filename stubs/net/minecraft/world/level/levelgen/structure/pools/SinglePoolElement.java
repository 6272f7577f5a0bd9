// Stand-in for Minecraft's SinglePoolElement: its string form names its template.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement extends StructurePoolElement {
    private final String location;

    SinglePoolElement(String location) { this.location = location; }

    public String toString() { return "Single[" + location + "]"; }
}
