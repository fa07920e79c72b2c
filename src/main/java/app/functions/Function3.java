/*
 * Callback taking three typed arguments, T1 through T3, and returning R.
 */
package app.functions;

import app.core.FunctionMarker;

public interface Function3<T1, T2, T3, R> extends FunctionMarker {

    public R invoke(T1 t1, T2 t2, T3 t3);
}
