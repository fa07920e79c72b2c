/*
 * Captures the arguments of one BasicWidgets.vectorIcon call so the composer can rerun it. invoke
 * uses its first argument as the composer, ignores the second and returns Unit.INSTANCE.
 */
package app.ui.compose;

import app.function.BinaryFunction;
import app.modifier.Modifier;
import app.runtime.ChangedFlags;
import app.runtime.RecordValue;
import app.vector.VectorValue;
import app.widgets.BasicWidgets;
import kotlin.Unit;

public final class IconLambda implements BinaryFunction {
    public final VectorValue icon;
    public final String contentDescription;
    public final Modifier modifier;
    public final long tint;
    public final int changedFlags;
    public final int changedFlags2;

    public IconLambda(VectorValue icon, String contentDescription, Modifier modifier, long tint, int changedFlags, int changedFlags2) {
        this.icon = icon;
        this.contentDescription = contentDescription;
        this.modifier = modifier;
        this.tint = tint;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Only the first flag word gets the 1 bit and passes through
        // ChangedFlags.updateChangedFlags; changedFlags2 is handed on as stored.
        BasicWidgets.vectorIcon(this.icon, this.contentDescription, this.modifier, this.tint, (RecordValue) obj, ChangedFlags.updateChangedFlags(this.changedFlags | 1), this.changedFlags2);
        return Unit.INSTANCE;
    }
}
