/*
 * Hooks Lithostitched's jigsaw pool generator. Each new generator resets the per-thread Capsule
 * Corp count, and each piece successfully added to the list in findValidChildPiece is reported so
 * the per-village cap can be enforced.
 */
package com.renrera.dmzvillagecompat.mixin;

import com.renrera.dmzvillagecompat.DMZVillageCompat;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.worldgen.lithostitched.worldgen.structure.AlternateJigsawGenerator$StructurePoolGenerator", remap = false)
public abstract class LithostitchedJigsawPlacerMixin {
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void dmzvillagecompat$beginGeneration(CallbackInfo callback) {
        DMZVillageCompat.beginVillageGeneration();
    }

    /**
     * Replaces the List.add call inside findValidChildPiece, keeps its result, and records the
     * piece only when the add returned true.
     */
    @Redirect(method = "findValidChildPiece", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", remap = false), remap = false)
    private boolean dmzvillagecompat$recordAcceptedPiece(
            List<Object> pieces, Object piece) {
        boolean added = pieces.add(piece);
        if (added) DMZVillageCompat.recordPlacedPiece(piece);
        return added;
    }
}
