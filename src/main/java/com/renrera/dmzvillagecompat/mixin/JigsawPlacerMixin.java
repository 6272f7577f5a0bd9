package com.renrera.dmzvillagecompat.mixin;

import com.renrera.dmzvillagecompat.DMZVillageCompat;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla counterpart of LithostitchedJigsawPlacerMixin: each new placer starts a new village.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer", remap = false)
public abstract class JigsawPlacerMixin {
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void dmzvillagecompat$beginGeneration(CallbackInfo callback) {
        DMZVillageCompat.beginVillageGeneration();
    }

    /**
     * Reorders the pool's shuffled candidates (getShuffledTemplates) through prioritizeGuaranteedCapsule.
     */
    @Redirect(method = "m_227264_", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/structure/pools/StructureTemplatePool;m_227362_(Lnet/minecraft/util/RandomSource;)Ljava/util/List;", remap = false), remap = false)
    private List<StructurePoolElement> dmzvillagecompat$prioritizeCapsule(StructureTemplatePool pool, RandomSource random) {
        return DMZVillageCompat.prioritizeGuaranteedCapsule(pool, pool.m_227362_(random));
    }

    @Redirect(method = "m_227264_", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", remap = false), remap = false)
    private boolean dmzvillagecompat$recordAcceptedPiece(List<Object> pieces, Object piece) {
        boolean added = pieces.add(piece);
        if (added) DMZVillageCompat.recordPlacedPiece(piece);
        return added;
    }
}
