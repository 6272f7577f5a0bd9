package com.renrera.dmzvillagecompat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.datafixers.util.Pair;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.*;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.*;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.*;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

class DMZVillageCompatTest {
    private static final String CAPSULE_CORP = "Single[dragonminez:cc_villager]";
    private final MinecraftServer server = Main.createServer(Path.of("stubs/world"));
    private final Registry<StructureTemplatePool> registry = server.m_206579_().m_175515_(Registries.f_256948_);
    private final List<StructureTemplatePool> pools =
            registry.m_6566_().stream().sorted(Comparator.comparing(Object::toString)).map(registry::m_7745_).toList();

    DMZVillageCompatTest() throws Exception {
    }

    /** Per pool: Capsule Corp's expanded copies, raw weights and Lithostitched weights. */
    private List<String> start(String... mods) throws ReflectiveOperationException {
        new ModList(Set.of(mods));
        DMZVillageCompat.ForgeEvents.onServerAboutToStart(new ServerAboutToStartEvent(server));
        List<String> found = new ArrayList<>();
        for (StructureTemplatePool pool : pools)
            found.add(Collections.frequency(pool.m_227362_(RandomSource.m_216327_(0)).stream().map(Object::toString).toList(),
                    CAPSULE_CORP) + " " + weights(pool, "rawTemplates") + weights(pool.getLithostitchedTemplates(), "templates"));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static List<?> weights(Object owner, String pairs) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(pairs);
        field.setAccessible(true);
        return ((List<Pair<?, ?>>) field.get(owner)).stream()
                .filter(pair -> pair.getFirst().toString().equals(CAPSULE_CORP)).map(Pair::getSecond).toList();
    }

    /** Starts the server as the README does; returns its log, then each village. */
    private static List<String> startServer(String mods, String... villages) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "cpw.mods.bootstraplauncher.BootstrapLauncher",
                "target/dmzvillagecompat.jar", "stubs/world", mods, "6", "7"));
        command.addAll(List.of(villages));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return List.of(output.split("\nvillage "));
    }

    private static void assertCapsuleCorpFirstAndAtMostTwo(String village) {
        List<String> pieces = List.of(village.trim().split(": |, "));
        assertTrue(pieces.get(1).equals(CAPSULE_CORP) && Collections.frequency(pieces, CAPSULE_CORP) <= 2, village);
    }

    @Test
    void withNeitherModPoolsAndHooksStayAsTheyWere() throws ReflectiveOperationException {
        assertEquals(List.of("0 [][]", "0 [][]", "0 [][]", "0 [][]"), start());
        start("ctov");
        start();
        List<StructurePoolElement> shuffled = pools.get(0).m_227362_(RandomSource.m_216327_(0));
        assertSame(shuffled, DMZVillageCompat.prioritizeGuaranteedCapsule(pools.get(0), shuffled));
        assertSame(shuffled, DMZVillageCompat.prioritizeLithostitchedCapsule(pools.get(0).getLithostitchedTemplates(), shuffled));
    }

    @Test
    void ctovHousePoolsGetWeightTwentyOnce() throws ReflectiveOperationException {
        start("ctov");
        assertEquals(List.of("20 [20][20]", "0 [][]", "0 [][]", "0 [][]"), start("ctov"));
    }

    @Test
    void betterVillagesGivesVanillaHousePoolsWeightTwo() throws ReflectiveOperationException {
        assertEquals(List.of("0 [][]", "0 [][]", "2 [2][]", "0 [][]"), start("bettervillage"));
    }

    @Test
    void capsuleCorpStaysAfterOneAndGoesAfterTwo() throws ReflectiveOperationException {
        start("ctov");
        List<StructurePoolElement> shuffled = pools.get(0).m_227362_(RandomSource.m_216327_(0));
        shuffled.sort(Comparator.comparing(element -> element.toString().equals(CAPSULE_CORP)));
        StructurePoolElement capsuleCorp = shuffled.get(shuffled.size() - 1);
        DMZVillageCompat.beginVillageGeneration();
        DMZVillageCompat.recordPlacedPiece(new PoolElementStructurePiece(capsuleCorp));
        DMZVillageCompat.recordPlacedPiece(capsuleCorp);
        assertEquals(shuffled, DMZVillageCompat.prioritizeGuaranteedCapsule(pools.get(0), shuffled));
        DMZVillageCompat.recordPlacedPiece(new PoolElementStructurePiece(capsuleCorp));
        assertFalse(DMZVillageCompat.prioritizeGuaranteedCapsule(pools.get(0), shuffled).contains(capsuleCorp));
    }

    @Test
    void withNeitherModTheServerLoadsTheModAndNoVillageHoldsCapsuleCorp() throws Exception {
        List<String> output = startServer("lithostitched", "ctov:village/plains/house", "minecraft:village/plains/houses");
        assertTrue(output.size() == 3 && output.get(0).contains("Neither CTOV nor Better Villages is loaded")
                && !String.join("", output).contains(CAPSULE_CORP), output.toString());
    }

    @Test
    void ctovAndVanillaVillagesEachBeginWithCapsuleCorpAndHoldAtMostTwo() throws Exception {
        List<String> output = startServer("ctov,lithostitched,bettervillage", "ctov:village/plains/house",
                "ctov:village/plains/house", "minecraft:village/plains/houses", "minecraft:village/plains/houses",
                "minecraft:village/plains/streets");
        assertTrue(output.size() == 6 && output.get(0).contains("(added 22 entries, 1 Lithostitched weighted pools"), output.toString());
        output.subList(1, 5).forEach(DMZVillageCompatTest::assertCapsuleCorpFirstAndAtMostTwo);
        assertFalse(output.get(5).contains(CAPSULE_CORP), output.get(5));
    }
}
