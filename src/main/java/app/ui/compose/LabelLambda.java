/*
 * Reruns one of two icon calls with stored arguments, chosen by kind: 0 calls
 * BasicWidgets.painterIcon and any other value calls LabelKt.Label. Both receive the same
 * arguments, the composer from invoke's first argument, and the stored flags with the 1 bit set
 * through ChangedFlags.updateChangedFlags.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.modifier.Modifier;
import app.paint.ContentHolder;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import app.ui.render.LabelKt;
import app.widgets.BasicWidgets;
import kotlin.Unit;

public final class LabelLambda implements BinaryFunction {
    public final ContentHolder icon;
    public final String contentDescription;
    public final Modifier modifier;
    public final long tint;
    public final int changedFlags;
    /**
     * Comes from the caller rather than from a fixed constructor choice, so any non-zero value,
     * not only 1, selects LabelKt.Label.
     */
    public final int kind;

    public LabelLambda(ContentHolder icon, String contentDescription, Modifier modifier, long tint, int changedFlags, int kind) {
        this.kind = kind;
        this.icon = icon;
        this.contentDescription = contentDescription;
        this.modifier = modifier;
        this.tint = tint;
        this.changedFlags = changedFlags;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0 -> BasicWidgets.painterIcon(this.icon, this.contentDescription, this.modifier, this.tint, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1));
            default -> LabelKt.Label(this.icon, this.contentDescription, this.modifier, this.tint, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1));
        }
        return Unit.INSTANCE;
    }
}
