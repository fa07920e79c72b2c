/*
 * Draws a text label in two restartable layers. Label wraps the String in a TextValue and fills in
 * each parameter whose bit is set in defaultsSnapshot. It builds changed-flag words for the
 * composer and calls LabelImpl. LabelImpl resolves an unspecified color and calls
 * BasicWidgets.basicText. Each layer registers a restart lambda holding its arguments, so the
 * composer can rerun that layer on its own.
 */
package app.ui.compose;

import app.collections.EmptyEntries;
import app.function.UnaryFunction;
import app.graphics.LongValue;
import app.lambdas.ContentSlot;
import app.lambdas.SerializerFactory;
import app.lambdas.TextValue;
import app.modifier.Modifier;
import app.modifier.ModifierCompanion;
import app.runtime.ComposerSlots;
import app.runtime.CompositionLocal;
import app.runtime.RecordValue;
import app.runtime.RestartScope;
import app.shapes.CornerSpec;
import app.style.ColorValue;
import app.units.DigestValue;
import app.view.AlignValue;
import app.widgets.BasicWidgets;

public abstract class TextKt {
    /**
     * Created with a CornerSpec(12). Label reads it through composer.consume in place of
     * interactionSource when defaultsSnapshot bit 65536 is set.
     */
    public static final CompositionLocal defaultLocalStyle = new CompositionLocal(new CornerSpec(12));

    public static final void Label(String text, Modifier modifier, long color, long fontSize, AlignValue alignValue, long letterSpacing, ColorValue textStyle, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines, UnaryFunction unaryFunction, ContentSlot interactionSource, RecordValue composer, int changedFlags, int changedFlags2, int defaultsSnapshot) {
        // Both branches below reach endRestartGroup, which must close this group.
        composer.startRestartGroup(2045063960);
        int dirty;
        // Each parameter owns an entry three bits above the previous one. When the caller's entry
        // is empty the composer compares the value: for text, 4 means changed and 2 unchanged. A
        // non-empty caller entry is used as given.
        if ((changedFlags & 6) == 0) {
            dirty = (composer.changed(text) ? 4 : 2) | changedFlags;
        } else {
            dirty = changedFlags;
        }
        // defaultsSnapshot marks the parameters left to defaults: 2 for modifier, 4 for color, 8
        // for fontSize, 32 for alignment, 512 for textStyle, 8192 for maxLines and 65536 for
        // interactionSource. A defaulted parameter gets its whole entry set without comparison,
        // here 48.
        int modifierDefault = defaultsSnapshot & 2;
        Modifier modifier2;
        if (modifierDefault != 0) {
            dirty |= 48;
            modifier2 = modifier;
        } else if ((changedFlags & 48) == 0) {
            modifier2 = modifier;
            dirty |= composer.changed(modifier) ? 32 : 16;
        } else {
            modifier2 = modifier;
        }
        int colorDefault = defaultsSnapshot & 4;
        if (colorDefault != 0) {
            dirty |= 384;
        } else if ((changedFlags & 384) == 0) {
            dirty |= composer.changedLong(color) ? 256 : 128;
        }
        int fontSizeDefault = defaultsSnapshot & 8;
        if (fontSizeDefault != 0) {
            dirty |= 3072;
        } else if ((changedFlags & 3072) == 0) {
            dirty |= composer.changedLong(fontSize) ? 2048 : 1024;
        }
        // The entry at 24576 is always filled without comparing.
        int dirty1 = dirty | 24576;
        int alignDefault = defaultsSnapshot & 32;
        AlignValue alignValue2;
        if (alignDefault != 0) {
            // 221184 is 196608 plus 24576, so the alignment entry and the one below it are filled
            // without comparing.
            dirty1 = dirty | 221184;
            alignValue2 = alignValue;
        } else if ((changedFlags & 196608) == 0) {
            alignValue2 = alignValue;
            dirty1 |= composer.changed(alignValue) ? 131072 : 65536;
        } else {
            alignValue2 = alignValue;
        }
        // 114819072 is 1572864 plus 12582912 plus 100663296, so the three entries after alignment
        // are filled without comparing. The 920125440 below adds the textStyle entry 805306368.
        int dirty2 = dirty1 | 114819072;
        int textStyleDefault = defaultsSnapshot & 512;
        int dirty3;
        ColorValue textStyle2;
        if (textStyleDefault != 0) {
            dirty3 = dirty1 | 920125440;
            textStyle2 = textStyle;
        } else {
            textStyle2 = textStyle;
            dirty3 = dirty2 | (composer.changed(textStyle) ? 536870912 : 268435456);
        }
        // 438 is 6 plus 48 plus 384, which fills the first three entries of the second word. 3510
        // adds the maxLines entry 3072 when maxLines is defaulted.
        int dirtyB = changedFlags2 | 438;
        int maxLinesDefault = defaultsSnapshot & 8192;
        int dirtyB1;
        if (maxLinesDefault != 0) {
            dirtyB1 = changedFlags2 | 3510;
        } else {
            dirtyB1 = (changedFlags2 & 3072) == 0 ? dirtyB | (composer.changedInt(maxLines) ? 2048 : 1024) : dirtyB;
        }
        int dirtyB2 = dirtyB1 | 221184;
        if ((changedFlags2 & 1572864) == 0) {
            // interactionSource is compared only when it is not defaulted. A defaulted one is
            // marked 524288, the unchanged value.
            dirtyB2 |= (defaultsSnapshot & 65536) == 0 && composer.changed(interactionSource) ? 1048576 : 524288;
        }
        UnaryFunction unaryFunction2;
        ContentSlot interactionSource2;
        if (composer.shouldExecute(dirty3 & 1, (dirty3 & 306783379) != 306783378 || (dirtyB2 & 599187) != 599186)) {
            composer.startDefaults();
            // With the 1 bit set and defaults still valid, the defaults group is skipped and the
            // caller's values are kept. A defaulted interactionSource has its entry cleared so
            // that LabelImpl compares it.
            if ((changedFlags & 1) != 0 && !composer.getDefaultsInvalid()) {
                composer.skipToGroupEnd();
                unaryFunction2 = unaryFunction;
                interactionSource2 = interactionSource;
                dirtyB2 = (defaultsSnapshot & 65536) != 0 ? dirtyB2 & ~3670016 : dirtyB2;
            } else {
                if (modifierDefault != 0) {
                    modifier2 = ModifierCompanion.INSTANCE;
                }
                color = colorDefault != 0 ? LongValue.UNSPECIFIED : color;
                if (fontSizeDefault != 0) {
                    fontSize = DigestValue.UNSET;
                }
                if (alignDefault != 0) {
                    alignValue2 = null;
                }
                // In this branch letterSpacing, lineHeight, minLines, overflow and softWrap take
                // fixed values whatever the caller passed. lineHeight copies the unset
                // letterSpacing.
                letterSpacing = DigestValue.UNSET;
                if (textStyleDefault != 0) {
                    textStyle2 = null;
                }
                maxLines = maxLinesDefault != 0 ? Integer.MAX_VALUE : maxLines;
                // ComposerSlots.Empty marks a slot never filled. SerializerFactory(14) is created
                // on the first run, and the stored instance is reused afterwards.
                Object remembered = composer.rememberedValue();
                if (remembered == ComposerSlots.Empty) {
                    remembered = new SerializerFactory(14);
                    composer.updateRememberedValue(remembered);
                }
                unaryFunction2 = (UnaryFunction) remembered;
                if ((defaultsSnapshot & 65536) != 0) {
                    // Its entry is cleared so that LabelImpl does its own comparison of the
                    // consumed value.
                    interactionSource2 = (ContentSlot) composer.consume(defaultLocalStyle);
                    dirtyB2 &= ~3670016;
                } else {
                    interactionSource2 = interactionSource;
                }
                minLines = 1;
                lineHeight = letterSpacing;
                overflow = 1;
                softWrap = true;
            }
            composer.endDefaults();
            // A new TextValue is built on every run of the body.
            TextValue textValue = new TextValue(text);
            // LabelImpl's second word has an extra EmptyEntries entry at 196608, so Label's
            // unaryFunction and interactionSource entries move up one slot. Shifting by 3 turns
            // interactionSource's 1048576 into 8388608. The five lower entries are copied
            // unchanged.
            int shifted = dirtyB2 << 3;
            // 2147483632 clears the four lowest bits, dropping the 1 bit and the text entry, so
            // LabelImpl compares the new TextValue itself.
            TextKt.LabelImpl(textValue, modifier2, color, fontSize, alignValue2, letterSpacing, textStyle2, lineHeight, overflow, softWrap, maxLines, minLines, unaryFunction2, interactionSource2, composer, dirty3 & 2147483632,
                    dirtyB2 & 14 | 196608 | dirtyB2 & 112 | dirtyB2 & 896 | dirtyB2 & 7168 | dirtyB2 & 57344 | shifted & 3670016 | shifted & 29360128);
        } else {
            composer.skipToGroupEnd();
            unaryFunction2 = unaryFunction;
            interactionSource2 = interactionSource;
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            // The rerun gets the resolved values but the original flag words and defaultsSnapshot,
            // so defaults are applied again on that run.
            scope.block = new TextFieldComposable(text, modifier2, color, fontSize, alignValue2, letterSpacing, textStyle2, lineHeight, overflow, softWrap, maxLines, minLines, unaryFunction2, interactionSource2, changedFlags, changedFlags2, defaultsSnapshot);
        }
    }

    public static final void LabelImpl(TextValue text, Modifier modifier, long color, long fontSize, AlignValue shape, long letterSpacing, ColorValue textStyle, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines, UnaryFunction unaryFunction, ContentSlot interactionSource, RecordValue composer, int changedFlags, int changedFlags2) {
        composer.startRestartGroup(754170506);
        int dirty;
        if ((changedFlags & 6) == 0) {
            dirty = (composer.changed(text) ? 4 : 2) | changedFlags;
        } else {
            dirty = changedFlags;
        }
        if ((changedFlags & 48) == 0) {
            dirty |= composer.changed(modifier) ? 32 : 16;
        }
        if ((changedFlags & 384) == 0) {
            dirty |= composer.changedLong(color) ? 256 : 128;
        }
        if ((changedFlags & 3072) == 0) {
            dirty |= composer.changedLong(fontSize) ? 2048 : 1024;
        }
        if ((changedFlags & 24576) == 0) {
            dirty |= composer.changed(null) ? 16384 : 8192;
        }
        if ((changedFlags & 196608) == 0) {
            dirty |= composer.changed(shape) ? 131072 : 65536;
        }
        if ((changedFlags & 1572864) == 0) {
            dirty |= composer.changed(null) ? 1048576 : 524288;
        }
        if ((changedFlags & 12582912) == 0) {
            dirty |= composer.changedLong(letterSpacing) ? 8388608 : 4194304;
        }
        if ((changedFlags & 100663296) == 0) {
            dirty |= composer.changed(null) ? 67108864 : 33554432;
        }
        if ((changedFlags & 805306368) == 0) {
            dirty |= composer.changed(textStyle) ? 536870912 : 268435456;
        }
        int dirty2;
        if ((changedFlags2 & 6) == 0) {
            dirty2 = changedFlags2 | (composer.changedLong(lineHeight) ? 4 : 2);
        } else {
            dirty2 = changedFlags2;
        }
        if ((changedFlags2 & 48) == 0) {
            dirty2 |= composer.changedInt(overflow) ? 32 : 16;
        }
        if ((changedFlags2 & 384) == 0) {
            dirty2 |= composer.changedBoolean(softWrap) ? 256 : 128;
        }
        if ((changedFlags2 & 3072) == 0) {
            dirty2 |= composer.changedInt(maxLines) ? 2048 : 1024;
        }
        if ((changedFlags2 & 24576) == 0) {
            dirty2 |= composer.changedInt(minLines) ? 16384 : 8192;
        }
        if ((changedFlags2 & 196608) == 0) {
            // Compared by instance, like unaryFunction below, while the other objects use
            // composer.changed.
            dirty2 |= composer.changedInstance(EmptyEntries.INSTANCE) ? 131072 : 65536;
        }
        if ((changedFlags2 & 1572864) == 0) {
            dirty2 |= composer.changedInstance(unaryFunction) ? 1048576 : 524288;
        }
        if ((changedFlags2 & 12582912) == 0) {
            dirty2 |= composer.changed(interactionSource) ? 8388608 : 4194304;
        }
        // The composer uses the 1 bit and the masked comparisons of both words to decide whether
        // to draw or skip to the group end.
        if (composer.shouldExecute(dirty & 1, (dirty & 306783379) != 306783378 || (dirty2 & 4793491) != 4793490)) {
            composer.startDefaults();
            if ((changedFlags & 1) != 0 && !composer.getDefaultsInvalid()) {
                composer.skipToGroupEnd();
            }
            composer.endDefaults();
            // The outer replace group always opens, and the inner one opens only when color is
            // unspecified. Each must be closed by its own composer.end(false) on the path that
            // opened it.
            composer.startReplaceGroup(-1091591195);
            // 16L stands for an unspecified color: fall back to the style, then to the local color with the local alpha
            long resolvedColor;
            if (color != 16L) {
                resolvedColor = color;
            } else {
                composer.startReplaceGroup(-1091590058);
                // With color 16L and a foreground color other than 16L, that foreground color is
                // used and the ambient locals are not read.
                resolvedColor = interactionSource.span.foreground.color();
                if (resolvedColor == 16L) {
                    resolvedColor = LongValue.withAlpha(((LongValue) composer.consume(ColorLocals.currentColor)).value, ((Number) composer.consume(AlphaLocals.currentAlpha)).floatValue());
                }
                composer.end(false);
            }
            composer.end(false);
            // 2147482750 clears the 1 bit and the bits 128, 256 and 512, so basicText compares
            // resolvedColor itself, since it can differ from the color passed in. 33554430 keeps
            // the second word's bits from 2 up to 16777216.
            BasicWidgets.basicText(text, modifier, resolvedColor, fontSize, shape, letterSpacing, textStyle, lineHeight, overflow, softWrap, maxLines, minLines, unaryFunction, interactionSource, composer, dirty & 2147482750, dirty2 & 33554430);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            // The lambda stores the unresolved color, so each rerun resolves it again from the
            // current style and locals.
            scope.block = new TextLambda(text, modifier, color, fontSize, shape, letterSpacing, textStyle, lineHeight, overflow, softWrap, maxLines, minLines, unaryFunction, interactionSource, changedFlags, changedFlags2, 0);
        }
    }
}
