/*
 * Writes an incoming value into a mutable state, with the form chosen by mode. Mode 0 stores an
 * Offset rebuilt from its packed value. Mode 1 stores the second or first text of a pair,
 * according to useSecond. Any other mode stores a list.
 */
package app.ui.compose;

import app.function.UnaryFunction;
import app.lambdas.DisplayText;
import java.util.List;
import runtime.MutableState;
import selection.PairHolder;
import unit.Offset;

public final class StateSetter implements UnaryFunction {
    public final int mode;
    public final MutableState state;

    public StateSetter(final MutableState state, final int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object invoke(final Object param) {
        switch (mode) {
            case 0: {
                final long packed = ((Offset) param).packedValue;
                // A new Offset is built from the packed long instead of storing the argument
                // object.
                final Offset offset = new Offset(packed);
                this.state.setValue(offset);
                break;
            }
            case 1: {
                final PairHolder holder = (PairHolder) param;
                // useSecond alone decides which text is stored.
                final DisplayText text = holder.useSecond ? holder.second : holder.first;
                this.state.setValue(text);
                break;
            }
            default: {
                final List list = (List) param;
                final MutableState state = this.state;
                // Only this mode tolerates a null state. The other modes would throw
                // NullPointerException.
                if (state != null) {
                    state.setValue(list);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
