/*
 * Replays one of two composable calls, chosen by kind: 0 reruns ChipComposables.chipContent and 1
 * reruns ComponentKt.component. The two constructors store their arguments in the untyped slots
 * dataA to dataF in different orders. invoke casts each slot back to the type its kind expects and
 * takes the composer from its first argument. modifier, padding, enabled and changedFlags are
 * shared by both kinds.
 */
package app.ui.compose;

import app.chips.ChipComposables;
import app.components.ComponentKt;
import app.content.ContentValue;
import app.function.BinaryFunction;
import app.function.NullaryFunction;
import app.function.UnaryFunction;
import app.graphics.StateValue;
import app.items.ItemValue;
import app.lang.AnyFunction;
import app.layout.InsetValue;
import app.layout.PaddingValues;
import app.modifier.CallbackValue;
import app.modifier.Modifier;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import app.semantics.LayoutValue;
import app.styling.TextStyleValue;
import app.surface.ShapeValue;
import kotlin.Unit;

public final class DualLambda implements BinaryFunction {
    public final Modifier modifier;
    public final Object dataA;
    public final PaddingValues padding;
    public final Object dataB;
    public final Object dataC;
    public final Object dataD;
    public final boolean enabled;
    public final Object dataE;
    public final AnyFunction dataF;
    public final int changedFlags;
    /**
     * The chip constructor sets 0 and the component constructor sets 1. invoke sends every value
     * other than 1 to chipContent.
     */
    public final int kind;

    public DualLambda(NullaryFunction onClick, ChipColors colors, ChipBorder content, Modifier modifier, boolean enabled, PaddingValues padding, StateValue shape, LayoutValue border, ItemValue scheme, int changedFlags) {
        this.kind = 0;
        // Kind 0 layout: dataA is onClick, dataB colors, dataC content, dataD shape, dataE border
        // and dataF scheme. The casts in invoke must follow this same layout or they throw
        // ClassCastException.
        this.dataA = onClick;
        this.dataB = colors;
        this.dataC = content;
        this.modifier = modifier;
        this.enabled = enabled;
        this.padding = padding;
        this.dataD = shape;
        this.dataE = border;
        this.dataF = scheme;
        this.changedFlags = changedFlags;
    }

    public DualLambda(int unused, int changedFlags, ContentValue content, TextStyleValue textStyle, UnaryFunction callback, InsetValue inset, PaddingValues padding, ShapeValue shape, CallbackValue target, Modifier modifier, boolean enabled) {
        this.kind = 1;
        // Kind 1 uses a different layout: dataA is shape, dataB inset, dataC target, dataD
        // textStyle, dataE content and dataF callback.
        this.dataA = shape;
        this.dataB = inset;
        this.dataC = target;
        this.dataD = textStyle;
        this.dataE = content;
        this.dataF = callback;
        this.changedFlags = changedFlags;
        this.modifier = modifier;
        this.padding = padding;
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            // The first flag word is a fixed constant passed through updateChangedFlags, and the
            // stored changedFlags goes through unchanged as the second word. The chip branch below
            // instead ORs the 1 bit into its stored flags.
            case 1 -> ComponentKt.component(ChangedFlags.updateChangedFlags(221575), this.changedFlags, (RecordValue) obj, (ContentValue) this.dataE, (TextStyleValue) this.dataD, (UnaryFunction) this.dataF, (InsetValue) this.dataB, this.padding, (ShapeValue) this.dataA, (CallbackValue) this.dataC, this.modifier, this.enabled);
            default -> ChipComposables.chipContent((NullaryFunction) this.dataA, (ChipColors) this.dataB, (ChipBorder) this.dataC, this.modifier, this.enabled, this.padding, (StateValue) this.dataD, (LayoutValue) this.dataE, (ItemValue) this.dataF, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1));
        }
        return Unit.INSTANCE;
    }
}
