/*
 * Builds the modifier chain for an image: the caller's modifier, then a size, then the image
 * drawing with an optional color filter, then an optional label. It skips this work when no input
 * has changed and registers a restart action for later recomposition.
 */
package app.ui.render;

import b1.s_2;

import g0.o_2;
import g0.u_2;
import g0.z1_2;

import app.ui.compose.j0_2;

import s.s0_2;

import u0.p_2;

public abstract class LabelKt {

    /**
     * The size used when the image has no usable intrinsic size.
     */
    public static final p_2 defaultModifier = s0_2.c(u0.m_2.a, 24);

    public static final void Label(f1.d_2 image, String label, p_2 modifier, long color, u_2 composer, int changed) {
        composer.X(1506380550);
        // For each parameter whose two-bit slot in changed is 0, the slot is filled from the
        // composer's change check: the higher value means changed, the lower means unchanged.
        int flags = (changed & 6) == 0 ? (composer.h(image) ? 4 : 2) | changed : changed;
        if ((changed & 48) == 0) {
            flags |= composer.f(label) ? 32 : 16;
        }
        if ((changed & 384) == 0) {
            flags |= composer.f(modifier) ? 256 : 128;
        }
        if ((changed & 3072) == 0) {
            flags |= composer.e(color) ? 2048 : 1024;
        }
        // The second argument is false only when every slot holds its unchanged value (2 + 16 +
        // 128 + 1024 = 1170) and bit 0 is clear. If O returns false, R runs instead of the body.
        if (composer.O(flags & 1, (flags & 1171) != 1170)) {
            // Mask 7168 covers the color slot and the bit above it, so only exactly 2048 counts as
            // changed. A value of 1024 means unchanged.
            boolean colorChanged = (flags & 7168) == 2048;
            Object remembered = composer.L();
            g0.h_2 empty = o_2.a;
            if (colorChanged || remembered == empty) {
                // A color equal to s_2.j yields no filter at all.
                remembered = s_2.c(color, s_2.j) ? null : new b1.l_2(5, color);
                composer.g0(remembered);
            }
            b1.l_2 colorFilter = (b1.l_2) remembered;
            p_2 sizeModifier = u0.m_2.a;
            p_2 labelModifier;
            if (label != null) {
                // Each branch calls W with its own key and closes with p(false), so the calls stay
                // paired whichever branch runs.
                composer.W(-1529981570);
                boolean labelChanged = (flags & 112) == 32;
                Object rememberedLabel = composer.L();
                if (labelChanged || rememberedLabel == empty) {
                    rememberedLabel = new LabelSemantics(label, 0);
                    composer.g0(rememberedLabel);
                }
                labelModifier = z1.m_2.a(sizeModifier, (o6.c_2) rememberedLabel);
                composer.p(false);
            } else {
                composer.W(-1529822788);
                composer.p(false);
                labelModifier = sizeModifier;
            }
            // the default size applies when the image has no finite intrinsic size
            long intrinsicSize = image.d();
            if (!a1.e_2.a(intrinsicSize, 9205357640488583168L)) {
                long packedSize = image.d();
                // Falls back to the default only when both dimensions are infinite. One infinite
                // dimension keeps the plain modifier.
                if (Float.isInfinite(Float.intBitsToFloat((int) (packedSize >> 32))) && Float.isInfinite(Float.intBitsToFloat((int) (packedSize & 4294967295L)))) {
                    sizeModifier = defaultModifier;
                }
            } else {
                sizeModifier = defaultModifier;
            }
            s.k_2.a(y0.e_2.d(modifier.c(sizeModifier), image, null, q1.h_2.b, colorFilter, 22).c(labelModifier), composer, 0);
        } else {
            composer.R();
        }
        z1_2 restartScope = composer.r();
        if (restartScope != null) {
            // The stored restart action gets the original changed argument, not the computed
            // flags.
            restartScope.d = new j0_2(image, label, modifier, color, changed, 1);
        }
    }
}
