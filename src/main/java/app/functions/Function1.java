/*
 * Callback taking one argument of type T and returning an R.
 */
package app.functions;

import app.core.FunctionMarker;

public interface Function1<T, R> extends FunctionMarker {

    public R invoke(T t);
}
