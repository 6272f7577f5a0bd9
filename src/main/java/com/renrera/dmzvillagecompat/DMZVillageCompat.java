/*
 * Injects a Capsule Corp pool element into selected village house template pools when the server
 * is about to start, then steers jigsaw generation so that Capsule Corp is tried first and at most
 * two are placed per village. onServerAboutToStart finds the matching pools and writes the element
 * into both the expanded element list and the raw weighted list by reflection. It records each
 * pool it touches, and each Lithostitched template object, in identity sets. The mixins call
 * beginVillageGeneration when a generator is built, recordPlacedPiece for each accepted piece, and
 * the prioritize methods after shuffling. These calls share a per-thread placement counter and the
 * enabled flag set at startup.
 */
package com.renrera.dmzvillagecompat;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds Capsule Corporation to every supported village house pool.
 */
@Mod(DMZVillageCompat.MOD_ID)
public final class DMZVillageCompat {
    public static final String MOD_ID = "dmzvillagecompat";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Matched by substring against an element's toString, so any element whose text contains
     * "dragonminez:cc_villager" counts as Capsule Corp.
     */
    private static final ResourceLocation CAPSULE_CORP =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "cc_villager");
    /**
     * Copies put in the expanded list, and the raw pair weight, per pool: ctov pools get 20 and
     * minecraft-namespace pools get 2.
     */
    private static final int CTOV_EXTRA_WEIGHT = 20;
    private static final int BETTER_VILLAGE_EXTRA_WEIGHT = 2;
    /**
     * Once the per-thread counter reaches this value, Capsule Corp candidates are dropped from
     * shuffled lists.
     */
    private static final int MAX_CAPSULE_CORPS_PER_VILLAGE = 2;
    /**
     * Identity-based sets match by reference, so only the exact pool and template instances
     * recorded at startup count, whatever their equals does.
     */
    private static final Set<StructureTemplatePool> GUARANTEED_POOLS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<Object> GUARANTEED_LITHOSTITCHED_TEMPLATES =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Counts Capsule Corp pieces placed in the current generation run. It is kept per thread so
     * that concurrent worldgen threads keep separate counts, and beginVillageGeneration resets it.
     */
    private static final ThreadLocal<Integer> CAPSULES_PLACED = ThreadLocal.withInitial(() -> 0);
    /**
     * Written on the server-start thread and read from worldgen threads. It is true only when at
     * least one pool or template object was recorded.
     */
    private static volatile boolean enabled;

    /**
     * Returns the shuffled list untouched for unrecorded pools. Otherwise it returns a copy in
     * which Capsule Corp is moved to the front if none has been placed yet, removed once the cap
     * is reached, or left in shuffled order when exactly one has been placed.
     */
    public static List<StructurePoolElement> prioritizeGuaranteedCapsule(StructureTemplatePool pool,
                                                                         List<StructurePoolElement> shuffled) {
        if (!enabled || !GUARANTEED_POOLS.contains(pool)) return shuffled;
        // Works on a copy, so the caller's list is never changed.
        List<StructurePoolElement> candidates = new ArrayList<>(shuffled);
        if (CAPSULES_PLACED.get() >= MAX_CAPSULE_CORPS_PER_VILLAGE)
            candidates.removeIf(DMZVillageCompat::isCapsuleCorp);
        else if (CAPSULES_PLACED.get() == 0) prioritizeCapsule(candidates);
        return candidates;
    }

    /**
     * Same rule as prioritizeGuaranteedCapsule, keyed on the Lithostitched template object passed
     * in by the mixin instead of on the pool.
     */
    public static List<StructurePoolElement> prioritizeLithostitchedCapsule(Object templates,
                                                                            List<StructurePoolElement> shuffled) {
        if (!enabled || !GUARANTEED_LITHOSTITCHED_TEMPLATES.contains(templates)) return shuffled;
        List<StructurePoolElement> prioritized = new ArrayList<>(shuffled);
        if (CAPSULES_PLACED.get() >= MAX_CAPSULE_CORPS_PER_VILLAGE)
            prioritized.removeIf(DMZVillageCompat::isCapsuleCorp);
        else if (CAPSULES_PLACED.get() == 0) prioritizeCapsule(prioritized);
        return prioritized;
    }

    /**
     * Moves only the first Capsule Corp entry to index 0 and keeps the order of the rest, for
     * example [A, CC, B, CC] becomes [CC, A, B, CC]. A list without one is left unchanged.
     */
    private static void prioritizeCapsule(List<StructurePoolElement> shuffled) {
        for (int index = 0; index < shuffled.size(); index++) {
            if (isCapsuleCorp(shuffled.get(index))) {
                if (index > 0) shuffled.add(0, shuffled.remove(index));
                return;
            }
        }
    }

    /**
     * Called with each piece the jigsaw placer accepts; values that are not a
     * PoolElementStructurePiece are ignored.
     */
    public static void recordPlacedPiece(Object value) {
        if (!enabled || !(value instanceof PoolElementStructurePiece piece)) return;
        if (isCapsuleCorp(piece.m_209918_())) CAPSULES_PLACED.set(CAPSULES_PLACED.get() + 1);
    }

    /**
     * Resets only the current thread's count. It must run before each village's pieces are
     * recorded, or the count carries over from the previous structure.
     */
    public static void beginVillageGeneration() {
        CAPSULES_PLACED.set(0);
    }

    /**
     * Compares by text, so it matches the element instance built at startup as well as any Capsule
     * Corp entries that were already there.
     */
    private static boolean isCapsuleCorp(StructurePoolElement element) {
        return element.toString().contains(CAPSULE_CORP.toString());
    }

    /**
     * Holds Forge-bus listeners for this mod.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        /**
         * Injects Capsule Corp into supported house pools before worldgen begins.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onServerAboutToStart(ServerAboutToStartEvent event) {
            // If neither mod is loaded, the sets are cleared and the flag stays false, so every
            // hook returns its input unchanged.
            boolean ctovLoaded = ModList.get().isLoaded("ctov");
            boolean betterVillageLoaded = ModList.get().isLoaded("bettervillage");
            if (!ctovLoaded && !betterVillageLoaded) {
                enabled = false;
                GUARANTEED_POOLS.clear();
                GUARANTEED_LITHOSTITCHED_TEMPLATES.clear();
                LOGGER.info("Neither CTOV nor Better Villages is loaded; village compatibility is disabled.");
                return;
            }

            // Reads the template pool and processor list registries through the server, then
            // builds one rigid Capsule Corp element using the processor list keyed
            // minecraft:empty. That one instance is shared by every pool.
            Registry<StructureTemplatePool> pools = event.getServer().m_206579_()
                    .m_175515_(Registries.f_256948_);
            Registry<StructureProcessorList> processors = event.getServer().m_206579_()
                    .m_175515_(Registries.f_257011_);
            Holder<StructureProcessorList> empty = processors.m_246971_(ResourceKey.m_135785_(
                    Registries.f_257011_,
                    ResourceLocation.fromNamespaceAndPath("minecraft", "empty")));
            StructurePoolElement capsuleCorp = StructurePoolElement
                    .m_210531_(CAPSULE_CORP.toString(), empty)
                    .apply(StructureTemplatePool.Projection.RIGID);

            // Disables the hooks and drops earlier state before the pools are rewritten, so a
            // later server start in the same process begins from nothing.
            enabled = false;
            GUARANTEED_POOLS.clear();
            GUARANTEED_LITHOSTITCHED_TEMPLATES.clear();
            int injectedPools = 0;
            int addedEntries = 0;
            int lithostitchedPools = 0;
            for (ResourceLocation poolId : pools.m_6566_()) {
                if (!isSupportedHousePool(poolId, ctovLoaded, betterVillageLoaded)) continue;
                StructureTemplatePool pool = pools.m_7745_(poolId);
                if (pool == null) continue;
                // For example, ctov:village/plains/house gets 20 copies and
                // minecraft:village/plains/houses gets 2.
                int targetWeight = poolId.m_135827_().equals("minecraft")
                        ? BETTER_VILLAGE_EXTRA_WEIGHT : CTOV_EXTRA_WEIGHT;
                // The list is edited in place because expandedTemplates returns the pool's own
                // field. It holds one entry per unit of weight, so adding targetWeight copies
                // after removing old ones gives exactly that weight without stacking.
                ObjectArrayList<StructurePoolElement> templates = expandedTemplates(pool);
                templates.removeIf(DMZVillageCompat::isCapsuleCorp);
                for (int i = 0; i < targetWeight; i++) {
                    templates.add(capsuleCorp);
                    addedEntries++;
                }
                // Keeps the raw weighted pairs in step with the expanded list by leaving a single
                // pair that has the same weight.
                ensureRawTemplateWeight(pool, capsuleCorp, targetWeight);
                GUARANTEED_POOLS.add(pool);
                // Only ctov pools also have their Lithostitched compiled templates updated, always
                // with the ctov weight. A failure there is logged and only skips the counter.
                if (ctovLoaded && poolId.m_135827_().equals("ctov")
                        && addToLithostitchedPool(pool, capsuleCorp, CTOV_EXTRA_WEIGHT))
                    lithostitchedPools++;
                injectedPools++;
            }
            enabled = !GUARANTEED_POOLS.isEmpty() || !GUARANTEED_LITHOSTITCHED_TEMPLATES.isEmpty();
            LOGGER.info("Enabled guaranteed DragonMineZ Capsule Corp generation for {} village house pools "
                            + "(added {} entries, {} Lithostitched weighted pools; Better Villages extra weight {}, "
                            + "CTOV extra weight {}, maximum {} per village).",
                    injectedPools, addedEntries, lithostitchedPools,
                    BETTER_VILLAGE_EXTRA_WEIGHT, CTOV_EXTRA_WEIGHT, MAX_CAPSULE_CORPS_PER_VILLAGE);
        }

        /**
         * Calls getLithostitchedTemplates on the pool reflectively and, if the returned iterable
         * holds no Capsule Corp element, calls its add(element, weight). The object is recorded
         * for prioritizeLithostitchedCapsule whether or not something was added. Any reflective
         * failure, including a missing method, returns false without recording.
         */
        private static boolean addToLithostitchedPool(
                StructureTemplatePool pool, StructurePoolElement capsuleCorp, int weight) {
            try {
                Object templates = pool.getClass().getMethod("getLithostitchedTemplates").invoke(pool);
                int existingWeight = 0;
                if (templates instanceof Iterable<?> iterable) for (Object element : iterable)
                    if (element instanceof StructurePoolElement poolElement && isCapsuleCorp(poolElement)) {
                        existingWeight = weight;
                        break;
                    }
                // existingWeight serves as a found flag: an entry that is already present is left
                // as it is.
                if (existingWeight == 0)
                    templates.getClass().getMethod("add", StructurePoolElement.class, int.class)
                            .invoke(templates, capsuleCorp, weight);
                GUARANTEED_LITHOSTITCHED_TEMPLATES.add(templates);
                return true;
            } catch (ReflectiveOperationException exception) {
                LOGGER.error("Unable to update Lithostitched's compiled template pool", exception);
                return false;
            }
        }

        /**
         * Scans StructureTemplatePool's declared List fields for the first non-empty one whose
         * first entry is a Pair, then replaces its Capsule Corp pairs with one (capsuleCorp,
         * weight) pair. Empty lists are skipped, so a pool whose raw list is empty ends in the
         * final exception.
         */
        private static void ensureRawTemplateWeight(StructureTemplatePool pool,
                                                    StructurePoolElement capsuleCorp, int weight) {
            // The raw weighted template list is the List field whose entries are Pairs.
            for (Field field : StructureTemplatePool.class.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(pool);
                    if (!(value instanceof List<?> values) || values.isEmpty()
                            || !(values.get(0) instanceof Pair)) continue;
                    @SuppressWarnings("unchecked")
                    List<Pair<StructurePoolElement, Integer>> rawTemplates =
                            (List<Pair<StructurePoolElement, Integer>>) value;
                    // Copied before clearing, since rawTemplates.clear() would otherwise empty the
                    // source of the new contents.
                    List<Pair<StructurePoolElement, Integer>> mutableTemplates =
                            new ArrayList<>(rawTemplates);
                    mutableTemplates.removeIf(
                            templateEntry -> isCapsuleCorp(templateEntry.getFirst()));
                    mutableTemplates.add(Pair.of(capsuleCorp, weight));
                    // Edits the list in place when it is mutable. An immutable list raises
                    // UnsupportedOperationException, and the field is then overwritten with the
                    // new copy.
                    try {
                        rawTemplates.clear();
                        rawTemplates.addAll(mutableTemplates);
                    } catch (UnsupportedOperationException exception) {
                        try {
                            field.set(pool, mutableTemplates);
                        } catch (IllegalAccessException inaccessible) {
                            throw new IllegalStateException(
                                    "Unable to replace raw structure pool templates", inaccessible);
                        }
                    }
                    return;
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException("Unable to access raw structure pool templates", exception);
                }
            }
            throw new IllegalStateException("Unable to find raw structure pool templates");
        }

        /**
         * Examples: ctov:village/plains/house and ctov:village/x/houses pass;
         * minecraft:village/plains/houses passes only with bettervillage loaded;
         * minecraft:village/plains/streets and any other namespace fail.
         */
        private static boolean isSupportedHousePool(ResourceLocation id, boolean ctovLoaded,
                                                    boolean betterVillageLoaded) {
            String path = id.m_135815_();
            if (ctovLoaded && id.m_135827_().equals("ctov"))
                return path.startsWith("village/") && (path.endsWith("/house") || path.endsWith("/houses"));
            if (betterVillageLoaded && id.m_135827_().equals("minecraft"))
                return path.matches("village/(plains|desert|savanna|snowy|taiga)/houses");
            return false;
        }

        /**
         * Returns the pool's own first ObjectArrayList-typed field rather than a copy, so callers
         * edit the pool directly. It throws if no such field is declared.
         */
        private static ObjectArrayList<StructurePoolElement> expandedTemplates(StructureTemplatePool pool) {
            for (Field field : StructureTemplatePool.class.getDeclaredFields())
                if (ObjectArrayList.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        @SuppressWarnings("unchecked")
                        ObjectArrayList<StructurePoolElement> templates =
                                (ObjectArrayList<StructurePoolElement>) field.get(pool);
                        return templates;
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(
                                "Unable to access the expanded structure pool templates", exception);
                    }
                }
            throw new IllegalStateException("Unable to find the expanded structure pool templates");
        }
    }
}
