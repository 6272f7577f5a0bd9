/*
 * Runs after Lithostitched's template shuffle and swaps in a reordered or filtered list for
 * template objects recorded at server start.
 */
package com.renrera.dmzvillagecompat.mixin;

import com.renrera.dmzvillagecompat.DMZVillageCompat;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.worldgen.lithostitched.worldgen.structure.LithostitchedTemplates", remap = false)
public abstract class LithostitchedTemplatesMixin {
    /**
     * Passes this template object itself as the key matched against the objects recorded at
     * startup; unrecorded objects get their original list back.
     */
    @Inject(method = "shuffle", at = @At("RETURN"), cancellable = true, remap = false)
    private void dmzvillagecompat$prioritizeCapsule(RandomSource random,
                                                    CallbackInfoReturnable<List<StructurePoolElement>> callback) {
        callback.setReturnValue(DMZVillageCompat.prioritizeLithostitchedCapsule(this, callback.getReturnValue()));
    }
}
