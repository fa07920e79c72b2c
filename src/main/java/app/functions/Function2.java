/*
 * Callback taking two arguments, of types T1 and T2, and returning R.
 */
package app.functions;

import app.core.FunctionMarker;

public interface Function2<T1, T2, R> extends FunctionMarker {

    public R invoke(T1 t1, T2 t2);
}
