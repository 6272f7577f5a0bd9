// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextLong */
    long m_188505_();

    /** create */
    static RandomSource m_216327_(long seed) { return new Random(seed)::nextLong; }
}
